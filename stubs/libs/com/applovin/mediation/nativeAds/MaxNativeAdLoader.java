// Stand-in for the AppLovin MAX SDK's MaxNativeAdLoader (served, but it can serve no ad without
// the network): each load renders the placeholder ad into the given view (or a plain view of its
// own) and reports it loaded and paid on the main looper, unless the loader is destroyed by then.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;

import java.util.HashMap;
import java.util.Map;

public class MaxNativeAdLoader {

    private final String adUnitId;
    private final Context context;
    private final Map<String, String> extraParameters = new HashMap<>();
    private String placement;
    private MaxNativeAdListener nativeAdListener;
    private MaxAdRevenueListener revenueListener;
    private boolean destroyed;

    public MaxNativeAdLoader(String adUnitId, Context context) {
        this.adUnitId = adUnitId;
        this.context = context;
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public void setNativeAdListener(MaxNativeAdListener nativeAdListener) {
        this.nativeAdListener = nativeAdListener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd() {
        loadAd(null);
    }

    public void loadAd(MaxNativeAdView nativeAdView) {
        final long start = SystemClock.uptimeMillis();
        final String placementAtLoad = placement;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed) {
                return;
            }
            MaxNativeAdView view = nativeAdView != null ? nativeAdView : new MaxNativeAdView(context);
            view.render();
            MaxAd ad = new MaxAd(adUnitId, MaxAdFormat.NATIVE, placementAtLoad, SystemClock.uptimeMillis() - start);
            if (nativeAdListener != null) {
                nativeAdListener.onNativeAdLoaded(view, ad);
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
