/*
 * Shows a forbidden-access alert with an optional image, one action button and, when
 * witAppealBlock is set, a form where the user types an e-mail to send an appeal to the hotline
 * address. display() inflates the layout and wires the action button. In the appeal form, the send
 * button checks a stored flag, validates the e-mail with isEmailValid, and then runs sendAppeal on
 * a single background thread. sendAppeal gathers app and device details and passes them to the
 * manager's sendMailHotline. The PREFS_APPEAL_MOBILEID preference, read and written through
 * AppPreferences, stops a second appeal once one has gone through.
 */
package com.m123.chat.android.library.view.alertDialog;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.utils.ConnectivityUtils;
import com.m123.chat.android.library.utils.MobileUtils;
import com.m123.chat.android.library.utils.ViewUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForbiddenAccessDialog extends DefaultDialog {
    AppPreferences appPreferences;
    Drawable drawable;
    String buttonText;
    View.OnClickListener onClickListenerButton;
    TextView button;
    ImageView imageView;

    TextView textAppeal;
    EditText editTextEmail;
    TextView buttonAppeal;
    /**
     * When true, display() shows the appeal text, e-mail field and send button. When false they
     * are set to GONE, so they take no layout space.
     */
    boolean witAppealBlock = false;

    /**
     * A single worker thread, so any appeals queued run one after another, never in parallel.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Delegates with the appeal form turned off.
     */
    public ForbiddenAccessDialog(Context context, Drawable drawable, String buttonText, View.OnClickListener onClickListenerButton) {
        this(context, drawable, buttonText, onClickListenerButton, false);
    }

    /**
     * Passes no click listener, so tapping the action button does nothing unless
     * setOnClickListenerButton is called before display().
     */
    public ForbiddenAccessDialog(Context context, Drawable drawable, String buttonText) {
        this(context, drawable, buttonText, null);
    }

    public ForbiddenAccessDialog(Context context, Drawable drawable, String buttonText, View.OnClickListener onClickListenerButton, boolean witAppealBlock) {
        super(context);
        this.drawable = drawable;
        this.buttonText = buttonText;
        this.onClickListenerButton = onClickListenerButton;
        this.witAppealBlock = witAppealBlock;
    }

    /**
     * Only takes effect if called before display(), because display() reads this field once when
     * it wires the button.
     */
    public void setOnClickListenerButton(View.OnClickListener onClickListenerButton) {
        this.onClickListenerButton = onClickListenerButton;
    }

    @Override
    public void display() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View alertLayout = inflater.inflate(R.layout.alertdialog_forbidden_access, null);
        imageView = alertLayout.findViewById(R.id.imageTitle);
        // Without a drawable the image view is made INVISIBLE, which keeps its space in the layout
        // instead of collapsing it.
        if (drawable != null)
            imageView.setBackground(drawable);
        else
            imageView.setVisibility(View.INVISIBLE);
        button = alertLayout.findViewById(R.id.button);
        // The text is parsed as HTML, so tags in buttonText are rendered. An empty text hides the
        // button but keeps its space.
        button.setText(HtmlCompat.fromHtml(buttonText, HtmlCompat.FROM_HTML_MODE_LEGACY));
        button.setVisibility((!TextUtils.isEmpty(buttonText)) ? View.VISIBLE : View.INVISIBLE);
        button.setOnClickListener(onClickListenerButton);


        textAppeal = alertLayout.findViewById(R.id.textAppeal);
        editTextEmail = alertLayout.findViewById(R.id.editTextEmail);
        buttonAppeal = alertLayout.findViewById(R.id.buttonAppeal);
        TextInputLayout emailInputLayout = (TextInputLayout) alertLayout.findViewById(R.id.emailInputLayout);
        if (witAppealBlock) {
            textAppeal.setVisibility(View.VISIBLE);
            emailInputLayout.setVisibility(View.VISIBLE);
            buttonAppeal.setVisibility(View.VISIBLE);
            buttonAppeal.setText(HtmlCompat.fromHtml(context.getString(R.string.send), HtmlCompat.FROM_HTML_MODE_LEGACY));
            appPreferences = new AppPreferences(context);
            buttonAppeal.setOnClickListener(v -> {
                // The handler casts context to Activity, so with the appeal form on the dialog
                // must be built from an Activity or the click throws ClassCastException.
                Activity activity = (Activity) context;

                // Once an appeal from this install has been recorded as sent, every later click
                // only shows the already-sent alert.
                boolean isMobileIdSent = appPreferences.getBooleanPrefs("PREFS_APPEAL_MOBILEID");
                if (isMobileIdSent) {
                    ViewUtils.customNegativeAlert(activity, activity.getString(R.string.appealAlreadySent));
                    return;
                }

                // An invalid e-mail stops here; isEmailValid has already shown the reason to the
                // user.
                if (isEmailValid(editTextEmail, activity)) {
                    // When offline nothing is sent and this handler shows no message.
                    if (ConnectivityUtils.isConnectedAndAvailable()) {
                        // The confirmation is shown before the send runs, so it appears even if
                        // the send later fails.
                        ViewUtils.customPositiveAlert(activity, activity.getString(R.string.descriptionValidate));
                        // Stays disabled until the background send finishes, so a second tap
                        // cannot queue another appeal meanwhile. It is enabled again whether or
                        // not the send worked.
                        buttonAppeal.setEnabled(false);
                        executor.execute(() -> {
                            boolean sent = false;
                            try {
                                sendAppeal(editTextEmail, activity);
                                sent = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The flag is set only when sendAppeal completed, so a failed send
                            // can be tried again.
                            final boolean appealSent = sent;
                            // The preference and the button are updated back on the UI thread,
                            // where views may be changed.
                            activity.runOnUiThread(() -> {
                                if (appealSent)
                                    appPreferences.setBooleanPrefs("PREFS_APPEAL_MOBILEID", true);
                                buttonAppeal.setEnabled(true);
                            });
                        });
                    }
                }
            });
        } else {
            textAppeal.setVisibility(View.GONE);
            emailInputLayout.setVisibility(View.GONE);
            buttonAppeal.setVisibility(View.GONE);
        }

        super.build(alertLayout, false);
    }

    /**
     * Reads the field text and shows a negative alert for the first check that fails, returning
     * false. Only a non-empty text that matches the pattern returns true.
     */
    private boolean isEmailValid(EditText editText, Activity activity) {
        String emailText = editText.getText().toString();
        if (TextUtils.isEmpty(emailText)) {
            ViewUtils.customNegativeAlert(activity, activity.getString(R.string.emailEmpty));
            return false;
        }
        Pattern pattern = Pattern.compile("^(?!.{101})[^\\W][a-zA-Z0-9_.-]+(\\.[a-zA-Z0-9_]+)*\\@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_]+)*\\.[a-zA-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(emailText);
        if (!matcher.matches()) {
            ViewUtils.customNegativeAlert(activity, activity.getString(R.string.emailInvalid));
            return false;
        }
        return true;
    }

    private void sendAppeal(EditText editText, Activity activity) {
        String applicationName = activity.getString(R.string.app_name);
        // If the package lookup throws, packageInfo stays null and the version is sent as an empty
        // string.
        PackageInfo packageInfo = null;
        try {
            packageInfo = activity.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        String applicationVersion = (packageInfo != null) ? packageInfo.versionName : "";

        String mobileId = MobileUtils.getMobileIdentifier();
        String screenSizeInfos = MobileUtils.getScreenSizeInPx();
        String screenDensityInfos = MobileUtils.getScreenDensityName();
        String androidVersionInfos = MobileUtils.getAndroidVersion();
        String modelInfos = MobileUtils.getModelInformations();
        String networkClassInfos = MobileUtils.getNetworkClass();

        // The typed e-mail is passed as the sender, the subject is fixed, and the body holds only
        // the mobile identifier. Any exception thrown here reaches the caller's catch, which
        // leaves the sent flag unset.
        ChatApplication.getInstance().getManager().sendMailHotline(
                // Sender e-mail
                editText.getText().toString(),
                // Receiver e-mail
                ChatApplication.getInstance().getString(R.string.hotlineMail),
                // Subject mail
                "[AppealFromApp]",
                // Body mail
                "MobileId : " + mobileId,
                //Application name
                applicationName,
                //Application version
                applicationVersion,
                //Mobile ID
                mobileId,
                //Screen size
                screenSizeInfos,
                //Screen density
                screenDensityInfos,
                //Android version
                androidVersionInfos,
                //Model name
                modelInfos,
                //Network class
                networkClassInfos);
    }
}
