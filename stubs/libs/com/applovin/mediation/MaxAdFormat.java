// Stand-in for the AppLovin MAX SDK's MaxAdFormat: the ad formats, with their label and size.
package com.applovin.mediation;

import android.content.Context;

import com.applovin.sdk.AppLovinSdkUtils;

public class MaxAdFormat {

    public static final MaxAdFormat BANNER = new MaxAdFormat("BANNER", 50);
    public static final MaxAdFormat MREC = new MaxAdFormat("MREC", 250);
    public static final MaxAdFormat NATIVE = new MaxAdFormat("NATIVE", 0);
    public static final MaxAdFormat INTERSTITIAL = new MaxAdFormat("INTERSTITIAL", 0);
    public static final MaxAdFormat REWARDED = new MaxAdFormat("REWARDED", 0);

    private final String label;
    private final int heightDp;

    private MaxAdFormat(String label, int heightDp) {
        this.label = label;
        this.heightDp = heightDp;
    }

    public String getLabel() {
        return label;
    }

    /** Banners are 90 dp high on screens at least 600 dp wide (tablets), else 50 dp. */
    public AppLovinSdkUtils.Size getAdaptiveSize(Context context) {
        if (this == BANNER && context.getResources().getConfiguration().smallestScreenWidthDp >= 600) {
            return new AppLovinSdkUtils.Size(90);
        }
        return new AppLovinSdkUtils.Size(heightDp);
    }

    @Override
    public String toString() {
        return label;
    }
}
