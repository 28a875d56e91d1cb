package com.m123.chat.android.library.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.Settings;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.CreateAccountActivity;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.ChatPagerFrag;
import com.m123.chat.android.library.view.alertDialog.Dialogs;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for progress bars, toasts, screen titles, navigation and bulk view updates.
 */
public class ViewUtils {

    /**
     * Display and hide progress on a progress bar
     *
     * @param progressBar Progress bar
     * @param active Show or not the progress
     */
    public static void activeProgressBar(ProgressBar progressBar, boolean active) {
        if (progressBar != null) {
            if (active) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.animate();
            } else {
                // INVISIBLE keeps the bar's layout space, so hiding it does not shift the
                // surrounding views.
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Create and display alert
     *
     * @param text Text to display
     */
    public static void alert(String text) {
        // Null or empty text shows nothing. Any failure while showing the toast is swallowed.
        if (!TextUtils.isEmpty(text)) {
            try {
                Toast.makeText(ChatApplication.getInstance(), text, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Method to inflate and display a Custom Alert (Toast)
     * @param activity activity from which Toast is created
     * @param text text to display
     * @param layout custom layout for toast
     */
    public static void customAlert(Activity activity, String text, int layout) {
        if (activity != null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            // If the activity has a view with this id, the layout is attached to it and that
            // parent is returned. Otherwise the inflated layout itself is returned.
            View layoutToast = inflater.inflate(layout, (ViewGroup) activity.findViewById(R.id.custom_toast_layout));
            // set composed text in the TextView
            TextView textViewToast = layoutToast.findViewById(R.id.toastTextView);
            textViewToast.setText(text);
            Toast toast = new Toast(activity);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layoutToast);
            toast.show();
        }
    }


    public static void customNegativeAlert(Activity activity, String text) {
        customAlert(activity, text, R.layout.custom_negative_toast);
    }

    public static void customPositiveAlert(Activity activity, String text) {
        customAlert(activity, text, R.layout.custom_positive_toast);
    }

    /**
     * Method to get the specific Actionbar/Toolbar title for screen and display it in upper case and in bold
     * @param screenTag String with current screen title
     * @return Spanned
     */
    public static Spanned getBoldAndUpperCaseScreenTitle(String screenTag) {

        // Returns null for null or empty input, so callers must accept a missing title.
        if (!TextUtils.isEmpty(screenTag)) {
            screenTag = "<b>" + screenTag.toUpperCase() + "</b>";
            return HtmlCompat.fromHtml(screenTag, HtmlCompat.FROM_HTML_MODE_LEGACY);
        }

        return null;
    }

    /**
     * Method to get Screen Title as Spanned (HTML formatted) based on current Fragment and next Fragment
     * @param currentFragment current Fragment
     * @param nextFragment next Fragment
     * @return screen title or null
     */
    public static Spanned getTitle(@Nullable Fragment currentFragment, @Nullable Fragment nextFragment) {

        String currentScreen = null;
        String nextScreen = null;
        if (currentFragment!= null) {
            currentScreen = currentFragment.getClass().getSimpleName();
        }
        if (nextFragment!= null) {
            nextScreen = nextFragment.getClass().getSimpleName();
        }

        String titleApp = null;
        if (!TextUtils.isEmpty(currentScreen) && !TextUtils.isEmpty(nextScreen)) {
            // Screens are matched by simple class name, so renaming a fragment class drops its
            // title to null. Only exact names match, so subclasses fall through to the default
            // branch.
            switch(currentScreen) {
                case "ChatPagerFrag" :

                    switch (nextScreen) {
                        case "MessageFragment" :
                            titleApp = ChatApplication.getInstance().getString(R.string.newMessagesFragmentTitle);
                            break;
                        case "ContactTabBarFragment" :
                            titleApp = ChatApplication.getInstance().getString(R.string.contactFragementTitle);
                            break;
                        case "DialogFragment" :
                            titleApp = ChatApplication.getInstance().getString(R.string.dialogsFragmentTitle);
                            break;
                        case "CustomMapFragment" :
                            titleApp = ChatApplication.getInstance().getString(R.string.mapFragmentTitle);
                            break;
                        default :
                            titleApp = ChatApplication.getInstance().getString(R.string.app_name);
                            break;
                    }
                    break;
                case "WebViewFragment" : // a web page opens only over a profile
                case "CustomMapFragment" :

                    switch (nextScreen) {
                        case "ChatPagerFrag" :
                            // If no user is visible yet, the title stays null.
                            User visibleUser = ((ChatPagerFrag) nextFragment).getVisibleUser();
                            if (visibleUser != null) {
                                titleApp = visibleUser.getNickname();
                            }
                            break;
                        default :
                            titleApp = ChatApplication.getInstance().getString(R.string.nearMeFragmentTitle);
                            break;
                    }
                    break;
                case "MessageFilteringFragment" :

                    switch (nextScreen) {
                        case "MessageFragment" :
                            titleApp = ChatApplication.getInstance().getString(R.string.newMessagesFragmentTitle);
                            break;
                        default :
                            break;
                    }
                    break;
                case "MyProfileFragment" :

                    switch (nextScreen) {
                        case "SettingsFragment" :
                            titleApp = ChatApplication.getInstance().getString(R.string.parametersMenu);
                            break;
                        default :
                            break;
                    }
                    break;
                case "AboutFragment" :

                    switch (nextScreen) {
                        case "SettingsFragment" :
                            titleApp = ChatApplication.getInstance().getString(R.string.parametersMenu);
                            break;
                        default :
                            break;
                    }
                    break;
                default :
                    break;
            }
        }

        // A missing fragment or an unmatched pair of screens ends here with null.
        if (!TextUtils.isEmpty(titleApp)) {
            return getBoldAndUpperCaseScreenTitle(titleApp);
        }

        return null;
    }

    /**
     * Method to go to a certain View, hiding the progress bar (if given)
     * @param activity from which we goToActivity
     * @param classToOpen Class where we want to goToActivity
     * @param progress ProgressBar may be set or not
     */
    public static void goToActivity(final Activity activity, final Class<?> classToOpen, @Nullable ProgressBar progress) {
        if (progress != null) {
            ViewUtils.activeProgressBar(progress, false);
        }
        Intent intent = new Intent(ChatApplication.getContext(), classToOpen);
        safedk_Activity_startActivity(activity, intent);
        activity.finish();
        // Called right after finish, so the slide animation covers both this activity's exit and
        // the new one's entry.
        activity.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
    }

    /**
     * Method to goToActivity to a certain View
     * @param activity from which we goToActivity
     * @param classToOpen Class where we want to goToActivity
     */
    public static void goToActivity(final Activity activity, final Class<?> classToOpen) {
        goToActivity(activity, classToOpen, null);
    }

    /**
     * Open App Notification Settings
     * @param currentActivity activity used to start the settings screen
     */
    public static void goToAppNotificationSettings(final Activity currentActivity) {
        Intent intent = new Intent();
        // The activity flag lets the settings screen start in its own task.
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Older platform releases read the "app_package" and "app_uid" extras, and newer ones read
        // the APP_PACKAGE extra, so all three are set.
        intent.putExtra("app_package", ChatApplication.getContext().getPackageName());
        intent.putExtra("app_uid", ChatApplication.getContext().getApplicationInfo().uid);
        intent.putExtra("android.provider.extra.APP_PACKAGE", ChatApplication.getContext().getPackageName());
        safedk_Activity_startActivity(currentActivity, intent);
    }

    /**
     * Method to show a certain DialogFragment
     * @param fragmentActivity from which we goToActivity to a dialogFragment
     * @param dialogFragment DialogFragment to show
     * @param fragmentTag Fragment TAG
     */
    public static void goToDialogFragment(final FragmentActivity fragmentActivity, DialogFragment dialogFragment, String fragmentTag) {
        if (fragmentActivity != null) {
            FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
            try {
                // Errors from show, such as an IllegalStateException once the activity state is
                // saved, are swallowed and no dialog appears.
                dialogFragment.show(fragmentManager, fragmentTag);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Method to go to a certain Fragment, hiding the current Fragment
     * @param fragmentActivity from which we went to a Fragment
     * @param needVipMember if the feature requires to be a vip member
     * @param manager application manager
     * @param replaceCurrentFragment current Fragment to hide
     * @param requestedFragment Fragment to goToActivity
     * @param hasToCountAction if the action counter of the MenuActivity has to be incremented
     */
    public static void goToFragment(final FragmentActivity fragmentActivity, boolean needVipMember, Manager manager, Fragment replaceCurrentFragment, Fragment requestedFragment, boolean hasToCountAction) {

        if (fragmentActivity != null) {

            // Non-VIP users get the guest dialog instead of the fragment. The manager is only
            // consulted when needVipMember is true.
            if (needVipMember && !manager.isVIPUser()) {
                Dialogs.guestFeatureInformationDialog(fragmentActivity, CreateAccountActivity.class);
            } else {
                FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();

                try {
                    // The back stack entry lets Back undo both the hide and the add in one step.
                    fragmentManager.beginTransaction().setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                            .hide(replaceCurrentFragment).add(R.id.content_frame, requestedFragment).addToBackStack(null).commit();

                } catch (IllegalStateException e) {
                    // The retry skips the hide and allows state loss. The current fragment stays
                    // shown under the new one, and the change can be dropped if the activity state
                    // is later restored.
                    fragmentManager.beginTransaction().setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                            .add(R.id.content_frame, requestedFragment).addToBackStack(null).commitAllowingStateLoss();
                }

                if (hasToCountAction) {
                    // Counting only applies when the activity is a MenuActivity. With any other
                    // activity the cast fails and is ignored.
                    try {
                        ((MenuActivity)fragmentActivity).incrCounterAction();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Method to set Visibility for a list of View Object
     * @param listViews views to update
     * @param visibility visibility to apply
     */
    public static void setVisibility(ArrayList<View> listViews, int visibility) {

        // A null or empty list is a no-op.
        if (listViews != null && !listViews.isEmpty()) {
            for (View view : listViews) {
                view.setVisibility(visibility);
            }
        }
    }

    /**
     * Method to Enable/Disable View Objects contained in a list
     * @param listViews views to update
     * @param activate enabled state to apply
     */
    public static void setEnabled(ArrayList<? extends View> listViews, boolean activate) {

        if (listViews != null && !listViews.isEmpty()) {
            for (View view : listViews) {
                view.setEnabled(activate);
            }
        }
    }

    /**
     * Method to set a typeface to a list of TextView object
     * @param listViews views to update
     */
    public static void updateTypeFace(List<TextView> listViews ){
        final Typeface typeface = ChatApplication.getInstance().getTypefaceCenturyGothic();

        // Without a loaded typeface, the views keep their current one.
        if(listViews != null && !listViews.isEmpty() && typeface != null){
            for (TextView textView : listViews) {
                textView.setTypeface(typeface);
            }
        }
    }


    /**
     * Method to set Visibility for a list of View Object
     * @param listViews views to update
     * @param isVisible selects which visibility is applied
     * @param visible visibility applied when isVisible is true
     * @param visibility visibility applied when isVisible is false
     */
    public static void setVisibility(ArrayList<View> listViews, boolean isVisible, int visible, int visibility) {

        if (listViews != null && !listViews.isEmpty()) {
            for (View view : listViews) {
                // For example, (list, false, VISIBLE, GONE) applies GONE to every view.
                view.setVisibility(isVisible ? visible : visibility);
            }
        }
    }

    public static void goToUrl(String urlString, Activity context)
    {
        if (!TextUtils.isEmpty(urlString) && context != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
            // Checking for a handler first avoids starting an intent that no app can open. A toast
            // is shown instead.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                safedk_Activity_startActivity(context, intent);
            } else {
                ViewUtils.customNegativeAlert(context, context.getString(R.string.noBrowserFound));
            }
        }
    }

    public static void goToUrl(String urlString, Fragment fragment)
    {
        if (!TextUtils.isEmpty(urlString) && fragment != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
            // The fragment must be attached, since its activity supplies both the package manager
            // and the alert.
            if (intent.resolveActivity(fragment.getActivity().getPackageManager()) != null) {
                safedk_Fragment_startActivity(fragment, intent);
            } else {
                ViewUtils.customNegativeAlert(fragment.getActivity(), fragment.getActivity().getString(R.string.noBrowserFound));
            }
        }
    }

    /**
     * Logs the call, then does nothing for a null intent.
     */
    public static void safedk_Activity_startActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    public static void safedk_Fragment_startActivity(Fragment fragment, Intent intent) {
        // Logs the call, then does nothing for a null intent. The fragment itself starts the
        // activity.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        fragment.startActivity(intent);
    }
}
