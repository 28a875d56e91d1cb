// Stand-in for the AppLovin MAX SDK's full-screen ads (interstitial and rewarded): a load is ready
// on the main looper; showing it opens a dialog with the placeholder ad, which the user closes,
// and pays its revenue. A shown ad must be loaded again before it is ready.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;

abstract class FullscreenAd {

    private MaxAdRevenueListener revenueListener;
    private MaxAd loadedAd;
    private boolean destroyed;

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed) {
                loadedAd = new MaxAd();
            }
        });
    }

    public boolean isReady() {
        return loadedAd != null;
    }

    /** Does nothing unless an ad is ready and the activity is still showing. */
    public void showAd(Activity activity) {
        final MaxAd ad = loadedAd;
        if (ad == null || activity == null || activity.isFinishing()) {
            return;
        }
        loadedAd = null;
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(MaxAdView.placeholder(activity), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        if (revenueListener != null) {
            revenueListener.onAdRevenuePaid(ad);
        }
    }

    public void destroy() {
        destroyed = true;
        loadedAd = null;
    }
}
