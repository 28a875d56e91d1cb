/*
 * Login screen for existing accounts. It fills in saved credentials, checks that the pseudo and
 * password fields are not empty, then runs the access check, login, live connection and
 * subscription-state refresh on background threads. Each worker thread reports back by posting a
 * Message whose arg1 selects a branch in handleMessageOnUi, and SafeHandler runs that branch on
 * the main looper only while the activity is still alive. Register and lost-ids actions pass
 * through a captcha first, and the captcha result comes back through the same handler with a
 * Boolean in obj. Account error texts are kept in fields so that tapping the two error views can
 * choose the follow-up action.
 */
package com.m123.chat.android.library.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.rtdn.LastRTDNProductState;
import com.m123.chat.android.library.billing.BillingUtils;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.dialog.ContactHotlineDialogFragment;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.CaptchaUtils;
import com.m123.chat.android.library.utils.ChatUtils;
import com.m123.chat.android.library.utils.ConnectivityUtils;
import com.m123.chat.android.library.utils.CreateOrChangeAccountViewUtils;
import com.m123.chat.android.library.utils.DialogUtils;
import com.m123.chat.android.library.utils.KeyboardUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.alertDialog.DefaultDialog;
import com.m123.chat.android.library.view.alertDialog.Dialogs;
import com.safedk.android.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

public class VipEntranceActivity extends FragmentActivity {

    /*UI*/
    private TextInputLayout VE_input_pseudo, VE_input_pwd, VE_input_email;
    /**
     * VE_edit_email is bound only when displayLostIdsDialog builds the dialog, so it is null
     * before the first lost-ids dialog.
     */
    private EditText VE_edit_pseudo, VE_edit_pwd, VE_edit_email;
    /**
     * VE_text_errorlostIds lives inside the lost-ids dialog layout, so it is null until
     * displayLostIdsDialog runs; MyTextWatcher null-checks it for that reason.
     */
    private TextView VE_text_errorlostIds, VE_text_error1, VE_text_error2, VE_button_connection, VE_button_register, VE_button_lostIds;
    /**
     * The two eye icons are shown one at a time to reflect whether the password is currently
     * readable.
     */
    private ImageView VE_image_visibility_on, VE_image_visibility_off;
    /**
     * VE_progressbar_lostIds also comes from the dialog layout and is rebound each time the dialog
     * is rebuilt.
     */
    private ProgressBar VE_progressbar_connection, VE_progressbar_lostIds;
    /*Data*/
    private Manager manager;
    private AppPreferences appPreferences;
    /**
     * Set by displayLostIdsDialog and read by the lost-id handler branches, which enable, disable
     * or cancel its buttons.
     */
    private AlertDialog alertDialogLostIds;
    /**
     * Created in onCreate. Every worker thread reaches the UI only through sendMessage, which
     * drops the message when this is null.
     */
    private SafeHandler handler;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * errorAccountDescription1 is compared against string resources in updateDisplayError to
     * choose the error layout, and errorAccountDescription2 decides what a tap on the second error
     * view does.
     */
    private String errorAccountDescription1, errorAccountDescription2, errorLostIdDescription;

