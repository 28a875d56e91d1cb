// Stand-in for Google Maps' OnMapReadyCallback (play-services-maps; its map needs a device's
// Google Play services, which Robolectric lacks).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
