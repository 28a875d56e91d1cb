/*
 * Passes lifecycle events to a FollowersFragment.AdapterListener, calling its onCreate when the
 * owner is created.
 */
package com.m123.chat.android.library.fragment;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class FollowersFragment_AdapterListener_LifecycleAdapter implements GeneratedAdapter {
    final FollowersFragment.AdapterListener mReceiver;

    FollowersFragment_AdapterListener_LifecycleAdapter(FollowersFragment.AdapterListener receiver) {
        this.mReceiver = receiver;
    }

    @Override // androidx.lifecycle.GeneratedAdapter
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (!onAny) {
            // Only ON_CREATE outside onAny dispatch triggers onCreate, and a logger that is
            // present must first approve the call.
            if (event == Lifecycle.Event.ON_CREATE && (!hasLogger || logger.approveCall("onCreate", 1))) {
                this.mReceiver.onCreate();
            }
        }
    }
}
