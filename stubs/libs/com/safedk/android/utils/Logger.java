// Stand-in for the SafeDK runtime's Logger (not served by any registry): a debug log line.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {

    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
