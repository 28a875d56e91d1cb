/*
 * Converts density-independent pixels to whole pixels using the screen's horizontal dpi.
 */
package com.m123.chat.android.library.utils;

import com.m123.chat.android.library.application.ChatApplication;

public class PixelUtils {

    public static int dpToPx(int dp) {
        float pixelScaleFactor = getPixelScaleFactor();
        // With xdpi 320 the factor is 2, so 16 dp gives 32 px; Math.round rounds halves up.
        return Math.round(dp * pixelScaleFactor);
    }

    private static float getPixelScaleFactor() {
        return ChatApplication.getInstance().getResources().getDisplayMetrics().xdpi / 160.0F;
    }
}
