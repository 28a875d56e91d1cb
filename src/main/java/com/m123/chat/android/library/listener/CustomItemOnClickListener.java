/*
 * Forwards a view click, with the row position fixed at construction, to the callback's delete
 * handler; clicks are ignored when no callback was given.
 */
package com.m123.chat.android.library.listener;

import android.view.View;

public class CustomItemOnClickListener implements View.OnClickListener
{
	private OnCustomItemClickListener callback;
	private int position;

	public CustomItemOnClickListener(OnCustomItemClickListener clickcallback, int position)
	{
		this.position = position;
		this.callback = clickcallback;
	}

	
    @Override
    public void onClick(View v) {
        if (callback != null) callback.OnDeleteItemClick(v, position);
    }
}
