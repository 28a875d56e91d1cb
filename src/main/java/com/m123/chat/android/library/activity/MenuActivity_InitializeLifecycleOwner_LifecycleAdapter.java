/*
 * Passes lifecycle events to a MenuActivity.InitializeLifecycleOwner, calling its onCreate when
 * the owner is created.
 */
package com.m123.chat.android.library.activity;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class MenuActivity_InitializeLifecycleOwner_LifecycleAdapter implements GeneratedAdapter {
    final MenuActivity.InitializeLifecycleOwner mReceiver;

    MenuActivity_InitializeLifecycleOwner_LifecycleAdapter(MenuActivity.InitializeLifecycleOwner receiver) {
        this.mReceiver = receiver;
    }

    @Override // androidx.lifecycle.GeneratedAdapter
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (!onAny) {
            // Runs only for ON_CREATE events that are not onAny dispatches; when a logger is
            // given, it must approve the call first, so a call it rejects is skipped.
            if (event == Lifecycle.Event.ON_CREATE && (!hasLogger || logger.approveCall("onCreate", 1))) {
                this.mReceiver.onCreate();
            }
        }
    }
}
