package com.m123.chat.android.library.utils.promotionalAdvantages;

/**
 * A promotion shown in a dialog as a message: its text and the drawable of its advantage.
 */
public class PromotionalMessage {

    private final String text;
    private final int drawableId;

    public PromotionalMessage(String text, int drawableId) {
        this.text = text;
        this.drawableId = drawableId;
    }

    public String getText() {
        return text;
    }

    public int getDrawableId() {
        return drawableId;
    }
}
