/*
 * Shows the active region's name, details, tier picker and progress, and keeps them current by
 * listening to the shared RegionTracker. onCreate must run once the layout is inflated: it finds
 * the child views, wires the click handlers and subscribes to tracker events. Region events show
 * or hide the area and progress views and refill the tier spinner, while world and tier changes
 * only refresh the numbers. Two switchable panels show either the tier's sector percentage or
 * counts of POIs by state. A long press on the accepted count offers to set every rejected POI in
 * the active region back to neutral.
 */
package org.fenrenex.trailblazer.android.region;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.R;
import org.fenrenex.trailblazer.android.MainActivity;
import org.fenrenex.trailblazer.android.TrailblazerState;
import org.fenrenex.trailblazer.android.poi.PoiProgressBar;
import org.fenrenex.trailblazer.android.util.TrailblazerDialog;
import org.fenrenex.trailblazer.locale.TrailblazerLocalizer;
import org.fenrenex.trailblazer.poi.Poi;
import org.fenrenex.trailblazer.poi.PoiState;
import org.fenrenex.trailblazer.poi.PoiStateStore;
import org.fenrenex.trailblazer.region.EntityId;
import org.fenrenex.trailblazer.region.Region;
import org.fenrenex.trailblazer.region.RegionVisibilityMaps;

public class RegionPanel extends FrameLayout {

    private static final G4ALogger LOG = G4ALogger.getLogger(RegionPanel.class, LogLevel.INFO);

    private TrailblazerState state;

    private TierAdapter tierSpinnerAdapter;

    private TextView areaTitleText;

    private TextView areaDetailsText;

    private Spinner tierSpinner;

    private LinearLayout regionProgress;

    private LinearLayout poiProgress;

    private RegionProgressBar regionProgressBar;

    private PoiProgressBar poiProgressBar;

    private TextView regionProgressText;

    private TextView acceptedPoiProgressText;

    private TextView neutralPoiProgressText;

    private TextView undiscoveredPoiProgressText;

    private TextView rejectedPoiProgressText;

    private MainActivity mainActivity;

    private FrameLayout progressFrame;

    private View areaView;

    private View noAreaView;

    private View tierView;

    private TextView tierDetailsText;

    /**
     * Static, so the chosen progress panel outlives this view and is restored by the next onCreate
     * in the same process.
     */
    private static boolean showPoiProgress;

    private float[] distanceArray = new float[1];

    public RegionPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RegionPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RegionPanel(Context context) {
        super(context);
    }

