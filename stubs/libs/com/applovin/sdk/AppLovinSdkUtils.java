// Stand-in for the AppLovin MAX SDK's AppLovinSdkUtils: unit conversion and a size in dp.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdkUtils {

    /** A height in dp. */
    public static class Size {
        private final int height;

        public Size(int height) {
            this.height = height;
        }

        public int getHeight() {
            return height;
        }
    }

    private AppLovinSdkUtils() {
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
