/*
 * Checks runtime permissions and asks for coarse location or audio recording. The public request
 * methods pick the dialog texts, and requestPermission chooses between a settings-redirect dialog,
 * a rationale dialog and the bare system prompt. The dialogs are built on the spot by a local
 * DefaultDialog subclass. The request-code constants are passed through to the activity, so its
 * result callback can tell the requests apart.
 */
package com.m123.chat.android.library.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.fragment.SearchFragment;
import com.m123.chat.android.library.view.alertDialog.DefaultDialog;

public class PermissionUtils {

    public static final int LOCATION_PERMISSION_REQUEST = 1;
    public static final int MAP_LOCATION_PERMISSION_REQUEST = 2;
    public static final int RECORD_AUDIO_PERMISSION_REQUEST = 3;

    public static boolean isSelfPermissionGranted(Activity activity, String permission){
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the grant state of the first entry whose name matches, and false if the permission
     * is absent. grantResults must be at least as long as permissions.
     */
    public static boolean isPermissionGranted(String[] permissions, int[] grantResults, String permission) {
        for (int i = 0; i < permissions.length; i++) {
            if (permission.equals(permissions[i])) return (grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
        return false;
    }

    /**
     * The required flag only switches the title and text between two resource pairs; the request
     * itself is the same in both cases.
     */
    public static void requestCoarseLocationPermission(Activity activity, int requestCode, boolean displayPermissionSettingsSystemPopup, boolean isCancelable, boolean isLocationPermissionRequired){
        int titleRes = isLocationPermissionRequired ? R.string.locationPermissionRequiredTitle : R.string.locationPermissionNotRequiredTitle;
        int textRes = isLocationPermissionRequired ? R.string.locationPermissionRequiredText : R.string.locationPermissionNotRequiredText;

        requestPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION, requestCode, displayPermissionSettingsSystemPopup, isCancelable, ChatApplication.getInstance().getString(titleRes), ChatApplication.getInstance().getString(textRes));
    }

    public static void requestRecordAudioPermission(Activity activity, int requestCode, boolean displayPermissionSettingsSystemPopup, boolean isCancelable){
        requestPermission(activity, Manifest.permission.RECORD_AUDIO, requestCode, displayPermissionSettingsSystemPopup, isCancelable, ChatApplication.getInstance().getString(R.string.recordAudioPermissionRequiredTitle), ChatApplication.getInstance().getString(R.string.recordAudioPermissionRequiredText));
    }

    /**
     * The settings flag takes priority over everything else. Without it, a rationale dialog comes
     * first only when the system says one should be shown; otherwise the system prompt opens
     * straight away.
     */
    private static void requestPermission(Activity activity, String permission, int requestCode, boolean displayPermissionSettingsSystemPopup, boolean isCancelable, String title, String text){
        if (displayPermissionSettingsSystemPopup) {
            permissionAlert(activity, title, text, isCancelable, permission, requestCode, true);
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                permissionAlert(activity, title, text, isCancelable, permission, requestCode, false);
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
            }
        }
    }

    /**
     * The local class captures the method's parameters, so each dialog carries its own permission,
     * request code and destination for its buttons.
     */
    private static void permissionAlert(Activity activity, String title, String text, boolean isCancelable, String permission, int requestCode, boolean goToSettingsSystem) {
        class CustomDialog extends DefaultDialog {
            public CustomDialog(Context context) {
                super(context);
            }

            @Override
            public void display() {
                // The dialog is displayed by building it with false.
                super.build(false);
            }

            @Override
            public void onPositiveButtonListener() {
                // When goToSettingsSystem is true, OK opens this app's details page in system
                // settings, where the user can grant the permission by hand. Otherwise OK asks for
                // the permission again.
                if(goToSettingsSystem){
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.fromParts("package", activity.getPackageName(), null)).addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                } else {
                    ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                }
            }

            @Override
            public void onNegativeButtonListener() {
                // For coarse location, cancelling tells the search fragment to refresh. This needs
                // the activity to be a MenuActivity, and whatever is tagged "frag_tag_search" must
                // be a SearchFragment, or the casts throw ClassCastException. Any other permission
                // calls forceCancel.
                if(permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)){
                    Fragment fragment = ((MenuActivity)activity).getSupportFragmentManager().findFragmentByTag("frag_tag_search");
                    if(fragment != null) ((SearchFragment)fragment).updateViewAfterCancelLocationPermissionRationaleDialog();
                } else {
                    forceCancel();
                }
            }
        }

        CustomDialog customDialog = new CustomDialog(activity);
        customDialog.setDialogTitle(title);
        customDialog.setText(text);
        customDialog.setPositiveButtonText(ChatApplication.getInstance().getString(R.string.ok));
        // A negative button is added only when the dialog is cancelable, so a non-cancelable
        // dialog offers OK alone.
        if(isCancelable) customDialog.setNegativeButtonText(ChatApplication.getInstance().getString(R.string.cancel));
        customDialog.display();
    }
}
