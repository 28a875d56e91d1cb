/*
 * Saves each refreshed Firebase instance-ID token in default shared preferences, but only while
 * the notifications preference is enabled.
 */
package com.m123.chat.android.library.notification;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.m123.chat.android.library.application.ChatApplication;

public class FirebaseInstanceIDService extends FirebaseInstanceIdService {

	@Override
	public void onTokenRefresh() {

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ChatApplication.getContext());

		// A missing notifications flag counts as enabled; when it is disabled, any previously
		// stored token is left unchanged.
		if (sp != null && sp.getBoolean("PREFERENCES_PROFILE_NOTIFICATIONS", true)) {
			String refreshedToken = FirebaseInstanceId.getInstance().getToken();

			SharedPreferences.Editor spEditor = sp.edit();
			spEditor.putString("PREFERENCES_NOTIFICATION_TOKEN_ID", refreshedToken);
			spEditor.apply();
		}

	}

}
