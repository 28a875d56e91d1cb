package com.m123.chat.android.library.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Configuration;
import com.m123.chat.android.library.bean.versionning.Versioning;
import com.m123.chat.android.library.business.Manager;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Class to display alert dialog when is available a new version.
 */
public class VersioningUtils {

    public final static String TAG = "VersioningUtils";

    /**
     * Activity where to display the popup
     */
    private final Activity activity;

    /**
     * Intent with the activity where to redirect
     */
    private final Intent intent;

    /**
     * Application manager
     */
    private final Manager manager;

    /**
     * Filled by showVersioningDialog before isLegacyVersion and showDialog read it. Both of those
     * expect it to be non-null.
     */
    private Versioning versioning = null;

    public VersioningUtils(Activity activity, Intent intent, Manager manager) {
        this.activity = activity;
        this.intent = intent;
        this.manager = manager;
    }

    /**
     * Method to get Versioning JSON object from Configuration.
     * @return Versioning Object.
     */
    private Versioning getVersioningConfiguration() {

        Configuration config = manager.getConfiguration();
        if (config == null) {
            return null;
        }
        Versioning versioning = config.getVersioning();
        // A blank version name counts as no configuration, so the caller skips the check and moves
        // on.
        if (versioning == null || TextUtils.isEmpty(versioning.getVersionName())) {
            return null;
        }

        return versioning;
    }

    /**
     * Go to Activity with overridePendingTransition and finish current activity
     */
    private void goToNextActivity(){
        // A null intent starts nothing, but the current activity is still finished.
        safedk_Activity_startActivity(activity, intent);
        activity.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
        activity.finish();
    }

    /**
     * Returns true only when both version names parse and the installed one is lower, compared
     * part by part. A missing package name, a blank version, or any parse failure ends in the
     * catch or the guard and reports not legacy, so the user is let through.
     */
    private boolean isLegacyVersion(){
        PackageManager packageManager = ChatApplication.getInstance().getPackageManager();
        PackageInfo info = null;
        try {
            info = packageManager.getPackageInfo(activity.getPackageName(), 0);

            // If current store packageInfo is empty, it is impossible to evaluate if it's legacy version
            if (info != null && !TextUtils.isEmpty(info.versionName)) {
                String versioningName = versioning.getVersionName();
                Log.d(TAG, "versioningName: " + versioningName);
                Log.d(TAG, "Double.parseDouble(versioningName): " + Double.parseDouble(versioningName));
                Log.d(TAG, "Double.parseDouble(versioningName) * 100: " + Double.parseDouble(versioningName) * 100);
                // Versions are compared part by part as integers, so "1.10" is above "1.9".
                Log.d(TAG, "N version store / N version conf: " + info.versionName + " / " + versioningName);
                if (compareVersions(info.versionName, versioningName) < 0) {
                    return true;
                }
            }
        } catch (Exception e) {  }
        return false;
    }

    private static int compareVersions(String a, String b) {
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int va = i < pa.length ? Integer.parseInt(pa[i].trim()) : 0;
            int vb = i < pb.length ? Integer.parseInt(pb[i].trim()) : 0;
            if (va != vb) {
                return Integer.compare(va, vb);
            }
        }
        return 0;
    }

    /**
     * Method to create Versioning Dialog
     */
    private void showDialog(){

        String title = ChatApplication.getContext().getString(R.string.versioningDialogTitle);
        String popupText = ChatApplication.getContext().getString(R.string.versioningDialogText);
        String notNowText = ChatApplication.getContext().getString(R.string.versioningDialogButtonNotNow);

        LayoutInflater inflater = activity.getLayoutInflater();
        View inflatedView = inflater.inflate(
                R.layout.alert_update_version,
                (ViewGroup) activity.findViewById(R.id.alertdialog_layout_root));

        TextView textView = inflatedView.findViewById(R.id.textViewTitle);
        textView.setText(HtmlCompat.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY));
        TextView textViewMessage = inflatedView.findViewById(R.id.textViewMessage);
        textViewMessage.setText(HtmlCompat.fromHtml(popupText, HtmlCompat.FROM_HTML_MODE_LEGACY));

        Button updateButton = inflatedView.findViewById(R.id.buttonUpdateVersion);
        Button notNowButton = inflatedView.findViewById(R.id.buttonNotNow);
        notNowButton.setText(HtmlCompat.fromHtml(notNowText, HtmlCompat.FROM_HTML_MODE_LEGACY));
        // For a mandatory update the "not now" button is hidden. Only the store button is left,
        // and it opens the listing without closing the dialog.
        if (!versioning.isOptionalUpdate()) {
            notNowButton.setVisibility(View.GONE);
        }

        ArrayList<TextView> typeFaceViews = new ArrayList<>(Arrays.asList(textView, textViewMessage, updateButton, notNowButton));
        ViewUtils.updateTypeFace(typeFaceViews);
        typeFaceViews.clear();

        AlertDialog dialog = DialogUtils.createCustomViewAlertDialog(activity, inflatedView, true, R.style.whiteFullScreenAlertDialog);
        updateButton.setOnClickListener( v -> {
            // The store listing is built from this app's own package name.
            String url = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
            ViewUtils.goToUrl(url, activity);
        });

        notNowButton.setOnClickListener( v -> {
            dialog.cancel();
            if (!versioning.isOptionalUpdate()) {
                activity.finish();
            } else {
                goToNextActivity();
            }
        });

        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Method that checks if min version is settled.
     * If current version is less than min version settled in Configuration,
     * an update dialog is shown; otherwise go to next Activity.
     */
    public void showVersioningDialog() {
        // Must run first, because isLegacyVersion and showDialog read this field.
        versioning = getVersioningConfiguration();

        // If we haven't the Versioning Object, we go to next Activity
        if (versioning == null) {
            goToNextActivity();
            return;
        }

        // If it has legacy Version, show dialog.
        if (isLegacyVersion()) {
            // When the activity is already finishing, neither the dialog nor the next activity is
            // shown.
            if (activity != null && !activity.isFinishing()) {
                showDialog();
            }

        } else {
            // If Version is not legacy, go to next Activity
            goToNextActivity();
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
}
