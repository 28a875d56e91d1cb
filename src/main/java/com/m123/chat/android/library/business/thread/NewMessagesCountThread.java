package com.m123.chat.android.library.business.thread;

import android.os.Handler;

import com.m123.chat.android.library.application.ChatApplication;

/**
 * 
 * @brief checks quantity of new messages in background
 * 
 */
public class NewMessagesCountThread extends Thread {

	private boolean running = false;
	private Handler handler = null;
	private boolean receiveResponse = true;
	private int forceUpdateMsgsCounter = 1;

	/**
	 * shouldn't be instantiated w/o params
	 */
	private NewMessagesCountThread() {
		super();
		setName("newmsg-count");
		setDaemon(true);
	}

	/**
	 * constructor with parameter
	 * 
	 * @param handler
	 *            , to be used for callback
	 */
	public NewMessagesCountThread(Handler handler) {
		this();
		this.handler = handler;
	}

	/**
	 * pauses current thread n seconds
	 * 
	 * @param n
	 *            , number of seconds
	 */
	private void sleep(int n) {
		try {
			synchronized (this) {
				// Waits instead of sleeping so forceUpdate and shutdown can wake it early; n is
				// seconds, e.g. 10 becomes 10000 ms.
				wait(n * 1000);
			}
		} catch (InterruptedException ex) {
			// An interrupt ends the polling loop rather than resuming it.
			shutdown();
		}
	}

	public synchronized void start() {
		super.start();
		running = true;
	}

	public void run() {
		synchronized (this) {
			running = true;
		}

		while (running) {
			try {
				if (handler == null) {
					// wait until handler is ready
					if (running) {
						sleep(15);
					}
					continue;
				}

				if (receiveResponse) {

					// Counter starts at 1 and only changes through incrForceUpdateMsgsCounter, so
					// a force run happens only at multiples of 5.
					if (this.forceUpdateMsgsCounter % 5 == 0)
						try {
							ChatApplication.getInstance().getManager().setNewMessagesCountThreadForceRun(true);
						} catch (Exception e) {
							// DO NOTHING
						}

					// shall not receive additional responses unless
					// last response is received
					receiveResponse = false;

					try {
						ChatApplication.getInstance().getManager().getNewMessagesCounter(handler);
					} catch (Exception e) {
						// DO NOTHING
					}
				}
				// each 10 seconds refresh message count
				if (running)
					sleep(10);
			} catch (OutOfMemoryError memoryError) {
				// Back off longer after running out of memory, then keep polling.
				if (running)
					sleep(15);
			}

		}
	}

	/**
	 * call this method, if you need to refresh the new messages count
	 */
	public void forceUpdate() {
		synchronized (this) {
			notifyAll();
		}
	}

	/**
	 * stop current thread
	 */
	public void shutdown() {
		synchronized (this) {
			running = false;
			notifyAll();
		}
	}

	/**
	 * Must be set true again after each response, or no further counts are requested.
	 */
	public void setReceiveResponse(boolean receiveResponse) {
		this.receiveResponse = receiveResponse;
	}

	public void incrForceUpdateMsgsCounter(int factor) {
		this.forceUpdateMsgsCounter += factor;
	}

}
