/*
 * Robolectric tests for POIs in Old Town: marker colours by state, the panel shown near a place
 * with its sound, vibration, photo and website, accepting and resetting a place, rejecting through
 * the arrow on the map, changing state with no region active, and the layers dialog. Most tests
 * start through atTheMuseum, which fixes at the museum and waits until the region tracker selects
 * a POI. The POI state store in TrailblazerState holds the states checked throughout.
 */
package org.fenrenex.trailblazer.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.SoundPool;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;

import org.fenrenex.trailblazer.R;
import org.fenrenex.trailblazer.android.layer.LayerDialog;
import org.fenrenex.trailblazer.android.map.MapOverlay;
import org.fenrenex.trailblazer.geometry.Coordinates;
import org.fenrenex.trailblazer.poi.Poi;
import org.fenrenex.trailblazer.poi.PoiState;
import org.fenrenex.trailblazer.region.EntityId;
import org.fenrenex.trailblazer.server.LocalServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PoiJobsTest {

    private static final EntityId MUSEUM = EntityId.parse("n:4001");

    private static TrailblazerState state() {
        return TrailblazerState.getInstance();
    }

    /** Old Town active and the user at its museum. */
    private static MainActivity atTheMuseum() throws Exception {
        MainActivity main = AppHost.startWithLocation().get();
        MainActivity.setActiveRegion(main, LocalServer.getRegion(EntityId.parse("r:400")));
        AppHost.fix(13.4, 52.5, 5f);
        AppHost.waitFor(() -> state().getRegionTracker().getSelectedPoi() != null);
        return main;
    }

    /** The middle of the marker of the POI, whose tip stands just below the POI. */
    private static Point marker(MainActivity main, Poi poi) throws Exception {
        GoogleMap map = TestViews.map(main);
        Point point = map.getProjection().toScreenLocation(new LatLng(Coordinates.yToLat(poi.getCenter().getY()), Coordinates.xToLon(poi.getCenter().getX())));
        return new Point(point.x, point.y + 4 - 32);
    }

    @Test
    public void discoveredPoisShowMarkersByState() throws Exception {
        MainActivity main = atTheMuseum();
        Poi museum = state().getRegionTracker().getSelectedPoi();
        Point at = marker(main, museum);
        // A neutral POI's marker is blue. The accepted one is green when sampled 20 px lower,
        // which is 8 px above the POI.
        assertEquals(0xFF1E88E5, TestViews.draw(main, MapOverlay.class).getPixel(at.x, at.y));
        state().getPoiStateStore().setPoiState(MUSEUM, PoiState.ACCEPTED);
        assertEquals(0xFF43A047, TestViews.draw(main, MapOverlay.class).getPixel(at.x, at.y + 20));
    }

    @Test
    public void nearAPlaceThePanelShowsItAndTakesTheUsersVerdict() throws Exception {
        MainActivity main = atTheMuseum();
        // The sound player's private soundPool field is read through reflection so the shadow can
        // confirm that the poi_found sound played. The vibrator must have run for 300 ms.
        java.lang.reflect.Field pool = state().getSoundPlayer().getClass().getDeclaredField("soundPool");
        pool.setAccessible(true);
        assertTrue(shadowOf((SoundPool) pool.get(state().getSoundPlayer())).wasResourcePlayed(R.raw.poi_found));
        assertEquals(300, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        TextView name = main.findViewById(R.id.poiName);
        assertEquals("Town Museum", name.getText().toString());
        assertEquals("Museum", ((TextView) main.findViewById(R.id.poiType)).getText().toString());
        ImageView photo = main.findViewById(R.id.poiImage);
        // The photo is checked only after the download progress indicator is no longer visible.
        AppHost.waitFor(() -> main.findViewById(R.id.downloadProgress).getVisibility() != View.VISIBLE);
        assertNotNull(photo.getDrawable());

        // Accepting stores ACCEPTED and sets the accepted counter to 1. The wait ends once
        // poi-state.dat exists in the files directory.
        main.findViewById(R.id.poiAcceptButton).performClick();
        assertEquals(PoiState.ACCEPTED, state().getPoiStateStore().getPoiState(MUSEUM));
        assertEquals("1", ((TextView) main.findViewById(R.id.acceptedPoiProgressText)).getText().toString());
        AppHost.waitFor(() -> new File(main.getFilesDir(), "poi-state.dat").exists());

        // Clicking the name opens the place's website as a started intent.
        name.performClick();
        Intent website = shadowOf(main).getNextStartedActivity();
        assertEquals("https://museum.example", website.getDataString());
        // an uncharted place has no website to open
        for (Poi poi : state().getRegionTracker().getPoiList()) {
            if (poi.getName().equals("Clock Tower")) {
                state().getRegionTracker().selectPoi(poi);
            }
        }
        assertEquals(main.getString(R.string.poi_unknown), name.getText().toString());
        name.performClick();
        assertNull(shadowOf(main).getNextStartedActivity());

        // Selects the museum again, and a long click on its photo resets it to NEUTRAL.
        for (Poi poi : state().getRegionTracker().getPoiList()) {
            if (poi.getPoiId().equals(MUSEUM)) {
                state().getRegionTracker().selectPoi(poi);
            }
        }
        photo.performLongClick();
        assertEquals(PoiState.NEUTRAL, state().getPoiStateStore().getPoiState(MUSEUM));
    }

    @Test
    public void tappingTheArrowOffersToRejectTheNearestPlace() throws Exception {
        MainActivity main = atTheMuseum();
        Bitmap bitmap = TestViews.draw(main, MapOverlay.class);
        MapView mapView = main.findViewById(R.id.mapView);
        long now = SystemClock.uptimeMillis();
        // The tap lands 38 px from the right edge and 38 px from the top, with the width taken
        // from the drawn overlay bitmap. Confirming the dialog that follows rejects the museum.
        float x = bitmap.getWidth() - 38;
        mapView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 38, 0));
        mapView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 38, 0));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositiveButton).performClick();
        assertEquals(PoiState.REJECTED, state().getPoiStateStore().getPoiState(MUSEUM));
    }

    @Test
    public void aPlacesStateMayChangeWithNoAreaActive() {
        // No region is set here, yet the store still accepts and returns the new state.
        AppHost.startWithLocation();
        state().getPoiStateStore().setPoiState(MUSEUM, PoiState.ACCEPTED);
        assertEquals(PoiState.ACCEPTED, state().getPoiStateStore().getPoiState(MUSEUM));
    }

    @Test
    public void theLayersDialogSwitchesTheUnchartedPlaces() {
        MainActivity main = AppHost.startWithLocation().get();
        LayerDialog dialog = new LayerDialog(main);
        dialog.show();
        CheckBox uncharted = dialog.findViewById(R.id.showUnchartedPoiBox);
        // The uncharted-places box starts unchecked, and the change reaches the layer settings
        // when the dialog is closed.
        assertFalse(uncharted.isChecked());
        uncharted.setChecked(true);
        dialog.findViewById(R.id.close).performClick();
        assertTrue(state().getLayerSettings().isShowUnchartedPoi());
    }
}
