package com.m123.chat.android.library.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds an image ad (an ImageView) inside the root ViewGroup of ad_image.
 */
public class ImageAdViewHolder extends RecyclerView.ViewHolder {

	ViewGroup imageAdContainer;

	public ImageAdViewHolder(View itemView) {
		super(itemView);
		imageAdContainer = (ViewGroup) itemView;
	}

	public void bindAd(ImageView imageAdView) {
		// A null ad hides the container.
		if (imageAdView == null) {
			this.imageAdContainer.setVisibility(View.GONE);
		} else {
			this.imageAdContainer.setVisibility(View.VISIBLE);

			// A view can have only one parent: detach the ad from a previous holder first.
			if (imageAdView.getParent() != null) {
				((ViewGroup) imageAdView.getParent()).removeView(imageAdView);
			}
			imageAdContainer.removeAllViews();
			imageAdContainer.addView(imageAdView);
		}
	}

}
