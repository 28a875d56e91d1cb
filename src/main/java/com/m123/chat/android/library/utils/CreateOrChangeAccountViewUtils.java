package com.m123.chat.android.library.utils;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

public class CreateOrChangeAccountViewUtils {

    public static void setPasswordVisible(boolean visible,
                                          ImageView visibleImageView,
                                          ImageView hiddenImageView,
                                          EditText passwordEditText) {
        visibleImageView.setVisibility(visible ? View.VISIBLE : View.GONE);
        hiddenImageView.setVisibility(visible ? View.GONE : View.VISIBLE);

        // 0x00000091: text class with visible password variation
        // 0x00000081: text class with password variation

        passwordEditText.setInputType(visible ? 0x00000091 : 0x00000081);

        // move the cursor to the end of the text
        if (!visible) {
            passwordEditText.setSelection(passwordEditText.getText().length());
        }
    }
}
