/*
 * Holds the custom permission name strings as constants that other code can use instead of literal
 * strings.
 */
package com.m123.android;

public final class Manifest {

    public static final class permission {
        public static final String MAPS_RECEIVE = "com.m123.babel.android.permission.MAPS_RECEIVE";
        public static final String PAYMENT_BROADCAST_PERMISSION = "com.m123.android.PAYMENT_BROADCAST_PERMISSION";
    }
}
