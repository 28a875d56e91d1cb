package com.m123.chat.android.library.business.thread;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.utils.UserUtils;

/**
 * Daemon thread that checks the profile state once after connection. It asks the activity for the
 * dialog by sending a message with what 999016.
 */
public class ActivationAccountCheckThread extends Thread {
	private boolean running = false;
	private Handler handler = null;

	private ActivationAccountCheckThread() {
		this.setName("activation-account-check");
		this.setDaemon(true);
	}

	public ActivationAccountCheckThread(Handler handler) {
		this();
		this.handler = handler;
	}

	/**
	 * The delay is in seconds. shutdown() ends the wait early through notifyAll, and an interrupt
	 * shuts the thread down.
	 */
	private void sleep(int delay) {
		try {

			synchronized (this) {
				this.wait(delay * 1000);
			}

		} catch (InterruptedException ex) {
			this.shutdown();
		}
	}

	@Override
	public synchronized void start() {
		super.start();
		running = true;
	}

	public void run() {
		synchronized (this) {
			this.running = true;
		}
		// d'abord, si le profil est deja de type non activé on ne va pas plus loin
		int myProfileState = ChatApplication.getInstance().getManager().getMyProfileState();
		// If bit 0x200 is already set, the message goes out at once. running becomes false, so the
		// delayed check below never runs.
		if (myProfileState != 0 && (myProfileState & 0x200) == 0x200) {
			// On dit à l'activity de lancer le dialog
			Message msg = new Message();
			msg.what = Constants.NOTIFICATION_ACTIVATION_ALERT_DIALOG;
			msg.setData(new Bundle());
			running = false;
			handler.sendMessage(msg);
			this.shutdown();
		}

		if (running) {
			// on va recalculer l'état du profil après la connexion (on ne fait pas de traitement spécifique, juste
			// calculer le state)
			try {
				sleep(ChatApplication.getInstance().getManager().getConfiguration().getCheckStateAfterConnectionTime());
			} catch (Exception e) {
				// If the configured delay cannot be read, the thread waits 140 seconds instead.
				sleep(140);
			}
			running = false;

			myProfileState = ChatApplication.getInstance().getManager().getMyProfileState();
			// A state of 0 sends no message.
			if (myProfileState != 0) {
				if (UserUtils.isNonActivated(myProfileState)) {
					// On dit à l'activity de lancer le dialog
					Message msg = new Message();
					msg.what = Constants.NOTIFICATION_ACTIVATION_ALERT_DIALOG;
					msg.setData(new Bundle());
					handler.sendMessage(msg);
				}
			}
			this.shutdown();
		}
	}

	public void shutdown() {
		synchronized (this) {
			this.running = false;
			this.notifyAll();
		}
	}
}
