/*
 * Runs a background daemon loop that refreshes the connected flag of the other user in every chat
 * dialog the manager holds. Each pass copies the dialogs, looks up each other user's live state
 * and writes the flag back into the manager's dialog. It pauses one second between dialogs, then
 * 30 or 60 seconds between passes. shutdown stops the loop and wakes any pause early, because
 * every pause waits on this object's monitor.
 */
package com.m123.chat.android.library.business.thread;

import android.text.TextUtils;

import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.User;

import java.util.Enumeration;
import java.util.Hashtable;

public class UsersStatusThread extends Thread {
    private boolean running = false;

    public UsersStatusThread() {
        super();
        setName("users-status-update");
        setDaemon(true);
    }

    /**
     * Uses wait rather than Thread.sleep so that notifyAll in shutdown ends the pause at once; an
     * interrupt also stops the thread.
     */
    private void sleep(int seconds) {
        try {
            synchronized (this) {
                wait((seconds * 1000));
            }
        } catch (InterruptedException e) {
            shutdown();
        }
    }

    @Override
    public void run() {

        synchronized (this) {
            running = true;
        }
        int dialogsSize;
        while (running) {
            try {
                // Iterates over a copy, so changes the manager makes to its dialogs during this
                // slow pass do not disturb the enumeration.
                Hashtable<String, Dialog> dialogs = new Hashtable<>(ChatApplication.getInstance().getManager().getDialogs());
                dialogsSize = dialogs.size();

                if (dialogsSize > 0) {
                    Enumeration<String> e = dialogs.keys();
                    while (e.hasMoreElements()) {
                        if (!running) break;
                        String userPersistentId = e.nextElement();
                        Dialog dialog = dialogs.get(userPersistentId);
                        if (dialog != null && dialog.getOtherUser() != null) {
                            String mobmatchId = dialog.getOtherUser().getPersistentId();
                            if (!TextUtils.isEmpty(mobmatchId)) {
                                User user = ChatApplication.getInstance().getManager().getUserToLive(mobmatchId);
                                if (user != null) {
                                    // system status
                                    dialog.getOtherUser().setConnected(user.getConnected());

                                } else {
                                    // A user the manager cannot find is marked disconnected.
                                    dialog.getOtherUser().setConnected(false);
                                }

                                // The entry in the copy is not the stored one, so the current
                                // dialog is fetched again and updated through addDialog.
                                Dialog dialogToUpdate = ChatApplication.getInstance().getManager().getDialog(userPersistentId);
                                if (dialogToUpdate != null) {
                                    dialogToUpdate.setOtherUser(dialog.getOtherUser());
                                    ChatApplication.getInstance().getManager().addDialog(mobmatchId, dialogToUpdate);
                                }

                            }
                        }
                        sleep(1);
                    }
                }
                if (running) {
                    // Example: 51 dialogs take about 51 seconds of per-dialog pauses and then wait
                    // 60 seconds; 10 dialogs wait 30.
                    if (dialogsSize > 50) {
                        sleep(60);
                    } else {
                        sleep(30);
                    }
                }
            } catch (Exception e) {
                // After a failure the loop backs off for 60 seconds, or exits if shutdown was
                // already requested.
                if (running) sleep(60);
                else {
                    break;
                }
            }
        }
    }

    public void shutdown() {
        synchronized (this) {
            running = false;
            notifyAll();
        }
    }

    @Override
    public synchronized void start() {
        super.start();
        running = true;
    }
}
