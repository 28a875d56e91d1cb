package com.m123.chat.android.library.listener;

import android.view.View;

/**
 * An ItemClickListener that is also told of long clicks and of clicks on an item's delete control.
 */
public interface CustomItemClickListener extends ItemClickListener {
    boolean onItemLongClick(View view, int position);

    void onDeleteItemClick(View view, int position);
}
