/*
 * Lists the regions that overlap a window box passed in the launching intent and returns the
 * user's choice to the calling activity. startLoading first shows the regions found in the local
 * RegionCache, then runs a LoadRegionsTask against the server. When that task succeeds,
 * checkCachedRegions brings the cache in line with the server list, and the list is redrawn only
 * if the cache changed. Picking a region stores it in a static field for the caller to read
 * through getSelectedRegion and finishes with RESULT_ACTIVATE_AREA; free mode finishes with
 * RESULT_FREE_MODE. The running flag keeps task callbacks from touching the screen after
 * onDestroy.
 */
package org.fenrenex.trailblazer.android.region;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.fenrenex.database.G4ADatabaseException;
import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.R;
import org.fenrenex.trailblazer.android.TrailblazerState;
import org.fenrenex.trailblazer.android.debug.ReportActivity;
import org.fenrenex.trailblazer.geometry.Pos;
import org.fenrenex.trailblazer.geometry.Rect;
import org.fenrenex.trailblazer.region.Region;
import org.fenrenex.trailblazer.region.SpatialRegionStore;
import org.fenrenex.trailblazer.spatialindex.Rectangle;

/**
 * Selects an area where to activate the tool, if any.
 */
public class SelectRegionActivity extends Activity {

    private static final G4ALogger LOG = G4ALogger.getLogger(SelectRegionActivity.class, LogLevel.INFO);

    /**
     * Intent extra holding an int array of x, y, width and height in world map coordinates, as
     * startLoading reads it.
     */
    private static final String EXTRA_BOX = "box";

    /**
     * Result codes the caller compares against in its result handling; a cancel uses
     * Activity.RESULT_CANCELED.
     */
    public static final int RESULT_ACTIVATE_AREA = 2;

    public static final int RESULT_FREE_MODE = 3;

    /**
     * Static, so it outlives this activity instance; activateRegion sets it just before finishing,
     * and this class never clears it.
     */
    private static Region selectedRegion;

    /**
     * Starts as the cache contents for the box; checkCachedRegions removes each entry the server
     * also returned, leaving only the stale ones.
     */
    private List<Region> cachedRegions;

    private ListView regionList;

    /**
     * Camera center captured in onCreate; the region sort orders by distance to it.
     */
    private Pos mapCenter;

    /**
     * True from onCreate until onDestroy; the load task's callbacks check it before touching any
     * views.
     */
    private boolean running;

    private TrailblazerState state;

    private int colorUndiscovered;

    private int colorDiscovered;

    private int colorWater;

    private int colorInaccessible;

    private int colorOutside;

    /**
     * Filled on a worker thread by showRegions and read by the list adapter.
     */
    private RegionMapCache regionMapCache;

    /**
     * Starts the select region activity.
     * 
     * @param parent
     *            the calling activity
     * @param windowBox
     *            the window box in world map coordinates
     * @param requestCode
     *            the request code
     */
    public static void startSelectRegionActivity(Activity parent, int[] windowBox, int requestCode) {
        Bundle extras = new Bundle();
        extras.putIntArray(EXTRA_BOX, windowBox);
        Intent intent = new Intent(parent, SelectRegionActivity.class);
        // REORDER_TO_FRONT brings an existing instance of this activity to the front instead of
        // stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtras(extras);
        parent.startActivityForResult(intent, requestCode);
    }

