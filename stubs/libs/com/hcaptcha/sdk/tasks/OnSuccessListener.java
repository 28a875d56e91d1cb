// Stand-in for the hCaptcha Android SDK's OnSuccessListener (not served by any registry).
package com.hcaptcha.sdk.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
