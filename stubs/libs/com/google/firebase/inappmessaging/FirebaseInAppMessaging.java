// Stand-in for firebase-inappmessaging's FirebaseInAppMessaging (not served by any registry): there
// are no in-app messages here, so a triggered event is only logged and nothing is shown.
package com.google.firebase.inappmessaging;

import android.util.Log;

public class FirebaseInAppMessaging {
    private static final FirebaseInAppMessaging INSTANCE = new FirebaseInAppMessaging();

    public static FirebaseInAppMessaging getInstance() {
        return INSTANCE;
    }

    public void triggerEvent(String eventName) {
        Log.d("FirebaseInAppMessaging", "event " + eventName + ": no in-app message to show");
    }
}
