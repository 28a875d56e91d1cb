/*
 * Runs the launch screen: an intent with data, while the app is already running, is forwarded
 * straight to MenuActivity; otherwise a startup chain runs before handing off to another screen.
 * The chain moves by Messages whose arg1 holds a code. Worker threads and Rx callbacks post them
 * through sendMessage to a SafeHandler on the main looper, which calls handleMessageOnUi only
 * while the activity is alive. The shown steps are the Android version check, then the
 * configuration fetch, then the location permission check. Sign-in starts from
 * checkChatAccessAuthorized, and success leads to the subscription state refresh and then
 * goToActivity. goToScreen and dlTarget are written on a worker thread in handleIntent and read
 * later when MenuActivity is started.
 */
package com.m123.chat.android.library.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.CallResult;
import com.m123.chat.android.library.bean.rtdn.LastRTDNProductState;
import com.m123.chat.android.library.billing.BillingUtils;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.AdsTrackingUtils;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.ChatUtils;
import com.m123.chat.android.library.utils.MobileUtils;
import com.m123.chat.android.library.utils.NotificationUtils;
import com.m123.chat.android.library.utils.PermissionUtils;
import com.m123.chat.android.library.utils.VersioningUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;
import com.m123.chat.android.library.view.alertDialog.DefaultDialog;
import com.m123.chat.android.library.view.alertDialog.Dialogs;
import com.safedk.android.utils.Logger;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import timber.log.Timber;

/**
 * Implements the permission result callback so the request made in checkLocationPermission resumes
 * the chain in onRequestPermissionsResult.
 */
