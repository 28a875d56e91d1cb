// Stand-in for the hCaptcha Android SDK's HCaptcha client (not served by any registry): a plain
// captcha service that, on verify, opens and then answers a fresh token on the main looper.
package com.hcaptcha.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.hcaptcha.sdk.tasks.OnFailureListener;
import com.hcaptcha.sdk.tasks.OnOpenListener;
import com.hcaptcha.sdk.tasks.OnSuccessListener;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class HCaptcha {
    private final Activity activity;
    private HCaptchaConfig config;
    private final List<OnSuccessListener<HCaptchaTokenResponse>> successListeners = new CopyOnWriteArrayList<>();
    private final List<OnFailureListener> failureListeners = new CopyOnWriteArrayList<>();
    private final List<OnOpenListener> openListeners = new CopyOnWriteArrayList<>();

    private HCaptcha(Activity activity) {
        this.activity = activity;
    }

    public static HCaptcha getClient(Activity activity) {
        return new HCaptcha(activity);
    }

    public HCaptcha setup(HCaptchaConfig config) {
        this.config = config;
        return this;
    }

    /** Listeners added before the main looper runs the answer still receive it. */
    public HCaptcha verifyWithHCaptcha() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (config == null || config.siteKey == null || config.siteKey.isEmpty() || activity.isFinishing()) {
                HCaptchaException e = new HCaptchaException(HCaptchaException.ERROR,
                        activity.isFinishing() ? "the activity is finishing" : "no site key set up");
                for (OnFailureListener l : failureListeners) l.onFailure(e);
                return;
            }
            for (OnOpenListener l : openListeners) l.onOpen();
            // The token is a random UUID made here, without the hCaptcha widget or service; the
            // real SDK runs the widget and passes on the token the hCaptcha service issues.
            HCaptchaTokenResponse response = new HCaptchaTokenResponse(UUID.randomUUID().toString());
            for (OnSuccessListener<HCaptchaTokenResponse> l : successListeners) l.onSuccess(response);
        });
        return this;
    }

    public HCaptcha addOnSuccessListener(OnSuccessListener<HCaptchaTokenResponse> listener) {
        successListeners.add(listener);
        return this;
    }

    public HCaptcha addOnFailureListener(OnFailureListener listener) {
        failureListeners.add(listener);
        return this;
    }

    public HCaptcha addOnOpenListener(OnOpenListener listener) {
        openListeners.add(listener);
        return this;
    }
}
