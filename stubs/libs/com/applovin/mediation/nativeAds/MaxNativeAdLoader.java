// Stand-in for the AppLovin MAX SDK's MaxNativeAdLoader (served, but it can serve no ad without
// the network): each load renders the placeholder ad into the given view and reports it loaded
// and paid on the main looper, unless the loader is destroyed by then.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;

public class MaxNativeAdLoader {

    private MaxNativeAdListener nativeAdListener;
    private MaxAdRevenueListener revenueListener;
    private boolean destroyed;

    public MaxNativeAdLoader(String adUnitId) {
    }

    public MaxNativeAdLoader(String adUnitId, Context context) {
    }

    /** The placeholder ad is the same for any parameter and placement. */
    public void setExtraParameter(String key, String value) {
    }

    public void setPlacement(String placement) {
    }

    public void setNativeAdListener(MaxNativeAdListener nativeAdListener) {
        this.nativeAdListener = nativeAdListener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd(MaxNativeAdView nativeAdView) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed) {
                return;
            }
            nativeAdView.render();
            MaxAd ad = new MaxAd();
            if (nativeAdListener != null) {
                nativeAdListener.onNativeAdLoaded(nativeAdView, ad);
            }
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }
        });
    }

    /** The placeholder ad holds nothing to release. */
    public void destroy(MaxAd ad) {
    }

    /** No ad is reported after this. */
    public void destroy() {
        destroyed = true;
    }
}
