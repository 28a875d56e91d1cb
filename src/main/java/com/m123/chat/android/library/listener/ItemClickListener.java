package com.m123.chat.android.library.listener;

import android.view.View;

/**
 * Told when the item at a position of a list is clicked.
 */
public interface ItemClickListener {
    void onClick(View view, int position);
}
