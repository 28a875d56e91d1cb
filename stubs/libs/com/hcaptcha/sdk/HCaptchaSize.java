// Stand-in for the hCaptcha Android SDK's HCaptchaSize (not served by any registry).
package com.hcaptcha.sdk;

public enum HCaptchaSize { COMPACT }
