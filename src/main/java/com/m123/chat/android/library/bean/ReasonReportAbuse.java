package com.m123.chat.android.library.bean;

/**
 * A reason a user can give when reporting abuse.
 */
public class ReasonReportAbuse {

    private int id;
    private String label = null;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
