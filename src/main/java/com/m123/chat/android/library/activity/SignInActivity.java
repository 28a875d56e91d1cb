/*
 * Base activity for the sign-in screens: it signs the user in through the shared Manager on an
 * RxJava io thread and turns each outcome into a Message whose arg1 selects the UI step. Messages
 * go through a static SafeHandler bound to the main looper, so results from background threads
 * reach the UI thread and land on the most recent live instance. handleMessageOnUi performs the
 * built-in steps (VIP entrance, completion, hiding the progress bar, error alert) and then always
 * passes the message to the subclass's updateView. onCreate must run before signInUser or the
 * reminder-count methods, because it sets the manager, preferences and handler they use.
 */
package com.m123.chat.android.library.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.CallResult;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import io.reactivex.functions.BiConsumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;

public abstract class SignInActivity extends FragmentActivity {
    //-------------------------------- Attributs --------------------------------
    protected static Manager manager;
    /**
     * Static, so each onCreate replaces it and onResume rebinds it, and later messages go to the
     * most recently created or resumed instance. It holds the activity only weakly.
     */
    protected static SafeHandler handler;
    protected FirebaseAnalytics firebaseAnalytics;
    protected ProgressBar progressBar;
    protected AppPreferences appPreferences;
    //-------------------------------- Fin Attributs --------------------------------

    //-------------------------------- Handler --------------------------------
    public static class SafeHandler extends Handler {

        /**
         * Weak, so a queued or delayed message cannot keep a finished activity in memory;
         * handleMessage drops the message once the referent is gone.
         */
        private WeakReference<SignInActivity> weakRef;

        /**
         * Private, so only the outer class creates handlers; binding to the main looper makes
         * handleMessage run on the UI thread whichever thread called sendMessage.
         */
        private SafeHandler(SignInActivity activity) {
            super(Looper.getMainLooper());
            weakRef = new WeakReference<SignInActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SignInActivity activity = weakRef.get();
            // A message that arrives after the activity was cleared, or while it is finishing or
            // destroyed, is discarded, so no dialog or navigation starts on a dead window.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            activity.handleMessageOnUi(msg);
        }
    }

    /**
     * Runs on the UI thread. arg1 picks the built-in action; types not listed here, such as the
     * activation error sent by the sign-in paths, fall through to default and are handled only by
     * updateView, which is called for every message.
     */
    public void handleMessageOnUi(Message msg) {
        switch (msg.arg1) {
            case Constants.HANDLER_MSG_TYPE_GO_TO_VIP_ENTRANCE_ACTIVITY:
                // VIP entrance required
                goToVIPEntranceActivity();
                break;
            case Constants.HANDLER_MSG_TYPE_GO_TO_SIGNIN_COMPLETE:
                // sign in complete
                signInComplete();
                break;
            case Constants.HANDLER_MSG_TYPE_END:
                // action complete
                ViewUtils.activeProgressBar(progressBar, false);
                break;
            case Constants.HANDLER_MSG_TYPE_TOAST:
                // alert message
                if (msg.obj != null) {
                    // For toast messages obj must be a String; updateErrorMessage always sets one.
                    ViewUtils.customNegativeAlert(this, ((String) msg.obj).toString());
                }
                break;
            default:
                break;
        }
        updateView(msg);
    }

    public abstract void updateView(Message msg);

    public abstract void signInComplete();

