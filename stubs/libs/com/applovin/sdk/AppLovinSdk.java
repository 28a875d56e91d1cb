// Stand-in for the AppLovin MAX SDK's AppLovinSdk (served, but its initialization never calls back
// without the network): one shared instance keeps the settings and mediation provider, and
// initializeSdk reports the SDK ready on the main looper.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AppLovinSdk {

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static AppLovinSdk instance;

    private AppLovinSdkSettings settings;
    private AppLovinSdkConfiguration configuration;
    private String mediationProvider;

    private AppLovinSdk(AppLovinSdkSettings settings) {
        this.settings = settings;
    }

    public static synchronized AppLovinSdk getInstance(AppLovinSdkSettings settings, Context context) {
        if (instance == null) {
            instance = new AppLovinSdk(settings);
        } else {
            instance.settings = settings;
        }
        return instance;
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk(new AppLovinSdkSettings(context));
        }
        return instance;
    }

    /** The listener hears on the main looper, after the caller's current message. */
    public static void initializeSdk(Context context, SdkInitializationListener listener) {
        AppLovinSdk sdk = getInstance(context);
        AppLovinSdkConfiguration config = new AppLovinSdkConfiguration(context);
        new Handler(Looper.getMainLooper()).post(() -> {
            sdk.configuration = config;
            if (listener != null) {
                listener.onSdkInitialized(config);
            }
        });
    }

    public void setMediationProvider(String mediationProvider) {
        this.mediationProvider = mediationProvider;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    /** Before initialization this is the configuration of the device as it stands. */
    public AppLovinSdkConfiguration getConfiguration() {
        if (configuration == null) {
            configuration = new AppLovinSdkConfiguration(settings.context);
        }
        return configuration;
    }
}
