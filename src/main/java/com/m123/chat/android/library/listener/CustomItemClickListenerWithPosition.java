/*
 * Binds a list position to a click so the callback's delete handler learns which row's view was
 * tapped; a null callback makes clicks do nothing.
 */
package com.m123.chat.android.library.listener;

import android.view.View;

public class CustomItemClickListenerWithPosition implements View.OnClickListener {
    private CustomItemClickListener callback;
    private int position;

    public CustomItemClickListenerWithPosition(CustomItemClickListener callback, int position) {
        this.position = position;
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        if (this.callback != null)
            this.callback.onDeleteItemClick(view, position);
    }
}
