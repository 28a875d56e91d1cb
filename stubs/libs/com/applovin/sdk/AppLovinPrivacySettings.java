// Stand-in for the AppLovin MAX SDK's AppLovinPrivacySettings: keeps the user's choices.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {

    /**
     * Stored only; unlike the AppLovin SDK, no ad here uses these choices.
     */
    private static volatile boolean hasUserConsent;
    private static volatile boolean doNotSell;

    private AppLovinPrivacySettings() {
    }

    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
        AppLovinPrivacySettings.hasUserConsent = hasUserConsent;
    }

    public static void setDoNotSell(boolean doNotSell, Context context) {
        AppLovinPrivacySettings.doNotSell = doNotSell;
    }
}
