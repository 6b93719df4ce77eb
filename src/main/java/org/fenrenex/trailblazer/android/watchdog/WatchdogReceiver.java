/*
 * Restarts location tracking after the device boots, after this app's package is replaced, or on
 * the service's own restart broadcast. A start intent is sent only when LocationService reports
 * that tracking is switched on, so tracking the user has stopped stays stopped.
 */
package org.fenrenex.trailblazer.android.watchdog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.android.service.LocationService;

public class WatchdogReceiver extends BroadcastReceiver {

    private static final G4ALogger LOG = G4ALogger.getLogger(WatchdogReceiver.class, LogLevel.INFO);

    public static final int REQUEST_CODE = 43291;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any other action, or an intent with no action, is ignored without logging.
        if (action != null && (action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals(Intent.ACTION_MY_PACKAGE_REPLACED) || action.equals(LocationService.ACTION_RESTART))) {
            boolean start = LocationService.isTrackingOn(context);
            LOG.info("TRAIL/WATCH", action + " received, start: " + start);
            if (start) {
                Intent startIntent = new Intent(LocationService.ACTION_START_TRACKING, null, context, LocationService.class);
                // Flags the start as coming from this receiver rather than from the user.
                startIntent.putExtra(LocationService.EXTRA_WATCHDOG, true);
                // From Android 8.0 (API 26) a background receiver must use startForegroundService,
                // and the started service must then move itself to the foreground soon after.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(context, startIntent);
                } else {
                    context.startService(startIntent);
                }
            }
        }
    }

}
