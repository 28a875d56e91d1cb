/*
 * Puts a native ad view into a list row's container, or hides the container when the ad is null.
 */
package com.m123.chat.android.library.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.m123.chat.android.library.R;

public class NativeAdViewHolder extends RecyclerView.ViewHolder {

	FrameLayout nativeAdContainer;

	public NativeAdViewHolder(View itemView) {
		super(itemView);
		nativeAdContainer = itemView.findViewById(R.id.native_ad_layout);
	}

	public void bindAd(MaxNativeAdView nativeAdView) {
		if (nativeAdView == null) {
			this.nativeAdContainer.setVisibility(View.GONE);
		} else {
			this.nativeAdContainer.setVisibility(View.VISIBLE);

			// An Android view can have only one parent, so the ad is first detached from any
			// earlier container; addView would throw otherwise.
			if (nativeAdView.getParent()!= null){
				((ViewGroup)nativeAdView.getParent()).removeView(nativeAdView);
			}
			// Clears old content so the row shows only this ad.
			nativeAdContainer.removeAllViews();
			nativeAdContainer.addView(nativeAdView);
		}
	}

}
