// Stand-in for the hCaptcha Android SDK's HCaptchaConfig (not served by any registry). Only the
// site key matters here: the stand-in shows no widget, so size, theme and logging are accepted
// and ignored.
package com.hcaptcha.sdk;

public class HCaptchaConfig {
    final String siteKey;

    private HCaptchaConfig(String siteKey) {
        this.siteKey = siteKey;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String siteKey;

        public Builder siteKey(String siteKey) {
            this.siteKey = siteKey;
            return this;
        }

        public Builder size(HCaptchaSize size) {
            return this;
        }

        public Builder theme(HCaptchaTheme theme) {
            return this;
        }

        public Builder diagnosticLog(boolean diagnosticLog) {
            return this;
        }

        public HCaptchaConfig build() {
            return new HCaptchaConfig(siteKey);
        }
    }
}
