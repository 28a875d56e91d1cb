/*
 * Two UI helpers that rely on the application context. One loads the fonts/font.ttf asset once per
 * call and applies it to each TextView in a list. The other shows a long toast in the centre of
 * the screen.
 */
package com.m123.chat.android.library.utils;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.m123.chat.android.library.application.ChatApplication;

import java.util.ArrayList;

public class TextViewUtils {

    /************************************************
     * Description: Public method to update TextViews in the list with a custom font
     *************************************************/
    public static void updateTypeFace(ArrayList<TextView> customFont_list) {
        // Any exception, such as a missing asset, is caught and ignored, and the views keep their
        // current typeface.
        try {
            // A null or empty list skips loading the asset entirely.
            if (customFont_list != null && customFont_list.size() > 0) {
                final Typeface typeFace = Typeface.createFromAsset(ChatApplication.getInstance().getAssets(), "fonts/font.ttf");

                for (TextView textviewReference : customFont_list) {
                    textviewReference.setTypeface(typeFace);
                }
            }
        } catch (Exception error) {
        }
    }

    public static void alert(final String msg) {
        // A null or empty message shows no toast.
        if (!TextUtils.isEmpty(msg)) {
            Toast toast = Toast.makeText(ChatApplication.getInstance(), msg, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }
}
