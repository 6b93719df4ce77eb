/*
 * Checks the layers dialog, the edit modes and the debug tools on a running app. walked starts the
 * app with location consent and walks into the sector at X, Y. editMode picks a mode in
 * LayerDialog and accepts its warning. longPress draws the overlay and sends a held touch at a
 * world position, which the chosen edit mode acts on.
 */
package org.fenrenex.trailblazer.android;

import static org.fenrenex.trailblazer.android.AppHost.X;
import static org.fenrenex.trailblazer.android.AppHost.Y;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.time.Duration;

import org.fenrenex.trailblazer.R;
import org.fenrenex.trailblazer.android.debug.DebugDialog;
import org.fenrenex.trailblazer.android.layer.LayerDialog;
import org.fenrenex.trailblazer.android.map.MapOverlay;
import org.fenrenex.trailblazer.geometry.Coordinates;
import org.fenrenex.trailblazer.geometry.Pos;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LayersAndDebugTest {

    private static TrailblazerState state() {
        return TrailblazerState.getInstance();
    }

    /** Starts the app and walks into the sector at X, Y. */
    private static ActivityController<MainActivity> walked() throws Exception {
        // The sector must be visible first, so that the edit tests can hide it again.
        ActivityController<MainActivity> controller = AppHost.startWithLocation();
        AppHost.walkTo(X, Y);
        assertTrue(state().getWorldMap().isVisible(X, Y));
        return controller;
    }

    /** Chooses an edit mode in the layers dialog and accepts its warning. */
    private static void editMode(MainActivity main, int radio) {
        // LayerDialog is built and shown directly, not through the layers button.
        LayerDialog layers = new LayerDialog(main);
        layers.show();
        layers.findViewById(radio).performClick();
        // Choosing an edit mode opens a warning dialog, and its positive button accepts the mode.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositiveButton).performClick();
        layers.findViewById(R.id.close).performClick();
    }

    /** Draws the overlay, as the screen does, and long-presses the map at a world position. */
    private static void longPress(MainActivity main, int x, int y) throws Exception {
        // The overlay is drawn first, so the map's projection can turn the world position into a
        // screen point.
        TestViews.draw(main, MapOverlay.class);
        Point at = TestViews.map(main).getProjection().toScreenLocation(new LatLng(Coordinates.yToLat(y), Coordinates.xToLon(x)));
        long now = SystemClock.uptimeMillis();
        android.view.View mapView = main.findViewById(R.id.mapView);
        // The down event lies 1000 ms before the up, so the pair is a press held for a second.
        mapView.onTouchEvent(MotionEvent.obtain(now - 1000, now - 1000, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        mapView.onTouchEvent(MotionEvent.obtain(now - 1000, now, MotionEvent.ACTION_UP, at.x, at.y, 0));
        // Gives the app a second on the looper to handle the press.
        AppHost.idle(Duration.ofSeconds(1));
    }

    @Test
    public void theLayersDialogAppliesTheMapTypeAndSavesTheLayersOnClose() throws Exception {
        MainActivity main = AppHost.startWithLocation().get();
        main.findViewById(R.id.layersButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.mapTypeSatellite).performClick();
        // Clicking the box clears the achievements layer, which closing the dialog saves as false.
        dialog.findViewById(R.id.showAchievementsBox).performClick();
        dialog.findViewById(R.id.close).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, TestViews.map(main).getMapType());
        assertFalse(main.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("layers.achievements", true));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void editModesMarkCellsInaccessibleOrUndiscoveredUntilPause() throws Exception {
        ActivityController<MainActivity> controller = walked();
        MainActivity main = controller.get();
        editMode(main, R.id.editModeInaccessible);
        // The cell one sector along y from the walked one must read differently after the press.
        int before = state().getAccessibilityMap().getAccessibility(X, Y + 4096, 1024);
        longPress(main, X, Y + 4096);
        assertNotEquals(before, state().getAccessibilityMap().getAccessibility(X, Y + 4096, 1024));

        editMode(main, R.id.editModeUndiscover);
        // Waits past the 500 ms wall-clock limit between WORLD_CHANGED messages, so the change
        // reaches the state.
        Thread.sleep(600);
        longPress(main, X, Y);
        assertFalse(state().getWorldMap().isVisible(X, Y));

        // The test expects pausing the activity to reset the edit mode to 0.
        controller.pause();
        assertEquals(0, state().getLayerSettings().getEditMode());
    }

    @Test
    public void inDebugMoveModeTheMapCentreIsTheUsersPosition() throws Exception {
        MainActivity main = walked().get();
        // A long click on the layers button turns on the debug move mode, in which moving the
        // camera moves the user's position.
        main.findViewById(R.id.layersButton).performLongClick();
        LatLng centre = new LatLng(Coordinates.yToLat(Y + 8192), Coordinates.xToLon(X));
        TestViews.map(main).moveCamera(CameraUpdateFactory.newLatLng(centre));
        Pos moved = state().getPositionTracker().getMyPosition();
        // The position may differ from Y + 8192 by up to 2 after the round trip through latitude.
        assertEquals(Y + 8192, moved.getY(), 2);
        AppHost.fix(Coordinates.xToLon(X), Coordinates.yToLat(Y), 5f);
        // While the mode is on, a GPS fix leaves the position unchanged.
        assertEquals(moved, state().getPositionTracker().getMyPosition());
    }

    @Test
    public void theDebugDialogShowsTheTrackerTimingAndResetsTheWorld() throws Exception {
        MainActivity main = walked().get();
        // A long click on the settings button opens the DebugDialog.
        main.findViewById(R.id.settingsButton).performLongClick();
        DebugDialog debug = (DebugDialog) ShadowDialog.getLatestDialog();
        main.findViewById(R.id.trackerToggle).performLongClick();
        // the service sends TRACKER_INFO at most every 3 s of the wall clock
        Thread.sleep(3100);
        AppHost.fix(Coordinates.xToLon(X), Coordinates.yToLat(Y), 5f);
        // The expected text is the tracker's interval in seconds with one decimal, so 5000 ms
        // gives "5.0 second".
        String interval = String.format(java.util.Locale.US, "%.1f second", state().getTrackerInfo().getInterval() / 1000.0);
        assertEquals(interval, ((TextView) debug.findViewById(R.id.trackerInterval)).getText().toString());

        debug.findViewById(R.id.resetWorld).performClick();
        // The reset asks for confirmation, and its positive button carries it out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(Duration.ofSeconds(1));
        // Resetting removes the achievements file.
        assertFalse(new File(main.getFilesDir(), "achievements.dat").exists());
        // the app reopens what it shows: the fog is back
        assertFalse(state().getWorldMap().isVisible(X, Y));
    }
}
