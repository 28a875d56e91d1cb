// Stand-in for the AppLovin MAX SDK's MaxAd: a placeholder ad served by the stand-in itself, so
// it earns nothing and has no exchange buyer.
package com.applovin.mediation;

public class MaxAd {

    public double getRevenue() {
        return 0.0;
    }

    public String getDspName() {
        return null;
    }
}
