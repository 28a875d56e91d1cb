// Stand-in for the AppLovin MAX SDK's AppLovinSdkSettings: keeps the values it is given.
package com.applovin.sdk;

import android.content.Context;
import android.net.Uri;

/**
 * Only stores the values it is given, and nothing reads them; the real SDK applies muting to ad
 * audio and the terms and privacy settings to its consent flow.
 */
public class AppLovinSdkSettings {

    /** The terms and privacy policy flow's settings, kept as given. */
    public static class TermsAndPrivacyPolicyFlowSettings {
        private boolean enabled;
        private Uri privacyPolicyUri;
        private Uri termsOfServiceUri;

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void setPrivacyPolicyUri(Uri privacyPolicyUri) {
            this.privacyPolicyUri = privacyPolicyUri;
        }

        public void setTermsOfServiceUri(Uri termsOfServiceUri) {
            this.termsOfServiceUri = termsOfServiceUri;
        }
    }

    final Context context;
    private final TermsAndPrivacyPolicyFlowSettings termsAndPrivacyPolicyFlowSettings = new TermsAndPrivacyPolicyFlowSettings();
    private boolean muted;

    public AppLovinSdkSettings(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public TermsAndPrivacyPolicyFlowSettings getTermsAndPrivacyPolicyFlowSettings() {
        return termsAndPrivacyPolicyFlowSettings;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }
}
