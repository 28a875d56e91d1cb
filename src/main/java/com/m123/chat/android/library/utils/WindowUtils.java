/*
 * Tints a window's status bar with the library's title background colour.
 */
package com.m123.chat.android.library.utils;

import android.view.Window;
import android.view.WindowManager;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;

/**
 * The Class WindowUtils.
 */
public class WindowUtils {

    /**
     * Update status bar color.
     *
     * @param window the window
     */
    public static void updateStatusBarColor(Window window) {
        // The window must draw system bar backgrounds itself, or the colour set below is ignored.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Needs the shared application instance to exist already.
        window.setStatusBarColor(ChatApplication.getInstance().getResources().getColor(R.color.background_title));
    }
}