    /**
     * Gets the selected region, if any.
     * 
     * @return the selected region
     */
    public static Region getSelectedRegion() {
        return selectedRegion;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_region);
        regionMapCache = new RegionMapCache(this);
        regionList = findViewById(R.id.regionList);
        findViewById(R.id.selectAreaFreeMode).setOnClickListener(
                (View v) -> {
                    freeMode();
                });
        state = TrailblazerState.getInstance();
        // Read before startLoading, because showRegions sorts by this center.
        mapCenter = state.getCameraController().getCenter();
        running = true;
        startLoading();
    }

    private void startLoading() {
        Intent intent = getIntent();
        // Finishing without setResult leaves the caller with RESULT_CANCELED.
        if (intent == null) {
            LOG.info("no intent, giving up.");
            finish();
            return;
        }
        int[] box = intent.getIntArrayExtra(EXTRA_BOX);
        if (box == null) {
            LOG.info("no box, giving up.");
            finish();
            return;
        }
        // first, retrieve the regions from the cache
        float x0 = box[0];
        float y0 = box[1];
        // The box holds an origin and a size, so the far corner is origin plus size: {100, 200,
        // 50, 30} becomes 100,200 to 150,230.
        float x1 = x0 + box[2];
        float y1 = y0 + box[3];
        Rectangle display = new Rectangle(x0, y0, x1, y1);
        // The minimum resolution is derived from the display rectangle and passed to the cache
        // lookup together with it.
        int minTileSize = SpatialRegionStore.getMinResolution(display);
        long start = System.currentTimeMillis();
        RegionCache cache = state.getRegionCache();
        try {
            cachedRegions = cache.findOverlappingRegions(display, minTileSize);
            LOG.info("cachedRegions: %s in %d ms", cachedRegions, System.currentTimeMillis() - start);
            // Cached regions appear at once, before the server replies.
            showRegions(cachedRegions);
            LOG.info("regions shown in %d ms", System.currentTimeMillis() - start);
        } catch (G4ADatabaseException e) {
            // After a cache reset, the server load below still runs, with no cached regions.
            LOG.warn("Database error, resetting cache!", e);
            cache.resetCache();
            // The list is reset to empty, so showError later takes its dialog branch.
            cachedRegions = new ArrayList<>();
        }
        // Rect takes x, y, width and height directly, unlike the corner-based Rectangle above.
        Rect rect = new Rect(box[0], box[1], box[2], box[3]);
        LoadRegionsTask task = LoadRegionsTask.createOverlappingTask(new LoadRegionsTask.Listener() {

            @Override
            public void loadRegionsSucceeded(List<Region> regions) {
                LOG.info("loadRegionsSucceeded %b: %s", running, regions);
                // A reply that arrives after onDestroy is logged and otherwise ignored.
                if (running) {
                    hideProgressBar();
                    // An empty server reply brings up the dialog even if cached regions are
                    // listed, and checkCachedRegions is not run in that case.
                    if (regions.isEmpty()) {
                        showNoRegions();
                    } else {
                        // update cache
                        if (checkCachedRegions(regions)) {
                            showRegions(regions);
                        }
                    }
                }
            }

            @Override
            public void loadRegionsFailed(String msg) {
                if (running) {
                    hideProgressBar();
                    showError(msg);
                }
            }
        }, rect, cachedRegions);
        task.execute();
    }

    private void hideProgressBar() {
        ((ProgressBar) findViewById(R.id.loadingProgressBar)).setVisibility(View.INVISIBLE);
        findViewById(R.id.activateExplanation).setVisibility(View.VISIBLE);
    }

    /**
     * Checks the cache and updates it if necessary.
     * 
     * @return {@code true} if cache was changed
     */
    private boolean checkCachedRegions(List<Region> regions) {
        // Example: with cache {A, B} and server {A with a new checksum, C}, A and C are written to
        // the cache and B is removed.
        List<Region> regionsToCache = new ArrayList<>();
        LOG.info("checking regions for caching: %s", regions);
        for (Region newRegion : regions) {
            Region cachedRegion = findCachedRegion(newRegion);
            if (cachedRegion == null) {
                regionsToCache.add(newRegion);
            } else {
                if (cachedRegion.getChecksum() != newRegion.getChecksum()) {
                    regionsToCache.add(newRegion);
                }
                // Removing matched entries from the field is what leaves only the regions the
                // server did not return for the deletion step below.
                cachedRegions.remove(cachedRegion);
            }
        }
        boolean cacheChanged = false;
        if (!regionsToCache.isEmpty()) {
            LOG.info("caching new regions: %s", regionsToCache);
            state.getRegionCache().cacheRegions(regionsToCache);
            cacheChanged = true;
        }
        if (!cachedRegions.isEmpty()) {
            LOG.info("removing regions not found on the server: %s", cachedRegions);
            state.getRegionCache().removeRegions(cachedRegions);
            cacheChanged = true;
        }
        return cacheChanged;
    }

    private Region findCachedRegion(Region newRegion) {
        // Linear search that matches by region id equality, not by object identity.
        for (Region cachedRegion : cachedRegions) {
            if (cachedRegion.getRegionId().equals(newRegion.getRegionId())) {
                return cachedRegion;
            }
        }
        return null;
    }

    private void showRegions(final List<Region> regions) {
        // Sorts the passed list in place before it goes to the adapter.
        Collections.sort(regions, this::compareRegions);
        new Thread() {
            @Override
            public void run() {
                // The worker thread warms regionMapCache for each region and iterates a copy,
                // because the list passed in can be cachedRegions, which checkCachedRegions later
                // shrinks.
                List<Region> cpy = new ArrayList<>(regions);
                for (Region r : cpy) {
                    regionMapCache.getInfo(r);
                }
            }
        }.start();
        RegionListAdapter regionListAdapter = new RegionListAdapter(this, regionMapCache, (Region r) -> {
            activateRegion(r);
        });
        regionListAdapter.setRegions(regions);
        regionList.setAdapter(regionListAdapter);
    }

    private int compareRegions(Region r1, Region r2) {
        int result = doCompareRegions(r1, r2);
        LOG.debug("comparing %s with %s: %d", r1.getName(), r2.getName(), result);
        return result;
    }

    /**
     * Orders the regions in three steps. First, a box that lies inside another comes first, so a
     * city inside a country is listed first. Next, a box containing the map center comes before
     * one that does not. Last, the region whose center is nearer the map center comes first.
     */
    private int doCompareRegions(Region r1, Region r2) {
        final int coordinateBound = 1 << 30;
        final int half = coordinateBound / 2;
        Rect bb1 = r1.getBoundingBox();
        Rect bb2 = r2.getBoundingBox();
        if (bb1.contains(bb2, coordinateBound, half)) {
            LOG.debug("  2 inside 1");
            return 1;
        } else if (bb2.contains(bb1, coordinateBound, half)) {
            LOG.debug("  1 inside 2");
            return -1;
        }
        boolean c1 = bb1.contains(mapCenter.getX(), mapCenter.getY(), coordinateBound, half);
        boolean c2 = bb2.contains(mapCenter.getX(), mapCenter.getY(), coordinateBound, half);
        if (c1) {
            if (!c2) {
                LOG.debug("  1 contains, 2 not");
                return -1;
            }
        } else {
            if (c2) {
                LOG.debug("  2 contains, 1 not");
                return 1;
            }
        }
        long dist1 = getDistance(bb1);
        long dist2 = getDistance(bb2);
        LOG.debug("  dist1=%d, dist2=%d", dist1, dist2);
        // Long.signum turns the long difference of the distances into an int of -1, 0 or 1.
        return Long.signum(dist1 - dist2);
    }

    private long getDistance(Rect bb) {
        final int coordinateBound = 1 << 30;
        // The x center is taken modulo 1 << 30, so a box that runs past the bound maps back into
        // range: x = 2^30 - 10 with width 40 gives 10. The y center is not wrapped.
        int cx = (bb.getX() + bb.getWidth() / 2) % coordinateBound;
        int cy = bb.getY() + bb.getHeight() / 2;
        return mapCenter.distanceTo(new Pos(cx, cy));
    }

    private void showNoRegions() {
        Resources res = getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_area_no_regions_title);
        builder.setMessage(R.string.select_area_no_regions_message);
        builder.setPositiveButton(R.string.select_area_close, (DialogInterface dialog, int id) -> {
            dialog.cancel();
            setResult(Activity.RESULT_CANCELED);
            finish();
        });
        builder.setNegativeButton(R.string.select_area_free_mode, (DialogInterface dialog, int id) -> {
            dialog.cancel();
            freeMode();
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showError(String msg) {
        // With nothing cached, a dialog offers only close or free mode. With cached regions on
        // screen, the error becomes red text and the list stays usable.
        if (cachedRegions.isEmpty()) {
            Resources res = getResources();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.select_area_error_title);
            // The version error gets its own message; any other text is formatted into the generic
            // error string.
            if (msg.equals(LoadRegionsTask.VERSION_ERROR)) {
                builder.setMessage(R.string.select_area_error_version);
            } else {
                String message = res.getString(R.string.select_area_error_message, msg);
                builder.setMessage(message);
            }
            builder.setPositiveButton(R.string.select_area_close, (DialogInterface dialog, int id) -> {
                dialog.cancel();
                setResult(Activity.RESULT_CANCELED);
                finish();
            });
            builder.setNegativeButton(R.string.select_area_free_mode, (DialogInterface dialog, int id) -> {
                dialog.cancel();
                freeMode();
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            hideProgressBar();
            TextView explanation = findViewById(R.id.activateExplanation);
            if (msg.equals(LoadRegionsTask.VERSION_ERROR)) {
                explanation.setText(R.string.select_area_error_version);
            } else {
                explanation.setText(R.string.select_area_loading_failed);
            }
            explanation.setTextColor(Color.RED);
        }
    }

    /**
     * Enters free exploration mode.
     */
    private void freeMode() {
        // setResult must come before finish for the caller to receive the code.
        setResult(RESULT_FREE_MODE);
        finish();
    }

    private void activateRegion(Region region) {
        // Set before finishing, so the caller can read it through getSelectedRegion once the
        // result arrives.
        SelectRegionActivity.selectedRegion = region;
        setResult(RESULT_ACTIVATE_AREA);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the flag makes any late load task callback a no-op.
        running = false;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // A long press on back opens the report screen for the root view and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ReportActivity.startReportActivity(SelectRegionActivity.this, findViewById(R.id.root));
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }
}
