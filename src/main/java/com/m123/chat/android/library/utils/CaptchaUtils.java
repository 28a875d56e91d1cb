/*
 * Runs an hCaptcha challenge and reports the outcome to the caller's Handler as a Message whose
 * arg1 is the caller's message code and whose obj is a Boolean. If the app metadata has no site
 * key, success is reported at once without a challenge. For a solved challenge, the Manager checks
 * the token on a background thread, and that check's result is what gets posted; an hCaptcha
 * failure posts false.
 */
package com.m123.chat.android.library.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.hcaptcha.sdk.HCaptcha;
import com.hcaptcha.sdk.HCaptchaConfig;
import com.hcaptcha.sdk.HCaptchaException;
import com.hcaptcha.sdk.HCaptchaSize;
import com.hcaptcha.sdk.HCaptchaTheme;
import com.hcaptcha.sdk.HCaptchaTokenResponse;
import com.hcaptcha.sdk.tasks.OnFailureListener;
import com.hcaptcha.sdk.tasks.OnOpenListener;
import com.hcaptcha.sdk.tasks.OnSuccessListener;
import com.m123.chat.android.library.application.ChatApplication;

import timber.log.Timber;

public class CaptchaUtils {
    public static final String METADATA_HCAPTCHA_SITE_KEY_NAME =
            "com.hcaptcha.sdk.site-key";

    /**
     * Starts a new thread because the Manager check blocks; handler.sendMessage then delivers the
     * result on the handler's own thread.
     */
    private static void captchaValidation(String captcha, Handler handler, int message) {
        new Thread(() -> {
            boolean result = ChatApplication.getInstance().getManager().captchaValidation(captcha);

            Message msg = new Message();
            msg.arg1 = message;
            msg.obj = result;
            handler.sendMessage(msg);
        }).start();
    }

    public static void resolveCaptcha(Activity activity, Handler handler, int message) {
        String sitekey =
                AndroidUtils.getMetaDataValue(activity,
                        CaptchaUtils.METADATA_HCAPTCHA_SITE_KEY_NAME);
        // A missing or empty site key counts as passing, so builds without the metadata skip the
        // captcha entirely.
        if (TextUtils.isEmpty(sitekey)) {
            Message msg = new Message();
            msg.arg1 = message;
            msg.obj = true;
            handler.sendMessage(msg);
        } else {
            HCaptcha hCaptcha = HCaptcha.getClient(activity);
            // Uses a compact, light-themed widget with diagnostic logging turned on.
            hCaptcha.setup(HCaptchaConfig.builder().siteKey(sitekey)
                            .size(HCaptchaSize.COMPACT)
                            .theme(HCaptchaTheme.LIGHT)
                            .diagnosticLog(true)
                            .build())
                    .verifyWithHCaptcha();

            hCaptcha.addOnSuccessListener(new OnSuccessListener<HCaptchaTokenResponse>() {
                        @Override
                        public void onSuccess(HCaptchaTokenResponse response) {
                            // The token alone does not count as a pass; the result of validating
                            // it decides obj.
                            captchaValidation(response.getTokenResult(), handler, message);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(HCaptchaException e) {
                            Timber.d("hCaptcha failed: " + e.getMessage() +
                                    "(" +
                                    e.getStatusCode() +
                                    ")");
                            // Any hCaptcha error posts false without contacting the Manager.
                            Message msg = new Message();
                            msg.arg1 = message;
                            msg.obj = false;
                            handler.sendMessage(msg);
                        }
                    })
                    .addOnOpenListener(new OnOpenListener() {
                        @Override
                        public void onOpen() {

                        }
                    });
        }
    }
}
