// Stand-in for Google Maps' UiSettings (play-services-maps needs a device's Google Play services):
// the map's controls and gestures, kept as set.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean zoomControls = true, compass, myLocationButton, mapToolbar = true, zoomGestures = true;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
    }
}
