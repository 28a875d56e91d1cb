// Stand-in for the AppLovin MAX SDK's MaxAdWaterfallInfo: the stand-in asks no network, so the
// waterfall has no network responses; the latency is the time the load took.
package com.applovin.mediation;

import java.util.Collections;
import java.util.List;

public class MaxAdWaterfallInfo {

    private final String name;
    private final long latencyMillis;

    MaxAdWaterfallInfo(String name, long latencyMillis) {
        this.name = name;
        this.latencyMillis = latencyMillis;
    }

    public String getName() {
        return name;
    }

    /** No A/B test runs. */
    public String getTestName() {
        return null;
    }

    public long getLatencyMillis() {
        return latencyMillis;
    }

    public List<MaxNetworkResponseInfo> getNetworkResponses() {
        return Collections.emptyList();
    }
}
