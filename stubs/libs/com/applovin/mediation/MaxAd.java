// Stand-in for the AppLovin MAX SDK's MaxAd: a placeholder ad served by the stand-in itself, so
// it earns nothing (revenue 0.0, known exactly) and has no exchange buyer.
package com.applovin.mediation;

public class MaxAd {

    public static final String NETWORK_NAME = "stand-in";

    private final String adUnitId;
    private final MaxAdFormat format;
    private final String placement;
    private final MaxAdWaterfallInfo waterfall;

    public MaxAd(String adUnitId, MaxAdFormat format, String placement, long latencyMillis) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.placement = placement;
        this.waterfall = new MaxAdWaterfallInfo(NETWORK_NAME, latencyMillis);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public MaxAdFormat getFormat() {
        return format;
    }

    public String getPlacement() {
        return placement;
    }

    public String getNetworkName() {
        return NETWORK_NAME;
    }

    public String getNetworkPlacement() {
        return adUnitId;
    }

    public double getRevenue() {
        return 0.0;
    }

    public String getRevenuePrecision() {
        return "exact";
    }

    public String getDspName() {
        return null;
    }

    public MaxAdWaterfallInfo getWaterfall() {
        return waterfall;
    }
}
