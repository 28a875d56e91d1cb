package com.m123.chat.android.library.bean.rtdn;

/**
 * The last real-time developer notification state the server holds for a subscription product
 * (5 = on hold).
 */
public class LastRTDNProductState {

    private String sku = null;
    private int state;

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
