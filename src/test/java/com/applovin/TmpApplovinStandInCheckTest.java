package com.applovin;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;
import com.applovin.mediation.*;
import com.applovin.mediation.ads.*;
import com.applovin.mediation.nativeAds.*;
import com.applovin.sdk.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TmpApplovinStandInCheckTest {
    @Test
    public void check() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        final Object[] got = new Object[4];
        AppLovinSdk.initializeSdk(a, c -> got[0] = c);
        MaxAdView v = new MaxAdView("u1", a);
        v.setListener(new MaxAdViewAdListener() {
            public void onAdLoaded(MaxAd ad) { got[1] = ad; }
            public void onAdLoadFailed(String u, MaxError e) {}
            public void onAdClicked(MaxAd ad) {}
            public void onAdDisplayed(MaxAd ad) {}
            public void onAdDisplayFailed(MaxAd ad, MaxError e) {}
            public void onAdHidden(MaxAd ad) {}
            public void onAdExpanded(MaxAd ad) {}
            public void onAdCollapsed(MaxAd ad) {}
        });
        v.setRevenueListener(ad -> got[2] = ad);
        v.loadAd();
        MaxNativeAdViewBinder b = new MaxNativeAdViewBinder.Builder(com.m123.chat.android.library.R.layout.ad_native)
            .setTitleTextViewId(com.m123.chat.android.library.R.id.native_title).setBodyTextViewId(com.m123.chat.android.library.R.id.native_body).build();
        MaxNativeAdLoader l = new MaxNativeAdLoader("n1", a);
        l.setPlacement("Users_0");
        l.setNativeAdListener(new MaxNativeAdListener() {
            public void onNativeAdLoaded(MaxNativeAdView nv, MaxAd ad) { got[3] = nv; }
            public void onNativeAdLoadFailed(String u, MaxError e) {}
            public void onNativeAdClicked(MaxAd ad) {}
        });
        l.loadAd(new MaxNativeAdView(b, a));
        MaxInterstitialAd it = new MaxInterstitialAd("i1", a);
        final double[] rev = {-1};
        it.setRevenueListener(ad -> rev[0] = ad.getRevenue());
        it.loadAd();
        assertFalse(it.isReady());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(got[0]); assertNotNull(got[1]); assertNotNull(got[2]);
        System.out.println("CHK country=" + ((AppLovinSdkConfiguration) got[0]).getCountryCode() + " fmt=" + ((MaxAd) got[2]).getFormat().getLabel() + " net=" + ((MaxAd) got[2]).getNetworkName() + " children=" + v.getChildCount());
        MaxNativeAdView nv = (MaxNativeAdView) got[3];
        System.out.println("CHK native title=" + ((TextView) nv.findViewById(com.m123.chat.android.library.R.id.native_title)).getText());
        assertTrue(it.isReady());
        it.showAd(a);
        assertFalse(it.isReady());
        System.out.println("CHK dialog showing=" + ShadowDialog.getLatestDialog().isShowing() + " rev=" + rev[0] + " dp=" + AppLovinSdkUtils.dpToPx(a, MaxAdFormat.BANNER.getAdaptiveSize(a).getHeight()));
        MaxRewardedAd r = MaxRewardedAd.getInstance("r1", a);
        assertSame(r, MaxRewardedAd.getInstance("r1", a));
        r.destroy();
        assertNotSame(r, MaxRewardedAd.getInstance("r1", a));
    }
}
