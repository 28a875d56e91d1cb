package com.m123.chat.android.library.listener;

import android.view.View;

/**
 * Told when the delete control of the item at a position is clicked.
 */
public interface OnCustomItemClickListener {
    void OnDeleteItemClick(View view, int position);
}
