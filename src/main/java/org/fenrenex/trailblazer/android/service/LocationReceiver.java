package org.fenrenex.trailblazer.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.location.LocationResult;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;

/**
 * Receiver of location updates. Runs in the main thread so must return quickly, let's do the crunching in the service running in the
 * background. - context and intent is only guaranteed to be valid during the call.
 */
public class LocationReceiver extends BroadcastReceiver {

    /**
     * The same action marks both the broadcast received here and the intent forwarded to the
     * service.
     */
    static final String ACTION_LOCATION_UPDATE = "org.fenrenex.trailblazer.LOCATION_UPDATE";

    private static final G4ALogger LOG = G4ALogger.getLogger(LocationReceiver.class, LogLevel.INFO);

    @Override
    public void onReceive(Context context, Intent intent) {
        // Null intents and other actions are ignored.
        if (intent != null && ACTION_LOCATION_UPDATE.equals(intent.getAction())) {
            LocationResult result = LocationResult.extractResult(intent);
            LOG.info("received " + ACTION_LOCATION_UPDATE + ", result: %s", result);
            // No result means the intent carried no location data, so nothing is forwarded.
            if (result != null) {
                Bundle bundle = intent.getExtras();
                Intent locationIntent = new Intent(context, LocationService.class);
                locationIntent.setAction(ACTION_LOCATION_UPDATE);
                // All extras are copied so the service can extract the same location result again.
                locationIntent.putExtras(bundle);
                context.startService(locationIntent);
            }
        }
    }

}
