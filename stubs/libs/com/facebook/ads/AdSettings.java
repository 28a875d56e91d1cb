// Stand-in for Facebook Audience Network's AdSettings (the served SDK, 5.8.0 at most, lacks
// setDataProcessingOptions): it keeps the data processing options the app sets.
package com.facebook.ads;

import android.util.Log;

import java.util.Arrays;

public class AdSettings {
    private static String[] dataProcessingOptions = new String[0];

    public static void setDataProcessingOptions(String[] options) {
        dataProcessingOptions = options == null ? new String[0] : options.clone();
        Log.d("AdSettings", "data processing options " + Arrays.toString(dataProcessingOptions));
    }
}
