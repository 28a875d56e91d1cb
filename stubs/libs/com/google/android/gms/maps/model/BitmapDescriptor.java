// Stand-in for Google Maps' BitmapDescriptor (play-services-maps needs a device's Google Play
// services): the image of a marker.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** What the stand-in map draws for the marker. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
