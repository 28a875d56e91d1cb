// Stand-in for Google Maps' CameraUpdate (play-services-maps needs a device's Google Play
// services): the camera position a move leads to, worked out from the map's current position and
// size.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move {
        CameraPosition apply(CameraPosition current, View map);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
