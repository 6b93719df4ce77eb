package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' VisibleRegion: the corners of the map on screen ("near" is the bottom
 * edge) and their bounds.
 */
public final class VisibleRegion {

    public final LatLng nearLeft;

    public final LatLng nearRight;

    public final LatLng farLeft;

    public final LatLng farRight;

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLng nearLeft, LatLng nearRight, LatLng farLeft, LatLng farRight, LatLngBounds latLngBounds) {
        this.nearLeft = nearLeft;
        this.nearRight = nearRight;
        this.farLeft = farLeft;
        this.farRight = farRight;
        this.latLngBounds = latLngBounds;
    }
}
