/*
 * Polls the number of connected profiles for one gender and posts it to a Handler, about every 45
 * seconds, until shut down. The criteria object is rebuilt on each round, so a setSex call takes
 * effect on the next poll.
 */
package com.m123.chat.android.library.business.thread;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.CriteriaUser;

public class ConnectedCountThread extends Thread {

	private boolean running = false;
	private Handler handler = null;
	private int sex = -1;

	private ConnectedCountThread() {
		this.setName("connected-count");
		this.setDaemon(true);
	}

	public ConnectedCountThread(Handler handler, int sex) {
		this();

		this.handler = handler;
		this.sex = sex;
	}

	private void sleep() {
		try {

			synchronized (this) {
				// wait needs the monitor held; shutdown's notifyAll ends this wait early, so the
				// loop exits at once.
				this.wait(45000);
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

		while (running) {
			try {
				CriteriaUser cUser = new CriteriaUser();
				cUser.setGender(sex);
				int count = ChatApplication.getInstance().getManager().getProfilesCount(cUser);

				Message msg = new Message();
				// The notification id is carried in arg1, not what, and the count is boxed into
				// obj.
				msg.arg1 = Constants.NOTIFICATION_USERS_CONNECTED_COUNTER;
				msg.obj = count;
				msg.setData(new Bundle());
				handler.sendMessage(msg);
			} catch (Exception e) {
			}

			if (running)
				this.sleep();
		}
	}

	public void shutdown() {
		synchronized (this) {
			this.running = false;
			this.notifyAll();
		}
	}

	public void setSex(int sex) {
		this.sex = sex;
	}
}
