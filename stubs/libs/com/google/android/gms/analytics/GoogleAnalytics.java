// Stand-in for Google Analytics' GoogleAnalytics (play-services-analytics-impl, not served by any
// registry): it counts the started activities and logs the screen changes, sending nothing.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private int startedActivities;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public synchronized void reportActivityStart(Activity activity) {
        startedActivities++;
        Log.d("GoogleAnalytics", "start " + activity.getClass().getSimpleName() + " (" + startedActivities + " started)");
    }

    public synchronized void reportActivityStop(Activity activity) {
        startedActivities = Math.max(0, startedActivities - 1);
        Log.d("GoogleAnalytics", "stop " + activity.getClass().getSimpleName() + " (" + startedActivities + " started)");
    }
}
