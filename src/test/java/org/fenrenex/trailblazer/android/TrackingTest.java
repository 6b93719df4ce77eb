/*
 * Robolectric tests of location tracking. A walk in steps of 1024 map units must mark those cells
 * visible in the WorldMap and clear the overlay above them. The toggle stops and starts the
 * service, and the service stops with an error notification when permission is missing. The
 * request interval follows the tracking-speed setting. WatchdogReceiver restarts the service after
 * it ends, after boot and after a package update, but only while the "tracking" flag in the
 * "tracking" preferences is set. Several tests write that flag and the "settings" preferences
 * before starting the app, so that state decides what the service does.
 */
package org.fenrenex.trailblazer.android;

import static org.fenrenex.trailblazer.android.AppHost.X;
import static org.fenrenex.trailblazer.android.AppHost.Y;
import static org.fenrenex.trailblazer.android.AppHost.walkTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.TextView;

import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.fenrenex.trailblazer.R;
import org.fenrenex.trailblazer.android.map.MapOverlay;
import org.fenrenex.trailblazer.android.service.LocationService;
import org.fenrenex.trailblazer.android.watchdog.WatchdogReceiver;
import org.fenrenex.trailblazer.geometry.Coordinates;
import org.fenrenex.trailblazer.worldmap.FileNodeStore;
import org.fenrenex.trailblazer.worldmap.WorldMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    private static TextView toggle(MainActivity activity) {
        return activity.findViewById(R.id.trackerToggle);
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void trackingRevealsTheSectorsOfAWalk() throws Exception {
        MainActivity activity = AppHost.startWithLocation().get();
        // the tracker starts with the app (pref_track_on_app_launch)
        assertEquals("ON", toggle(activity).getText().toString());
        // Startup must both schedule an alarm and bring the service into the foreground with a
        // notification.
        assertNotNull(shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        assertNotNull(shadowOf(AppHost.getService()).getLastForegroundNotification());

        for (int i = 0; i < 5; i++) {
            // The walk visits X, X+1024, up to X+4096 on one row.
            walkTo(X + i * 1024, Y);
        }
        WorldMap world = TrailblazerState.getInstance().getWorldMap();
        for (int i = -1; i <= 5; i++) {
            // i runs from -1 to 5, so the cells just before and after the walk must stay hidden.
            // The row 1024 away in y is never walked and must stay hidden.
            assertEquals("sector " + i, i >= 0 && i < 5, world.isVisible(X + i * 1024, Y));
            assertFalse(world.isVisible(X + i * 1024, Y + 1024));
        }

        // the fog lifts over the walk
        Bitmap bitmap = TestViews.draw(activity, MapOverlay.class);
        GoogleMap map = TestViews.map(activity);
        // The points are the middle cell of the walk and a spot ten steps away in y, converted to
        // screen pixels through the map's projection.
        Point walked = map.getProjection().toScreenLocation(new LatLng(Coordinates.yToLat(Y), Coordinates.xToLon(X + 2048)));
        Point foggy = map.getProjection().toScreenLocation(new LatLng(Coordinates.yToLat(Y + 10 * 1024), Coordinates.xToLon(X + 2048)));
        // ">>> 24" keeps only the alpha byte. 0 there means the overlay is fully transparent over
        // the walk, and anything above 0 means fog.
        assertEquals(0, bitmap.getPixel(walked.x, walked.y) >>> 24);
        assertTrue(bitmap.getPixel(foggy.x, foggy.y) >>> 24 > 0);

        toggle(activity).performClick();
        // The idle gives the service time to stop. isTrackingOn then reads the stored flag.
        AppHost.idle(Duration.ofSeconds(1));
        assertEquals("OFF", toggle(activity).getText().toString());
        assertFalse(LocationService.isTrackingOn(context()));
        toggle(activity).performClick();
        AppHost.idle(Duration.ofSeconds(1));
        assertEquals("ON", toggle(activity).getText().toString());
    }

    @Test
    public void withoutThePermissionTheServicePostsAnErrorAndStops() {
        // The flag is set but the app is never started with location, so the service runs without
        // permission. It must stop itself and clear the flag.
        context().getSharedPreferences("tracking", Context.MODE_PRIVATE).edit().putBoolean("tracking", true).commit();
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class,
                new Intent(LocationService.ACTION_START_TRACKING)).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // tracking is off, so the watchdog leaves the service stopped
        assertFalse(LocationService.isTrackingOn(context()));
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification posted is the error, whose text wraps the permission message.
        Notification error = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(context().getString(R.string.error_notification_message,
                context().getString(R.string.error_service_started_without_location_permission)),
                error.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // with the permission granted again, the app starts the tracker
        assertEquals("ON", toggle(AppHost.startWithLocation().get()).getText().toString());
    }

    private static long serviceInterval() {
        // Requests with interval 200 are skipped and the first other interval is returned.
        // getAsLong throws if none remains.
        return shadowOf(AppHost.locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).stream()
                .mapToLong(r -> r.getIntervalMillis()).filter(i -> i != 200).findFirst().getAsLong();
    }

    @Test
    public void theIntervalFollowsTheTrackingSpeedAndTheDebugInfoShowsIt() throws Exception {
        MainActivity activity = AppHost.startWithLocation().get();
        walkTo(X, Y);
        long normal = serviceInterval();
        // A speed of "0" is stored, and the next walk must yield an interval more than three times
        // the first one.
        context().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("pref_tracking_speed", "0").commit();
        walkTo(X + 1024, Y);
        // five times slower, the other conditions being alike
        assertTrue(normal + " -> " + serviceInterval(), serviceInterval() > 3 * normal);

        // The long press turns on debug info. The service throttles TRACKER_INFO by wall clock, so
        // the real sleep is needed before the walk that triggers it.
        toggle(activity).performLongClick();
        // the service sends TRACKER_INFO at most every 3 s of the wall clock
        Thread.sleep(3000);
        walkTo(X + 2048, Y);
        assertEquals(serviceInterval(), TrailblazerState.getInstance().getTrackerInfo().getInterval());
    }

    @Test
    public void trackingSurvivesRestartsOfTheServiceAndTheDevice() {
        AppHost.startWithLocation();
        // The request count is taken first. Creating a second service while the flag is on must
        // add exactly one GPS request.
        int requests = shadowOf(AppHost.locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).size();
        ServiceController<LocationService> restarted = Robolectric.buildService(LocationService.class).create();
        assertTrue(LocationService.isTrackingOn(context()));
        assertEquals(requests + 1, shadowOf(AppHost.locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        // Destroying the service makes it ask for a restart, and START_TRACKING is the next
        // started service.
        restarted.destroy();

        // the service's end asks the watchdog to start it again
        assertEquals(LocationService.ACTION_START_TRACKING, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        // After boot, the receiver starts the service with the "watchdog" extra set to true.
        new WatchdogReceiver().onReceive(context(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertTrue(start.getBooleanExtra("watchdog", false));

        // With the flag off, a package replacement must start no service.
        context().getSharedPreferences("tracking", Context.MODE_PRIVATE).edit().putBoolean("tracking", false).commit();
        new WatchdogReceiver().onReceive(context(), new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void theToggleShowsTheStateTheServiceAnswers() {
        // Launch tracking is off but the flag is on, so the ON label comes from the stored state.
        context().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("pref_track_on_app_launch", false).commit();
        context().getSharedPreferences("tracking", Context.MODE_PRIVATE).edit().putBoolean("tracking", true).commit();
        MainActivity activity = AppHost.startWithLocation().get();
        assertEquals("ON", toggle(activity).getText().toString());
        // the service answers the question by broadcast too
        AppHost.getService();
        context().sendBroadcast(new Intent(LocationService.ACTION_IS_TRACKING).setPackage(context().getPackageName()));
        AppHost.idle(Duration.ofSeconds(1));
        assertEquals("ON", toggle(activity).getText().toString());
    }

    @Test
    public void locationResultsByBroadcastReachTheService() throws Exception {
        AppHost.startWithLocation();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(Coordinates.xToLon(X + 8 * 1024));
        location.setLatitude(Coordinates.yToLat(Y));
        location.setAccuracy(5f);
        // The fix is stamped with the current elapsed time and lies eight steps along x from any
        // walk.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        ArrayList<Location> locations = new ArrayList<>(List.of(location));
        // Location results travel under LocationResult.EXTRA_LOCATION_RESULT, as a list with a
        // single fix.
        context().sendBroadcast(new Intent("org.fenrenex.trailblazer.LOCATION_UPDATE").setPackage(context().getPackageName())
                .putParcelableArrayListExtra(LocationResult.EXTRA_LOCATION_RESULT, locations));
        AppHost.idle(Duration.ofSeconds(1));
        // the service recorded it in world.dat
        assertTrue(new WorldMap(new FileNodeStore(new File(context().getFilesDir(), "world.dat"))).isVisible(X + 8 * 1024, Y));
    }
}
