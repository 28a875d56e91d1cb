package com.m123.chat.android.library;

/**
 * Build settings of the library.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
