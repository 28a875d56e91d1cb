// Stand-in for the hCaptcha Android SDK's OnFailureListener (not served by any registry).
package com.hcaptcha.sdk.tasks;

import com.hcaptcha.sdk.HCaptchaException;

public interface OnFailureListener {
    void onFailure(HCaptchaException exception);
}
