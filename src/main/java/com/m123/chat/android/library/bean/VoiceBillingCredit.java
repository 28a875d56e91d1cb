package com.m123.chat.android.library.bean;

/**
 * Voice-call credit returned by the old voice billing call.
 */
public class VoiceBillingCredit {

    private int newCredit;
    private boolean subscription;

    public void setNewCredit(int newCredit) {
        this.newCredit = newCredit;
    }

    public void setSubscription(boolean subscription) {
        this.subscription = subscription;
    }
}
