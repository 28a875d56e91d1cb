/*
 * Turns incoming FCM data messages into system notifications and reports new registration tokens
 * to the app's manager. When a data payload arrives, sendNotification reads the Title, Body, Link,
 * Image and Channel keys, creates the channel, checks that notifications are allowed, and builds a
 * notification whose tap opens IntentForwardingActivity with the link as its data. getNotification
 * assembles the builder, adding the title, text and a downloaded big picture only when each value
 * is present.
 */
package com.m123.chat.android.library.notification.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.IntentForwardingActivity;
import com.m123.chat.android.library.application.ChatApplication;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

import timber.log.Timber;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService
{

	/**
	 * Channel id and name used when the payload has no Channel value.
	 */
	public static final String CHANNEL_ID_DEFAULT = "Info";

	@Override
	public void onNewToken(String token)
	{
		super.onNewToken(token);

		// Runs off the calling thread, and the token is reported only while the user allows
		// notifications for the app.
		new Thread(() -> {
			if (NotificationManagerCompat.from(ChatApplication.getContext()).areNotificationsEnabled())
			{
				ChatApplication.getInstance().getManager().sendFCMRegistrationTokenToServer(token);
			}
		}).start();
	}

	/**
	 * Called when message is received.
	 *
	 * @param message RemoteMessage object.
	 */
	@Override
	public void onMessageReceived(RemoteMessage message)
	{
		// Messages without a data payload are ignored, so notification-only messages produce
		// nothing here.
		if (message.getData().size() > 0)
		{
			sendNotification(message.getData());
			Timber.d("onMessageReceived data payload %s", message.getData());
		}
	}

	@Override
	public void onDeletedMessages()
	{
		super.onDeletedMessages();
	}

	private void createChannel(NotificationManager notificationManager, String idChannel)
	{
		// The id is also used as the channel's visible name, with high importance.
		notificationManager.createNotificationChannel(new NotificationChannel(idChannel, idChannel, NotificationManager.IMPORTANCE_HIGH));
	}

	private boolean isNotificationEnabled(NotificationManager notificationManager, String idChannel)
	{
		boolean notificationsAreEnabled = NotificationManagerCompat.from(ChatApplication.getContext()).areNotificationsEnabled();
		if (notificationsAreEnabled)
		{
			// From Android 13 on, the channel must also exist and report itself as not blockable
			// for the notification to be shown.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				NotificationChannel channel = notificationManager.getNotificationChannel(idChannel);
				notificationsAreEnabled = channel != null && !channel.isBlockable();
			}
		}
		return notificationsAreEnabled;
	}

	private NotificationCompat.Builder getNotification(String title, String body, String image, PendingIntent pendingIntent, String idChannel)
	{
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), idChannel)
				.setSmallIcon(R.drawable.ic_notification)
				.setAutoCancel(true)
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
				.setContentIntent(pendingIntent);

		if (!TextUtils.isEmpty(title))
		{
			notificationBuilder.setContentTitle(title);
		}
		if (!TextUtils.isEmpty(body))
		{
			notificationBuilder.setContentText(body);
		}
		if (!TextUtils.isEmpty(image))
		{
			Bitmap bitmap = null;
			try
			{
				URL url = new URL(image);
				bitmap = BitmapFactory.decodeStream(FirebasePerfUrlConnection.openStream(url));
			} catch (IOException e)
			{
				Timber.e(e);
			}

			if (bitmap != null)
			{
				notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
			}
		}
		return notificationBuilder;
	}

	/**
	 * Create and show a simple notification containing the received FCM message.
	 *
	 * @param map FCM message body received.
	 */
	private void sendNotification(Map<String, String> map)
	{
		String title = map.get("Title");
		String body = map.get("Body");
		String link = map.get("Link");
		String image = map.get("Image");
		String channelId;
		if (TextUtils.isEmpty(map.get("Channel")))
			channelId = CHANNEL_ID_DEFAULT;
		else
			channelId = map.get("Channel");

		// Without a Link nothing is shown, since the tap action needs a target URI.
		if (!TextUtils.isEmpty(link))
		{
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			createChannel(notificationManager, channelId);
			if (isNotificationEnabled(notificationManager, channelId))
			{
				Intent intent = new Intent(getApplicationContext(), IntentForwardingActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setData(Uri.parse(link));
				// Limits the intent to this app's package so the link is resolved only by its own
				// activities.
				intent.setPackage(getPackageName());

				PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
				// The fixed id 1 means each new notification replaces the previous one still on
				// display.
				notificationManager.notify(1, getNotification(title, body, image, pendingIntent, channelId).build());
			}
		}
	}
}