    /* init components */
    private void initComponents() {
        // Title and connection labels are only needed here, so they stay local instead of becoming
        // fields.
        TextView VE_text_title = findViewById(R.id.VE_text_title);
        TextView VE_text_connection = findViewById(R.id.VE_text_connection);

        VE_input_pseudo = findViewById(R.id.VE_input_pseudo);
        VE_edit_pseudo = findViewById(R.id.VE_edit_pseudo);
        VE_input_pwd = findViewById(R.id.VE_input_pwd);
        VE_edit_pwd = findViewById(R.id.VE_edit_pwd);
        VE_button_lostIds = findViewById(R.id.VE_button_lostIds);
        VE_text_error1 = findViewById(R.id.VE_text_error1);
        VE_text_error2 = findViewById(R.id.VE_text_error2);
        VE_image_visibility_on = findViewById(R.id.VE_image_visibility_on);
        VE_image_visibility_off = findViewById(R.id.VE_image_visibility_off);
        VE_button_connection = findViewById(R.id.VE_button_connection);
        VE_button_register = findViewById(R.id.VE_button_register);
        VE_progressbar_connection = findViewById(R.id.VE_progressbar_connection);
        // INVISIBLE rather than GONE keeps the bar's space in the layout, so nothing shifts when
        // activeProgressBar later shows it.
        VE_progressbar_connection.setVisibility(View.INVISIBLE);
        // Only the "on" icon starts visible; loadUserData then calls setPasswordVisible(false,
        // ...) to set the icons and the masking together.
        VE_image_visibility_off.setVisibility(View.GONE);

        // The "{app_name}" placeholder is replaced before HTML parsing, so a template
        // "<b>{app_name}</b> VIP" with app name "Chat" renders as bold "Chat" followed by " VIP".
        String titleTemplate = ChatApplication.getInstance().getString(R.string.vipEntranceTitle);
        VE_text_title.setText(HtmlCompat.fromHtml(titleTemplate.replace("{app_name}", getString(R.string.app_name)), HtmlCompat.FROM_HTML_MODE_LEGACY));
        VE_text_connection.setText(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.vipEntranceConnection), HtmlCompat.FROM_HTML_MODE_LEGACY));
        VE_button_connection.setText(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.vipEntranceConnectButton), HtmlCompat.FROM_HTML_MODE_LEGACY));
        VE_button_register.setText(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.vipEntranceRegisterButton), HtmlCompat.FROM_HTML_MODE_LEGACY));

        String lostIdsLabel = ChatApplication.getInstance().getResources().getString(R.string.vipEntranceLostIds);
        VE_button_lostIds.setText(HtmlCompat.fromHtml(lostIdsLabel, HtmlCompat.FROM_HTML_MODE_LEGACY));

        // Arrays.asList gives a fixed-size view, so the views are copied into an ArrayList, the
        // type handed to updateTypeFace, and the copy is cleared afterwards.
        List<TextView> views = Arrays.asList(VE_text_title, VE_text_connection, VE_edit_pseudo, VE_edit_pwd,
                VE_button_connection, VE_button_register,VE_button_lostIds);
        ArrayList<TextView> viewCollection = new ArrayList<TextView>(views);
        ViewUtils.updateTypeFace(viewCollection);
        viewCollection.clear();

    } //END

    /*---------- Activity Override Methods ----------*/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the screen content from a layout resource
        // The resource will be inflated, adding all top-level views to the screen.
        setContentView(R.layout.activity_vip_entrance);

        // The handler must exist before onListener wires clicks, because every click path ends in
        // sendMessage or resolveCaptcha with this handler.
        handler = new SafeHandler(this);
        manager = ChatApplication.getInstance().getManager();
        appPreferences = new AppPreferences(ChatApplication.getContext());
        firebaseAnalytics = FirebaseAnalytics.getInstance(ChatApplication.getContext());

        // Order matters: views are bound first, saved credentials are filled next, and the text
        // watchers are attached last, so the programmatic setText in loadUserData does not fire
        // resetDisplayError or validatePseudo.
        initComponents();
        loadUserData();
        onListener();

    } //END

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the exit uses the left-to-right slide instead of the default
        // animation.
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with activityPaused in onPause so the application can track whether a screen is
        // in the foreground.
        ChatApplication.activityResumed();
        AnalyticsUtils.trackScreenView(firebaseAnalytics, "Log in", getClass().getSimpleName());
        // Both error views are hidden on every resume, while errorAccountDescription1 keeps its
        // text until reset or replaced.
        VE_text_error1.setVisibility(View.GONE);
        VE_text_error2.setVisibility(View.GONE);
        Bundle bundle = getIntent().getExtras();
        // Matches only when no advantage is subscribed and the intent extra equals "true" ignoring
        // case, so "TRUE" qualifies but "yes" or a missing extra do not; the account is then
        // logged out and shown as not activated.
        if(!manager.isAtLeastOneAdvantageSubscribed() && bundle != null && !TextUtils.isEmpty(bundle.getString("BUNDLE_DATA_ACTIVATION_REMINDER_PROFILE_REMINDER"))
                && bundle.getString("BUNDLE_DATA_ACTIVATION_REMINDER_PROFILE_REMINDER").equalsIgnoreCase("true")) {
            errorAccountDescription1 = getString(R.string.activationAccountNotActivated);
            // Logout runs on its own thread, off the main thread; updateDisplayError below does
            // not wait for it to finish.
            new Thread (new Runnable() {
                @Override
                public void run() {
                    try {
                        manager.logout();
                    } catch (Exception e) {
                        // obj is expected as "newAppName,newAppUrl", for example "a,b". With fewer than
                        // two tokens, nextToken throws, the exception is swallowed and no dialog
                        // appears.
                        e.printStackTrace();
                    }
                }
            }).start();
            updateDisplayError();
        }
    }

    @Override
    public void onPause() {
        // Reported before super.onPause, mirroring activityResumed being called after
        // super.onResume.
        ChatApplication.activityPaused();
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Analytics activity reporting starts here and stops in onStop, so each visible period is
        // tracked once.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Drops queued results, such as a late login reply, so none is handled after destruction;
        // SafeHandler also checks isDestroyed for messages arriving later.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        // A lost-ids dialog still showing is dismissed so it does not outlive the activity window.
        if (alertDialogLostIds != null && alertDialogLostIds.isShowing()) {
            alertDialogLostIds.dismiss();
            alertDialogLostIds = null;
        }

        if(VE_edit_pseudo != null){
            VE_edit_pseudo.removeTextChangedListener(new MyTextWatcher(VE_edit_pseudo));
        }

        if(VE_edit_pwd != null){
            VE_edit_pwd.removeTextChangedListener(new MyTextWatcher(VE_edit_pwd));
            VE_edit_pwd.setOnFocusChangeListener(null);
        }

        // Clearing click listeners removes the anonymous inner classes, which each hold a
        // reference to this activity.
        if (VE_button_connection != null) {
            VE_button_connection.setOnClickListener(null);
        }

        if (VE_button_register != null) {
            VE_button_register.setOnClickListener(null);
        }

        if (VE_button_lostIds != null) {
            VE_button_lostIds.setOnClickListener(null);
        }

        if (VE_text_error1 != null) {
            VE_text_error1.setOnClickListener(null);
        }

        if (VE_text_error2 != null) {
            VE_text_error2.setOnClickListener(null);
        }

        if (VE_image_visibility_on != null) {
            VE_image_visibility_on.setOnClickListener(null);
        }

        if (VE_image_visibility_off != null) {
            VE_image_visibility_off.setOnClickListener(null);
        }

        VE_edit_pseudo = null;
        VE_edit_pwd = null;
        VE_edit_email = null;
        VE_button_connection = null;
        VE_button_register = null;
        VE_button_lostIds = null;
        VE_text_error1 = null;
        VE_text_error2 = null;
        VE_image_visibility_on = null;
        VE_image_visibility_off = null;
        VE_progressbar_connection = null;
        VE_progressbar_lostIds = null;
        VE_input_pseudo = null;
        VE_input_pwd = null;
        VE_input_email = null;
        super.onDestroy();
    }
    /**
     * Static, so it holds no implicit reference to the activity; the weak reference lets the
     * activity be collected while messages are still queued, and the main looper makes
     * handleMessage run on the UI thread whichever thread sent the message.
     */
    public static final class SafeHandler extends Handler {
        private final WeakReference<VipEntranceActivity> weakRef;

        public SafeHandler(VipEntranceActivity activity) {
            super(Looper.getMainLooper());
            weakRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            VipEntranceActivity activity = weakRef.get();
            // Messages for a finishing or destroyed screen are ignored, e.g. a login result that
            // arrives after the user pressed back.
            if (activity == null || activity.isFinishing() || activity.isDestroyed())
                return;

            activity.handleMessageOnUi(msg);
        }
    }

    /**
     * Dispatches on msg.arg1, not msg.what. The codes come from Constants, from ChatUtils through
     * checkChatAccessAuthorized, and from the captcha helper with a Boolean in obj.
     */
    public void handleMessageOnUi(Message msg) {
        switch (msg.arg1) {
            case Constants.HANDLER_MSG_TYPE_GO_TO_CAPTCHA_RESOLVE:
                // register requested: resolve a captcha before creating the account
                ViewUtils.activeProgressBar(VE_progressbar_connection, false);
                if (handler != null) {
                    CaptchaUtils.resolveCaptcha(this, handler, Constants.NOTIFICATION_CAPTCHA_VALIDATION_RESULT_FROM_CREATE_ACCOUNT);
                }
                break;
            // Reached on a successful login flow; the button and spinner are reset before leaving
            // for the menu.
            case Constants.HANDLER_MSG_TYPE_GO_TO_MENU_ACTIVITY:
                VE_button_connection.setEnabled(true);
                ViewUtils.activeProgressBar(VE_progressbar_connection, false);
                goToMenuActivity();
                break;
            // Access check passed for the connect button, so the actual login starts now.
            case Constants.HANDLER_MSG_TYPE_GO_TO_LOGIN_AND_CONNECT:
                loginAndConnect();
                break;
            // Sent by loginAndConnect when the reminder count reaches its limit; shows the
            // not-activated error, whose rendering is chosen in updateDisplayError.
            case Constants.HANDLER_MSG_TYPE_ERR_ACTIVATION_ACCOUNT_PROFILE_DELETED:
                VE_button_connection.setEnabled(true);
                ViewUtils.activeProgressBar(VE_progressbar_connection, false);
                errorAccountDescription1 = getString(R.string.activationAccountNotActivated);
                manager.logout();
                updateDisplayError();
                break;
            // obj carries the sku of the subscription to fix, which the dialog puts into the store
            // URL.
            case Constants.HANDLER_MSG_TYPE_ERR_SUBSCRIPTION_ON_HOLD:
                VE_button_connection.setEnabled(true);
                ViewUtils.activeProgressBar(VE_progressbar_connection, false);
                displayDialogSubscriptionHold((String) msg.obj);
                break;
            // VPN and blocked-IP results share one forbidden-access alert.
            case Constants.HANDLER_MSG_TYPE_ERR_VPN_CONNECTION_ACTIVATED:
            case Constants.HANDLER_MSG_TYPE_ERR_ADDRESS_IP_BLOCKED:
                ViewUtils.activeProgressBar(VE_progressbar_connection, false);
                Dialogs.ipAddressForbiddenAccessAlert(this, firebaseAnalytics, true, false, false);
                break;
            case Constants.HANDLER_MSG_TYPE_ERR_DNS_FORBIDDEN:
                ViewUtils.activeProgressBar(VE_progressbar_connection, false);
                Dialogs.adBlockerForbiddenAccessAlert(this, firebaseAnalytics, false, true, false);
                break;
            case Constants.HANDLER_MSG_TYPE_ERR_REDIRECT_GOOGLE_PLAY:
                ViewUtils.activeProgressBar(VE_progressbar_connection, false);
                // Only the first two comma-separated tokens are read; in "a,b,c" the name is "a",
                // the URL is "b", and "c" is ignored.
                String newAppNameAndUrl = (String) msg.obj;
                if (!TextUtils.isEmpty(newAppNameAndUrl)) {
                    try{
                        StringTokenizer tokens = new StringTokenizer(newAppNameAndUrl.toString(), ",");
                        String newAppName = tokens.nextToken();
                        String newAppUrl = tokens.nextToken();
                        Dialogs.redirectAppDialog(this, newAppName, newAppUrl);
                    }catch (Exception e){}
                }
                break;
            // Login and connection failures land here. The END message that loginAndConnect always
            // sends afterwards re-enables the button and hides the spinner.
            case Constants.HANDLER_MSG_TYPE_ERR:
                errorAccountDescription1 = (String) msg.obj;
                updateDisplayError();
                break;
            // Shows the error inside the lost-ids dialog and re-enables both buttons that
            // sendIdentifiant disabled, letting the user correct the email and retry.
            case Constants.HANDLER_MSG_TYPE_ERR_LOST_ID:
                VE_progressbar_lostIds.setVisibility(View.GONE);
                errorLostIdDescription = (String) msg.obj;
                VE_text_errorlostIds.setVisibility(View.VISIBLE);
                VE_text_errorlostIds.setText(errorLostIdDescription);
                alertDialogLostIds.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                alertDialogLostIds.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                break;
            case Constants.HANDLER_MSG_TYPE_ERR_MOBILE_ID_BLOCKED:
                ViewUtils.activeProgressBar(VE_progressbar_connection, false);
                Dialogs.mobileIdForbiddenAccessAlert(this, firebaseAnalytics, false, false, false);
                break;
            // On success, the confirmation alert is shown when there is text, and the lost-ids
            // dialog is closed.
            case Constants.HANDLER_MSG_TYPE_DONE_LOST_ID_MAIL_PROCESSING:
                VE_progressbar_lostIds.setVisibility(View.GONE);
                if (!TextUtils.isEmpty((String) msg.obj)) {
                    ViewUtils.customPositiveAlert(this, (String) msg.obj);
                }
                KeyboardUtils.hide(getCurrentFocus());
                if (alertDialogLostIds != null) {
                    alertDialogLostIds.cancel();
                }
                break;
            // Always the last message of a loginAndConnect run, including after an exception, so
            // the connect button never stays disabled.
            case Constants.HANDLER_MSG_TYPE_END:
                VE_button_connection.setEnabled(true);
                ViewUtils.activeProgressBar(VE_progressbar_connection, false);
                break;
            // obj is the captcha outcome; false leaves the screen as it is.
            case Constants.NOTIFICATION_CAPTCHA_VALIDATION_RESULT_FROM_LOSTID:
                if((Boolean)msg.obj){
                    displayLostIdsDialog();
                }
                break;
            case Constants.NOTIFICATION_CAPTCHA_VALIDATION_RESULT_FROM_CREATE_ACCOUNT:
                if((Boolean)msg.obj){
                    goToCreateAccount();
                }
                break;
        }
    }

    private void goToMenuActivity() {
        // The login event is tracked only on this successful path.
        AnalyticsUtils.trackLoginEvent(firebaseAnalytics, "screen_login");
        Intent intent = new Intent(ChatApplication.getContext(), MenuActivity.class);
        safedk_Context_startActivity(this, intent);
        // Finishing makes back from the menu skip this screen; the transition is set after finish
        // so it applies to this exit.
        finish();
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
    }

    private void goToFreeAccess() {
        ViewUtils.goToActivity(this, FreeAccessActivity.class);
    }

    private void goToCreateAccount() {
        ViewUtils.goToActivity(this, CreateAccountActivity.class);
    }

    private int getActivationProfileReminderCount() {
        return manager.getActivationProfileReminderCount();
    }

    /**
     * Does nothing when no text is set. For the censored error, both views become tappable: the
     * first opens the hotline and the second offers account creation. For not-activated, the first
     * view is disabled and the second is shown only when free access is allowed. Any other text
     * only disables the second view.
     */
    private void updateDisplayError() {
       if(!TextUtils.isEmpty(errorAccountDescription1)) {
           VE_text_error1.setVisibility(View.VISIBLE);
           VE_text_error1.setText(HtmlCompat.fromHtml(errorAccountDescription1, HtmlCompat.FROM_HTML_MODE_LEGACY));
           // Matching is by exact resource text, so errors arriving through HANDLER_MSG_TYPE_ERR
           // pick a layout only when their string equals one of these resources.
           if (errorAccountDescription1.equals(getString(R.string.profileCensored1))) {
               VE_text_error1.setEnabled(true);
               errorAccountDescription2 = getString(R.string.profileCensored2);
               VE_text_error2.setVisibility(View.VISIBLE);
               VE_text_error2.setText(HtmlCompat.fromHtml(errorAccountDescription2, HtmlCompat.FROM_HTML_MODE_LEGACY));
               VE_text_error2.setEnabled(true);
           }else if(errorAccountDescription1.equals(getString(R.string.activationAccountNotActivated))) {
               // A disabled TextView does not fire its click listener, so the hotline dialog
               // cannot be opened for this error.
               VE_text_error1.setEnabled(false);
               String freeAllowed = ChatApplication.getInstance().getString(R.string.freeAccessAllowed);
               // The resource must read "true" ignoring case; "TRUE" enables free access, while an
               // empty value or "false" hides the second view.
               boolean isFreeAccessAllowed = !TextUtils.isEmpty(freeAllowed) && freeAllowed.equalsIgnoreCase("true");
               if(isFreeAccessAllowed){
                   VE_text_error2.setText(HtmlCompat.fromHtml(getString(R.string.activationAccountNotActivated2), HtmlCompat.FROM_HTML_MODE_LEGACY));
               }
               VE_text_error2.setVisibility(!isFreeAccessAllowed ? View.GONE : View.VISIBLE);
               VE_text_error2.setEnabled(isFreeAccessAllowed);
           }else{
               VE_text_error2.setEnabled(false);
           }
       }
    }

    /**
     * Clears both stored texts as well as the views, so a later updateDisplayError shows nothing
     * until new text is set; called on each connect tap and each text edit.
     */
    private void resetDisplayError() {
        errorAccountDescription1 = null;
        errorAccountDescription2 = null;
        VE_text_error1.setVisibility(View.GONE);
        VE_text_error2.setVisibility(View.GONE);
    }

    /* on listener */
    private void onListener() {

        VE_edit_pseudo.addTextChangedListener(new MyTextWatcher(VE_edit_pseudo));
        VE_edit_pwd.addTextChangedListener(new MyTextWatcher(VE_edit_pwd));
        // The input type depends on focus. Focused keeps the current visibility; unfocused
        // uses masked text.
        VE_edit_pwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    VE_edit_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        // A captcha is required first; a positive result comes back as
        // NOTIFICATION_CAPTCHA_VALIDATION_RESULT_FROM_LOSTID and opens the dialog.
        VE_button_lostIds.setOnClickListener(new OnClickListener() {

          @Override
          public void onClick (View v) {
              if (handler != null) {
                  CaptchaUtils.resolveCaptcha(VipEntranceActivity.this, handler, Constants.NOTIFICATION_CAPTCHA_VALIDATION_RESULT_FROM_LOSTID);
              }
          }
      });

        // Register chains three steps: access check with no login, then GO_TO_CAPTCHA_RESOLVE
        // starts a captcha, then a positive FROM_CREATE_ACCOUNT result opens account creation.
        VE_button_register.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick (View v) {
            checkChatAccessAuthorized(Constants.HANDLER_MSG_TYPE_GO_TO_CAPTCHA_RESOLVE, null);
       }
      });

      VE_button_connection.setOnClickListener(new OnClickListener() {

          @Override
          public void onClick (View v) {
              KeyboardUtils.hide(getCurrentFocus());
              resetDisplayError();
              // The && short-circuits, so with an empty pseudo the password is not checked and
              // focus stays on the pseudo field; both must be non-empty before the access check
              // gets the typed login.
              if (validatePseudo() && validatePassword() && VE_input_pseudo.getEditText() != null) {
                  checkChatAccessAuthorized(Constants.HANDLER_MSG_TYPE_GO_TO_LOGIN_AND_CONNECT, VE_input_pseudo.getEditText().getText().toString());
              }
          }
      });

        VE_text_error1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick (View v) {
                final FragmentManager fm = getSupportFragmentManager();
                // Any exception thrown while showing the dialog is swallowed, so the tap simply
                // does nothing.
                try {
                    ContactHotlineDialogFragment.newInstance(true).show(fm, "fragment_about");
                } catch (Exception e) {

                }
            }
      });

        VE_text_error2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The action depends on the stored second text, compared ignoring case: the
                // censored prompt leads through a captcha to account creation, and the
                // not-activated prompt opens free access.
                if (!TextUtils.isEmpty(errorAccountDescription2)) {
                    if (handler != null && errorAccountDescription2.equalsIgnoreCase(getString(R.string.profileCensored2))) {
                        CaptchaUtils.resolveCaptcha(VipEntranceActivity.this, handler, Constants.NOTIFICATION_CAPTCHA_VALIDATION_RESULT_FROM_CREATE_ACCOUNT);
                    }else if (errorAccountDescription2.equalsIgnoreCase(getString(R.string.activationAccountNotActivated2))) {
                        goToFreeAccess();
                    }
                }
            }
        });

        VE_image_visibility_on.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the "on" icon passes false and the "off" icon passes true, so each tap
                // flips the password between masked and readable.
                CreateOrChangeAccountViewUtils.setPasswordVisible(false, VE_image_visibility_on,
                        VE_image_visibility_off, VE_edit_pwd);
            }
        });

        VE_image_visibility_off.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateOrChangeAccountViewUtils.setPasswordVisible(true, VE_image_visibility_on,
                        VE_image_visibility_off, VE_edit_pwd);
            }
        });
    }

    /**
     * Inner class, so it can reach the activity's error fields; each instance keeps its field to
     * choose validation in afterTextChanged.
     */
    public class MyTextWatcher implements TextWatcher {

        private final View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any keystroke in a watched field clears both the account errors and the lost-id
            // error, so stale messages never sit beside edited input.
            resetDisplayError();
            if (VE_text_errorlostIds != null) {
                errorLostIdDescription = null;
                VE_text_errorlostIds.setVisibility(View.GONE);
            }
        }

        public void afterTextChanged(Editable editable) {
            // Chosen by view id; the password field has no branch, so editing it only clears
            // errors.
            if (view.getId() == R.id.VE_edit_pseudo) {
                validatePseudo();
            } else if (view.getId() == R.id.VE_edit_email) {
                validateEmail();
            }
        }
    }

    private boolean validatePseudo() {
        // A missing EditText is treated like empty input. Whitespace is not trimmed, so a pseudo
        // of " " passes.
        String login =  VE_input_pseudo.getEditText() == null ? null : VE_input_pseudo.getEditText().getText().toString();
        if (TextUtils.isEmpty(login)) {
            VE_input_pseudo.setError(ChatApplication.getInstance().getString(R.string.loginEmpty));
            requestFocus(VE_input_pseudo.getEditText());
            return false;
        } else {
            VE_input_pseudo.setErrorEnabled(false);
        }

        return true;
    }

    private boolean validatePassword() {
        // Same rule as validatePseudo: only null or zero-length text fails.
        String password =  VE_input_pwd.getEditText() == null ? null : VE_input_pwd.getEditText().getText().toString();
        if (TextUtils.isEmpty(password)) {
            VE_input_pwd.setError(ChatApplication.getInstance().getString(R.string.passwordEmpty));
            requestFocus(VE_input_pwd.getEditText());
            return false;
        } else {
            VE_input_pwd.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Returns nothing; it only marks the field. The send actions check emptiness again on their
     * own.
     */
    private void validateEmail() {
        String email =  VE_input_email.getEditText() == null ? null : VE_input_email.getEditText().getText().toString();
        if (TextUtils.isEmpty(email)) {
            VE_input_email.setError(ChatApplication.getInstance().getString(R.string.emailEmpty));
            requestFocus(VE_input_email.getEditText());
        } else {
            VE_input_email.setErrorEnabled(false);
        }
    }

    private void requestFocus(View view) {
        // The keyboard is forced visible only when the view actually took focus.
        if (view.requestFocus()) {
            /*force show keyboard*/
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private void displayDialogSubscriptionHold(String subscriptionNameToUpdate) {
        final String subscriptionName = subscriptionNameToUpdate;
        // Local class so the overridden button hooks can use the captured sku and this activity.
        class CustomDialog extends DefaultDialog {
            public CustomDialog(Context context) {
                super(context);
            }

            public void display() {
                super.build(false);
            }

            @Override
            public void onPositiveButtonListener() {
                // With sku "premium" and package "com.x", the placeholders give sku=premium and
                // package=com.x in the store's subscription-management address.
                String url = "https://play.google.com/store/account/subscriptions?sku={sku}&package={package}".replace("{sku}", subscriptionName)
                        .replace("{package}", getPackageName());
                ViewUtils.goToUrl(url, VipEntranceActivity.this);
            }

            @Override
            public void onNegativeButtonListener() {
                // Declining still logs the user in: the dialog is cancelled and the menu opens.
                this.forceCancel();
                goToMenuActivity();
            }
        }

        CustomDialog dialog = new CustomDialog(this);
        dialog.setDialogTitle(ChatApplication.getInstance().getString(R.string.subscriptionOnHoldTitle));
        dialog.setText(ChatApplication.getInstance().getString(R.string.subscriptionOnHoldMessage));
        dialog.setPositiveButtonText(ChatApplication.getInstance().getString(R.string.subscriptionOnHoldPositiveButton));
        dialog.setNegativeButtonText(ChatApplication.getInstance().getString(R.string.cancel));
        dialog.display();
    }

    private void loginAndConnect() {
        // Without connectivity nothing happens and the button stays enabled.
        if (ConnectivityUtils.isConnectedAndAvailable()) {
            VE_button_connection.setEnabled(false);
            ViewUtils.activeProgressBar(VE_progressbar_connection, true);
            new Thread (new Runnable() {
                @Override
                public void run() {
                    try {
                        // Steps run in order and stop at the first failure: login, live
                        // connection, then either the product-state refresh or, for accounts
                        // without an advantage, the reminder-count check.
                        if (loginUser()) {
                            if (connectUser()) {
                                if(manager.isAtLeastOneAdvantageSubscribed()) {
                                    updateLastRTDNProductsState();
                                } else {
                                    int reminderCount = getActivationProfileReminderCount();
                                    // Only the values 4 and -4 force a logout; any other count
                                    // continues to the product-state refresh.
                                    if(reminderCount == 4 || reminderCount == -4){
                                        manager.logout();
                                        Message message = new Message();
                                        message.arg1 = Constants.HANDLER_MSG_TYPE_ERR_ACTIVATION_ACCOUNT_PROFILE_DELETED;
                                        sendMessage(message);
                                    } else {
                                        updateLastRTDNProductsState();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // updateLastRTDNProductsState posts from its own thread, so this END message
                    // and that result may arrive in either order.
                    Message message = new Message();
                    message.arg1 = Constants.HANDLER_MSG_TYPE_END;
                    sendMessage(message);
                }
            }).start();
        }
    }

    private Boolean loginUser() {
        // errorMsg stays empty only for HTTP_RESPONSE_CODE_OK. Every code not listed maps to the
        // unknown-account text, so the method returns true only for OK.
        String errorMsg = "";
        int resultCode = manager.login(VE_edit_pseudo.getText().toString(), VE_edit_pwd.getText().toString());
        switch (resultCode) {
            case Constants.HTTP_RESPONSE_CODE_OK:
                // A successful account login discards stored free-access preferences.
                appPreferences.clearFreeAccessPrefs();
                break;
            case Constants.HTTP_RESPONSE_CODE_ERROR_PROFILE_DELETED_BY_USER:
                errorMsg = getString(R.string.profileDeleted);
                break;
            case Constants.HTTP_RESPONSE_CODE_ERROR_PROFILE_CENSORED:
                errorMsg = getString(R.string.profileCensored1);
                break;
            case Constants.HTTP_RESPONSE_CODE_ERROR_PROFILE_SUSPENDED:
                errorMsg = getString(R.string.activationAccountNotActivated);
                break;
            case Constants.HTTP_RESPONSE_CODE_ERROR_PASSWORD_INVALID_2:
                errorMsg = getString(R.string.passwordNotMatch);
                break;
            case Constants.HTTP_RESPONSE_CODE_ERROR_PASSWORD_INVALID:
                errorMsg = getString(R.string.passwordError);
                break;
            case Constants.HTTP_RESPONSE_CODE_ERROR_LOGIN_INVALID:
                errorMsg = getString(R.string.loginError);
                break;
            case Constants.HTTP_RESPONSE_CODE_ERROR_ACCOUNT_UNKNOWN:
            default:
                errorMsg = getString(R.string.accountUnknown);
                break;
        }
        if (!TextUtils.isEmpty(errorMsg)) {
            Message message = new Message();
            message.arg1 = Constants.HANDLER_MSG_TYPE_ERR;
            message.obj = errorMsg;
            sendMessage(message);
            return false;
        }
        return true;
    }

    private Boolean connectUser() {
        String errorMsg = "";
        // Uses the manager's stored coordinates; any result other than OK is reported as a generic
        // HTTP failure.
        int resultCode = manager.connectToLive(manager.getLatitude(), manager.getLongitude());
        if (resultCode != Constants.HTTP_RESPONSE_CODE_OK) {
            errorMsg =  getString(R.string.httpFailure);
        }
        if (!TextUtils.isEmpty(errorMsg)) {
            Message message = new Message();
            message.arg1 = Constants.HANDLER_MSG_TYPE_ERR;
            message.obj = errorMsg;
            sendMessage(message);
            return false;
        }
        return true;
    }

    private void sendIdentifiant(final int identifiantLost, final String mail, View v){
        KeyboardUtils.hide(getCurrentFocus());

        errorLostIdDescription = null;
        VE_text_errorlostIds.setVisibility(View.GONE);
        // Both dialog buttons are disabled so a second request cannot start. Only
        // HANDLER_MSG_TYPE_ERR_LOST_ID enables them again; success closes the dialog instead.
        alertDialogLostIds.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        alertDialogLostIds.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null) {
            imm.hideSoftInputFromWindow(VE_edit_email.getWindowToken(), 0);
        }
        VE_progressbar_lostIds.setVisibility(View.VISIBLE);
        VE_progressbar_lostIds.animate();

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                // An empty address is rejected locally without calling the manager; any server
                // result other than EMAIL_INVALID counts as sent.
                if(TextUtils.isEmpty(mail)) {
                    message.arg1 = Constants.HANDLER_MSG_TYPE_ERR_LOST_ID;
                    message.obj = getString(R.string.emailInvalid);
                } else if (manager.sendIdentifiant(identifiantLost, mail) == Constants.HTTP_RESPONSE_CODE_ERROR_EMAIL_INVALID) {
                    message.arg1 = Constants.HANDLER_MSG_TYPE_ERR_LOST_ID;
                    message.obj = getString(R.string.emailInvalid);
                } else {
                    message.arg1 = Constants.HANDLER_MSG_TYPE_DONE_LOST_ID_MAIL_PROCESSING;
                    message.obj = getString(R.string.sendMailFeedBack);
                }
                // The message is posted only when it carries text, which depends on the string
                // resources being non-empty.
                if(!TextUtils.isEmpty((String) message.obj)) {
                    message.arg2 = 1;
                    sendMessage(message);
                }
            }
        }).start();
    }

    private void displayLostIdsDialog() {
        // The dialog and its email views are rebuilt on each call, replacing the previous field
        // bindings and attaching a new watcher to the new email field.
        Activity ctx = VipEntranceActivity.this;

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.alertdialog_lost_ids, null);

        VE_input_email = (TextInputLayout) dialogView.findViewById(R.id.VE_input_email);
        VE_edit_email = (EditText) dialogView.findViewById(R.id.VE_edit_email);
        VE_edit_email.addTextChangedListener(new MyTextWatcher(VE_edit_email));

        VE_text_errorlostIds = (TextView) dialogView.findViewById(R.id.VE_text_errorlostIds);
        VE_progressbar_lostIds = (ProgressBar) dialogView.findViewById(R.id.VE_progressbar_lostIds);
        VE_progressbar_lostIds.setVisibility(View.GONE);
        errorLostIdDescription = null;
        VE_text_errorlostIds.setVisibility(View.GONE);

        List<TextView> views = Arrays.asList(VE_edit_email);
        ArrayList<TextView> viewCollection = new ArrayList<TextView>(views);
        ViewUtils.updateTypeFace(viewCollection);
        viewCollection.clear();

        String pos = getString(R.string.sendPseudoByMail);
        String titleText = getString(R.string.sendIdsTitle);
        String neg = getString(R.string.sendMailToResetPwd);

        // The no-op listeners given here are replaced once the dialog is shown.
        alertDialogLostIds = DialogUtils.createCustomMapAlertDialog(ctx, titleText, dialogView, pos, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        }, neg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        });

        if(alertDialogLostIds != null) {
            // AlertDialog creates its buttons when shown, so getButton and the listener swap below
            // must come after show().
            alertDialogLostIds.show();
            alertDialogLostIds.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            alertDialogLostIds.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
            // button listeners are replaced so the dialog stays open while the request runs
            alertDialogLostIds.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Input is trimmed, so an email of only spaces becomes empty and gets the
                    // invalid-email error without a request; the positive button asks for the
                    // username and the negative one for a password reset.
                    String email = VE_edit_email.getText().toString().trim();
                    sendIdentifiant(Constants.IDENTIFIANT_USERNAME_LOST, email ,v);
                }
            });
            alertDialogLostIds.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String email = VE_edit_email.getText().toString().trim();
                    sendIdentifiant(Constants.IDENTIFIANT_PASSWORD_LOST, email ,v);
                }
            });
        }
    }

    private void loadUserData() {
        String login = appPreferences.getStringPrefs("PREFERENCES_LOGIN");
        String pwd = appPreferences.getStringPrefs("PREFERENCES_PASSWORD");
        // Both saved values are needed; with only one present, neither field is filled.
        if (!TextUtils.isEmpty(login) && !TextUtils.isEmpty(pwd)) {
            VE_edit_pseudo.setText(login);
            KeyboardUtils.close(VE_edit_pseudo);
            VE_edit_pwd.setText(pwd);
        }
        // Runs whether or not credentials were loaded, so the password always starts masked.
        CreateOrChangeAccountViewUtils.setPasswordVisible(false, VE_image_visibility_on,
                VE_image_visibility_off, VE_edit_pwd);
    }

    /**
     * The access check runs off the main thread. A granted result has its arg1 rewritten to the
     * caller's requested step; any other result is posted unchanged, so its own code selects an
     * error branch.
     */
    private void checkChatAccessAuthorized(int handlerMessageType, String login) {
        final Activity context = this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = ChatUtils.checkChatAccessAuthorized(context, login);
                // access granted: continue with the requested action
                if(message.arg1 == Constants.HANDLER_MSG_TYPE_DONE_CHAT_ACCESS) {
                    message.arg1 = handlerMessageType;
                }
                sendMessage(message);
            }
        }).start();
    }

    /**
     * First updates the subscribed flag for every product, then looks for the first product in
     * state 5. If one is found, a message with arg1 152 carries its sku; otherwise, and also for a
     * null or empty list, a message with arg1 108 is sent.
     */
    private void updateLastRTDNProductsState() {
        new Thread (new Runnable() {
            @Override
            public void run() {
                List<LastRTDNProductState> products = manager.getLastRTDNProductsState();
                if(products != null && !products.isEmpty()) {
                    for (LastRTDNProductState productState : products) {
                        BillingUtils.updateSubscribed(manager, appPreferences, productState.getSku(), productState.getState());
                    }
                    String subscriptionNameToUpdate = null;
                    for (LastRTDNProductState productState : products) {
                        // subscription on hold
                        if (productState.getState() == 5) {
                            subscriptionNameToUpdate = productState.getSku();
                            break;
                        }
                    }
                    if(!TextUtils.isEmpty(subscriptionNameToUpdate)) {
                        Message message = new Message();
                        message.arg1 = 152;
                        message.obj = subscriptionNameToUpdate;
                        sendMessage(message);
                    } else {
                        Message message = new Message();
                        message.arg1 = 108;
                        sendMessage(message);
                    }
                } else {
                    Message message = new Message();
                    message.arg1 = 108;
                    sendMessage(message);
                }
            }
        }).start();
    }

    /**
     * Messages are dropped when there is no handler.
     */
    public void sendMessage(Message msg) {
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    /**
     * Logs the call, then starts the activity; a null intent is ignored.
     */
    public static void safedk_Context_startActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

} //END ACTIVITY
