// Stand-in for the AppLovin MAX SDK's MaxError: an ad load or display failure.
package com.applovin.mediation;

public interface MaxError {
    int getCode();

    String getMessage();

    int getMediatedNetworkErrorCode();

    String getMediatedNetworkErrorMessage();
}
