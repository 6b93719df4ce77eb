/*
 * Supplies a LocationSource backed by the Play services fused location provider. Each call obtains
 * a provider client for the given activity, and the returned source forwards request and remove
 * calls to that client.
 */
package org.fenrenex.trailblazer.android.location;

import android.app.Activity;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * A location source factory that returns a location source with {@link com.google.android.gms.location.FusedLocationProviderClient}
 */
public class FusedLocationSourceFactory extends LocationSourceFactory {

    @Override
    public LocationSource getLocationSource(Activity activity) {
        FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(activity);
        return new LocationSource() {
            @Override
            public void requestLocationUpdates(LocationRequest request, LocationCallback callback) {
                // A null Looper makes the client deliver callbacks on the calling thread.
                locationClient.requestLocationUpdates(request, callback, null);
            }

            @Override
            public void removeLocationUpdates(LocationCallback callback) {
                locationClient.removeLocationUpdates(callback);
            }
        };
    }
}
