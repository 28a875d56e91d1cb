package com.m123.chat.android.library.utils.result;

/**
 * The call was not made (no connection or no session). Raw, so one instance serves every ChatResult type.
 */
@SuppressWarnings("rawtypes")
public final class Ignored implements ChatResult {

    public static final Ignored instance = new Ignored();

    private Ignored() {
    }
}
