/*
 * Shows or hides the soft keyboard for a view's window through the application's input method
 * service. The three public methods only pick an action code for setAction. setAction does nothing
 * for a null view, a missing service or an unknown code.
 */
package com.m123.chat.android.library.utils;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.m123.chat.android.library.application.ChatApplication;

public class KeyboardUtils {

    public static final int CLOSE_ACTION = 1;
    public static final int HIDE_ACTION = 2;
    public static final int OPEN_ACTION = 3;

    public static void hide(View view) {
        setAction(view, HIDE_ACTION);
    }

    public static void close(View view) {
        setAction(view, CLOSE_ACTION);
    }

    public static void open(View view) {
        setAction(view, OPEN_ACTION);
    }

    private static void setAction(View view, int action) {
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) ChatApplication.getInstance().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                switch (action) {
                    case HIDE_ACTION: {
                        // HIDE_NOT_ALWAYS leaves the keyboard up if it was shown with SHOW_FORCED,
                        // while close passes 0 flags and hides it in that case too.
                        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        break;
                    }
                    case CLOSE_ACTION: {
                        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        break;
                    }
                    case OPEN_ACTION: {
                        // This toggles rather than shows, so calling open while the keyboard is
                        // already visible hides it.
                        inputMethodManager.toggleSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                        break;
                    }
                }
            }
        }
    }
}
