// Stand-in for the hCaptcha Android SDK's HCaptchaException (not served by any registry).
package com.hcaptcha.sdk;

public class HCaptchaException extends Exception {
    static final int ERROR = 1;

    private final int statusCode;

    HCaptchaException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
