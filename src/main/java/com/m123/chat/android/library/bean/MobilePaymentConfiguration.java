package com.m123.chat.android.library.bean;

/**
 * One mobile-payment (Fortumo) product: its name and price in a currency.
 */
public class MobilePaymentConfiguration {

    private String productName = null;
    private String price = null;
    private String currency = null;

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }
}
