/*
 * Robolectric tests for achievements: area medals from discovering sectors of a tier, ribbons for
 * accepted POIs, the ribbon's flight animation, medal boxes on the map, and the achievements
 * screen. Most tests start in Old Town (r:400 from LocalServer) at tier 0, then either feed
 * batched fixes as a LOCATION_UPDATE broadcast or add medals to the AchievementStore directly.
 * Results are read from the store, from drawn map pixels, and through reflection from private
 * fields of AnimationView.
 */
package org.fenrenex.trailblazer.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.fenrenex.trailblazer.R;
import org.fenrenex.trailblazer.achievements.Achievement;
import org.fenrenex.trailblazer.achievements.AchievementFactory;
import org.fenrenex.trailblazer.achievements.AchievementStore;
import org.fenrenex.trailblazer.achievements.Medal;
import org.fenrenex.trailblazer.achievements.MedalColor;
import org.fenrenex.trailblazer.android.achievement.AchievementActivity;
import org.fenrenex.trailblazer.android.map.MapOverlay;
import org.fenrenex.trailblazer.android.poi.PoiProgressBar;
import org.fenrenex.trailblazer.android.region.RegionDialog;
import org.fenrenex.trailblazer.poi.PoiState;
import org.fenrenex.trailblazer.region.EntityId;
import org.fenrenex.trailblazer.region.Region;
import org.fenrenex.trailblazer.server.LocalServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MedalsTest {

    private static TrailblazerState state() {
        return TrailblazerState.getInstance();
    }

    /** Starts the app in Old Town, at its coarsest tier. */
    private static MainActivity startInOldTown() throws Exception {
        MainActivity main = AppHost.startWithLocation().get();
        MainActivity.setActiveRegion(main, LocalServer.getRegion(EntityId.parse("r:400")));
        MainActivity.setActiveTier(main, 0);
        return main;
    }

    /** Fixes at the given cells of Old Town's coarsest tier, in one result as a batch arrives. */
    private static void visitCells(int first, int count) {
        Region oldTown = state().getActiveRegion();
        ArrayList<Location> locations = new ArrayList<>();
        for (int cell = first; cell < first + count; cell++) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLongitude(org.fenrenex.trailblazer.geometry.Coordinates.xToLon(oldTown.getBoxLeft() + cell % 8 * 4096 + 512));
            location.setLatitude(org.fenrenex.trailblazer.geometry.Coordinates.yToLat(oldTown.getBoxTop() + cell / 8 * 4096 + 512));
            location.setAccuracy(5f);
            // Each location gets 5 m accuracy and the current elapsed realtime as its timestamp.
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            locations.add(location);
        }
        Context context = RuntimeEnvironment.getApplication();
        // All locations go in one package-scoped broadcast carrying a LocationResult extra, and
        // idling for a second lets the app process it.
        context.sendBroadcast(new Intent("org.fenrenex.trailblazer.LOCATION_UPDATE").setPackage(context.getPackageName())
                .putParcelableArrayListExtra(LocationResult.EXTRA_LOCATION_RESULT, locations));
        AppHost.idle(Duration.ofSeconds(1));
    }

    /**
     * Scans the medal achievements linearly for the first one with the given kind and returns null
     * if none has it.
     */
    private static Medal medal(int kind) {
        for (Achievement achievement : state().getAchievementStore().getAchievements(AchievementFactory.TYPE_MEDAL)) {
            if (((Medal) achievement).getKind() == kind) {
                return (Medal) achievement;
            }
        }
        return null;
    }

    @Test
    public void discoveringHalfOfATierEarnsBronzeAndAcceptedPoisEarnRibbons() throws Exception {
        startInOldTown();
        List<Achievement> added = new ArrayList<>();
        state().getAchievementStore().subscribe(added::add);
        // With, for example, 64 viable sectors, the first batch visits 31 cells and earns nothing.
        // The next two cells cross half, so bronze appears; one further cell must add nothing.
        int viable = state().getRegionTracker().getCurrentTierViableSectors();
        visitCells(0, viable / 2 - 1);
        assertNull(medal(0));
        // The batches are separated by 600 ms pauses.
        Thread.sleep(600);
        visitCells(viable / 2 - 1, 2);
        AppHost.waitFor(() -> medal(0) != null);
        assertEquals(MedalColor.BRONZE, medal(0).getColor());
        Thread.sleep(600);
        visitCells(viable / 2 + 1, 1);
        // The subscriber has seen every added achievement, so exactly one entry means that only
        // the bronze medal was added.
        assertEquals(1, added.size());

        state().getPoiStateStore().setPoiState(EntityId.parse("n:4001"), PoiState.ACCEPTED);
        state().getPoiStateStore().setPoiState(EntityId.parse("n:4002"), PoiState.ACCEPTED);
        // Two accepted POIs give a bronze ribbon and a third gives gold. The medal count then
        // stays at two (area medal and ribbon), so the colour change does not add another medal.
        assertEquals(MedalColor.BRONZE, medal(Medal.KIND_POI).getColor());
        state().getPoiStateStore().setPoiState(EntityId.parse("n:4003"), PoiState.ACCEPTED);
        assertEquals(MedalColor.GOLD, medal(Medal.KIND_POI).getColor());
        assertEquals(2, state().getAchievementStore().getAchievements(AchievementFactory.TYPE_MEDAL).size());
    }

    /**
     * Reads a private field by name. getDeclaredField only looks at the object's own class, not
     * its superclasses, and throws NoSuchFieldException if the field is absent.
     */
    private static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    @Test
    public void aNewRibbonFliesFromItsMarkToTheCentreAndBack() throws Exception {
        MainActivity main = startInOldTown();
        AnimationView animation = main.findViewById(R.id.animationView);
        AchievementStore store = state().getAchievementStore();
        // Adding a gold POI ribbon should start the ribbon animation; the 100 ms idle lets it
        // begin.
        store.addAchievement(store.getAchievementFactory().getMedal(state().getActiveRegion(), Medal.KIND_POI, MedalColor.GOLD));
        AppHost.idle(Duration.ofMillis(100));

        PoiProgressBar bar = main.findViewById(R.id.poiProgressBar);
        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.poiProgress).getVisibility());
        // The bar's bounds are copied and shifted by the animation view's screen offset, turning
        // them into that view's coordinates. The flight must start from exactly this rectangle.
        Rect mark = new Rect(bar.getMedalBounds(MedalColor.GOLD));
        int[] at = new int[2];
        animation.getLocationOnScreen(at);
        mark.offset(-at[0], -at[1]);
        assertEquals(mark, field(animation, "fromBounds"));
        assertEquals(R.drawable.ribbon_gold_full, shadowOf((Drawable) field(animation, "drawable")).getCreatedFromResId());

        // a tap after the flight sends it back
        Thread.sleep(1100);
        long now = SystemClock.uptimeMillis();
        // The tap must be consumed. It makes the flight head back to the mark with a target alpha
        // of 0, so the ribbon fades as it returns.
        assertTrue(animation.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        assertEquals(mark, field(animation, "toBounds"));
        assertEquals(0, field(animation, "toAlpha"));
    }

    @Test
    public void medalBoxesOnTheMapOpenTheirRegion() throws Exception {
        MainActivity main = startInOldTown();
        Region brookfield = LocalServer.getRegion(EntityId.parse("r:300"));
        AchievementStore store = state().getAchievementStore();
        // A silver medal of kind 1 for Brookfield. The camera then centres at zoom 12 on the
        // middle of its box, computed as left plus half the width and top plus half the height.
        store.addAchievement(store.getAchievementFactory().getMedal(brookfield, 1, MedalColor.SILVER));
        GoogleMap map = TestViews.map(main);
        LatLng centre = new LatLng(org.fenrenex.trailblazer.geometry.Coordinates.yToLat(brookfield.getBoxTop() + brookfield.getBoxHeight() / 2),
                org.fenrenex.trailblazer.geometry.Coordinates.xToLon(brookfield.getBoxLeft() + brookfield.getBoxWidth() / 2));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(centre, 12));
        Bitmap bitmap = TestViews.draw(main, MapOverlay.class);
        Point box = map.getProjection().toScreenLocation(centre);
        // the silver medal in its box at the region's centre
        assertEquals(0xFFB0BEC5, bitmap.getPixel(box.x, box.y));

        // a tap on it
        com.google.android.gms.maps.MapView mapView = main.findViewById(R.id.mapView);
        long now = SystemClock.uptimeMillis();
        // A down and an up event at the same spot and time make a tap on the medal box. It opens a
        // RegionDialog, whose name is read only after its activate button becomes enabled.
        mapView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, box.x, box.y, 0));
        mapView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, box.x, box.y, 0));
        RegionDialog dialog = (RegionDialog) ShadowDialog.getLatestDialog();
        AppHost.waitFor(() -> dialog.findViewById(R.id.activate).isEnabled());
        assertEquals("Brookfield", ((TextView) dialog.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void theAchievementsScreenListsEachKind() throws Exception {
        MainActivity main = startInOldTown();
        AchievementStore store = state().getAchievementStore();
        // An area medal and a POI ribbon for the active region, with that region put into the
        // region cache before the screen opens.
        store.addAchievement(store.getAchievementFactory().getMedal(state().getActiveRegion(), 0, MedalColor.SILVER));
        store.addAchievement(store.getAchievementFactory().getMedal(state().getActiveRegion(), Medal.KIND_POI, MedalColor.GOLD));
        state().getRegionCache().cacheRegions(List.of(state().getActiveRegion()));

        // A long click on the percentage text starts the achievements screen. Robolectric only
        // records the intent, so the activity is built from it by hand.
        main.findViewById(R.id.regionPercentageText).performLongClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        AchievementActivity achievements = Robolectric.buildActivity(AchievementActivity.class, intent).setup().get();
        TabLayout tabs = achievements.findViewById(R.id.achievement_tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Areas", tabs.getTabAt(0).getText().toString());
        ViewPager pager = achievements.findViewById(R.id.achievement_pager);
        AppHost.idle(Duration.ofMillis(100));
        // Each pager page is a ListView: the first page lists the single area medal and the second
        // lists only the POI ribbon.
        ListView areas = (ListView) pager.getChildAt(0);
        assertEquals(1, areas.getAdapter().getCount());
        android.view.View row = areas.getAdapter().getView(0, null, areas);
        assertEquals("Old Town", ((TextView) row.findViewById(R.id.achievementRegion)).getText().toString());
        pager.setCurrentItem(1);
        AppHost.idle(Duration.ofMillis(100));
        ListView ribbons = (ListView) pager.getChildAt(1);
        assertEquals(Medal.KIND_POI, ((Medal) ribbons.getAdapter().getItem(0)).getKind());
        assertEquals(1, ribbons.getAdapter().getCount());
    }
}
