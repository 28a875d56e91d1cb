// Stand-in for the AppLovin MAX SDK's MaxNativeAdView: the binder's layout inflated into a frame;
// rendering the stand-in's placeholder ad fills its title, body, advertiser and button with plain
// words on a solid colour.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MaxNativeAdView extends FrameLayout {

    private final View titleView;
    private final View bodyView;
    private final View advertiserView;
    private final View callToActionView;

    public MaxNativeAdView(MaxNativeAdViewBinder binder, Context context) {
        super(context);
        LayoutInflater.from(context).inflate(binder.layoutResourceId, this, true);
        titleView = find(binder.titleTextViewId);
        bodyView = find(binder.bodyTextViewId);
        advertiserView = find(binder.advertiserTextViewId);
        callToActionView = find(binder.callToActionButtonId);
    }

    private View find(int id) {
        return id != 0 ? findViewById(id) : null;
    }

    void render() {
        setBackgroundColor(Color.LTGRAY);
        setText(titleView, "Ad");
        setText(bodyView, "A placeholder ad");
        setText(advertiserView, "stand-in");
        setText(callToActionView, "Open");
    }

    private static void setText(View view, String text) {
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
            ((TextView) view).setTextColor(Color.BLACK);
        }
    }
}
