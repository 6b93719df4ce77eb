/*
 * Robolectric tests for regions: choosing an area from the list served by LocalServer, free mode,
 * the region cache when the server is unreachable or has changed, the region dialog opened by a
 * double tap or by id, switching regions in follow mode, tiers and POI counts, and persistence
 * across a restart. SelectRegionActivity is built by hand from the intent MainActivity starts, and
 * its result code is then passed back with receiveResult. The result codes are 2 for a chosen
 * region and 3 for free mode. State is read from the TrailblazerState singleton and from
 * MainActivity's views.
 */
package org.fenrenex.trailblazer.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.fenrenex.trailblazer.R;
import org.fenrenex.trailblazer.android.region.RegionDialog;
import org.fenrenex.trailblazer.android.region.SelectRegionActivity;
import org.fenrenex.trailblazer.geometry.Coordinates;
import org.fenrenex.trailblazer.poi.PoiState;
import org.fenrenex.trailblazer.region.EntityId;
import org.fenrenex.trailblazer.region.Region;
import org.fenrenex.trailblazer.region.TestRegions;
import org.fenrenex.trailblazer.server.LocalServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RegionsTest {

    /**
     * The same place as the fixes at 13.4, 52.5, in LatLng's latitude-first order.
     */
    private static final LatLng OLD_TOWN = new LatLng(52.5, 13.4);

    private static TrailblazerState state() {
        return TrailblazerState.getInstance();
    }

    /** Opens the area selection for the map around the given place, as the panel's button does. */
    private static SelectRegionActivity selectArea(MainActivity main, LatLng at) throws Exception {
        TestViews.map(main).moveCamera(CameraUpdateFactory.newLatLngZoom(at, 13));
        main.findViewById(R.id.noAreaButton).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SelectRegionActivity.class, intent).setup().get();
    }

    /**
     * Returns the region names in list order. The loop checks for a null adapter, so it yields an
     * empty list before the adapter is set.
     */
    private static List<String> rows(SelectRegionActivity select) {
        ListView list = select.findViewById(R.id.regionList);
        List<String> names = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(((Region) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /**
     * Loading counts as finished once the explanation text becomes visible; the offline test
     * relies on this being true after a failure too.
     */
    private static void waitForLoading(SelectRegionActivity select) {
        AppHost.waitFor(() -> select.findViewById(R.id.activateExplanation).getVisibility() == android.view.View.VISIBLE);
    }

    @Test
    public void anAreaIsSelectedFromTheServersList() throws Exception {
        MainActivity main = AppHost.startWithLocation().get();
        SelectRegionActivity select = selectArea(main, OLD_TOWN);
        waitForLoading(select);
        assertEquals(List.of("Old Town", "Brookfield", "Northshire", "Freeland", "World"), rows(select));

        ListView list = select.findViewById(R.id.regionList);
        // Clicking the first row ends the selection with code 2, which is then delivered to
        // MainActivity by hand.
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals(2, shadowOf(select).getResultCode());
        shadowOf(main).receiveResult(new Intent(main, SelectRegionActivity.class), 2, null);
        assertEquals("Old Town", state().getActiveRegion().getName());
        assertEquals("Old Town", ((TextView) main.findViewById(R.id.areaTitle)).getText().toString());
        assertEquals("Neighbourhood", ((TextView) main.findViewById(R.id.areaDetails)).getText().toString());
        assertTrue(main.findViewById(R.id.shareButton).isEnabled());

        // free mode clears it
        SelectRegionActivity again = Robolectric.buildActivity(SelectRegionActivity.class,
                new Intent(main, SelectRegionActivity.class).putExtra("box", new int[] { 0, 0, 1 << 20, 1 << 20 })).setup().get();
        again.findViewById(R.id.selectAreaFreeMode).performClick();
        assertEquals(3, shadowOf(again).getResultCode());
        shadowOf(main).receiveResult(new Intent(main, SelectRegionActivity.class), 3, null);
        assertFalse(state().isActiveRegion());
        assertFalse(main.findViewById(R.id.shareButton).isEnabled());
    }

    @Test
    public void withTheServerUnreachableTheErrorShowsAndCachedRegionsStay() throws Exception {
        MainActivity main = AppHost.startWithLocation().get();
        // a first look fills the cache
        waitForLoading(selectArea(main, OLD_TOWN));
        // Packs the x and y of the fix into the single long that findSmallestRegion takes.
        long oldTown = Coordinates.packCoords(Coordinates.lonToX(13.4), Coordinates.latToY(52.5));
        assertEquals("Old Town", state().getRegionCache().findSmallestRegion(oldTown).getName());

        // LocalServer's reachability is static, so the finally block restores it even if an
        // assertion fails, keeping later tests unaffected.
        LocalServer.setReachable(false);
        try {
            SelectRegionActivity offline = selectArea(main, OLD_TOWN);
            waitForLoading(offline);
            // All five regions from the first load are still listed, alongside the loading-failed
            // text.
            assertEquals(5, rows(offline).size());
            assertEquals(select_area_loading_failed(main), ((TextView) offline.findViewById(R.id.activateExplanation)).getText().toString());
        } finally {
            LocalServer.setReachable(true);
        }
    }

    private static String select_area_loading_failed(Context context) {
        return context.getString(R.string.select_area_loading_failed);
    }

    @Test
    public void theCacheFollowsTheServer() throws Exception {
        MainActivity main = AppHost.startWithLocation().get();
        waitForLoading(selectArea(main, OLD_TOWN));
        // an old version of Old Town, and a region that the server no longer has
        Region old = LocalServer.getRegion(EntityId.parse("r:400"));
        old.setName("Old Old Town");
        old.updateChecksum();
        Region ghost = TestRegions.region(999, "Ghost Town", old.getBoxLeft(), old.getBoxTop(), 1024, TestRegions.land(8));
        state().getRegionCache().cacheRegions(List.of(old, ghost));
        long corner = Coordinates.packCoords(ghost.getBoxLeft() + 10, ghost.getBoxTop() + 10);
        assertEquals("Ghost Town", state().getRegionCache().findSmallestRegion(corner).getName());

        // After another load from the server, the same point finds "Old Town", so the cached
        // copies have been replaced or dropped.
        waitForLoading(selectArea(main, OLD_TOWN));
        assertEquals("Old Town", state().getRegionCache().findSmallestRegion(corner).getName());
    }

    @Test
    public void aDoubleTapShowsTheRegionThereAndActivatesIt() throws Exception {
        MainActivity main = AppHost.startWithLocation().get();
        TestViews.map(main).moveCamera(CameraUpdateFactory.newLatLngZoom(OLD_TOWN, 15));
        MapView mapView = main.findViewById(R.id.mapView);
        long now = SystemClock.uptimeMillis();
        // Two down/up pairs at the map's centre with the same timestamp make the double tap that
        // opens the RegionDialog.
        for (int i = 0; i < 2; i++) {
            mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, mapView.getWidth() / 2f, mapView.getHeight() / 2f, 0));
            mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, mapView.getWidth() / 2f, mapView.getHeight() / 2f, 0));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RegionDialog);
        AppHost.waitFor(() -> dialog.findViewById(R.id.activate).isEnabled());
        assertEquals("Old Town", ((TextView) dialog.findViewById(R.id.name)).getText().toString());
        // Activate is clicked only after it is enabled, and it makes the shown region active.
        dialog.findViewById(R.id.activate).performClick();
        assertEquals("Old Town", state().getActiveRegion().getName());

        // by id, as a medal box on the map asks
        RegionDialog.showRegionDialog(main, EntityId.parse("r:300"));
        Dialog byId = ShadowDialog.getLatestDialog();
        AppHost.waitFor(() -> byId.findViewById(R.id.activate).isEnabled());
        assertEquals("Brookfield", ((TextView) byId.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void leavingTheActiveRegionInFollowModeSwitchesToTheRegionThere() throws Exception {
        // a camera kept from before: no zoom to the first fix, and no region lookup with it
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("camera", Context.MODE_PRIVATE).edit()
                .putFloat("zoom", 15f).commit();
        MainActivity main = AppHost.startWithLocation().get();
        // With Old Town active, the first fix is followed by switching follow mode on. The next
        // fix, at 13.37, 52.48, must switch the active region to Brookfield.
        MainActivity.setActiveRegion(main, LocalServer.getRegion(EntityId.parse("r:400")));
        AppHost.fix(13.4, 52.5, 5f);
        main.findViewById(R.id.myLocationButton).performClick();
        AppHost.fix(13.37, 52.48, 5f);
        AppHost.waitFor(() -> "Brookfield".equals(state().getActiveRegion().getName()));
    }

    @Test
    public void tiersProgressAndPoiCountsFollowTheActiveRegion() throws Exception {
        MainActivity main = AppHost.startWithLocation().get();
        // With no region active, a fix at the museum must make a region active; its maps have
        // three tiers.
        AppHost.fix(13.4, 52.5, 5f);
        AppHost.waitFor(() -> state().isActiveRegion());
        assertEquals(3, state().getRegionTracker().getRegionMaps().getTierCount());

        Spinner tiers = main.findViewById(R.id.tierSpinner);
        // Choosing tier 2 in the spinner sets the tracker's tier and stores it in the "gui"
        // preferences under the region id plus ".tier". The selected view shows that tier's
        // description.
        tiers.setSelection(2);
        AppHost.idle(java.time.Duration.ofMillis(100));
        assertEquals(2, state().getRegionTracker().getCurrentTier());
        assertEquals(2, main.getSharedPreferences("gui", Context.MODE_PRIVATE).getInt("r:400.tier", -1));
        assertEquals(main.getString(R.string.tier_description_2),
                ((TextView) tiers.getSelectedView().findViewById(R.id.spinnerSelectedTitle)).getText().toString());

        // the fix revealed the sectors around the museum
        TextView percentage = main.findViewById(R.id.regionPercentageText);
        assertTrue(state().getRegionTracker().getCurrentTierDiscoveredSectors() > 0);
        assertTrue(percentage.getText().toString().endsWith("%"));

        // Clicking the region progress shows the POI progress panel; clicking the POI panel later
        // brings the region progress back.
        main.findViewById(R.id.regionProgress).performClick();
        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.poiProgress).getVisibility());
        EntityId museum = EntityId.parse("n:4001");
        EntityId tower = EntityId.parse("n:4002");
        state().getPoiStateStore().setPoiState(museum, PoiState.ACCEPTED);
        state().getPoiStateStore().setPoiState(tower, PoiState.REJECTED);
        // worldChanged is called after the state changes so the counters are recomputed.
        state().getRegionTracker().worldChanged();
        assertEquals("1", ((TextView) main.findViewById(R.id.acceptedPoiProgressText)).getText().toString());
        assertEquals("1", ((TextView) main.findViewById(R.id.rejectedPoiProgressText)).getText().toString());
        // The undiscovered count is 3 minus the 2 places with a verdict minus the discovered
        // count; with one discovered place it shows "0".
        assertEquals(String.valueOf(3 - 2 - state().getRegionTracker().getDiscoveredPoiCount()),
                ((TextView) main.findViewById(R.id.undiscoveredPoiProgressText)).getText().toString());

        // A long click on the accepted counter opens a dialog. Confirming it sets the rejected
        // tower back to NEUTRAL while the museum stays ACCEPTED.
        main.findViewById(R.id.acceptedPoiProgressText).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositiveButton).performClick();
        assertEquals(PoiState.NEUTRAL, state().getPoiStateStore().getPoiState(tower));
        assertEquals(PoiState.ACCEPTED, state().getPoiStateStore().getPoiState(museum));
        main.findViewById(R.id.poiProgress).performClick();
        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.regionProgress).getVisibility());
    }

    @Test
    public void theActiveRegionAndTierSurviveARestart() throws Exception {
        ActivityController<MainActivity> controller = AppHost.startWithLocation();
        AppHost.fix(13.4, 52.5, 5f);
        AppHost.waitFor(() -> state().isActiveRegion());
        // Tier 1 is set and the activity destroyed. After a fresh start and 500 ms of idling, the
        // same region, tier and title must come back.
        MainActivity.setActiveTier(controller.get(), 1);
        controller.pause().stop().destroy();

        MainActivity restarted = AppHost.startApp().get();
        AppHost.idle(java.time.Duration.ofMillis(500));
        assertEquals("Old Town", state().getActiveRegion().getName());
        assertEquals(1, state().getRegionTracker().getCurrentTier());
        assertEquals("Old Town", ((TextView) restarted.findViewById(R.id.areaTitle)).getText().toString());
    }
}