    /**
     * Does nothing while no handler exists. Because handler is static, the message is delivered to
     * whichever instance last created or resumed it, not necessarily the caller.
     */
    public void sendMessage(Message msg) {
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    public void sendMessageDelayed(Message msg, long delayMillis) {
        if (handler != null) {
            handler.sendMessageDelayed(msg, delayMillis);
        }
    }

    public void messageVipEntrance() {
        Message m = new Message();
        m.arg1 = Constants.HANDLER_MSG_TYPE_GO_TO_VIP_ENTRANCE_ACTIVITY;
        sendMessage(m);
    }

    public void messageEnd() {
        Message m = new Message();
        m.arg1 = Constants.HANDLER_MSG_TYPE_END;
        sendMessage(m);
    }
    //-------------------------------- Fin Handler --------------------------------

    //-------------------------------- LifeCycle --------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = ChatApplication.getInstance().getManager();
        appPreferences = new AppPreferences(ChatApplication.getContext());
        firebaseAnalytics = FirebaseAnalytics.getInstance(ChatApplication.getContext());
        handler = new SafeHandler(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds when another instance took over the static handler in its own onCreate, or when
        // the weak reference was cleared, so messages again reach this visible activity.
        if (handler == null || handler.weakRef.get() != this) {
            handler = new SafeHandler(this);
        }
    }
    //-------------------------------- Fin LifeCycle --------------------------------

    private void updateErrorMessage(int responseCode) {
        // Maps a server response code to an alert text and posts it as a toast message. An empty
        // text means no alert, and only the OK code leaves it empty; any code not listed falls to
        // the default and shows the unknown-account text. For example, the censored-profile code
        // shows the same profile-deleted text as deletion by the user.
        String message = "";

        switch (responseCode) {
            case Constants.HTTP_RESPONSE_CODE_OK:
                break;
            case Constants.HTTP_RESPONSE_CODE_FAILURE:
                message = getString(R.string.httpFailure);
                break;
            case Constants.HTTP_RESPONSE_NO_CONFIGURATION:
                //no internet access
                message = getString(R.string.noInternetAccessExplanation);
                break;
            case Constants.HTTP_RESPONSE_CODE_ERROR_ACCOUNT_UNKNOWN:
                // account unknown
                message = getString(R.string.accountUnknown);
                break;
            case Constants.HTTP_RESPONSE_CODE_ERROR_PROFILE_SUSPENDED:
                // account not activated
                message = getString(R.string.activationAccountNotActivated);
                break;
            case Constants.HTTP_RESPONSE_CODE_ERROR_PROFILE_DELETED_BY_USER:
                // profile deleted
                message = getString(R.string.profileDeleted);
                break;
            case Constants.HTTP_RESPONSE_CODE_ERROR_PROFILE_CENSORED:
                // profile deleted
                message = getString(R.string.profileDeleted);
                break;
            case Constants.HTTP_RESPONSE_CODE_ERROR_PASSWORD_INVALID_2:
                // password does not match
                message = getString(R.string.passwordNotMatch);
                break;
            case Constants.HTTP_RESPONSE_CODE_ERROR_PASSWORD_INVALID:
                // password error
                message = getString(R.string.passwordError);
                break;
            case Constants.HTTP_RESPONSE_CODE_ERROR_LOGIN_INVALID:
                // login error
                message = getString(R.string.loginError);
                break;
            default:
                message = getString(R.string.accountUnknown);
                break;
        }
        if (!TextUtils.isEmpty(message)) {
            Message m = new Message();
            m.arg1 = Constants.HANDLER_MSG_TYPE_TOAST;
            m.obj = message;
            sendMessage(m);
        }
    }

    public void goToCreateAccountActivity() {
        ViewUtils.goToActivity(this, CreateAccountActivity.class, progressBar);
    }

    public void goToFreeAccessActivity() {
        ViewUtils.goToActivity(this, FreeAccessActivity.class, progressBar);
    }

    public void goToMenuActivity() {
        appPreferences.clearFreeAccessPrefs();
        ViewUtils.goToActivity(this, MenuActivity.class, progressBar);
    }

    private void goToVIPEntranceActivity() {
        ViewUtils.goToActivity(this, VipEntranceActivity.class, progressBar);
    }

    /**
     * Signs in with the stored preferences and passes lastLogin to the manager unchanged. Every
     * outcome is reported only through handler messages, and the end message that hides the
     * progress bar is sent last on every path.
     */
    public void signInUser(final boolean lastLogin) {
        // The call runs on an io thread, and trampoline keeps the callback on that same thread, so
        // nothing in the callback touches views directly; AutoDispose drops the callback once this
        // activity's lifecycle reaches the matching end event.
        manager.signInUser(appPreferences, lastLogin, null)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.trampoline())
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(new BiConsumer<CallResult, Throwable>() {
                    @Override
                    public void accept(CallResult result, Throwable throwable) {
                        // Only a result that has no error and is not aborted is examined. On an
                        // error the result can be null, hence the null check in the else-if below,
                        // and then only the end message is posted; an aborted result leads to the
                        // VIP entrance, as an explicit VIP action does.
                        if (throwable == null && !result.isAbort()) {
                            if (result.is(Constants.ACTION_VIP_ENTRANCE)) {
                                messageVipEntrance();
                            } else if (result.isSuccess()) {
                                // A free-access last login completes at once, skipping the
                                // subscription and reminder checks.
                                if (appPreferences.getBooleanPrefs("PREFS_FREE_ACCESS_LASTLOGIN")) {
                                    AnalyticsUtils.trackLoginEvent(firebaseAnalytics, "free_access");
                                    // we create a message
                                    Message msgAlreadySignIn = new Message();
                                    msgAlreadySignIn.arg1 = Constants.HANDLER_MSG_TYPE_GO_TO_SIGNIN_COMPLETE;
                                    // if the user is already signIn, we send the message
                                    sendMessage(msgAlreadySignIn);
                                } else {
                                    // send login event to analytics
                                    AnalyticsUtils.trackLoginEvent(firebaseAnalytics, "auto_login");

                                    // A user with any advantage subscription also completes
                                    // without the reminder check.
                                    if (manager.isAtLeastOneAdvantageSubscribed()) {
                                        // we create a message
                                        Message msgAlreadySignIn = new Message();
                                        msgAlreadySignIn.arg1 = Constants.HANDLER_MSG_TYPE_GO_TO_SIGNIN_COMPLETE;
                                        // if the user is already signIn, we send the message
                                        sendMessage(msgAlreadySignIn);
                                    } else {
                                        // This manager call blocks and runs on the io thread. A
                                        // count of 4 or -4 logs the user out and posts the
                                        // activation error, which only updateView handles; any
                                        // other value, such as 1, completes the sign-in.
                                        int status = getActivationReminderCount();
                                        // reminder count limit reached: log out
                                        if (status == 4 || status == -4) {
                                            manager.logout();

                                            Message msgAlreadySignIn = new Message();
                                            msgAlreadySignIn.arg1 = Constants.HANDLER_MSG_TYPE_ERR_ACTIVATION_ACCOUNT_PROFILE_DELETED;
                                            sendMessage(msgAlreadySignIn);
                                        } else {
                                            // we create a message
                                            Message msgAlreadySignIn = new Message();
                                            msgAlreadySignIn.arg1 = Constants.HANDLER_MSG_TYPE_GO_TO_SIGNIN_COMPLETE;
                                            // if the user is already signIn, we send the message
                                            sendMessage(msgAlreadySignIn);
                                        }

                                    }
                                }
                            } else {
                                // The result is neither a success nor a VIP action, so the
                                // response code chooses the alert text.
                                updateErrorMessage(result.getResponseCode());
                            }
                        } else if (result != null && result.isAbort()) {
                            messageVipEntrance();
                        }
                        messageEnd();
                    }
                });
    }

    /**
     * Applies the same reminder rule as signInUser on a plain thread: the progress bar is shown on
     * the UI thread first, and the outcome comes back as a single message. This method itself
     * sends no end message.
     */
    public void checkActivationReminderCountThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewUtils.activeProgressBar(progressBar, true);
            }
        });

        new Thread(new Runnable() {
            // Stays 0 when the manager call throws, so a failed lookup counts as completion rather
            // than as the activation error.
            int status = 0;

            @Override
            public void run() {
                try {
                    status = manager.getActivationProfileReminderCount();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Message msgToParent = new Message();
                if ((status != 4) && (status != -4)) {
                    msgToParent.arg1 = Constants.HANDLER_MSG_TYPE_GO_TO_SIGNIN_COMPLETE;
                } else {
                    msgToParent.arg1 = Constants.HANDLER_MSG_TYPE_ERR_ACTIVATION_ACCOUNT_PROFILE_DELETED;
                }
                sendMessage(msgToParent);
            }
        }).start();
    }

    /**
     * Blocking manager call; signInUser calls it from the io thread.
     */
    public int getActivationReminderCount() {
        return manager.getActivationProfileReminderCount();
    }
}
