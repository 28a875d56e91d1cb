// Stand-in for the hCaptcha Android SDK's HCaptchaTheme (not served by any registry).
package com.hcaptcha.sdk;

public enum HCaptchaTheme { LIGHT }
