/*
 * Waits timer seconds, posts one interstitial refresh message, then pauses. While paused it checks
 * again every second until setPause(false) starts a new countdown.
 */
package com.m123.chat.android.library.business.thread;

import android.os.Handler;
import android.os.Message;

import com.m123.chat.android.library.Constants;

/**
 * Ce thread envoie un message au handler une fois le délai écoulé, puis se met en pause
 */
public class ITOrRThread extends Thread {
	private boolean running = true;
	private boolean pause = false;
	private Handler handler = null;
	private int timer = 0;

	private ITOrRThread() {
		this.setName("ITOrRThread");
		this.setDaemon(true);
	}

	public ITOrRThread(Handler handler, int timer) {
		this();
		this.handler = handler;
		this.timer = timer;
	}

	@Override
	public synchronized void start() {
		super.start();
		running = true;
		pause = false;
	}

	/**
	 * Because run holds the monitor, wait inside sleep is legal and releases the lock while
	 * waiting.
	 */
	public synchronized void run() {

		while (running) {
			if (!pause) {
				// With timer 30 the thread waits 30000 ms, then refresh posts once and sets pause.
				sleep(timer);
				refresh();
			} else {
				// Paused: look again in a second rather than spin
				sleep(0);
			}
		}

	}

	private void refresh() {
		if (running && !pause) {
			pause = true;
			Message msg = new Message();
			msg.what = Constants.NOTIFICATION_REFRESH_INTERSTITIEL;
			handler.sendMessage(msg);
		}
	}

	private void sleep(int delay) {
		try {
			// wait(0) would block until notified, so zero becomes a one-second wait.
			if (delay == 0) {
				this.wait(1000);
			} else {
				this.wait(delay * 1000);
			}
		} catch (InterruptedException ex) {
			this.shutdown();
		}
	}

	/**
	 * No notify here, so the loop stops only after the current wait runs out.
	 */
	public void shutdown() {
		running = false;
		pause = true;
	}

	public boolean isPause() {
		return pause;
	}

	public void setPause(boolean pause) {
		this.pause = pause;
	}

	public int getTimer() {
		return timer;
	}
}
