// Stand-in for the SafeDK runtime's DexBridge (not served by any registry): there is no ad SDK
// monitor here, so the application start hook does nothing.
package com.safedk.android.internal;

import android.app.Application;

public class DexBridge {

    public static void appClassOnCreateBefore(Application application) {
    }
}
