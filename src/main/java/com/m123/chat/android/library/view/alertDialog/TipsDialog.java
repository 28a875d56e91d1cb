/*
 * Shows a tip dialog with a do-not-show-again check box. Its behaviour is chosen by one of six
 * integer alert types given at construction. display() inflates the layout and makes the label
 * beside the check box toggle it. The negative button saves the check box state under a
 * type-specific preference key for three of the types. The positive button, depending on the type,
 * saves that state, opens a system settings screen, notification settings or a web page, or calls
 * forceCancel. Activities are started through safedk_Context_startActivity, which logs every call
 * first.
 */
package com.m123.chat.android.library.view.alertDialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.utils.ViewUtils;
import com.safedk.android.utils.Logger;

import timber.log.Timber;

public class TipsDialog extends DefaultDialog {

    /**
     * These are the alert types. Any other value makes both button handlers only log an error.
     */
    public static final int WIDGET_NEW_MSGS = 1;
    public static final int NOTIFICATION_ACTIVATION = 2;
    public static final int PROFILE_PICTURE_CENSORED = 3;
    public static final int LOCATION_ACTIVATION = 4;
    public static final int PRIVATE_ALBUM = 5;
    public static final int NEWS = 6;

    private CheckBox checkBox;
    private final int alertType;
    private final AppPreferences appPreferences;

    public TipsDialog(Context context, int alertType, AppPreferences appPreferences) {
        super(context);
        this.alertType = alertType;
        this.appPreferences = appPreferences;
    }

    @Override
    public void display() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View alertLayout = inflater.inflate(R.layout.alertdialog_tips, null);

        // Both button handlers read this field, so display() must run before either of them is
        // triggered.
        checkBox = alertLayout.findViewById(R.id.checkBoxNotShow);
        TextView textNotShow = alertLayout.findViewById(R.id.textNotShow);
        textNotShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the label flips the box, just as tapping the box itself would.
                checkBox.setChecked(!checkBox.isChecked());
            }
        });
        super.build(alertLayout);
    }

    @Override
    public void onNegativeButtonListener() {
        // Only the first three types save the choice when dismissed. For LOCATION_ACTIVATION,
        // PRIVATE_ALBUM and NEWS the negative button stores nothing and only logs an error.
        switch (alertType) {
            case WIDGET_NEW_MSGS -> appPreferences.setBooleanPrefs("PREFERENCES_WIDGET_NEWMESSAGES_NOT_SHOW", checkBox.isChecked());
            case NOTIFICATION_ACTIVATION -> appPreferences.setBooleanPrefs("PREFS_NOTIFS_NOT_SHOW", checkBox.isChecked());
            case PROFILE_PICTURE_CENSORED -> appPreferences.setBooleanPrefs("PREFERENCES_PROFILE_PICTURE_CENSORED_NOT_SHOW", checkBox.isChecked());
            default -> Timber.e("onNegativeButtonListener(): No alertType matches the swich");
        }
    }

    @Override
    public void onPositiveButtonListener() {
        switch (alertType) {
            case WIDGET_NEW_MSGS -> {
                // Opens the overlay-permission screen for this app's own package, then saves the
                // check box state.
                safedk_Context_startActivity(context,
                        new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + context.getPackageName())));
                appPreferences.setBooleanPrefs("PREFERENCES_WIDGET_NEWMESSAGES_NOT_SHOW", checkBox.isChecked());
            }
            case NOTIFICATION_ACTIVATION -> {
                appPreferences.setBooleanPrefs("PREFS_NOTIFS_NOT_SHOW", checkBox.isChecked());
                // Casts context to Activity, so this type, PROFILE_PICTURE_CENSORED and the web
                // page link need an Activity context.
                ViewUtils.goToAppNotificationSettings((Activity) context);
            }
            case PROFILE_PICTURE_CENSORED -> {
                appPreferences.setBooleanPrefs("PREFERENCES_PROFILE_PICTURE_CENSORED_NOT_SHOW", checkBox.isChecked());
                ViewUtils.goToUrl(ChatApplication.getInstance().getString(R.string.communityCharter_link), (Activity) context);
            }
            // The only type that opens a screen without saving the check box state.
            case LOCATION_ACTIVATION ->
                    safedk_Context_startActivity(context,
                            new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            case PRIVATE_ALBUM -> {
                // PRIVATE_ALBUM and NEWS save the state under their own keys and then call
                // forceCancel instead of opening anything.
                appPreferences.setBooleanPrefs("PREFERENCES_PRIVATE_ALBUMS", checkBox.isChecked());
                forceCancel();
            }
            case NEWS -> {
                appPreferences.setBooleanPrefs("PREFERENCES_NEWS", checkBox.isChecked());
                forceCancel();
            }
            default -> Timber.e("onPositiveButtonListener(): No alertType matches the swich");
        }
    }

    // Logs the call and starts the activity, ignoring a null intent
    public static void safedk_Context_startActivity(Context context, Intent intent) {
        // The log line is written before the null check, so it is recorded even when no activity
        // is started.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
