package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' UiSettings: which gestures the map accepts.
 */
public final class UiSettings {

    /**
     * These flags are only stored; no gesture of this stub's map reads them.
     */
    private boolean tiltGesturesEnabled = true;

    private boolean rotateGesturesEnabled = true;

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
    }

    public boolean isTiltGesturesEnabled() {
        return tiltGesturesEnabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public boolean isRotateGesturesEnabled() {
        return rotateGesturesEnabled;
    }
}
