/*
 * Loads a string resource through the application object, parses it as HTML with the given
 * HtmlCompat flags, and shows the styled result in the TextView.
 */
package com.m123.chat.android.library.activity;

import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.m123.chat.android.library.application.ChatApplication;

public abstract class HtmlTextHelper {
    public static void setHtmlText(ChatApplication chatApplication, int stringId, int flags, TextView textView) {
        String text = chatApplication.getString(stringId);
        textView.setText(HtmlCompat.fromHtml(text, flags));
    }
}
