/*
 * Shows a dialog where the user types the current password, a new one and its confirmation, and
 * changes the account password. A click on the button checks the three fields against the stored
 * password and a format rule. On success it sends the new password to the manager on a worker
 * thread. The worker posts the outcome as a Message through a main-looper handler, which
 * re-enables the form and either shows the error or confirms and dismisses. Focus listeners and
 * eye icons switch each field between masked and visible text.
 */
package com.m123.chat.android.library.fragment.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.HtmlTextHelper;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.CreateOrChangeAccountViewUtils;
import com.m123.chat.android.library.utils.KeyboardUtils;
import com.m123.chat.android.library.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * DialogFragment to edit the password
 */
public class PasswordEditDialogFragment extends DialogFragment {
    /**
     * Values carried in Message.arg1 from the worker thread; updateView switches on them to show
     * the error text or confirm and close.
     */
    private static final int MSG_TYPE_ERROR   = 0;
    private static final int MSG_TYPE_UPDATED = 1;

    private EditText  Password_edit_current_pwd;
    private EditText  Password_edit_new_pwd;
    private EditText  Password_edit_new2_pwd;
    private ImageView Password_image_current_pwd_visibility_on;
    private ImageView Password_image_current_pwd_visibility_off;
    private ImageView Password_image_new_pwd_visibility_on;
    private ImageView Password_image_new_pwd_visibility_off;
    private ImageView Password_image_new2_pwd_visibility_on;
    private ImageView Password_image_new2_pwd_visibility_off;
    private TextView  Password_text_error;
    private TextView  Password_button;
    private ProgressBar Password_progressbar;

    /**
     * Created or re-pointed in onCreateView and set to null in onDestroy; once it is null,
     * sendMessage drops results silently.
     */
    private WeakRefHandler weakRefHandler;
    private AppPreferences appPreferences;
    private Manager manager;
    /**
     * Filled by validateUserData or by an error result and shown by updateDisplayError;
     * resetDisplayError clears it before each new attempt.
     */
    private String  errorText;
    /**
     * Written on the UI thread at click time and read by updateUserAccount on the worker thread,
     * which then stores it on success.
     */
    private String  pendingPassword;

    /***********************************************************************************************
     * HANDLER
     **********************************************************************************************/
    public static class WeakRefHandler extends Handler {
        /**
         * Holds the fragment weakly, so a queued result does not keep the fragment alive by
         * itself.
         */
        private WeakReference<PasswordEditDialogFragment> weakReference;

        private WeakRefHandler(PasswordEditDialogFragment fragment) {
            // Bound to the main looper, so handleMessage, and through it updateView, runs on the
            // UI thread even though messages come from the worker thread.
            super(Looper.getMainLooper());
            weakReference = new WeakReference<>(fragment);
        }

        private void setTarget(PasswordEditDialogFragment fragment) {
            // Re-points an existing handler at the current fragment instance when onCreateView
            // runs again, so results are delivered to that instance.
            weakReference.clear();
            weakReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            weakReference.get().updateView(msg);
        }
    }

    /**
     * Create a new instance of DialogFragment
     */
    public static PasswordEditDialogFragment newInstance() {
        return new PasswordEditDialogFragment();
    }

    /**
     * Init variable components
     */
    private void initComponents(View view) {
        TextView   Password_text_title;
        TextView   Password_text_explanation;

        Password_text_title             = (TextView) view.findViewById(R.id.Password_text_title);
        Password_text_explanation       = (TextView) view.findViewById(R.id.Password_text_explanation);
        Password_edit_current_pwd       = (EditText) view.findViewById(R.id.Password_edit_current_pwd);
        Password_image_current_pwd_visibility_on = (ImageView) view.findViewById(R.id.Password_image_current_pwd_visibility_on);
        Password_image_current_pwd_visibility_off = (ImageView) view.findViewById(R.id.Password_image_current_pwd_visibility_off);
        Password_edit_new_pwd           = (EditText) view.findViewById(R.id.Password_edit_new_pwd);
        Password_image_new_pwd_visibility_on = (ImageView) view.findViewById(R.id.Password_image_new_pwd_visibility_on);
        Password_image_new_pwd_visibility_off = (ImageView) view.findViewById(R.id.Password_image_new_pwd_visibility_off);
        Password_edit_new2_pwd          = (EditText) view.findViewById(R.id.Password_edit_new2_pwd);
        Password_image_new2_pwd_visibility_on = (ImageView) view.findViewById(R.id.Password_image_new2_pwd_visibility_on);
        Password_image_new2_pwd_visibility_off = (ImageView) view.findViewById(R.id.Password_image_new2_pwd_visibility_off);
        Password_text_error             = (TextView) view.findViewById(R.id.Password_text_error);
        Password_button                 = (TextView) view.findViewById(R.id.Password_button);
        Password_progressbar            = (ProgressBar) view.findViewById(R.id.Password_progressbar);

        // Only these four text views get the shared typeface; the edit fields keep their own.
        List<TextView> textViews = Arrays.asList(Password_text_title, Password_text_explanation,
                Password_text_error, Password_button);
        ViewUtils.updateTypeFace(new ArrayList<>(textViews));

        HtmlTextHelper.setHtmlText(ChatApplication.getInstance(), R.string.validate, 0, Password_button);
    }

