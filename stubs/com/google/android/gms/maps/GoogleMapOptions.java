package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' GoogleMapOptions.
 */
public final class GoogleMapOptions {

    private int mapType = GoogleMap.MAP_TYPE_NORMAL;

    private boolean rotateGesturesEnabled = true;

    public GoogleMapOptions mapType(int mapType) {
        this.mapType = mapType;
        return this;
    }

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
        return this;
    }

    public int getMapType() {
        return mapType;
    }

    /**
     * Returns true when the option was never set, where Google Maps gives a null Boolean.
     */
    public boolean getRotateGesturesEnabled() {
        return rotateGesturesEnabled;
    }
}
