/*
 * Holds two custom permission names as string constants for code that checks them.
 */
package com.m123.babel.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.m123.babel.android.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.m123.babel.android.permission.MAPS_RECEIVE";
    }
}
