package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' LocationAvailability: whether fixes can come (the GPS
 * provider is enabled).
 */
public class LocationAvailability {

    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() {
        return available;
    }
}
