/*
 * Static helpers that each set up and show one app dialog. Each fills the text and button labels
 * from ChatApplication string resources, picks a dialog class and calls display(). Simple
 * confirmations use anonymous DefaultDialog subclasses: their display() chooses a build overload,
 * and their button hooks carry the action, such as opening an activity, a URL or the system
 * settings, or finishing the calling activity. Tips go through TipsDialog with a type constant and
 * AppPreferences. Blocking screens go through ForbiddenAccessDialog with a full-screen theme. Some
 * helpers also log an analytics event or set a flag on ChatApplication.
 */
package com.m123.chat.android.library.view.alertDialog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.fragment.SearchFragment;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.ViewUtils;

import java.util.ArrayList;

/**
 * Holds only static methods. Each DefaultDialog built here needs a live Activity, because build
 * shows nothing for a non-Activity or finishing context.
 */
public class Dialogs {


    /***********************************************************************************************
    /	GENERAL
    /**********************************************************************************************/

    public static void messageSentFromInacDialog(final Activity activity) {

        // build(false) makes the dialog non-cancelable, so back and outside touches do not close
        // it and OK is the only way out. Its hook cancels the dialog, and onClick then dismisses
        // it.
        DefaultDialog dialog = new DefaultDialog(activity) {

            @Override
            public void display() {
                super.build(false);
            }

            @Override
            public void onPositiveButtonListener() {
                forceCancel();
            }
        };
        dialog.setText(ChatApplication.getInstance().getString(R.string.senderInactivated));
        dialog.setPositiveButtonText(ChatApplication.getInstance().getString(R.string.ok));
        dialog.display();
    }

    /*
     * Guest Mode
     */
    public static DefaultDialog guestPseudoInformationDialog(final Activity activity, final Class<?> intentCls){
        // Returns the dialog that was shown, so the caller can close it later, for example with
        // cancelAlertDialog. The feature variant below throws the returned dialog away.
        return guestDialog(activity, intentCls, R.string.freeAccessInformationText);
    }

    public static void guestFeatureInformationDialog(final Activity activity, final Class<?> intentCls){
        guestDialog(activity, intentCls, R.string.freeAccessFeatureText);
    }

    /**
     * text is a string resource id. The title and both button labels are the same for every guest
     * dialog; only the body text differs.
     */
    private static DefaultDialog guestDialog(final Activity activity, final Class<?> intentCls, int text){
        DefaultDialog dialog = new DefaultDialog(activity) {

            @Override
            public void display() {
                super.build();
            }

            @Override
            public void onNegativeButtonListener() {
                forceCancel();
            }

            @Override
            public void onPositiveButtonListener() {
                // The positive button opens intentCls with a slide-in transition and finishes the
                // current activity, so pressing back does not return to it.
                Intent intent = new Intent(ChatApplication.getContext(), intentCls);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                activity.finish();
            }
        };

        // Set before display, because build reads these fields at the moment it creates the
        // dialog.
        dialog.setDialogTitle(ChatApplication.getInstance().getString(R.string.freeAccessInformationTitle));
        dialog.setText(ChatApplication.getInstance().getString(text));
        dialog.setPositiveButtonText(ChatApplication.getInstance().getString(R.string.freeAccessInformationPositiveButton));
        dialog.setNegativeButtonText(ChatApplication.getInstance().getString(R.string.freeAccessInformationNegativeButton));
        dialog.display();

        return dialog;
    }

    /***********************************************************************************************
    /	DASHBOARD
    /**********************************************************************************************/

    public static void newsAlert(Activity activity, AppPreferences appPreferences){

        // TipsDialog gets the tip type and the preferences; only the title, text and single OK
        // label are set here.
        TipsDialog dialog = new TipsDialog(activity, TipsDialog.NEWS, appPreferences);
        dialog.setTitle(ChatApplication.getInstance().getString(R.string.newsTitle));
        dialog.setText(ChatApplication.getInstance().getString(R.string.newsText));
        dialog.setPositiveButtonText(ChatApplication.getInstance().getString(R.string.ok));
        dialog.display();

        // The flag is set as soon as display has been called, whatever the user answers.
        ChatApplication.getInstance().setAlertNewsDisplayed(true);
    }


