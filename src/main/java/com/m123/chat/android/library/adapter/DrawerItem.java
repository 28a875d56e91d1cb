/*
 * Holds one list entry's fixed label and icon resource id, plus a badge count that starts at zero
 * and may change later.
 */
package com.m123.chat.android.library.adapter;

public class DrawerItem {

	private final String label;
	private final int iconResID;
	private int countBadge;

	public DrawerItem(String label, int iconResource) {
		this.label = label;
		iconResID = iconResource;
		countBadge = 0;
	}

	public String getLabel() {
		return this.label;
	}

	/**
	 * Icon and badge getters are package-private, so only this package can read them.
	 */
	int getIconResID() {
		return this.iconResID;
	}

	int getCountBadge() {
		return this.countBadge;
	}

	public void setCountBadge(int countBadge) {
		this.countBadge = countBadge;
	}
}