    /**
     * Init handler
     */
    private void initHandler() {
        // Reuses the handler when one already exists so that it has a single target, the instance
        // being built.
        if (weakRefHandler == null) {
            weakRefHandler = new WeakRefHandler(this);
        } else {
            weakRefHandler.setTarget(this);
        }
    }

    /**
     * Onclick listeners - View
     */
    private void onClickListener() {
        // Each of the three fields follows the same rule: while focused its text is shown and the
        // "on" icon is visible; on losing focus the text is masked and the "off" icon returns. Any
        // focus change also hides the error.
        Password_edit_current_pwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    resetDisplayError();
                    Password_edit_current_pwd.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    Password_image_current_pwd_visibility_off.setVisibility(View.GONE);
                    Password_image_current_pwd_visibility_on.setVisibility(View.VISIBLE);
                } else {
                    resetDisplayError();
                    Password_edit_current_pwd.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    Password_image_current_pwd_visibility_off.setVisibility(View.VISIBLE);
                    Password_image_current_pwd_visibility_on.setVisibility(View.GONE);
                }
            }
        });

        Password_edit_new_pwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    resetDisplayError();
                    Password_edit_new_pwd.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    Password_image_new_pwd_visibility_off.setVisibility(View.GONE);
                    Password_image_new_pwd_visibility_on.setVisibility(View.VISIBLE);
                } else {
                    resetDisplayError();
                    Password_edit_new_pwd.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    Password_image_new_pwd_visibility_off.setVisibility(View.VISIBLE);
                    Password_image_new_pwd_visibility_on.setVisibility(View.GONE);
                }

            }
        });

        Password_edit_new2_pwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    resetDisplayError();
                    Password_edit_new2_pwd.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    Password_image_new2_pwd_visibility_off.setVisibility(View.GONE);
                    Password_image_new2_pwd_visibility_on.setVisibility(View.VISIBLE);
                } else {
                    resetDisplayError();
                    Password_edit_new2_pwd.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    Password_image_new2_pwd_visibility_off.setVisibility(View.VISIBLE);
                    Password_image_new2_pwd_visibility_on.setVisibility(View.GONE);
                }
            }
        });

        // Each eye icon hands its own icon pair and field to the shared helper: the "on" icon
        // passes false and the "off" icon passes true.
        Password_image_current_pwd_visibility_on.setOnClickListener(view -> CreateOrChangeAccountViewUtils.setPasswordVisible(false, Password_image_current_pwd_visibility_on, Password_image_current_pwd_visibility_off, Password_edit_current_pwd));

        Password_image_current_pwd_visibility_off.setOnClickListener(view -> CreateOrChangeAccountViewUtils.setPasswordVisible(true, Password_image_current_pwd_visibility_on, Password_image_current_pwd_visibility_off, Password_edit_current_pwd));


        Password_image_new_pwd_visibility_on.setOnClickListener(view -> CreateOrChangeAccountViewUtils.setPasswordVisible(false, Password_image_new_pwd_visibility_on, Password_image_new_pwd_visibility_off, Password_edit_new_pwd));

        Password_image_new_pwd_visibility_off.setOnClickListener(view -> CreateOrChangeAccountViewUtils.setPasswordVisible(true, Password_image_new_pwd_visibility_on, Password_image_new_pwd_visibility_off, Password_edit_new_pwd));


        Password_image_new2_pwd_visibility_on.setOnClickListener(view -> CreateOrChangeAccountViewUtils.setPasswordVisible(false, Password_image_new2_pwd_visibility_on, Password_image_new2_pwd_visibility_off, Password_edit_new2_pwd));

        Password_image_new2_pwd_visibility_off.setOnClickListener(view -> CreateOrChangeAccountViewUtils.setPasswordVisible(true, Password_image_new2_pwd_visibility_on, Password_image_new2_pwd_visibility_off, Password_edit_new2_pwd));


        // Hides the keyboard, clears the old error and validates; only a valid form starts the
        // network call, otherwise the error set by validateUserData is shown.
        Password_button.setOnClickListener(view -> {
            if(getActivity() != null) {
                KeyboardUtils.hide(getActivity().getCurrentFocus());
            }

            resetDisplayError();
            if (validateUserData()) {
                // The button stays disabled and the progress bar shown until updateView handles
                // the result, which blocks a second submit while one is pending.
                Password_button.setEnabled(false);
                ViewUtils.activeProgressBar(Password_progressbar, true);
                // Captured before the thread starts, so the worker uses the value typed at click
                // time even if the field changes later.
                pendingPassword = Password_edit_new_pwd.getText().toString();

                if(getActivity() != null) {
                    ((MenuActivity)getActivity()).incrCounterAction();
                }

                // The network call runs off the UI thread; an exception is only printed, in which
                // case no message is sent.
                new Thread(() -> {
                    try {
                        updateUserAccount();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }).start();

            } else {
                updateDisplayError();
            }
        });
    }

    /**
     * Reset the error
     */
    private void resetDisplayError() {
        // Hides the error view and forgets the text, so updateDisplayError shows nothing until a
        // new error is set.
        errorText = null;
        Password_text_error.setVisibility(View.GONE);
    }

    /**
     * Update the error text
     */
    private void updateDisplayError() {
        // Does nothing for a null or empty error, so it is safe to call after a successful
        // validation.
        if (!TextUtils.isEmpty(errorText)) {
            Password_text_error.setVisibility(View.VISIBLE);
            Password_text_error.setText(errorText);
        }
    }

    /**
     * Call updateSettingsAccount API
     */
    private void updateUserAccount() {
        // Stays empty on success; an empty string is what selects MSG_TYPE_UPDATED below.
        String error = "";

        String newPassword = pendingPassword;

        // Only the fifth argument carries data here, the new password; any response code other
        // than HTTP_RESPONSE_CODE_OK becomes the generic failure text.
        if(manager.updateSettingsAccount(-1, null, null, null, newPassword, null, null, null) != Constants.HTTP_RESPONSE_CODE_OK) {
            error = getString(R.string.httpFailure);
        } else {
            // The saved login (auto-login, reconnection, this form's check) goes on with the new password
            appPreferences.setStringPrefs("PREFERENCES_PASSWORD", newPassword);
        }

        // Message
        Message message = new Message();
        // For example, a failing call sets error to the httpFailure string, so arg1 becomes
        // MSG_TYPE_ERROR (0) and obj carries that text; a successful call leaves error empty,
        // giving MSG_TYPE_UPDATED (1).
        message.arg1 = TextUtils.isEmpty(error) ? MSG_TYPE_UPDATED : MSG_TYPE_ERROR;
        message.obj = error;
        // Goes through sendMessage so nothing is posted once onDestroy has set the handler to
        // null.
        sendMessage(message);
    }

    /**
     * Update view on ui thread
     *
     * @param message : Message sent by the handler
     */
    private void updateView(Message message) {
        if (message != null) {
            // Unlock user data
            Password_button.setEnabled(true);
            ViewUtils.activeProgressBar(Password_progressbar, false);

            switch (message.arg1) {
                case MSG_TYPE_ERROR:
                    // obj holds the text set in updateUserAccount, shown through the same path as
                    // validation errors.
                    errorText = message.obj.toString();
                    updateDisplayError();
                    break;

                case MSG_TYPE_UPDATED:
                    // Shows the confirmation through the activity before the dialog closes; any
                    // exception thrown by dismiss is swallowed.
                    ViewUtils.customPositiveAlert(getActivity(), ChatApplication.getInstance().getString(R.string.settings_profile_updated));
                    try {
                        dismiss();
                    } catch (Exception e) {}
                    break;
            }
        }
    }

    /**
     * Validate user data
     *
     * @return true if user data correspond to excepted data
     */
    private boolean validateUserData() {
        // Checks run in a fixed order and the first failure wins, each leaving its own message in
        // errorText.
        String password_current = Password_edit_current_pwd.getText().toString();
        String password_new = Password_edit_new_pwd.getText().toString();
        String password_confirm = Password_edit_new2_pwd.getText().toString();

        // Check empty data
        if (!TextUtils.isEmpty(password_current) && !TextUtils.isEmpty(password_new) && !TextUtils.isEmpty(password_confirm)) {
            // The current password must equal the one saved in preferences, the same value
            // updateUserAccount writes after a successful change.
            if (!password_current.equals(appPreferences.getStringPrefs("PREFERENCES_PASSWORD"))) {
                errorText = getString(R.string.settings_password_current_error);
                return false;
            }

            if (!password_new.equals(password_confirm)) {
                errorText = getString(R.string.passwordNotEqual);
                return false;
            }

            // Confirm equals new at this point, so this rejects reusing the current password:
            // current, new and confirm all "secret1" pass the two checks above but fail here.
            if (password_current.equals(password_confirm)) {
                errorText = getString(R.string.settings_password_error);
                return false;
            }

            // Check user password
            Pattern patternPasswordValid = Pattern.compile("^\\w{6,25}$", Pattern.CASE_INSENSITIVE);
            if (!patternPasswordValid.matcher(password_new).matches()) {
                errorText = getString(R.string.passwordError);
                return false;
            }

        } else {
            errorText = getString(R.string.passwordEmpty);
            return false;
        }

        return true;
    }

    /***************************************************************************
     * OVERRIDE
     **************************************************************************/
    /**
     * On create lifecycle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Manager and preferences are set up here, before onCreateView, because the listeners and
        // the worker thread read them.
        manager = ChatApplication.getInstance().getManager();
        appPreferences = new AppPreferences(ChatApplication.getContext());
    }

    /**
     * On create view lifecycle
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View        view;

        try {
            // The title feature is requested before the layout is inflated; a NullPointerException
            // from this request is ignored.
            if (getDialog() != null && getDialog().getWindow() != null) {
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
        } catch (NullPointerException ignored) {}

        // Inflated with the container but without an attach flag, following the usual pattern for
        // a DialogFragment's onCreateView.
        view = inflater.inflate(R.layout.dialog_fragment_password_edit, container);

        // Order matters: the fields must be bound before the listeners that read them are set, and
        // the handler must exist before a click can send a result.
        initComponents(view);
        initHandler();
        onClickListener();

        return view;
    }

    /**
     * On destroy lifecycle
     */
    @Override
    public void onDestroy() {
        // After this, sendMessage drops any result still coming from the worker thread.
        weakRefHandler = null;
        super.onDestroy();
    }

    /**
     * On destroy view lifecycle
     */
    @Override
    public void onDestroyView() {
        if(weakRefHandler != null) {
            // Drops results already queued, so none of them reaches updateView after the view
            // fields below are set to null.
            weakRefHandler.removeCallbacksAndMessages(null);
        }

        if(Password_edit_current_pwd != null) {
            // Focus is cleared before the listener is removed, so the blur branch runs once and
            // leaves the field masked.
            Password_edit_current_pwd.clearFocus();
            Password_edit_current_pwd.setOnFocusChangeListener(null);
        }

        if(Password_edit_new_pwd != null) {
            Password_edit_new_pwd.clearFocus();
            Password_edit_new_pwd.setOnFocusChangeListener(null);
        }

        if(Password_edit_new2_pwd != null) {
            Password_edit_new2_pwd.clearFocus();
            Password_edit_new2_pwd.setOnFocusChangeListener(null);
        }

        if(Password_image_current_pwd_visibility_on != null) {
            Password_image_current_pwd_visibility_on.setOnClickListener(null);
        }

        if(Password_image_current_pwd_visibility_off != null) {
            Password_image_current_pwd_visibility_off.setOnClickListener(null);
        }

        if(Password_image_new_pwd_visibility_on != null) {
            Password_image_new_pwd_visibility_on.setOnClickListener(null);
        }

        if(Password_image_new_pwd_visibility_off != null) {
            Password_image_new_pwd_visibility_off.setOnClickListener(null);
        }

        if(Password_image_new2_pwd_visibility_on != null) {
            Password_image_new2_pwd_visibility_on.setOnClickListener(null);
        }

        if(Password_image_new2_pwd_visibility_off != null) {
            Password_image_new2_pwd_visibility_off.setOnClickListener(null);
        }

        if(Password_button != null) {
            Password_button.setOnClickListener(null);
        }

        // Releases every view reference so the destroyed view hierarchy is not held by this
        // fragment.
        Password_text_error                     = null;
        Password_button                         = null;
        Password_edit_current_pwd               = null;
        Password_edit_new_pwd                   = null;
        Password_edit_new2_pwd                  = null;
        Password_image_current_pwd_visibility_on  = null;
        Password_image_current_pwd_visibility_off = null;
        Password_image_new_pwd_visibility_on    = null;
        Password_image_new_pwd_visibility_off   = null;
        Password_image_new2_pwd_visibility_on   = null;
        Password_image_new2_pwd_visibility_off  = null;
        Password_progressbar                    = null;

        super.onDestroyView();
    }

    /**
     * Send message to WeakRefHandler
     */
    public void sendMessage(Message message) {
        // Guards against a result arriving after onDestroy, when the handler has already been set
        // to null.
        if (weakRefHandler != null) {
            weakRefHandler.sendMessage(message);
        }
    }
}