    public static void profilePictureCensoredAlert(Activity activity, AppPreferences appPreferences){
        // Unlike the news tip, this one adds a Cancel button beside the link button.
        TipsDialog dialog = new TipsDialog(activity, TipsDialog.PROFILE_PICTURE_CENSORED, appPreferences);
        dialog.setTitle(ChatApplication.getInstance().getString(R.string.dialogMyProfilePictureProfileCensoredTitle));
        dialog.setText(ChatApplication.getInstance().getString(R.string.dialogMyProfilePictureProfileCensoredDescription));
        dialog.setPositiveButtonText(ChatApplication.getInstance().getString(R.string.dialogMyProfilePictureProfileCensoredLink));
        dialog.setNegativeButtonText(ChatApplication.getInstance().getString(R.string.cancel));
        dialog.display();
    }

    /**
     * possible chooses both the body text and the button label. true shows the warning with the
     * understand label; false shows the error with OK.
     */
    public static void uploadAuthorizedDialog(final Activity activity, final boolean possible, final int messageId){

        DefaultDialog dialog = new DefaultDialog(activity) {

            @Override
            public void display() {
                super.build();
            }

            @Override
            public void onPositiveButtonListener() {
                // The content editor for messageId opens only when possible is true, and activity
                // must then be a MenuActivity for the cast. The dialog is cancelled in both cases.
                if(possible) {
                    ((MenuActivity)activity).goToContentEditDialogFragment(messageId);
                }
                forceCancel();
            }
        };

        String text = possible ? ChatApplication.getInstance().getString(R.string.dialogUploadAuthorizedWarningDescription)
                : ChatApplication.getInstance().getString(R.string.dialogUploadAuthorizedErrorDescription);
        dialog.setText(text);
        String positiveText = possible ?  ChatApplication.getInstance().getString(R.string.understand)
                :  ChatApplication.getInstance().getString(R.string.ok);
        dialog.setPositiveButtonText(positiveText);
        dialog.display();
    }

    public static void redirectAppDialog(final Activity activity, String newAppName, final String newAppUrl){
        DefaultDialog dialog = new DefaultDialog(activity) {

            @Override
            public void display() {
                // Non-cancelable, so the only way out is OK, which opens newAppUrl and finishes
                // the activity.
                super.build(false);
            }

            @Override
            public void onPositiveButtonListener() {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(newAppUrl));
                activity.startActivity(i);
                activity.finish();
            }
        };

