/*
 * Keeps the server's copy of this device's push token in line with the user's notification
 * setting. When notifications are enabled, it fetches the current Firebase token and sends it to
 * the server. When they are disabled, it deletes the token and sends null. Each server call runs
 * on its own new thread.
 */
package com.m123.chat.android.library.utils;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.m123.chat.android.library.application.ChatApplication;

import timber.log.Timber;

public class NotificationUtils {


    public static void manageNotifications(){
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(ChatApplication.getContext());
        boolean areNotificationEnabled = notificationManagerCompat.areNotificationsEnabled();

        if (areNotificationEnabled) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                // On a failed token fetch nothing is sent, so the server keeps whatever token it
                // already had.
                if (!task.isSuccessful()) {
                    Timber.w(task.getException(), "Fetching FCM registration token failed");
                    return;
                }

                // Get new FCM registration token
                final String token = task.getResult();
                // The completion listener runs on the main thread, so the server call is moved to
                // a separate thread.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        ChatApplication.getInstance().getManager().sendFCMRegistrationTokenToServer(token);
                    }
                }).start();


                }
            });
        }else {

            // deleteToken returns a Task that is not awaited, so the null send below may start
            // before the deletion has finished.
            FirebaseMessaging.getInstance().deleteToken();
            new Thread(new Runnable() {

                @Override
                public void run() {
                    ChatApplication.getInstance().getManager().sendFCMRegistrationTokenToServer(null);
                }
            }).start();
        }
    }
}
