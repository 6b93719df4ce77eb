/*
 * Robolectric tests that drive MainActivity through AppHost: the consent dialog, the location
 * permission, the GPS settings check, position fixes drawn on the map, the follow button and
 * camera, keep-screen-on, and a swapped-in location source. All tests share process-wide state:
 * the TrailblazerState singleton and the static
 * LocationSourceFactory.defaultLocationSourceFactory. Most checks read pixels from bitmaps of
 * drawn views, location requests recorded by the shadow LocationManager, started intents, or
 * shared preferences.
 */
package org.fenrenex.trailblazer.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.time.Duration;

import org.fenrenex.trailblazer.R;
import org.fenrenex.trailblazer.android.location.FusedLocationSourceFactory;
import org.fenrenex.trailblazer.android.location.LocationSourceFactory;
import org.fenrenex.trailblazer.android.location.MockLocationSource;
import org.fenrenex.trailblazer.android.location.MockLocationSourceFactory;
import org.fenrenex.trailblazer.android.map.DecorationOverlay;
import org.fenrenex.trailblazer.android.map.MapOverlay;
import org.fenrenex.trailblazer.geometry.Coordinates;
import org.fenrenex.trailblazer.geometry.Pos;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Longitude of every fix in these tests; LatLng takes latitude first, so calls that build one
     * swap LON and LAT.
     */
    private static final double LON = 13.4;

    private static final double LAT = 52.5;

    /**
     * Runs after each test. theMockLocationSourceDrivesTheScreen replaces the static factory, and
     * without this reset later tests in the same JVM would get the mock source instead of the
     * fused one.
     */
    @After
    public void resetLocationSource() {
        LocationSourceFactory.defaultLocationSourceFactory = new FusedLocationSourceFactory();
    }

    /**
     * Converts degrees into a Pos through Coordinates, which is the form
     * PositionTracker.getMyPosition returns, so the expected and actual values can be compared
     * with equals.
     */
    private static Pos pos(double lon, double lat) {
        return new Pos(Coordinates.lonToX(lon), Coordinates.latToY(lat));
    }

    @Test
    public void startupChecksLeadToTheMapWithLocationUpdates() {
        MainActivity activity = AppHost.startWithLocation().get();
        // The test expects startWithLocation to leave the consent flag stored as true; the false
        // default would make the check fail if it were never written.
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("locationConsent", false));
        // Counts only the GPS requests with a 200 ms interval, so requests with other intervals do
        // not affect the result, but exactly one such request must exist.
        assertEquals(1, shadowOf(AppHost.locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).stream()
                .filter(r -> r.getIntervalMillis() == 200).count());
    }

    @Test
    public void quitAppInTheConsentDialogClosesTheApp() {
        MainActivity activity = AppHost.startApp().get();
        // Declining consent must finish the activity without storing the flag, so reading it falls
        // back to the false default.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogNegativeButton).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("locationConsent", false));
    }

    @Test
    public void aDeniedPermissionClosesTheActivity() {
        MainActivity activity = AppHost.startApp().get();
        // Accepting consent leads to the permission request that the shadow records; its request
        // code is then used to answer the request by hand.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositiveButton).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // The result is delivered directly with PERMISSION_DENIED, because Robolectric never shows
        // a real permission prompt.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withTheGpsOffTheSettingsScreenIsAskedFor() {
        // GPS is switched off before startup so the activity sees it disabled during its startup
        // checks.
        shadowOf(AppHost.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = AppHost.startWithLocation().get();
        // The settings screen must be started for a result, and no GPS request may be made while
        // the provider is off.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertTrue(shadowOf(AppHost.locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void fixesShowTheOwnPositionOnTheMap() throws Exception {
        MainActivity activity = AppHost.startWithLocation().get();
        // One fix with 8 m accuracy; the tracker must then hold exactly the converted LON/LAT
        // position.
        AppHost.fix(LON, LAT, 8f);
        assertEquals(pos(LON, LAT), TrailblazerState.getInstance().getPositionTracker().getMyPosition());

        Bitmap bitmap = TestViews.draw(activity, DecorationOverlay.class);
        Point point = TestViews.map(activity).getProjection().toScreenLocation(new LatLng(LAT, LON));
        // the dot of a position that has not moved, not the narrow arrow of a moving one
        assertEquals(0xFF1565C0, bitmap.getPixel(point.x, point.y));
        // A pixel 10 px left of and 6 px above the fix must still have the dot colour, so the
        // marker is at least that wide at that point.
        assertEquals(0xFF1565C0, bitmap.getPixel(point.x - 10, point.y - 6));
    }

    @Test
    @Config(qualifiers = "w1024dp-h700dp")
    public void zoomedOutSoThatTheWorldSpansTheScreenTheOverlayIsDrawn() throws Exception {
        MainActivity activity = AppHost.startWithLocation().get();
        GoogleMap map = TestViews.map(activity);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT, LON), 2f));
        // 256 * 2^2 pixels: the world once across the map
        assertEquals(1024, TestViews.find(activity.findViewById(R.id.root), MapOverlay.class).getWidth());
        Bitmap bitmap = TestViews.draw(activity, MapOverlay.class);
        // The unsigned shift takes the alpha byte of the ARGB pixel at (512, 10), near the top
        // middle; any alpha above zero means the overlay drew something there.
        assertTrue(bitmap.getPixel(512, 10) >>> 24 > 0);
    }

    @Test
    public void theCameraFollowsZoomsAndComesBackAfterARestart() throws Exception {
        // The controller is kept so the test can later pause, stop and destroy this activity
        // before a second start.
        ActivityController<MainActivity> controller = AppHost.startWithLocation();
        MainActivity activity = controller.get();
        AppHost.fix(LON, LAT, 8f);
        GoogleMap map = TestViews.map(activity);
        // The first fix zooms the camera to 16 and centres it on the fix.
        assertEquals(16f, map.getCameraPosition().zoom, 0);
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-6);

        FloatingActionButton follow = activity.findViewById(R.id.myLocationButton);
        // the button stands clear of the bottom bar
        int[] button = new int[2];
        int[] bar = new int[2];
        follow.getLocationInWindow(button);
        ((View) activity.findViewById(R.id.settingsButton).getParent()).getLocationInWindow(bar);
        // Both positions are in window coordinates; the bottom of the button (its top plus its
        // height) must not reach below the top of the settings button's parent bar.
        assertTrue(button[1] + follow.getHeight() <= bar[1]);
        // The first click turns follow mode on, which switches the icon to the blue drawable; the
        // drawn icon's centre pixel must have the same blue as the position dot.
        follow.performClick();
        assertEquals(R.drawable.ic_my_location_blue, shadowOf(follow.getDrawable()).getCreatedFromResId());
        Bitmap icon = Bitmap.createBitmap(follow.getWidth(), follow.getHeight(), Bitmap.Config.ARGB_8888);
        follow.draw(new Canvas(icon));
        assertEquals(0xFF1565C0, icon.getPixel(follow.getWidth() / 2, follow.getHeight() / 2));
        // In follow mode the camera moves with a fix 0.01 degrees further east.
        AppHost.fix(LON + 0.01, LAT, 8f);
        assertEquals(LON + 0.01, map.getCameraPosition().target.longitude, 1e-6);
        // A long click sets zoom 18.
        follow.performLongClick();
        assertEquals(18f, map.getCameraPosition().zoom, 0);
        // A second click turns follow mode off and shows the black icon, so the next fix leaves
        // the camera at its previous longitude.
        follow.performClick();
        assertEquals(R.drawable.ic_my_location_black, shadowOf(follow.getDrawable()).getCreatedFromResId());
        AppHost.fix(LON + 0.02, LAT, 8f);
        assertEquals(LON + 0.01, map.getCameraPosition().target.longitude, 1e-6);

        // The camera is saved before the activity is destroyed. After a fresh start and 500 ms of
        // idling, the restored zoom and target must match it.
        CameraPosition saved = map.getCameraPosition();
        controller.pause().stop().destroy();
        MainActivity restarted = AppHost.startApp().get();
        AppHost.idle(Duration.ofMillis(500));
        CameraPosition restored = TestViews.map(restarted).getCameraPosition();
        assertEquals(saved.zoom, restored.zoom, 0);
        assertEquals(saved.target.latitude, restored.target.latitude, 1e-6);
        assertEquals(saved.target.longitude, restored.target.longitude, 1e-6);
    }

    @Test
    public void keepScreenOnFollowsTheSettingOnEveryResume() {
        ActivityController<MainActivity> controller = AppHost.startApp();
        // The flag is set after the first start. The setting is then written as false with commit,
        // which writes synchronously, so the following resume already sees it and clears the flag.
        assertTrue((controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        controller.get().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("pref_screen_on", false).commit();
        controller.pause().resume();
        assertEquals(0, controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void theMockLocationSourceDrivesTheScreen() {
        // The mock factory is installed before startup so the activity builds its location source
        // from it. The test casts the factory's source for this activity to MockLocationSource and
        // pushes an update through it.
        MockLocationSourceFactory factory = new MockLocationSourceFactory();
        LocationSourceFactory.defaultLocationSourceFactory = factory;
        MainActivity activity = AppHost.startWithLocation().get();
        MockLocationSource source = (MockLocationSource) factory.getLocationSource(activity);
        source.mockLocationUpdate(LON, LAT, 5f);
        // Idling lets the mocked update reach the position tracker before it is read.
        AppHost.idle(Duration.ofMillis(200));
        assertEquals(pos(LON, LAT), TrailblazerState.getInstance().getPositionTracker().getMyPosition());
    }
}