        dialog.setDialogTitle(ChatApplication.getInstance().getString(R.string.notAllowedToChatRedirectTitle));
        String text = ChatApplication.getInstance().getString(R.string.notAllowedToChatRedirectDescription);
        // String.replace fills every {currentApp} and {newApp} placeholder. For example, "leave
        // {currentApp} for {newApp}" with newAppName "X" becomes "leave " + app_name + " for X".
        text = text.replace("{currentApp}", ChatApplication.getInstance().getString(R.string.app_name));
        text = text.replace("{newApp}", newAppName);
        dialog.setText(text);
        dialog.setPositiveButtonText(ChatApplication.getInstance().getString(R.string.ok));
        dialog.display();
    }

    /*
     * MESSAGE FILTERING
     */

    public static void  newFeatureOnMessagesDialog(Activity activity, AppPreferences appPreferences){

        DefaultDialog dialog = new DefaultDialog(activity) {

            @Override
            public void display() {
                super.build();
            }

            @Override
            public void onPositiveButtonListener() {
                // The flag is stored only from the positive button. Closing the dialog by back or
                // an outside touch, which build() allows because it is cancelable, leaves the flag
                // unset.
                appPreferences.setBooleanPrefs("PREFERENCES_MESSAGES_FILTERING_FEATURE_DISPLAY", true);
            }
        };

        dialog.setDialogTitle(ChatApplication.getInstance().getString(R.string.newfeature_dialog_title));
        dialog.setText(ChatApplication.getInstance().getString(R.string.newfeature_dialog_text));
        dialog.setPositiveButtonText(ChatApplication.getInstance().getString(R.string.understand));
        dialog.display();
    }

    /**
     * Appends Constants.TIPS_WIDGET_NEWMESSAGES to the list passed in and returns that same list
     * object. A new list is created when null is passed. ArrayList keeps duplicates, so two calls
     * with one list add the value twice.
     */
    public static ArrayList<Integer> widgetNewMessagesAlert(Activity activity, AppPreferences appPreferences, ArrayList<Integer> autoShowPositionsToRemove){
        TipsDialog dialog = new TipsDialog(activity, TipsDialog.WIDGET_NEW_MSGS, appPreferences);
        dialog.setTitle(ChatApplication.getInstance().getString(R.string.widgetNewMessagesPermissionTitle));
        dialog.setText(ChatApplication.getInstance().getString(R.string.widgetNewMessagesPermissionText));
        dialog.setPositiveButtonText(ChatApplication.getInstance().getString(R.string.widgetNewMessagesPermissionPositiveButton));
        dialog.setNegativeButtonText(ChatApplication.getInstance().getString(R.string.cancel));
        dialog.display();
        if( autoShowPositionsToRemove == null){
            autoShowPositionsToRemove = new ArrayList<>();
        }
        autoShowPositionsToRemove.add(Constants.TIPS_WIDGET_NEWMESSAGES);
        return autoShowPositionsToRemove;
    }

    /**********************************************************************************************
                                        FORBIDDEN ACCESS
     **********************************************************************************************/

    public static void legacyVersionForbiddenAccessAlert(final Activity activity){

        // Every {webmobile} in the message is replaced with the webmobile resource string, and the
        // button listener below opens that same string.
        String message = ChatApplication.getInstance().getString(R.string.forbiddenAndroidVersionMessage);
        final String webmobileUrl = ChatApplication.getInstance().getString(R.string.webmobile);
        message = message.replace("{webmobile}", webmobileUrl);

        // This listener is passed with the understand label and opens the URL through ViewUtils.
        // The other forbidden screens pass a listener that finishes the activity instead.
        View.OnClickListener webmobileClickListener = v -> ViewUtils.goToUrl(webmobileUrl, activity);

        ForbiddenAccessDialog forbiddenAccessDialog = new ForbiddenAccessDialog(activity,
                ChatApplication.getInstance().getDrawable(R.drawable.hand_stop),
                ChatApplication.getInstance().getString(R.string.understand), webmobileClickListener);
        forbiddenAccessDialog.setThemeId(R.style.whiteFullScreenAlertDialog);
        forbiddenAccessDialog.setTitle(ChatApplication.getInstance().getString(R.string.forbiddenAndroidVersionTitle));
        forbiddenAccessDialog.setText(message);
        forbiddenAccessDialog.display();
    }

    /**
     * Logs no analytics event, unlike the three helpers below.
     */
    public static void GooglePlayServicesForbiddenAccessAlert(final Activity activity){
        forbiddenAccessAlert(activity, R.drawable.no_vpn, R.string.forbiddenGooglePlayServicesTitle, R.string.forbiddenGooglePlayServicesMessage);
    }

    public static void ipAddressForbiddenAccessAlert(final Activity activity, FirebaseAnalytics firebaseAnalytics, boolean vpnDetected, boolean adBlockerDetected, boolean tooOldAndroidVersion){
        // Logs the three detection flags before the dialog is shown. Each of these helpers passes
        // the flags on unchanged, whichever check triggered it.
        AnalyticsUtils.trackForbiddenAccessEvent(firebaseAnalytics, vpnDetected, adBlockerDetected, tooOldAndroidVersion);
        forbiddenAccessAlert(activity, R.drawable.no_vpn, R.string.forbiddenIpAddressTitle, R.string.forbiddenIpAddressMessage);
    }

    public static void adBlockerForbiddenAccessAlert(final Activity activity, FirebaseAnalytics firebaseAnalytics, boolean vpnDetected, boolean adBlockerDetected, boolean tooOldAndroidVersion){
        AnalyticsUtils.trackForbiddenAccessEvent(firebaseAnalytics, vpnDetected, adBlockerDetected, tooOldAndroidVersion);
        forbiddenAccessAlert(activity, R.drawable.hand_stop, R.string.adBlockerDetectedTitle, R.string.adBlockerDetectedMessage);
    }

    public static void mobileIdForbiddenAccessAlert(final Activity activity, FirebaseAnalytics firebaseAnalytics, boolean vpnDetected, boolean adBlockerDetected, boolean tooOldAndroidVersion){
        AnalyticsUtils.trackForbiddenAccessEvent(firebaseAnalytics, vpnDetected, adBlockerDetected, tooOldAndroidVersion);
        // The only helper in this class that passes true for isMobileIdMissing.
        forbiddenAccessAlert(activity, R.drawable.hand_stop, R.string.forbiddenMobileIdTitle, R.string.forbiddenMobileIdMessage, true);
    }

    /**
     * Shorthand for the overload below, with isMobileIdMissing set to false.
     */
    private static void forbiddenAccessAlert(final Activity activity, int drawableId, int titleId, int messageId){
        forbiddenAccessAlert(activity, drawableId, titleId, messageId, false);
    }

    private static void forbiddenAccessAlert(final Activity activity, int drawableId, int titleId, int messageId, boolean isMobileIdMissing){
        // The button listener finishes the calling activity, so confirming the dialog leaves that
        // screen.
        View.OnClickListener dismissButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        };

        ForbiddenAccessDialog forbiddenAccessDialog = new ForbiddenAccessDialog(activity,
                ChatApplication.getInstance().getDrawable(drawableId),
                ChatApplication.getInstance().getString(R.string.understand), dismissButtonListener, isMobileIdMissing);
        forbiddenAccessDialog.setThemeId(R.style.whiteFullScreenAlertDialog);
        forbiddenAccessDialog.setTitle(ChatApplication.getInstance().getString(titleId));
        forbiddenAccessDialog.setText(ChatApplication.getInstance().getString(messageId));
        forbiddenAccessDialog.display();
    }

    /**
     * title and text come from the caller. The positive button opens the system location settings,
     * and onClick then dismisses the dialog.
     */
    public static void gpsActivationDialog(final Activity activity, String title, String text){
        DefaultDialog dialog = new DefaultDialog(activity) {

            @Override
            public void display() {
                super.build();
            }

            @Override
            public void onPositiveButtonListener() {
                activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }

            @Override
            public void onNegativeButtonListener() {
                // Looks up the search fragment by its tag, and activity must be a MenuActivity for
                // the cast. If the fragment is found, it is told the rationale was declined;
                // otherwise the dialog is cancelled. onClick dismisses it afterwards in both
                // cases.
                Fragment currentFragment = ((MenuActivity) activity).getSupportFragmentManager().findFragmentByTag("frag_tag_search");
                if(currentFragment != null) {
                    ((SearchFragment) currentFragment).updateViewAfterCancelLocationPermissionRationaleDialog();
                }else{
                    forceCancel();
                }
            }
        };

        dialog.setDialogTitle(title);
        dialog.setText(text);
        dialog.setPositiveButtonText(ChatApplication.getInstance().getString(R.string.ok));
        dialog.setNegativeButtonText(ChatApplication.getInstance().getString(R.string.cancel));
        dialog.display();

    }

    /**
     * Non-cancelable. OK closes this dialog first and then dismisses the DialogFragment passed in.
     */
    public static void emptyAlbumDialog(final Activity activity, final DialogFragment fragment) {

        DefaultDialog dialog = new DefaultDialog(activity) {

            @Override
            public void display() {
                super.build(false);
            }

            @Override
            public void onPositiveButtonListener() {
                forceCancel();
                fragment.dismiss();
            }
        };
        dialog.setDialogTitle(ChatApplication.getInstance().getString(R.string.dialogAlbumEmptyTitle));
        dialog.setText(ChatApplication.getInstance().getString(R.string.dialogAlbumEmptyTitleMsg));
        dialog.setPositiveButtonText(ChatApplication.getInstance().getString(R.string.ok));
        dialog.display();
    }

    public static void privateAlbumAlert(final Activity activity, AppPreferences appPreferences){

        // As with newsAlert, the private-album flag is set right after display.
        TipsDialog privateAlbumDialog = new TipsDialog(activity, TipsDialog.PRIVATE_ALBUM, appPreferences);

        privateAlbumDialog.setTitle(ChatApplication.getInstance().getString(R.string.privateAlbumTitle));
        privateAlbumDialog.setText(ChatApplication.getInstance().getString(R.string.privateAlbumText));
        privateAlbumDialog.setPositiveButtonText(ChatApplication.getInstance().getString(R.string.ok));
        privateAlbumDialog.display();

        ChatApplication.getInstance().setAlertPrivateAlbumDisplayed(true);
    }

    public static void notificationActivationAlert(Activity activity, AppPreferences appPreferences){

        // Both OK and Cancel labels are set; what each button does depends on TipsDialog for the
        // NOTIFICATION_ACTIVATION type.
        TipsDialog dialog = new TipsDialog(activity, TipsDialog.NOTIFICATION_ACTIVATION, appPreferences);

        dialog.setTitle(ChatApplication.getInstance().getString(R.string.notificationPermissionNotRequiredTitle));
        dialog.setText(ChatApplication.getInstance().getString(R.string.notificationPermissionNotRequiredText));
        dialog.setPositiveButtonText(ChatApplication.getInstance().getString(R.string.ok));
        dialog.setNegativeButtonText(ChatApplication.getInstance().getString(R.string.cancel));
        dialog.display();

        ChatApplication.getInstance().setAlertNotificationAlreadyDisplayed(true);
    }
}
