/*
 * Shows one region in a dialog and lets the user make it the active region. The region comes first
 * from the shared RegionCache, either the smallest region around a location or a region by id. A
 * location lookup always asks the server too, passing the cached region so it can be confirmed,
 * while an id lookup asks only on a cache miss. A static flag allows one dialog at a time. Server
 * results refresh the panel and are written back to the cache, or raise an error dialog or an
 * inline warning.
 */
package org.fenrenex.trailblazer.android.region;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import org.fenrenex.database.G4ADatabaseException;
import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.R;
import org.fenrenex.trailblazer.android.MainActivity;
import org.fenrenex.trailblazer.android.TrailblazerState;
import org.fenrenex.trailblazer.android.debug.ReportActivity;
import org.fenrenex.trailblazer.region.EntityId;
import org.fenrenex.trailblazer.region.Region;

public class RegionDialog extends Dialog {

    private static final G4ALogger LOG = G4ALogger.getLogger(RegionDialog.class, LogLevel.INFO);

    /**
     * Set by showRegionDialog and cleared in onDetachedFromWindow; a request made while it is set
     * is ignored.
     */
    private static boolean dialogShown = false;

    private long loc;

    /**
     * Null selects location mode, in which loc is used instead.
     */
    private EntityId regionId;

    private TrailblazerState state;

    private RegionMapCache regionMapCache;

    private Region region;

    private View areaPanel;

    private View activateButton;

    private ProgressBar loadingProgressBar;

    private TextView loadingExplanation;

    /**
     * True while a LoadRegionsTask is running. It drives the progress bar and stops onCreate from
     * starting a second task.
     */
    private boolean loading;

    public static void showRegionDialog(Activity activity, long loc) {
        if (!dialogShown) {
            dialogShown = true;
            new RegionDialog(activity, loc).show();
        }
    }

    public static void showRegionDialog(Activity activity, EntityId regionId) {
        if (!dialogShown) {
            dialogShown = true;
            LOG.info("show region dialog %s", regionId);
            new RegionDialog(activity, regionId).show();
        }
    }

    private RegionDialog(Activity activity, EntityId regionId) {
        super(activity);
        setOwnerActivity(activity);
        this.regionId = regionId;
    }

    private RegionDialog(Activity activity, long loc) {
        super(activity);
        setOwnerActivity(activity);
        this.loc = loc;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        state = TrailblazerState.getInstance();
        regionMapCache = new RegionMapCache(getOwnerActivity());

        // Window features must be requested before setContentView, and the views are looked up
        // only after the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_region);
        loadingExplanation = findViewById(R.id.loadingExplanation);
        loadingProgressBar = findViewById(R.id.loadingProgressBar);

        findViewById(R.id.close).setOnClickListener(v -> dismiss());

        activateButton = findViewById(R.id.activate);
        activateButton.setEnabled(false);

        areaPanel = findViewById(R.id.areaPanel);

        try {
            loading = false;
            // In location mode the server is asked even when the cache has a match. In id mode a
            // database error leaves region null, so the check below starts a load.
            if (regionId == null) {
                region = state.getRegionCache().findSmallestRegion(loc);
                startLoading();
            } else {
                region = state.getRegionCache().load(regionId);
            }
        } catch (G4ADatabaseException e) {
            LOG.warn("error loading dialog", e);
        }
        if (region == null && !loading) {
            startLoading();
        }
        showRegion();
    }

    @Override
    public void onDetachedFromWindow() {
        // Runs on dismiss and cancel alike, so a later showRegionDialog works again.
        dialogShown = false;
    }

    private void startLoading() {
        // Results arriving after the dialog has closed only reset loading. On success only the
        // first region is shown and cached. On failure an error dialog appears when nothing is
        // shown; otherwise a warning keeps the shown region usable.
        LoadRegionsTask.Listener listener = new LoadRegionsTask.Listener() {
            @Override
            public void loadRegionsSucceeded(List<Region> regionList) {
                loading = false;
                if (isShowing()) {
                    if (regionList.isEmpty()) {
                        if (regionId != null) {
                            showError(String.format("Region %s not found", regionId));
                        } else {
                            showError("No region found at this location");
                        }
                    } else {
                        region = regionList.get(0);
                        state.getRegionCache().cacheRegions(Collections.singletonList(region));
                        showRegion();
                    }
                }
            }

            @Override
            public void loadRegionsFailed(String message) {
                loading = false;
                if (isShowing()) {
                    if (region == null) {
                        showError(message);
                    } else {
                        showWarning(message);
                    }
                }
            }
        };
        LoadRegionsTask task;
        if (regionId == null) {
            LOG.info("finding smallest region at %d", loc);
            // The currently shown region, possibly null, goes as the cached version for the server
            // to confirm.
            task = LoadRegionsTask.createLoadSmallestTask(listener, loc, region);
            loadingExplanation.setText(R.string.loading_explanation_finding_smallest);
        } else {
            LOG.info("loading region %s", regionId);
            task = LoadRegionsTask.createLoadRegionId(listener, regionId, region);
            loadingExplanation.setText(R.string.loading_explanation_loading_region);
        }
        // Set before execute; the callbacks run on the UI thread after the task and clear it
        // again.
        loading = true;
        task.execute();
    }

    /**
     * The activate button is enabled only once a region is shown; tapping it sets that region as
     * active and closes the dialog.
     */
    private void showRegion() {
        if (region == null) {
            areaPanel.setVisibility(View.GONE);
        } else {
            areaPanel.setVisibility(View.VISIBLE);
            Context context = getContext();
            Resources resources = context.getResources();
            int mapSize = resources.getDimensionPixelSize(R.dimen.minimap_size);
            RegionListAdapter.fillRegionView(context, state, regionMapCache, region, mapSize,
                    false, areaPanel);
            activateButton.setEnabled(true);
            activateButton.setOnClickListener(v -> {
                MainActivity.setActiveRegion(getContext(), region);
                dismiss();
            });
        }
        if (loading) {
            loadingProgressBar.setVisibility(View.VISIBLE);
        } else {
            String regionName = getContext().getResources().getString(R.string.region_found, region.getName());
            loadingExplanation.setText(regionName);
            loadingProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    private void showError(String message) {
        LOG.warn("could not load retrieve area(s): %s", message);
        Context context = getContext();
        Resources resources = context.getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.select_area_error_title);
        // VERSION_ERROR gets its own text; any other message is inserted into the generic one.
        // Closing the alert cancels both the alert and this dialog.
        if (message.equals(LoadRegionsTask.VERSION_ERROR)) {
            builder.setMessage(R.string.select_area_error_version);
        } else {
            builder.setMessage(resources.getString(R.string.select_area_error_message, message));
        }
        builder.setPositiveButton(R.string.select_area_close,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        cancel();
                    }
                }
        );

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showWarning(String message) {
        if (message.equals(LoadRegionsTask.VERSION_ERROR)) {
            loadingExplanation.setText(R.string.select_area_error_version);
        } else {
            loadingExplanation.setText(R.string.region_dialog_loading_failed);
        }
        // ARGB value for opaque red, marking the warning.
        loadingExplanation.setTextColor(0xffff0000);
        loadingProgressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ReportActivity.startReportActivity(getOwnerActivity(), findViewById(R.id.root));
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }
}
