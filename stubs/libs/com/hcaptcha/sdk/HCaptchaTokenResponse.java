// Stand-in for the hCaptcha Android SDK's HCaptchaTokenResponse (not served by any registry).
package com.hcaptcha.sdk;

public class HCaptchaTokenResponse {
    private final String tokenResult;

    HCaptchaTokenResponse(String tokenResult) {
        this.tokenResult = tokenResult;
    }

    public String getTokenResult() {
        return tokenResult;
    }
}
