/*
 * Holds process-wide state for the chat app: a static singleton reference set in onCreate, static
 * flags for whether an activity exists and is visible, and the origin and notification name the
 * app was opened from. Activities are expected to call the static lifecycle hooks, and pause and
 * resume also report to Firebase Analytics through getContext, so they only work after onCreate
 * has stored the instance. Shared helpers (consent utils, Manager, HTTP client, typeface) are
 * built on first access and then reused, while the counters and alert flags let screens share
 * state for the life of the process.
 */
package com.m123.chat.android.library.application;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.m123.chat.android.library.BuildConfig;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.AppConsentUtils;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import timber.log.Timber;

public class ChatApplication extends Application {

    /**
     * Set by activityCreated and cleared by activityDestroyed; static so callers can read it
     * without the instance.
     */
    private static boolean activityRunning;

    private static boolean activityVisible;

    private static ChatApplication instance;

    /**
     * This field and openOrigin are put back to these defaults in activityDestroyed, so a later
     * launch starts as "open" with no notification name.
     */
    private static String openNotifName = "";

    private static String openOrigin = "open";

    private AppConsentUtils appConsent;

    private int counterAction = 0;

    private int counterIT = 0;

    private int counterMsgSent = 0;

    private Typeface fontCenturyGothic;

    private boolean alertNotificationAlreadyDisplayed = false;

    private boolean alertPrivateAlbumDisplayed = false;

    private boolean alertNewsDisplayed = false;

    private Manager manager;

    OkHttpClient okHttpClientInstance;

    public static void activityCreated() {
        activityRunning = true;
    }

    public static void activityDestroyed() {

        activityRunning = false;
        openOrigin = "open";
        openNotifName = "";

    }

    public static void activityPaused() {

        activityVisible = false;

        // getContext dereferences the stored instance, so this needs onCreate to have run first or
        // it throws NullPointerException.
        AnalyticsUtils.trackLifecycleEvent(FirebaseAnalytics.getInstance(getContext()), false);

    }

    public static void activityResumed() {

        activityVisible = true;

        AnalyticsUtils.trackLifecycleEvent(FirebaseAnalytics.getInstance(getContext()), true);

    }

    /**
     * Returns the application context of the singleton; null instance means a NullPointerException
     * here.
     */
    public static Context getContext() {
        return ChatApplication.getInstance().getApplicationContext();
    }

    public static ChatApplication getInstance() {
        return instance;
    }

    public static boolean isActivityRunning() {
        return activityRunning;
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    @Override
    public void onCreate() {

        Logger.d("SafeDK|SafeDK: App> Lcom/m123/chat/android/library/application/ChatApplication;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);

        super.onCreate();

        // Assigned only after super.onCreate, so any static accessor used earlier sees null.
        instance = this;

        // Inits
        initRxJavaPlugins();
        initTimber();

    }

    private void initRxJavaPlugins() {

        // RxJava passes errors it cannot deliver to this global handler; here they are swallowed
        // and only printed in debug builds instead of being rethrown on the thread.
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {

            @Override
            public void accept(Throwable throwable) throws Exception {

                if (BuildConfig.DEBUG) {

                    throwable.printStackTrace();

                }

            }

        });

    }

    private void initTimber() {

        // DebugTree sends every Timber call to Logcat, with no build-type check around it.
        Timber.plant(new Timber.DebugTree());

    }

    /**
     * Lazy creation without synchronization, unlike the typeface getter.
     */
    public AppConsentUtils getAppConsent() {

        if (appConsent == null) {

            appConsent = new AppConsentUtils();

        }

        return appConsent;

    }

    public int getCounterAction() {
        return counterAction;
    }

    public int getCounterIT() {
        return counterIT;
    }

    public int getCounterMsgSent() {
        return counterMsgSent;
    }

    public Manager getManager() {

        if (manager == null) {

            // The Manager is built once with the configuration id read from string resources.
            manager = new Manager(getInstance().getString(R.string.HTTP_CONFIGURATION_ID));

        }

        return manager;
    }

    public OkHttpClient getOkHttpClientInstance() {

        if (okHttpClientInstance == null) {

            // A single client with 30000 ms (30 s) connect and read timeouts is reused by every
            // caller once created.
            okHttpClientInstance = new OkHttpClient.Builder()
                .connectTimeout(30000L, TimeUnit.MILLISECONDS)
                .readTimeout(30000L, TimeUnit.MILLISECONDS)
                .build();
        }

        return okHttpClientInstance;
    }

    public String getOpenNotifName() {
        return openNotifName;
    }

    public String getOpenOrigin() {
        return openOrigin;
    }

    /**
     * synchronized so two first calls at once cannot each load the font asset.
     */
    public synchronized Typeface getTypefaceCenturyGothic() {

        if (fontCenturyGothic == null) {

            fontCenturyGothic = Typeface.createFromAsset(getAssets(), "fonts/font.ttf");

        }

        return fontCenturyGothic;

    }

    /**
     * Plain int increments with no locking; setCounterAction can reset the count.
     */
    public void incrCounterAction() {
        counterAction++;
    }

    public void incrCounterIT() {
        counterIT++;
    }

    public void incrCounterMsgSent() {
        counterMsgSent++;
    }

    public boolean isAlertNewsDisplayed() {
        return alertNewsDisplayed;
    }

    public boolean isAlertNotificationAlreadyDisplayed() {
        return alertNotificationAlreadyDisplayed;
    }

    public boolean isAlertPrivateAlbumDisplayed() {
        return alertPrivateAlbumDisplayed;
    }

    public void setAlertNewsDisplayed(boolean alertNewsDisplayed) {
        this.alertNewsDisplayed = alertNewsDisplayed;
    }

    public void setAlertNotificationAlreadyDisplayed(boolean alertNotificationAlreadyDisplayed) {
        this.alertNotificationAlreadyDisplayed = alertNotificationAlreadyDisplayed;
    }

    public void setAlertPrivateAlbumDisplayed(boolean alertPrivateAlbumDisplayed) {
        this.alertPrivateAlbumDisplayed = alertPrivateAlbumDisplayed;
    }

    public void setCounterAction(int counterAction) {
        this.counterAction = counterAction;
    }

    public void setCounterIT(int counterIT) {
        this.counterIT = counterIT;
    }

    public void setCounterMsgSent(int counterMsgSent) {
        this.counterMsgSent = counterMsgSent;
    }

    /**
     * Writes the static field, so the value is shared by every reference and kept until
     * activityDestroyed clears it.
     */
    public void setOpenNotifName(String openNotifName) {
        ChatApplication.openNotifName = openNotifName;
    }

    public void setOpenOrigin(String openOrigin) {
        ChatApplication.openOrigin = openOrigin;
    }

}
