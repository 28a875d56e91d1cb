// Stand-in for the AppLovin MAX SDK's AppLovinSdkConfiguration: the country is the one of the
// device's locale (there is no server to locate the device).
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdkConfiguration {

    private final String countryCode;

    AppLovinSdkConfiguration(Context context) {
        this.countryCode = context.getResources().getConfiguration().getLocales().get(0).getCountry();
    }

    public String getCountryCode() {
        return countryCode;
    }
}
