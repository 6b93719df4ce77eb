/*
 * Replaces a real provider in-process. Registered callbacks are kept in a list, and
 * mockLocationUpdate pushes a single-point LocationResult to each of them synchronously on the
 * caller's thread.
 */
package org.fenrenex.trailblazer.android.location;

import android.location.Location;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MockLocationSource implements LocationSource {

    private List<LocationCallback> callbacks = new ArrayList<>();

    @Override
    public void requestLocationUpdates(LocationRequest request, LocationCallback callback) {
        // The LocationRequest is ignored. A callback registered twice receives every update twice,
        // and each remove call drops one occurrence.
        this.callbacks.add(callback);
    }

    @Override
    public void removeLocationUpdates(LocationCallback callback) {
        this.callbacks.remove(callback);
    }

    /**
     * Longitude comes before latitude here, so swapped arguments put the point somewhere else
     * without any error.
     */
    public void mockLocationUpdate(double longitude, double latitude, float accuracy) {
        Location location = new Location("mock-provider");
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        location.setAccuracy(accuracy);
        LocationResult result = LocationResult.create(Collections.singletonList(location));
        for (LocationCallback callback : this.callbacks) {
            callback.onLocationResult(result);
        }
    }
}
