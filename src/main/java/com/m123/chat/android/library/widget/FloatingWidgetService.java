/*
 * Shows a draggable overlay bubble that carries a message-count badge and opens the chat menu when
 * tapped. onStartCommand builds and attaches the overlay view once and, on every start, copies the
 * counter text from the intent onto the badge. The touch listener moves the window while dragging
 * and treats a near-stationary release as a click. Tapping the bubble or its close button stops
 * the service, and onDestroy detaches the view from the window manager.
 */
package com.m123.chat.android.library.widget;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;

public class FloatingWidgetService extends Service {

    /**
     * Used by the initial addView and by every drag update; the touch listener writes x and y into
     * it.
     */
    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    private View floatingWidgetView;
    private TextView textViewViewWidgetBadge;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String msg=null;
        if(intent!=null) {
            msg = intent.getStringExtra("FLOATING_SERVICE_MSG_COUNTER");
        }
        
        // The view is built only on the first start; later starts skip this block and just update
        // the badge text.
        if (floatingWidgetView == null) {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            if (windowManager != null) {
                floatingWidgetView = LayoutInflater.from(this).inflate(R.layout.widget_floating, null);
                if(floatingWidgetView != null) {
                    onclickListener();
                    textViewViewWidgetBadge = floatingWidgetView.findViewById(R.id.textViewViewWidgetBadge);

                    // An application overlay that wraps its content and does not take focus, so
                    // key input keeps going to the app underneath while the bubble floats above
                    // it.
                    layoutParams = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            PixelFormat.TRANSLUCENT);


                    try {
                        windowManager.addView(floatingWidgetView, layoutParams);
                    } catch (Exception e) {

                    }
                }
            }
        }
        if (textViewViewWidgetBadge != null) {
            // A missing or empty counter extra leaves the previous badge text in place.
            if(!TextUtils.isEmpty(msg)) {
                textViewViewWidgetBadge.setText(msg);
            }
        }
        // Not sticky, so the system does not restart the service after killing it; a new start
        // command is needed to show the bubble again.
        return START_NOT_STICKY;
    }

    private void onclickListener() {
        floatingWidgetView.findViewById(R.id.relativeLayoutWidgetFloating).setOnTouchListener(new View.OnTouchListener() {
            // Window position and raw finger position captured at press time; every move and
            // release is measured against them.
            int X_Axis, Y_Axis;
            float TouchX, TouchY;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        X_Axis = layoutParams.x;
                        Y_Axis = layoutParams.y;
                        TouchX = event.getRawX();
                        TouchY = event.getRawY();
                        return true;

                    case MotionEvent.ACTION_UP:
                        // A release close to the press position counts as a click
                        if (ChatApplication.isActivityRunning()) {
                            // Moving fewer than 10 pixels on each axis since the press counts as a
                            // click, e.g. x going from 100 to 108, while 100 to 110 is a drag;
                            // nothing happens unless ChatApplication reports an activity running.
                            if (layoutParams.x - X_Axis < 10 && layoutParams.x - X_Axis > -10 && layoutParams.y - Y_Axis < 10 && layoutParams.y - Y_Axis > -10) {
                                Intent intent = new Intent(ChatApplication.getContext(), MenuActivity.class);
                                // NEW_TASK is needed to start an activity from a service context;
                                // the other flags bring an existing MenuActivity forward instead
                                // of stacking a new one.
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                                try {
                                    startActivity(intent);
                                }catch (AndroidRuntimeException ignoredException) {

                                }finally {
                                    // Placed in finally, so the bubble goes away even when the
                                    // activity cannot be started.
                                    FloatingWidgetService.this.stopSelf();
                                }
                            }
                        }

                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // New position is the window position at press plus the finger travel,
                        // e.g. window at 50, pressed at raw x 200, finger now at 260, so the
                        // window moves to 110.
                        layoutParams.x = X_Axis + (int) (event.getRawX() - TouchX);
                        layoutParams.y = Y_Axis + (int) (event.getRawY() - TouchY);
                        if(windowManager != null) {
                            try {
                                windowManager.updateViewLayout(floatingWidgetView, layoutParams);
                            } catch (Exception e) {

                            }
                        }
                        return true;
                }
                return false;
            }
        });

        floatingWidgetView.findViewById(R.id.buttonWidgetFloatingClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Broadcasts the action with a force-close flag so receivers can tell the bubble
                // was dismissed, then stops the service.
                Intent intent = new Intent("android.intent.action.FloatingWidget")
                        .putExtra("floatingWidgetForceClose", true);

                sendBroadcast(intent);
                FloatingWidgetService.this.stopSelf();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (windowManager != null && floatingWidgetView != null) {
            try {
                // If the view was never attached, removeView throws IllegalArgumentException,
                // which is ignored here.
                windowManager.removeView(floatingWidgetView);
            }catch (IllegalArgumentException e) {
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }
}
