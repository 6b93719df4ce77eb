package org.fenrenex.trailblazer.android.location;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;

/**
 * A simplified API for GMS request/remove location updates
 */
public interface LocationSource {

    void requestLocationUpdates(LocationRequest request, LocationCallback callback);

    /**
     * Stops updates for a callback earlier passed to requestLocationUpdates.
     */
    void removeLocationUpdates(LocationCallback callback);

}
