/*
 * Builds the settings screen and links its switches and text items to stored preferences, server
 * account updates, navigation and dialogs. onCreate gets the manager, the preferences and the
 * current user, and can jump straight to the profile screen from a GO_TO_SCREEN argument.
 * onCreateView inflates the layout, shows or hides items by VIP status and privacy-consent need,
 * creates the main-thread handler, then attaches the listeners. onResume reloads the user, loads
 * an ad, registers the delete-profile receiver and syncs the switches through displayData. The
 * opt-in switch updates the account on a worker thread and sends failures back through sendMessage
 * to the handler. onPause and onDestroy unregister the receiver, and onDestroyView detaches the
 * listeners and drops the view references.
 */
package com.m123.chat.android.library.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.dialog.DeleteProfileDialogFragment;
import com.m123.chat.android.library.fragment.dialog.PasswordEditDialogFragment;
import com.m123.chat.android.library.utils.AdvertisingUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.alertDialog.Dialogs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// settings screen
public class SettingsFragment extends Fragment
//=======================
{
    // MESSAGE TYPE
    //-------------
    private static final int MSG_TYPE_ERROR = 0;

    // COMPONENT
    //----------
    private AppPreferences appPreferences;
    /**
     * Vibrator switch, kept in step with the PREFERENCES_PROFILE_VIBRATOR flag: its listener
     * writes the flag and displayData reads it back.
     */
    private SwitchCompat Settings_switch_vibrator;
    /**
     * Opt-in switch, visible only to VIP users; every state change sends an account update to the
     * server off the main thread.
     */
    private SwitchCompat Settings_switch_optin;
    /**
     * Ad image, filled together with Settings_text_MREC by AdvertisingUtils in onResume.
     */
    private ImageView Settings_image_MREC;
    private TextView Settings_text_profile;
    private TextView Settings_text_changepwd;
    private TextView Settings_text_privacy;
    private TextView Settings_text_logout;
    private TextView Settings_text_about;

    /**
     * Teaser text shown with the ad image.
     */
    private TextView Settings_text_MREC;


    // DATA
    //-------
    private Manager manager;
    /**
     * User snapshot from the manager, taken in onCreate and again in each onResume; its birth date
     * goes with every opt-in update and its opt-in value sets the switch.
     */
    private User selectedUser;
    ViewGroup rootView;

    // HANDLER
    //--------
    private Handler handler;

    // PENDING INTENT/BROADCAST RECEIVER
    //----------------------------------
    private ReceiverMessage receiverMessage;
    /**
     * Set only after a successful registration and cleared only after an unregister, so
     * unregisterReceiver never unregisters a receiver that was not registered.
     */
    private boolean isReceiverRegistered = false;

    // INNER RECEIVER MESSAGE CLASS
    //=============================
    public class ReceiverMessage extends BroadcastReceiver {
        //----------------------------------------------------------
        public ReceiverMessage() {
            super();
        }

        //----------------------------------------------------------
        @Override
        public void onReceive(Context context, Intent intent) {
            // display
            if (getActivity() != null) {
                // A broadcast with no intent or no action is ignored, apart from the activity
                // check above.
                if ((intent == null) || (intent.getAction() == null)) {
                    return;
                }

                // set title
                if (getActivity() != null) {
                    // The settings label is upper-cased and wrapped in bold tags, then parsed by
                    // HtmlCompat into the activity title.
                    String strTitle = getString(R.string.settingsMyProfileLabel).toUpperCase();
                    getActivity().setTitle(HtmlCompat.fromHtml("<b>" + strTitle + "<b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
                }

                // content on screen
                if (intent.getAction().equals("com.m123.chat.android.library.DeleteProfileEvent")) {
                    // delete stored preferences
                    appPreferences.clearPrefs("PREFERENCES_LOGIN");
                    // The stored login, password and auto-login flag are all cleared before the
                    // disconnect, so no saved credentials remain for the deleted profile.
                    appPreferences.clearPrefs("PREFERENCES_PASSWORD");
                    appPreferences.clearPrefs("PREFERENCES_AUTO_LOGIN");

                    // disconnect from chat
                    if (getActivity() != null) {
                        ((MenuActivity) getActivity()).disconnectToChat();
                    }
                }
            }
        }
    }//end ReceiverMessage

    //----------------------------------------------------------
    private void initComponents(ViewGroup fragment) {
        // INIT COMPONENT
        //---------------
        final Context context = ChatApplication.getContext();
        // Local views are used here only for typeface and visibility, so they are not kept as
        // fields.
        TextView Settings_text_vibrator = fragment.findViewById(R.id.Settings_text_vibrator);
        TextView Settings_switch_optin_label = fragment.findViewById(R.id.Settings_text_optin);
        View Settings_view_privacy  = fragment.findViewById(R.id.Settings_view_privacy);
        Settings_text_privacy = fragment.findViewById(R.id.Settings_text_privacy);
        Settings_text_changepwd = fragment.findViewById(R.id.Settings_text_changepwd);
        Settings_text_profile = fragment.findViewById(R.id.Settings_text_profile);
        Settings_text_logout = fragment.findViewById(R.id.Settings_text_logout);
        Settings_text_about = fragment.findViewById(R.id.Settings_text_about);
        View Settings_view_changepwd = fragment.findViewById(R.id.Settings_view_changepwd);
        Settings_switch_vibrator = fragment.findViewById(R.id.Settings_switch_vibrator);
        // Thumb and track colours come from colour state lists, so the switch colour follows its
        // checked state.
        Settings_switch_vibrator.setThumbTintList(ContextCompat.getColorStateList(context, R.color.switch_thumb_color));
        Settings_switch_vibrator.setTrackTintList(ContextCompat.getColorStateList(context, R.color.switch_track_color));
        Settings_switch_optin = fragment.findViewById(R.id.Settings_switch_optin);
        Settings_switch_optin.setThumbTintList(ContextCompat.getColorStateList(context, R.color.switch_thumb_color));
        Settings_switch_optin.setTrackTintList(ContextCompat.getColorStateList(context, R.color.switch_track_color));
        Settings_image_MREC = fragment.findViewById(R.id.Settings_image_MREC);
        Settings_text_MREC = fragment.findViewById(R.id.Settings_text_MREC);

        ChatApplication app = ChatApplication.getInstance();
        // The {app_name} placeholder in the opt-in label is replaced with the app_name string
        // resource.
        String text = app.getString(R.string.settingsMyAlertOptin).replace("{app_name}", getString(R.string.app_name)) ;
        Settings_switch_optin_label.setText(text);


        //---------------------
        List<TextView> listTextView = Arrays.asList(Settings_text_profile, Settings_text_changepwd, Settings_text_vibrator, Settings_switch_optin_label, Settings_text_privacy, Settings_text_logout, Settings_text_about);
        // The fixed-size Arrays.asList view is copied into a new ArrayList before ViewUtils gets
        // it.
        ViewUtils.updateTypeFace(new ArrayList<TextView>(listTextView));

        boolean isPrivacyOptionsRequired = ChatApplication.getInstance().getAppConsent().isPrivacyOptionsRequired();

        List<View> listForPrivacy = Arrays.asList(Settings_text_privacy, Settings_view_privacy);
        // The privacy text and its companion view are VISIBLE when the consent object says privacy
        // options are required and GONE otherwise, so they take no layout space.
        ViewUtils.setVisibility(new ArrayList<>(listForPrivacy), isPrivacyOptionsRequired, View.VISIBLE, View.GONE);

        // VIP
        //----
        boolean isCondChangePwd = manager.isVIPUser() && !manager.isUserFromSns();
        List<View> listTmp = Arrays.asList(Settings_text_changepwd, Settings_view_changepwd);
        // Change password is shown only when both conditions hold. For example, a VIP user from
        // SNS gives false, so the item is GONE.
        ViewUtils.setVisibility(new ArrayList<>(listTmp), isCondChangePwd, View.VISIBLE, View.GONE);
        listTmp = Arrays.asList(Settings_switch_optin, Settings_switch_optin_label);
        // The opt-in switch and its label depend on VIP status alone.
        ViewUtils.setVisibility(new ArrayList<>(listTmp), manager.isVIPUser(), View.VISIBLE, View.GONE);
    }

    //----------------------------------------------------------
    private void goToProfileSettings() {
        // travel to MY PROFILE fragment
        ViewUtils.goToFragment(getActivity(), false, manager, SettingsFragment.this, MyProfileFragment.newInstance(), true);
    }

    //----------------------------------------------------------
    private void initHandler() {
        // The handler is bound to the main looper, so a message posted from the opt-in worker
        // thread is handled on the UI thread.
        handler = new Handler(Looper.getMainLooper()) {
            //----------------------------------------------------------
            @Override
            public void handleMessage(Message msg) {
                // msg arg1 : message type
                switch (msg.arg1) {
                    // ERROR
                    case MSG_TYPE_ERROR:
                        // msg.obj is cast to String; the only sender, updateUserAccount, stores a
                        // string resource there.
                        ViewUtils.customNegativeAlert(getActivity(), (String) msg.obj);
                        break;

                    // Any other arg1 value is ignored.
                    default:
                        break;
                }
            }
        };
    }

    //----------------------------------------------------------
    private void initMenuOption() {
        // The delete-account menu item is managed by VIP status. This runs only while an activity
        // is attached, and the cast assumes the host is a MenuActivity.
        if (getActivity() != null) {
            ((MenuActivity) getActivity()).manageMenu(R.id.menu_account_delete, manager.isVIPUser());
        }
    }

    //----------------------------------------------------------
    public static SettingsFragment newInstance() {
        // No arguments are set, so onCreate performs no redirect.
        return new SettingsFragment();
    }

    //----------------------------------------------------------
    private void onClickEvent() {
        // click on profile text
        Settings_text_profile.setOnClickListener(view -> goToProfileSettings());

        // click on changePwd text
        Settings_text_changepwd.setOnClickListener(view -> ViewUtils.goToDialogFragment(getActivity(), PasswordEditDialogFragment.newInstance(), "fragment_pwd"));

        // switch vibrator
        Settings_switch_vibrator.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The flag is written on every state change. displayData calls setChecked after this
            // listener is attached, so a state change made there also reaches this line.
            appPreferences.setBooleanPrefs("PREFERENCES_PROFILE_VIBRATOR", isChecked);

            // count the action
            if (getActivity() != null) {
                ((MenuActivity) getActivity()).incrCounterAction();
            }
        });

        // switch optin
        Settings_switch_optin.setOnCheckedChangeListener((buttonView, isChecked) -> {

            // update the account off the main thread
            //----------------------------------------
            new Thread(new Runnable() {
                //----------------------------------------------------------
                public void run() {
                    // The update runs on a new thread because updateUserAccount calls the manager
                    // and waits for a return code. Exceptions are only printed, and the switch
                    // keeps its new state.
                    try {
                        updateUserAccount(isChecked);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }).start();

        });

        // click on privacyOption
        Settings_text_privacy.setOnClickListener(v -> {
            // The consent form is shown with the current activity, and the action is then counted
            // like the vibrator toggle.
            ChatApplication.getInstance().getAppConsent().showPrivacyOptionsForm(getActivity());

            // count the action
            if (getActivity() != null) {
                ((MenuActivity) getActivity()).incrCounterAction();
            }
        });

        // log out
        Settings_text_logout.setOnClickListener(v -> {
            // Log out asks the activity for its disconnect dialog and does nothing here if the
            // fragment is detached.
            if (getActivity() != null) {
                ((MenuActivity) getActivity()).disconnectDialog();
            }
        });

        // about
        Settings_text_about.setOnClickListener(v -> {
            // The About screen opens through the same ViewUtils navigation call as the profile
            // screen.
            ViewUtils.goToFragment(getActivity(), false, manager, SettingsFragment.this, AboutFrag.newInstance(), true);
        });
    }

    //-----------------------------------------------------------
    private void unregisterReceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver the activity does not
        // know; that exception is caught and printed.
        try {
            if (receiverMessage != null) {
                // With no activity attached, nothing is unregistered and the flag stays true.
                if (isReceiverRegistered && (getActivity() != null)) {
                    getActivity().unregisterReceiver(receiverMessage);
                    isReceiverRegistered = false;
                }
            }
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
    }

    //----------------------------------------------------------
    private void updateUserAccount(boolean isChecked) {
        // Only the birth date and the opt-in value are concrete arguments; the rest are -1 or
        // null. This call blocks the worker thread until the manager returns a code.
        int returnCode = manager.updateSettingsAccount(-1, selectedUser.getBirthDate(), null, null, null, null, null, isChecked);

        // SUCCESS
        if (returnCode == Constants.HTTP_RESPONSE_CODE_OK) {
            // A success gives no feedback, because the switch already shows the new value.
            return;
        }

        // ERROR : show an alertDialog
        Message msg = new Message();
        msg.arg1 = MSG_TYPE_ERROR;
        // The message text comes from the fragment's resources while still on the worker thread.
        msg.obj = getString(R.string.httpFailure);
        // The alert reaches the user only through the main-thread handler; sendMessage drops it
        // once the handler is null.
        sendMessage(msg);
    }

    //----------------------------------------------------------
    // LIFE
    //----------------------------------------------------------
    //----------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init
        manager = ChatApplication.getInstance().getManager();
        // Preferences are read through the application context, so they do not depend on the
        // activity's lifetime.
        appPreferences = new AppPreferences(ChatApplication.getContext());
        // The user is read early because updateUserAccount and displayData both depend on it.
        selectedUser = manager.getUser();

        if (getArguments() != null) {
            // GO_TO_SCREEN is set only by newInstance(String).
            String strType = getArguments().getString("GO_TO_SCREEN");
            if (!TextUtils.isEmpty(strType)) {
                switch (strType) {
                    // All three codes lead to the profile screen. For example, newInstance("stp")
                    // navigates there during onCreate, and any other value stays on settings.
                    case "std":
                    case "stp":
                    case "stal":
                        goToProfileSettings();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    //----------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // fragment
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_settings, container, false);

        // options menu
        setHasOptionsMenu(true);

        // init comp/data/click
        initComponents(rootView);
        // initComponents must run before onClickEvent because the listeners are attached to fields
        // assigned there.
        initHandler();
        onClickEvent();

        return rootView;
    }

    //----------------------------------------------------------
    @Override
    public void onDestroy() {
        // With the handler set to null, a worker that finishes after destruction has its error
        // dropped by sendMessage.
        handler = null;
        unregisterReceiver();
        super.onDestroy();
    }

    //----------------------------------------------------------
    @Override
    public void onDestroyView() {
        if (handler != null) {
            // Pending error messages are removed, so no alert appears after the view is gone.
            handler.removeCallbacksAndMessages(null);
        }

        CompoundButton[] compoundButtons = new CompoundButton[]{
                Settings_switch_vibrator,
                Settings_switch_optin
        };

        for (CompoundButton button : compoundButtons) {
            if (button != null) {
                // The listeners are removed so that no switch or click callback fires on a
                // torn-down view.
                button.setOnCheckedChangeListener(null);
            }
        }

        View[] views = new View[]{
                Settings_text_profile,
                Settings_text_changepwd,
                Settings_text_privacy,
                Settings_text_about,
                Settings_text_logout
        };

        for (View view : views) {
            if (view != null) {
                view.setOnClickListener(null);
            }
        }

        // The view references are dropped because the fragment object can outlive its view, for
        // example on the back stack, and holding them would keep the old view tree in memory.
        Settings_switch_vibrator = null;
        Settings_switch_optin = null;
        Settings_image_MREC = null;
        Settings_text_profile = null;
        Settings_text_changepwd = null;
        Settings_text_privacy = null;
        Settings_text_about = null;
        Settings_text_logout = null;
        Settings_text_MREC = null;
        rootView = null;

        super.onDestroyView();
    }

    //----------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // delete profile
        if (item.getItemId() == R.id.menu_account_delete) {
            if (getActivity() != null) {
                try {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    DeleteProfileDialogFragment myFragment = DeleteProfileDialogFragment.newInstance();
                    // The delete dialog is shown under a fixed tag, and any exception while
                    // showing it is ignored.
                    myFragment.show(fm, "fragment_delete_profile");
                } catch (Exception ignored) {
                }
            }
        }
        // Returning false lets other handlers still process the item, even after the delete dialog
        // is shown.
        return false;
    }

    //----------------------------------------------------------
    @Override
    public void onPause() {
        // Unregistering here means the delete-profile receiver is active only between onResume and
        // onPause.
        unregisterReceiver();
        super.onPause();
    }

    //----------------------------------------------------------
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // initialize menuItem
        initMenuOption();
        // initMenuOption runs each time the menu is prepared, so the delete item follows the
        // current VIP status.
        super.onPrepareOptionsMenu(menu);
    }

    //----------------------------------------------------------
    @Override
    public void onResume() {
        // The user is fetched again on resume so that changes made on other screens, such as the
        // profile screen, appear here.
        super.onResume();

        // retrieve user
        selectedUser = manager.getUser();

        // display
        if (getActivity() != null) {
            // init ad
            boolean adLoaded = AdvertisingUtils.addImageAndTeaserAd(AdvertisingUtils.AD_MREC, manager, "SETTINGS", Settings_image_MREC, Settings_text_MREC);

            ((MenuActivity) getActivity()).onResumeFragment(getClass().getSimpleName(), !adLoaded);

            // broadcast receiver for the delete profile event
            receiverMessage = new ReceiverMessage();
            // ReceiverMessage registration
            if (!isReceiverRegistered) {
                // register receiver with intent-filter
                IntentFilter intentFilter = new IntentFilter("com.m123.chat.android.library.DeleteProfileEvent");
                // RECEIVER_NOT_EXPORTED restricts the receiver to broadcasts from inside this app.
                getActivity().registerReceiver(receiverMessage, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                // The flag is set right after registration and cleared only in unregisterReceiver.
                isReceiverRegistered = true;
            }

            //SHOW POPUP ALBUM IF CONDITIONS OK
            ChatApplication app = ChatApplication.getInstance();
            // The private-album alert appears only when the application says it has not been
            // displayed and the stored PREFERENCES_PRIVATE_ALBUMS flag is false.
            if(!app.isAlertPrivateAlbumDisplayed() && !appPreferences.getBooleanPrefs("PREFERENCES_PRIVATE_ALBUMS")) {
                Dialogs.privateAlbumAlert(getActivity(),appPreferences);
            }
            //END SHOW POPUP ALBUM

        }

        // display data
        displayData();
    }

    //----------------------------------------------------------
    private void displayData() {
        // display data
        Settings_switch_vibrator.setChecked(appPreferences.getBooleanPrefs("PREFERENCES_PROFILE_VIBRATOR"));
        // getOptIn can return null; in that case the opt-in switch keeps its current state instead
        // of being unboxed.
        if (selectedUser != null) {
            if(selectedUser.getOptIn() != null) {
                // A state change made here reaches the opt-in listener and starts an account
                // update.
                Settings_switch_optin.setChecked(selectedUser.getOptIn());
            }
        }
    }

//------------------------------------------LISTENERS--------------------------------------------

    //----------------------------------------------------------
    public void sendMessage(Message msg) {
        // Messages are dropped once onDestroy has cleared the handler.
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

//------------------------------------------TOOL METHODS--------------------------------------------

    /**
     * open settings
     * if goToScreen is std, stal or stp go to my profile parameters
     */
    public static SettingsFragment newInstance(String goToScreen) {
        // Builds a fragment carrying the screen code in its arguments for onCreate to read. A null
        // or empty code means no redirect.
        SettingsFragment settingsFragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putString("GO_TO_SCREEN", goToScreen);
        settingsFragment.setArguments(args);
        return settingsFragment;
    }


}//end class