@SuppressWarnings("deprecation")
public class IntentForwardingActivity extends ComponentActivity
    implements ActivityCompat.OnRequestPermissionsResultCallback {


    private static final String TAG = IntentForwardingActivity.class.getSimpleName();

    // Message codes handled by handleMessageOnUi()
    private static final int MSG_CHECK_LOCATION_PERMISSION = Constants.HANDLER_MSG_TYPE_GO_TO_PERMISSIONS_CHECK;
    /**
     * Each MSG_ code is matched against msg.arg1 in handleMessageOnUi. Because they are used as
     * case labels, they must be compile-time constants and all distinct. Some names differ from
     * the Constants names they copy, so trace senders by the Constants value.
     */
    private static final int MSG_SIGN_IN_WITH_TMP_ACCT = Constants.HANDLER_MSG_TYPE_GO_TO_SIGN_IN;
    private static final int MSG_SHOW_MAIN_ACTIVITY = Constants.HANDLER_MSG_TYPE_GO_TO_MAIN_ACTIVITY;
    private static final int MSG_SHOW_MENU_ACTIVITY = Constants.HANDLER_MSG_TYPE_GO_TO_MENU_ACTIVITY;
    private static final int MSG_SHOW_ACTIVATION_REMINDER_PROFILE_REMINDER = Constants.HANDLER_MSG_TYPE_ERR_ACTIVATION_ACCOUNT_PROFILE_DELETED;
    private static final int MSG_SHOW_ON_HOLD_SUBSCRIPTION_DIALOG = Constants.HANDLER_MSG_TYPE_ERR_SUBSCRIPTION_ON_HOLD;
    private static final int MSG_SHOW_NETWORK_FORBIDDEN_ACCESS_IP_ADDRESS_ALERT = Constants.HANDLER_MSG_TYPE_ERR_VPN_CONNECTION_ACTIVATED;
    private static final int MSG_SHOW_NETWORK_FORBIDDEN_ACCESS_ADBLOCKER_ALERT = Constants.HANDLER_MSG_TYPE_ERR_DNS_FORBIDDEN;
    private static final int MSG_SHOW_SIGN_IN_IP_ADDRESS_FORBIDDEN_ACCESS_ALERT = Constants.HANDLER_MSG_TYPE_ERR_ADDRESS_IP_BLOCKED;
    private static final int MSG_SHOW_REDIRECT_TO_STORE_ACCESS_ALERT = Constants.HANDLER_MSG_TYPE_ERR_REDIRECT_GOOGLE_PLAY;
    private static final int MSG_SHOW_SMARTPHONE_ID_FORBIDDEN_ACCESS_ALERT = Constants.HANDLER_MSG_TYPE_ERR_MOBILE_ID_BLOCKED;
    private static final int MSG_REQUEST_PERMISSION_LOCATION_SUCCESS = Constants.HANDLER_MSG_TYPE_DONE_PERMISSIONS;

    // Result code of ChatUtils.checkChatAccessAuthorized() when the public chat is authorized
    private static final int MSG_PUBLIC_CHAT_AUTHORIZED = Constants.HANDLER_MSG_TYPE_DONE_CHAT_ACCESS;

    /**
     * Passed to requestCoarseLocationPermission; onRequestPermissionsResult does not compare it,
     * so any result continues the chain.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;

    /**
     * Result code tested with callResult.is() in handleSignIn; it sends the user to MainActivity
     * instead of finishing sign-in.
     */
    private static final int CURRENT_ACCOUNT_USED_ANOTHER_CITY_ERROR = 4002;

    // RTDN state of a subscription on hold
    private static final int RTDN_STATE_ON_HOLD = 5;

    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Created only in init(), so it stays null on the deep-link path of onCreate; sendMessage
     * drops messages while it is null.
     */
    private SafeHandler handler;
    private Manager manager;
    private AppPreferences appPreferences;
    private PictureLoader pictureLoader;

    /**
     * Cleared in onDestroy; every ViewUtils.activeProgressBar call receives this field, so after
     * onDestroy it receives null.
     */
    private ProgressBar progressBarLauncher;

    /**
     * Set together with dlTarget by handleIntent's worker thread when a deep-link guid matches.
     * Passed to MenuActivity as the "GO_TO_SCREEN" and "tg" extras; both stay null for a plain
     * launch.
     */
    private String goToScreen = null;
    private String dlTarget = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = ChatApplication.getInstance().getManager();
        appPreferences = new AppPreferences(ChatApplication.getContext());
        pictureLoader = PictureLoader.getInstance(getApplicationContext());
        firebaseAnalytics = FirebaseAnalytics.getInstance(ChatApplication.getContext());
        AdsTrackingUtils.pushFile();



        // Data present with the app already running: forward the data and finish without init(),
        // so no handler, layout or startup chain is created.
        if (getIntent() != null && getIntent().getData() != null && ChatApplication.isActivityRunning()) {
            Log.d(TAG, "onCreate() App opened from a Deep link and app running");
            ChatApplication.getInstance().setOpenOrigin("notif");

            Intent intentDeeplink = new Intent(this, MenuActivity.class);
            intentDeeplink.setData(getIntent().getData());
            safedk_Context_startActivity(this, intentDeeplink);
            // Finishing here keeps this launch screen out of the back stack behind MenuActivity.
            finish();

        } else {
            Log.d(TAG, "onCreate() App not opened from a Deep link or app not running");
            init();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop so analytics sees matching start and stop
        // events.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with activityResumed in onResume; onCreate reads
        // ChatApplication.isActivityRunning() to pick the deep-link path.
        ChatApplication.activityPaused();
    }

    @Override
    public void onResume() {
        super.onResume();
        ChatApplication.activityResumed();
        AnalyticsUtils.trackScreenView(firebaseAnalytics, "IntentForwarding", this.getClass().getSimpleName());
    }

    @Override
    public void onDestroy() {
        if (handler != null) {
            // Drops queued messages so no startup step fires after destruction; SafeHandler also
            // checks isFinishing/isDestroyed for messages already being handled.
            handler.removeCallbacksAndMessages(null);
        }
        progressBarLauncher = null;
        super.onDestroy();
    }

    /**
     * The order matters. The layout must be set before initComponents looks up views, and the
     * handler must exist before checkAndroidVersionAuthorized can start async steps that post to
     * it.
     */
    private void init() {

        NotificationUtils.manageNotifications();

        setContentView(R.layout.activity_intent_forwarded);

        handler = new SafeHandler(this);

        // Resets the shared PictureLoader, then empties the album and picture caches on the
        // instance obtained in onCreate.
        PictureLoader.clearInstance();

        pictureLoader.clearAlbumCache();
        pictureLoader.clearPictureCache();

		AnalyticsUtils.updateUserAppVersionProperties(firebaseAnalytics, this.getPackageName());

        initComponents();

        checkAndroidVersionAuthorized();
    }

    /**
     * Shows the spinner and the app version, then sets the three application counters to zero for
     * this launch.
     */
    private void initComponents() {
        progressBarLauncher = findViewById(R.id.progressBarLauncher);
        ViewUtils.activeProgressBar(progressBarLauncher, true);

        TextView textAppVersion = findViewById(R.id.textAppVersion);

        PackageInfo pInfo = null;
        try {
            pInfo = ChatApplication.getInstance().getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // With no package info, the version label is hidden; pInfo stays null, so the setText
            // below is skipped.
            textAppVersion.setVisibility(View.GONE);
        }
        if (pInfo != null) {
            textAppVersion.setText("Version: " + pInfo.versionName);
        }

        // updateTypeFace takes a list, so the single label is wrapped and the list is cleared
        // after use.
        ArrayList<TextView> textViewsNoBold = new ArrayList<>(Collections.singletonList(textAppVersion));
        ViewUtils.updateTypeFace(textViewsNoBold);
        textViewsNoBold.clear();

        ChatApplication.getInstance().setCounterIT(0);

        ChatApplication.getInstance().setCounterAction(0);

        ChatApplication.getInstance().setCounterMsgSent(0);

    }

    /**
     * Below API 26 the chain stops at a forbidden-access alert and getConfiguration is never
     * called.
     */
    private void checkAndroidVersionAuthorized() {
        if (MobileUtils.getAndroidSDKInt() < Build.VERSION_CODES.O) {
			AnalyticsUtils.trackForbiddenAccessEvent(firebaseAnalytics, false, false, true);
            Dialogs.legacyVersionForbiddenAccessAlert(this);
        } else {
            getConfiguration();
        }
    }

    private void getConfiguration() {

        ViewUtils.activeProgressBar(progressBarLauncher, true);

        // The call's result and error are both ignored, so the chain always moves on to
        // MSG_CHECK_LOCATION_PERMISSION on the main thread. AutoDispose ends the subscription when the
        // lifecycle reaches onDestroy(), because it was subscribed from onCreate().
        manager.getConfigurationApplicationSingle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe((callResult, throwable) -> {
                    Message msg = new Message();
                    msg.arg1 = MSG_CHECK_LOCATION_PERMISSION;
                    sendMessage(msg);
                });
    }

    /**
     * Runs the access check on a new thread and forwards its Message. Only the authorized code is
     * rewritten into a sign-in request carrying guid; any other code passes through unchanged to
     * whichever case of handleMessageOnUi matches it.
     */
    private void checkChatAccessAuthorized(final String guid) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                String login = appPreferences.getStringPrefs("PREFERENCES_LOGIN");

                Message msg = ChatUtils.checkChatAccessAuthorized(IntentForwardingActivity.this, login);
                // Example: with guid null, obj is null, so handleMessageOnUi calls
                // signInUser(true), the auto-login path. With guid "abc", obj is a String, so
                // signInUser("abc") runs after a location refresh.
                if (msg.arg1 == MSG_PUBLIC_CHAT_AUTHORIZED) {
                    msg.arg1 = MSG_SIGN_IN_WITH_TMP_ACCT;
                    msg.obj = guid;
                }
                sendMessage(msg);
            }
        }).start();
    }

    private void checkLocationPermission() {
        // Already granted: post the success code right away. Otherwise the system request is shown
        // and onRequestPermissionsResult posts the same code.
        if (PermissionUtils.isSelfPermissionGranted(IntentForwardingActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            Message msg = new Message();
            msg.arg1 = MSG_REQUEST_PERMISSION_LOCATION_SUCCESS;
            sendMessage(msg);
        } else {
            PermissionUtils.requestCoarseLocationPermission(IntentForwardingActivity.this, LOCATION_PERMISSION_REQUEST_CODE, false, false, false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Continue the launch whatever the permission result
        Message msg = new Message();
        // Sent for every request code and every grant result, so a denial still reaches the
        // consent step.
        msg.arg1 = MSG_REQUEST_PERMISSION_LOCATION_SUCCESS;
        sendMessage(msg);

    }


    /**
     * Called from signInUser on the io thread that delivered the result, because the result is
     * observed on trampoline. That is why goToMainActivity switches to the UI thread itself, while
     * the other branches go through sendMessage or a new thread.
     */
    private void handleSignIn(CallResult callResult, Throwable throwable, boolean allowAutoLogin) {
        if (throwable != null || callResult.isAbort()) {
            // An aborted result goes to MainActivity whether or not an error came with it.
            if (callResult != null && callResult.isAbort())
                goToMainActivity();
        } else if (callResult.is(CURRENT_ACCOUNT_USED_ANOTHER_CITY_ERROR)) {
            goToMainActivity();
        } else if (callResult.isSuccess()) {
            if (allowAutoLogin) {
                AnalyticsUtils.trackLoginEvent(firebaseAnalytics, "auto_login");
            }

            int activationCount = manager.getActivationProfileReminderCount();
            // A reminder count of exactly 4 or -4 logs out and shows the not-activated alert, then
            // VipEntranceActivity. Example: a count of 3 goes on to updateLastRTDNProductsState.
            if (activationCount == 4 || activationCount == -4) {
                manager.logout();
                Message msg = new Message();
                msg.arg1 = MSG_SHOW_ACTIVATION_REMINDER_PROFILE_REMINDER;
                sendMessage(msg);
            } else {
                updateLastRTDNProductsState();
            }
        } else {
            // Any other non-success result, such as a failure code other than 4002, falls back to
            // MainActivity.
            goToMainActivity();
        }
    }

    /**
     * Negative button: cancels the dialog and goes on to MenuActivity. Positive button: opens the
     * store's subscription page for the given product and finishes this activity, so the chain
     * does not continue.
     */
    private void onHoldSubscriptionDialog(String storeProductName) {
        DefaultDialog dialog = new DefaultDialog(this) {
            @Override
            public void display() {
                super.build(false);
            }

            @Override
            public void onNegativeButtonListener() {
                this.forceCancel();
                IntentForwardingActivity.this.goToMenuActivity();
            }

            @Override
            public void onPositiveButtonListener() {

                String linkGooglePlaySubToStoreProduct = "https://play.google.com/store/account/subscriptions?sku={sku}&package={package}";

                // Fills both placeholders. Example: storeProductName "premium_month" yields
                // sku=premium_month and package set to this app's package name.
                linkGooglePlaySubToStoreProduct = linkGooglePlaySubToStoreProduct.replace("{sku}", storeProductName)
                        .replace("{package}", IntentForwardingActivity.this.getPackageName());

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkGooglePlaySubToStoreProduct));
                safedk_Context_startActivity(IntentForwardingActivity.this, intent);
                IntentForwardingActivity.this.finish();
            }
        };
        dialog.setDialogTitle(ChatApplication.getInstance().getString(R.string.subscriptionOnHoldTitle));
        dialog.setText(ChatApplication.getInstance().getString(R.string.subscriptionOnHoldMessage));
        dialog.setPositiveButtonText(ChatApplication.getInstance().getString(R.string.subscriptionOnHoldPositiveButton));
        dialog.setNegativeButtonText(ChatApplication.getInstance().getString(R.string.cancel));
        dialog.display();
    }

    private void signInUser(boolean allowAutoLogin) {
        // Trampoline keeps the callback on the io thread that emitted the result. allowAutoLogin
        // is both sent to the manager and used in handleSignIn to log the auto_login event.
        manager.signInUser(appPreferences, allowAutoLogin, null)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.trampoline())
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe((callResult, throwable) -> handleSignIn(callResult, throwable, allowAutoLogin));
    }

    private void signInUser(final String guid) {
        // Deep-link sign-in: the guid goes to the manager with auto-login false, so no auto_login
        // event is logged.
        manager.signInUser(appPreferences, false, guid)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.trampoline())
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe((callResult, throwable) -> handleSignIn(callResult, throwable, false));

    }

    private void updateLastRTDNProductsState() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on its own thread and reports back only through the handler.
                List<LastRTDNProductState> lastRTDNProductStates = manager.getLastRTDNProductsState();
                // If lastRTDNProductStates is not empty, call BillingUtils.updateSubscribed() for each sku with its state.
                if (lastRTDNProductStates != null && !lastRTDNProductStates.isEmpty()) {

                    for (LastRTDNProductState lastRTDNProductState : lastRTDNProductStates) {
                        // Every product's state is applied first, before the on-hold check, so the
                        // stored subscription flags are updated even when the dialog is shown
                        // next.
                        BillingUtils.updateSubscribed(manager, appPreferences, lastRTDNProductState.getSku(), lastRTDNProductState.getState());
                    }

                    String onHoldSubscriptionStoreProduct = null;

                    // Only the first on-hold product is kept. Example: states (a,2),(b,5),(c,5)
                    // update all three, and then the dialog opens for b.
                    for (LastRTDNProductState lastRTDNProductState : lastRTDNProductStates) {
                        if (lastRTDNProductState.getState() == RTDN_STATE_ON_HOLD) {
                            onHoldSubscriptionStoreProduct = lastRTDNProductState.getSku();
                            break;
                        }
                    }

                    // An on-hold product with an empty sku counts as none and leads to
                    // MenuActivity.
                    if (!TextUtils.isEmpty(onHoldSubscriptionStoreProduct)) {
                        Message msg = new Message();
                        msg.arg1 = MSG_SHOW_ON_HOLD_SUBSCRIPTION_DIALOG;
                        msg.obj = onHoldSubscriptionStoreProduct;
                        sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        msg.arg1 = MSG_SHOW_MENU_ACTIVITY;
                        sendMessage(msg);
                    }
                } else {
                    // If lastRTDNProductStates is empty, start MenuActivity
                    Message msg = new Message();
                    msg.arg1 = MSG_SHOW_MENU_ACTIVITY;
                    sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Every forward passes through here: the spinner stops and VersioningUtils receives the target
     * intent along with the versioning dialog.
     */
    private void goToActivity(Intent intent) {
        ViewUtils.activeProgressBar(progressBarLauncher, false);
        VersioningUtils versioningUtils = new VersioningUtils(this, intent, manager);
        versioningUtils.showVersioningDialog();
    }

    private void goToVIPEntranceActivity(boolean showAboutProfileReminder) {
        Intent intent = new Intent(ChatApplication.getContext(), VipEntranceActivity.class);
        if (showAboutProfileReminder) {
            // The flag is the string "true", not a boolean extra, and is added only when the
            // reminder applies.
            intent.putExtra("BUNDLE_DATA_ACTIVATION_REMINDER_PROFILE_REMINDER", "true");
        }
        goToActivity(intent);
    }

    private void goToMenuActivity() {
        // Free-access preferences are cleared before every MenuActivity start, including the one
        // from the on-hold dialog's negative button.
        appPreferences.clearFreeAccessPrefs();
        Intent intent = new Intent(ChatApplication.getContext(), MenuActivity.class);
        intent.putExtra("GO_TO_SCREEN", goToScreen);
        intent.putExtra("tg", dlTarget);
        goToActivity(intent);
    }

    private void goToMainActivity() {
        Intent intent = new Intent(ChatApplication.getContext(), MainActivity.class);
        // handleSignIn calls this on the io thread; the progress bar and dialog need the UI thread.
        runOnUiThread(() -> goToActivity(intent));
    }

    /**
     * Same forwarding as the deep-link branch of onCreate, without the running check. An intent
     * without data is ignored.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.d(TAG, "onNewIntent()");

        if (intent != null && intent.getData() != null) {
            Log.d(TAG, "onNewIntent() App opened from a Deep link and app running");
            ChatApplication.getInstance().setOpenOrigin("notif");

            Intent intentDeeplink = new Intent(this, MenuActivity.class);
            intentDeeplink.setData(intent.getData());
            safedk_Context_startActivity(this, intentDeeplink);
            finish();

        }
    }

    /**
     * A URI with an "ug" guid is checked on a worker thread. A match stores the screen, target and
     * notification name and starts the access check; a mismatch goes to MainActivity. Without a
     * URI, the auto-login preference chooses between that access check and MainActivity.
     */
    public void handleIntent(Intent intent) {
        Uri uri = null;

        if (intent != null) {
            uri = intent.getData();
        }

        if (uri != null) {
            for (String paramName : uri.getQueryParameterNames()) {
                // Logs each query parameter with its value for debugging.
                Timber.d("handleIntent intent  (MenuActivity) paramName " + paramName + " - value: " + uri.getQueryParameter(paramName));
            }
        }

        if (uri != null) {
            ChatApplication.getInstance().setOpenOrigin("notif");

            String userGuid = uri.getQueryParameter("ug");
            final String screenName = uri.getQueryParameter("sc");
            final String target = uri.getQueryParameter("tg");
            String notifName = uri.getQueryParameter("nn");

            if (!TextUtils.isEmpty(userGuid)) {

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // guidMatchPseudo runs on this worker thread; goToScreen and dlTarget are
                        // written here and read later on the UI thread.
                        boolean guidMatchPseudo = manager.guidMatchPseudo(userGuid);
                        Message msg = new Message();

                        if (guidMatchPseudo) {
                            goToScreen = screenName;
                            dlTarget = target;
                            ChatApplication.getInstance().setOpenNotifName(notifName);
                            checkChatAccessAuthorized(userGuid);
                        } else {
                            msg.arg1 = MSG_SHOW_MAIN_ACTIVITY;
                        }
                        sendMessage(msg);
                    }
                }).start();

            } else if (!TextUtils.isEmpty(screenName) && screenName.equalsIgnoreCase("cnt")) {
                goToVIPEntranceActivity(false);
            }

        } else {
            ChatApplication.getInstance().setOpenOrigin("open");
            ChatApplication.getInstance().setOpenNotifName("");
            // Auto-login on: access check with a null guid, which ends in signInUser(true). Off:
            // straight to MainActivity.
            if (appPreferences.getBooleanPrefs("PREFERENCES_AUTO_LOGIN")) {
                checkChatAccessAuthorized(null);
            } else {
                goToMainActivity();
            }
        }
    }

    /**
     * Sends a Message to the {@link SafeHandler}.
     */
    public void sendMessage(Message msg) {
        // Messages posted while handler is null are lost. This happens on the deep-link path,
        // which never calls init().
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    /**
     * Handles all Messages on the UI Thread.
     */
    public void handleMessageOnUi(Message msg) {

        // The spinner is hidden for every message first; cases that keep waiting turn it back on.
        ViewUtils.activeProgressBar(progressBarLauncher, false);

        switch (msg.arg1) {

            case MSG_CHECK_LOCATION_PERMISSION:
                checkLocationPermission();
                break;

            case MSG_SHOW_MAIN_ACTIVITY:
                goToMainActivity();
                break;

            case MSG_SHOW_MENU_ACTIVITY:
                goToMenuActivity();
                break;

            case MSG_SIGN_IN_WITH_TMP_ACCT:

                ViewUtils.activeProgressBar(progressBarLauncher, true);

                // A String obj is the deep-link guid put there by checkChatAccessAuthorized.
                // Anything else, including null, means auto-login.
                if (msg.obj instanceof String) {
                    manager.refreshLocation((LocationManager) getSystemService(Context.LOCATION_SERVICE));
                    signInUser((String) msg.obj);
                } else {
                    signInUser(true);
                }
                break;

            case MSG_SHOW_ON_HOLD_SUBSCRIPTION_DIALOG:
                // obj is the on-hold sku set by updateLastRTDNProductsState.
                String onHoldSubscriptionStoreProduct = msg.obj.toString();
                onHoldSubscriptionDialog(onHoldSubscriptionStoreProduct);
                break;

            case MSG_REQUEST_PERMISSION_LOCATION_SUCCESS:
                // Requests a consent info update and keeps the spinner visible while it runs.
                ChatApplication.getInstance().getAppConsent().requestConsentInfoUpdate(this);
                ViewUtils.activeProgressBar(progressBarLauncher, true);
                break;

            case MSG_SHOW_ACTIVATION_REMINDER_PROFILE_REMINDER:
                ViewUtils.customNegativeAlert(this, ChatApplication.getInstance().getString(R.string.activationAccountNotActivated));
                goToVIPEntranceActivity(true);
                break;

            // Two codes share one alert and the same analytics flags.
            case MSG_SHOW_NETWORK_FORBIDDEN_ACCESS_IP_ADDRESS_ALERT:
            case MSG_SHOW_SIGN_IN_IP_ADDRESS_FORBIDDEN_ACCESS_ALERT:
				Dialogs.ipAddressForbiddenAccessAlert(this, firebaseAnalytics, true, false, false);
                break;

            case MSG_SHOW_NETWORK_FORBIDDEN_ACCESS_ADBLOCKER_ALERT:
				Dialogs.adBlockerForbiddenAccessAlert(this, firebaseAnalytics, false, true, false);
                break;

            case MSG_SHOW_SMARTPHONE_ID_FORBIDDEN_ACCESS_ALERT:
                Dialogs.mobileIdForbiddenAccessAlert(this, firebaseAnalytics, false, false, false);
                break;

            case MSG_SHOW_REDIRECT_TO_STORE_ACCESS_ALERT:
                // The value holds the title and the url separated by a comma
                String titleAndUrl = (String) msg.obj;

                if (!TextUtils.isEmpty(titleAndUrl)) {
                    try {
                        // Example: "Title,Address" gives the title "Title" and the second value
                        // "Address". With no comma, the second nextToken throws
                        // NoSuchElementException, which is caught, and no dialog is shown.
                        StringTokenizer tokenizer = new StringTokenizer(titleAndUrl, ",");
                        Dialogs.redirectAppDialog(this, tokenizer.nextToken(), tokenizer.nextToken());
                    } catch (Exception e) {
                        return;
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Logs the call, then starts the activity with a non-null intent; a null intent is ignored. It
     * is static so the anonymous dialog and onNewIntent can use it with any Context.
     */
    public static void safedk_Context_startActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    /**
     * This Handler prevents memory leaks by holding only a weak reference to the activity.
     */
    public final static class SafeHandler extends Handler {
        /**
         * A weak reference lets a queued message outlive the activity without keeping it in
         * memory.
         */
        private WeakReference<IntentForwardingActivity> weakRef;

        @Override
        public void handleMessage(Message msg) {

            // get() returns null once the activity has been collected; finishing or destroyed
            // activities are also skipped, so late messages start nothing.
            IntentForwardingActivity activity = this.weakRef.get();

            if (activity != null) {

                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }

                activity.handleMessageOnUi(msg);
            }
        }

        private SafeHandler(IntentForwardingActivity activity) {
            // The main looper makes handleMessageOnUi run on the UI thread whichever thread called
            // sendMessage.
            super(Looper.getMainLooper());
            this.weakRef = new WeakReference<>(activity);
        }
    }

}
