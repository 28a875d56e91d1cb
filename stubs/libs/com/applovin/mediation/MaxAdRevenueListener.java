// Stand-in for the AppLovin MAX SDK's MaxAdRevenueListener: hears each ad shown, with its revenue.
package com.applovin.mediation;

public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
