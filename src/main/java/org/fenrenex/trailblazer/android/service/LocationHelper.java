/*
 * Wraps the fused location provider so the app can start, restart and stop one stream of location
 * updates to the callback given at construction. updateTracking registers that callback with a
 * high-accuracy request built from the interval, and stopTracking unregisters it. The tracking
 * flag records whether a registration is outstanding, so neither method removes updates that were
 * never requested.
 */
package org.fenrenex.trailblazer.android.service;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;

public class LocationHelper {

    private static final String TRACKING_PREF = "track";

    private static final String TRACKING_PREFS = "tracking";

    private final static G4ALogger LOG = G4ALogger.getLogger(LocationHelper.class, LogLevel.INFO);

    private FusedLocationProviderClient client;

    private boolean tracking;

    private Context context;

    private LocationCallback locationCallback;

    private long interval;

    public LocationHelper(Context context, LocationCallback locationCallback) {
        this.context = context;
        client = LocationServices.getFusedLocationProviderClient(context);
        this.locationCallback = locationCallback;
    }

    /**
     * The screenOn argument is only logged. Removing the old registration first keeps the callback
     * from being registered twice when the interval changes.
     */
    public void updateTracking(long interval, boolean screenOn) {
        LOG.info("updateTracking, interval=%d, screenOn=%b", interval, screenOn);
        this.interval = interval;
        if (tracking) {
            client.removeLocationUpdates(locationCallback);
        }
        try {
            LocationRequest request = new LocationRequest();
            request.setInterval(interval);
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // For an interval of 10000 ms this asks for updates no faster than every 5000 ms and
            // lets the provider batch them for up to 30000 ms.
            request.setFastestInterval(interval / 2);
            request.setMaxWaitTime(interval * 3);
            // Updates arrive on the looper of the calling thread. The request's outcome is only
            // logged, and tracking is set to true before that outcome is known.
            Task<Void> task = client.requestLocationUpdates(request, locationCallback, Looper.myLooper());
            task.addOnFailureListener(e -> LOG.warn("request location updates failed", e));
            task.addOnSuccessListener(v -> LOG.info("request location updates succeeded"));
            tracking = true;
        } catch (SecurityException e) {
            tracking = false;
        }
    }

    public void stopTracking() {
        LOG.info("stopTracking");
        if (tracking) {
            tracking = false;
            client.removeLocationUpdates(locationCallback);
        }
    }

    public boolean isTracking() {
        return tracking;
    }

    public long getInterval() {
        return interval;
    }
}
