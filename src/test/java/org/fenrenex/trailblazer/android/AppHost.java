package org.fenrenex.trailblazer.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.fenrenex.trailblazer.R;
import org.fenrenex.trailblazer.android.map.TrailblazerMapFragment;
import org.fenrenex.trailblazer.android.region.RegionDialog;
import org.fenrenex.trailblazer.android.service.LocationService;
import org.fenrenex.trailblazer.geometry.Coordinates;
import org.fenrenex.trailblazer.server.LocalServer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the host's part that Robolectric leaves to its caller: hands the intents that the app
 * starts services with to the real LocationService, as Android would, and runs the main looper.
 */
public class AppHost {

    /** The centre of a sector in Old Town, where a fix reveals no neighbour. */
    public static final int X = (Coordinates.lonToX(13.4) & Coordinates.SECTOR_MASK) + 512;

    public static final int Y = (Coordinates.latToY(52.5) & Coordinates.SECTOR_MASK) + 512;

    private static ServiceController<LocationService> service;

    private static int startId;

    /** Starts the local servers and creates MainActivity as the launcher would, in a fresh process. */
    public static ActivityController<MainActivity> startApp() {
        try {
            LocalServer.start();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        service = null;
        // a fresh process: one Robolectric sandbox serves all tests, so the app's statics start over
        ReflectionHelpers.setStaticField(RegionDialog.class, "dialogShown", false);
        ReflectionHelpers.setStaticField(TrailblazerMapFragment.class, "tracking", false);
        // AsyncTasks run in the calling thread, so that none answers into the next test
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(Duration.ZERO);
        return controller;
    }

    /** Grants the location permission, as the user would in the system's dialog. */
    public static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Starts the app with the location permission granted and consents in its dialog. */
    public static ActivityController<MainActivity> startWithLocation() {
        grantLocation();
        ActivityController<MainActivity> controller = startApp();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositiveButton).performClick();
        idle(Duration.ofMillis(500));
        return controller;
    }

    /** A fix of the GPS provider, delivered as a device delivers it. */
    public static void fix(double longitude, double latitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
        idle(Duration.ofMillis(500));
    }

    /** A fix at a world position, reached at walking pace. */
    public static void walkTo(int x, int y) throws InterruptedException {
        // the service sends WORLD_CHANGED at most every 500 ms of the wall clock
        Thread.sleep(600);
        fix(Coordinates.xToLon(x), Coordinates.yToLat(y), 5f);
        // at walking pace, longer than the tracker's interval
        idle(Duration.ofSeconds(60));
    }

    public static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Runs the main looper for the given time, handing started services on as they come. */
    public static void idle(Duration duration) {
        for (Duration step = Duration.ofMillis(100); !duration.isNegative(); duration = duration.minus(step)) {
            shadowOf(Looper.getMainLooper()).idleFor(duration.compareTo(step) < 0 ? duration : step);
            runServices();
            if (duration.isZero()) {
                break;
            }
        }
    }

    /** Runs the main looper until the condition holds (for work on other threads), at most 10 s. */
    public static void waitFor(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle(Duration.ofMillis(100));
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** Hands every pending service start to LocationService, creating it as needed. */
    public static void runServices() {
        Application application = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null;) {
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                if (service != null) {
                    service.destroy();
                }
                service = Robolectric.buildService(LocationService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The running LocationService, or null. */
    public static LocationService getService() {
        return service == null ? null : service.get();
    }

    /** Writes the activity's screen, with the dialog on top of it if one shows, to a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            canvas.drawARGB(0x80, 0, 0, 0);
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
