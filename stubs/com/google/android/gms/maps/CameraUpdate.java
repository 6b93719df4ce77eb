package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Stand-in for Google Maps' CameraUpdate: a change of the camera.
 */
public final class CameraUpdate {

    interface Change {
        CameraPosition apply(CameraPosition camera);
    }

    final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }
}
