// Stand-in for the hCaptcha Android SDK's OnOpenListener (not served by any registry).
package com.hcaptcha.sdk.tasks;

public interface OnOpenListener {
    void onOpen();
}