    /**
     * Needs a context that is a MainActivity, or the cast below throws ClassCastException. Views
     * inside this panel are found with the panel's own findViewById, and the progress views
     * anywhere in the activity layout with activity.findViewById.
     */
    public void onCreate(final Activity activity) {
        final Context context = getContext();
        final Resources resources = getResources();
        mainActivity = (MainActivity)context;

        // Both the area button and the no-area button open the same area picker.
        View noArea = findViewById(R.id.areaButton);
        noArea.setClickable(true);
        noArea.setOnClickListener(v -> mainActivity.selectArea());

        View noAreaButton = findViewById(R.id.noAreaButton);
        noAreaButton.setOnClickListener(v -> mainActivity.selectArea());
        noAreaView = noAreaButton;

        areaView = findViewById(R.id.areaView);
        areaTitleText = findViewById(R.id.areaTitle);
        areaDetailsText = findViewById(R.id.areaDetails);

        tierView = findViewById(R.id.tierView);
        tierSpinner = findViewById(R.id.tierSpinner);
        tierSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                final RegionTracker regionTracker = state.getRegionTracker();
                // Avoid that if this gets triggered because of activating a region that everything is reset
                if (regionTracker.getCurrentTier() != position) {
                    // A real tier change is stored through MainActivity and always returns the
                    // panel to the region percentage view.
                    MainActivity.setActiveTier(context, position);
                    showRegionProgress();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        tierSpinnerAdapter = new TierAdapter(activity);
        tierSpinner.setAdapter(tierSpinnerAdapter);

        progressFrame = activity.findViewById(R.id.progressFrame);

        regionProgress = activity.findViewById(R.id.regionProgress);
        // Tapping either progress panel shows the other, so the two form a toggle.
        regionProgress.setOnClickListener(v -> showPoiProgress());

        poiProgress = activity.findViewById(R.id.poiProgress);
        poiProgress.setOnClickListener(v -> showRegionProgress());

        regionProgressBar = activity.findViewById(R.id.regionProgressBar);
        regionProgressText = activity.findViewById(R.id.regionPercentageText);
        // Returning true consumes the long press so it does not also count as a click on the text.
        regionProgressText.setOnLongClickListener(view -> {
            mainActivity.showAchievements();
            return true;
        });

        poiProgressBar = activity.findViewById(R.id.poiProgressBar);

        acceptedPoiProgressText = activity.findViewById(R.id.acceptedPoiProgressText);

        neutralPoiProgressText = activity.findViewById(R.id.neutralPoiProgressText);
        undiscoveredPoiProgressText = activity.findViewById(R.id.undiscoveredPoiProgressText);
        rejectedPoiProgressText = activity.findViewById(R.id.rejectedPoiProgressText);

        // A long press on the accepted count opens the dialog that resets rejected POIs.
        acceptedPoiProgressText.setOnLongClickListener(v -> rejectedClicked());

        // Restores the panel that was last chosen, because the static flag may already be true
        // from an earlier instance.
        if (showPoiProgress) {
            regionProgress.setVisibility(View.INVISIBLE);
            poiProgress.setVisibility(View.VISIBLE);
        } else {
            regionProgress.setVisibility(View.VISIBLE);
            poiProgress.setVisibility(View.INVISIBLE);
        }

        // World changes only refresh the counts, and POI selection events are ignored here.
        state = TrailblazerState.getInstance();
        state.getRegionTracker().subscribe(new RegionTracker.Listener() {
            public void activeRegionCleared() {
                RegionPanel.this.activeRegionCleared();
            }

            public void activeRegionChanged() {
                RegionPanel.this.activeRegionChanged();
            }

            public void currentTierChanged() {
                RegionPanel.this.currentTierChanged();
            }

            public void worldChanged(RegionTracker regionTracker) {
                RegionPanel.this.updateProgress();
            }

            public void poiSelected(Poi poi) {
            }

            public void poiDeselected() {
            }
        });
    }

    /**
     * Does nothing if the POI panel is already showing. It logs the flag as it was before the
     * change.
     */
    public void showPoiProgress() {
        LOG.info("showPoiProgress: showPoiProgress=%b", showPoiProgress);
        if (!showPoiProgress) {
            showPoiProgress = true;
            regionProgress.setVisibility(View.INVISIBLE);
            poiProgress.setVisibility(View.VISIBLE);
        }
    }

    public void showRegionProgress() {
        LOG.info("showRegionProgress: showPoiProgress=%b", showPoiProgress);
        if (showPoiProgress) {
            showPoiProgress = false;
            regionProgress.setVisibility(View.VISIBLE);
            poiProgress.setVisibility(View.INVISIBLE);
        }
    }

    public RegionProgressBar getRegionProgressBar() {
        return regionProgressBar;
    }

    public PoiProgressBar getPoiProgressBar() {
        return poiProgressBar;
    }

    /**
     * The spinner adapter gets the new region maps before setSelection, so the current tier's
     * position exists in the list. The title comes from the region maps and the details from the
     * tracker's active region. The region percentage view is forced back on before updateProgress
     * fills in the numbers.
     */
    private void activeRegionChanged() {
        LOG.info("Active region changed");

        areaView.setVisibility(VISIBLE);
        noAreaView.setVisibility(INVISIBLE);

        progressFrame.setVisibility(VISIBLE);

        RegionTracker regionTracker = state.getRegionTracker();
        RegionVisibilityMaps regionMaps = regionTracker.getRegionMaps();

        TrailblazerLocalizer localizer = state.getTrailblazerLocalizer();
        areaTitleText.setText(localizer.getName(regionMaps.getRegion()));

        final Region region = regionTracker.getActiveRegion();
        final String details = localizer.getDetails(region);
        areaDetailsText.setText(details);

        tierSpinnerAdapter.setRegionMaps(regionMaps);
        tierSpinner.setSelection(regionTracker.getCurrentTier());

        tierView.setVisibility(VISIBLE);

        showRegionProgress();

        updateProgress();
    }

    /**
     * Only changes visibility. The old texts stay in the hidden views until the next region change
     * overwrites them.
     */
    private void activeRegionCleared() {
        LOG.info("ACTIVE REGION CLEARED");
        noAreaView.setVisibility(VISIBLE);
        areaView.setVisibility(INVISIBLE);
        tierView.setVisibility(INVISIBLE);

        // GONE frees the progress frame's layout space, while INVISIBLE on the other views keeps
        // their space.
        progressFrame.setVisibility(GONE);
    }

    public void currentTierChanged() {
        updateProgress();
    }

    /**
     * Does nothing while no region is active. The percentage is discovered over viable sectors in
     * the current tier: 37 of 200 gives 3700 / 200.0 = 18.5, shown as "18.5" inside the localized
     * percentage string.
     */
    private void updateProgress() {
        RegionTracker regionTracker = state.getRegionTracker();

        if (regionTracker.isActiveRegion()) {
            final int totalSectorCount = regionTracker.getCurrentTierViableSectors();
            final int discoveredSectorCount = regionTracker.getCurrentTierDiscoveredSectors();
            double regionPercentage = (100 * discoveredSectorCount) / (double) totalSectorCount;
            String regionPercentageString;
            // At 100 or more a fixed "100%" is shown instead of "100.0".
            if (regionPercentage < 100.0) {
                regionPercentageString = getResources().getString(R.string.percentage,
                        String.format(Locale.getDefault(), "%.1f", regionPercentage));
            } else {
                regionPercentageString = "100%";
            }
            regionProgressText.setText(regionPercentageString);

            final int totalPoiCount = regionTracker.getPoiCount();
            int acceptedPoiCount = regionTracker.getAcceptedPoiCount();
            int discoveredPoiCount = regionTracker.getDiscoveredPoiCount();
            int rejectedPoiCount = regionTracker.getRejectedPoiCount();

            acceptedPoiProgressText.setText(String.valueOf(acceptedPoiCount));
            neutralPoiProgressText.setText(String.valueOf(discoveredPoiCount));
            // Undiscovered is whatever is left of the total: with 20 POIs, 5 accepted, 2 rejected
            // and 3 discovered it shows 10.
            undiscoveredPoiProgressText.setText(String.valueOf(totalPoiCount - acceptedPoiCount - rejectedPoiCount - discoveredPoiCount));
            rejectedPoiProgressText.setText(String.valueOf(rejectedPoiCount));
        }
    }

    /**
     * Returns true so the long press is consumed.
     */
    private boolean rejectedClicked() {
        LOG.info("rejected clicked");
        TrailblazerDialog dialog = new TrailblazerDialog(mainActivity);
        RegionTracker regionTracker = state.getRegionTracker();
        Resources resources = getResources();
        dialog.setTitle(R.string.reset_rejected_poi_title);
        // The message holds the rejected count at the moment the dialog opens.
        dialog.setMessage(resources.getString(R.string.reset_rejected_poi_message, regionTracker.getRejectedPoiCount()));
        dialog.setPositive(R.string.reset_rejected_poi_accept);
        dialog.setNegative(R.string.reset_rejected_poi_cancel);
        dialog.setDialogOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any other button only closes the dialog without changing a POI.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    resetRejectedPoi();
                }
            }
        });
        dialog.show();
        return true;
    }

    /**
     * Walks the active region's POI list and writes NEUTRAL to the store for each POI whose stored
     * state is REJECTED. Other states are left alone.
     */
    private void resetRejectedPoi() {
        RegionTracker regionTracker = state.getRegionTracker();
        PoiStateStore poiStateStore = state.getPoiStateStore();
        List<Poi> poiList = regionTracker.getActiveRegion().getPoiList();
        List<Poi> rejectedPoiList = new ArrayList<>();
        for (Poi poi : poiList) {
            EntityId poiId = poi.getPoiId();
            PoiState poiState = poiStateStore.getPoiState(poiId);
            if (poiState == PoiState.REJECTED) {
                poiStateStore.setPoiState(poiId, PoiState.NEUTRAL);
                LOG.info("reset poi: %s", poiId);
            }
        }
    }
}
