// Stand-in for the AppLovin MAX SDK's MaxNetworkResponseInfo: one mediated network's answer in a
// waterfall (the stand-in's waterfalls have none).
package com.applovin.mediation;

import android.os.Bundle;

public interface MaxNetworkResponseInfo {
    String getMediatedNetwork();

    String getAdLoadState();

    long getLatencyMillis();

    Bundle getCredentials();

    MaxError getError();
}
