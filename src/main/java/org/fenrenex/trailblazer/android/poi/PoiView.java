/*
 * Shows the POI currently selected in the region tracker as a panel with its name, type, image, a
 * background coloured by its state, and accept and reject buttons. init must run after the child
 * views exist, because it looks them up and subscribes to the region tracker, position tracker and
 * POI state store. A sector or region change rebuilds a list of nearby neutral POIs, and each
 * position update picks the nearest one from that list. If that POI is within its priority-based
 * distance, it is auto-selected and a sound plays. Accepting or rejecting stores the new state and
 * rebuilds the list.
 */
package org.fenrenex.trailblazer.android.poi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.R;
import org.fenrenex.trailblazer.android.TrailblazerState;
import org.fenrenex.trailblazer.android.image.VignetteTransformation;
import org.fenrenex.trailblazer.android.layer.LayerSettings;
import org.fenrenex.trailblazer.android.location.PositionTracker;
import org.fenrenex.trailblazer.android.region.RegionTracker;
import org.fenrenex.trailblazer.android.sound.SoundPlayer;
import org.fenrenex.trailblazer.android.util.ResourcesUtil;
import org.fenrenex.trailblazer.geometry.Pos;
import org.fenrenex.trailblazer.osm.OsmSupport;
import org.fenrenex.trailblazer.poi.Poi;
import org.fenrenex.trailblazer.poi.PoiState;
import org.fenrenex.trailblazer.poi.PoiStateStore;
import org.fenrenex.trailblazer.tag.Tags;

public class PoiView extends FrameLayout {
    private static final G4ALogger LOG = G4ALogger.getLogger(PoiView.class, LogLevel.INFO);

    /**
     * The base URL comes from the system property when set, otherwise the default; showPoi appends
     * the POI id to it.
     */
    private static final String URL_PREFIX = System.getProperty("trailblazer.poi-images", "https://poi-images.example") + "/image?id=";

    /**
     * The minimum number of milliseconds before the same auto-selected POI
     * is notified again.
     */
    private final static long MIN_AUTOSELECT_NOTIFICATION_TIME = 3000;

    // UI elements
    private View poiBackground;
    private TextView poiName;
    private TextView poiType;
    private ImageView poiImage;
    private View acceptButton;
    private View rejectButton;
    private ProgressBar downloadProgress;

    // references
    private RegionTracker regionTracker;
    private PoiStateStore poiStates;
    private PositionTracker positionTracker;
    private LayerSettings layerSettings;
    private PoiLayer poiLayer;
    private SoundPlayer soundPlayer;

    /**
     * Set by showPoi from the POI's tags and read by openWebsite. It is null for an uncharted POI
     * or one without a website, so a click on the name then does nothing.
     */
    private String website;

    private PoiResources poiRes;

    /**
     * Neutral POIs within the search radius. findClosestNeutralPoiList refills it, and
     * checkClosestNeutralPoi scans only this list on every position change.
     */
    private List<Poi> closestPoiList;

    /**
     * The POI picked by proximity. It stays null while the user has chosen a POI by hand, so
     * walking away never deselects that one, and poiDeselected clears it.
     */
    private Poi autoSelected;
    /**
     * Together with lastAutoSelectedAt, this keeps the sound from playing again when the same POI
     * is deselected and reselected within MIN_AUTOSELECT_NOTIFICATION_TIME.
     */
    private Poi lastAutoSelected;
    private long lastAutoSelectedAt;

    public PoiView(Context ctx) {
        super(ctx);
    }

    public PoiView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public PoiView(Context ctx, AttributeSet attrs, int style) {
        super(ctx, attrs, style);
    }

    public void init(Activity act, PoiLayer poiLayer) {
        this.poiLayer = poiLayer;
        TrailblazerState instance = TrailblazerState.getInstance();

        this.regionTracker = instance.getRegionTracker();
        // Selection events are forwarded to poiSelected and poiDeselected, which render or hide
        // the panel. A region change drops the selection and recomputes the candidates.
        this.regionTracker.subscribe(new RegionTracker.Listener() {
            @Override
            public void activeRegionChanged() {
                regionTracker.deselectPoi();
                findClosestNeutralPoiList();
            }

            @Override
            public void activeRegionCleared() {
                regionTracker.deselectPoi();
            }

            @Override
            public void currentTierChanged() {
            }

            @Override
            public void poiSelected(Poi poi) {
                PoiView.this.poiSelected(poi);
            }

            @Override
            public void poiDeselected() {
                PoiView.this.poiDeselected();
            }

            @Override
            public void worldChanged(RegionTracker rt) {
                findClosestNeutralPoiList();
            }
        });

        this.poiStates = instance.getPoiStateStore();
        // Any POI state change redraws the panel; showPoi only logs and returns when nothing is
        // selected.
        this.poiStates.subscribe(this::showPoi);

        this.layerSettings = instance.getLayerSettings();

        this.poiRes = instance.getPoiResources();

        this.closestPoiList = new ArrayList<>();
        this.positionTracker = instance.getPositionTracker();
        // Position updates only re-rank the cached list, and the list is rebuilt only when the
        // sector changes.
        this.positionTracker.subscribe(new PositionTracker.Listener() {
            @Override
            public void myPositionChanged(Pos pos) {
                checkClosestNeutralPoi();
            }

            @Override
            public void mySectorChanged(Pos pos) {
                findClosestNeutralPoiList();
            }
        });

        this.poiBackground = findViewById(R.id.poiBackground);

        this.poiName = findViewById(R.id.poiName);
        poiName.setOnClickListener(view -> openWebsite());
        this.poiType = findViewById(R.id.poiType);

        this.poiImage = findViewById(R.id.poiImage);
        this.poiImage.setOnClickListener((v) -> {
            Poi selectedPoi = regionTracker.getSelectedPoi();
            if (selectedPoi != null) {
                instance.getCameraController().setCenter(selectedPoi.getCenter());
            }
        });
        // Resets the selected POI to NEUTRAL, undoing an accept or reject. Returning false leaves
        // the long click unconsumed.
        this.poiImage.setOnLongClickListener((v) -> {
            Poi selectedPoi = regionTracker.getSelectedPoi();
            if (selectedPoi != null) {
                poiStates.setPoiState(selectedPoi.getPoiId(), PoiState.NEUTRAL);
            }
            return false;
        });

        this.acceptButton = findViewById(R.id.poiAcceptButton);
        this.rejectButton = findViewById(R.id.poiRejectButton);
        this.downloadProgress = findViewById(R.id.downloadProgress);

        acceptButton.setOnClickListener(view -> acceptPoi());
        rejectButton.setOnClickListener(view -> rejectPoi());

        this.soundPlayer = instance.getSoundPlayer();
    }

    /**
     * Keeps every neutral POI of the active region that lies closer than the search radius, then
     * re-runs the selection. With no position or no active region, the list stays empty, and the
     * check below then changes nothing.
     */
    private void findClosestNeutralPoiList() {
        LOG.info("findClosestNeutralPoiList");
        closestPoiList.clear();

        Pos myPos = positionTracker.getMyPosition();
        if ((myPos != null) && regionTracker.isActiveRegion()) {
            LOG.debug("my position: %s", myPos);
            int minPoiDistance = regionTracker.getActiveRegion().getResolution() * 2;
            // The radius is twice the region resolution, but never below 22528. For example, a
            // resolution of 8192 gives 16384, which is raised to 22528, while 16384 gives 32768.
            minPoiDistance = Math.max(22528, minPoiDistance);

            Collection<Poi> poiList = regionTracker.getPoiList();
            for (Poi poi : poiList) {
                PoiState poiState = poiStates.getPoiState(poi.getPoiId());
                if (poiState == PoiState.NEUTRAL) {
                    int dist = poi.distanceTo(myPos);
                    LOG.debug("distance to %s = %d", poi.getCenter(), dist);
                    if (dist < minPoiDistance) {
                        closestPoiList.add(poi);
                    }
                }
            }
        }
        // Runs even when the list is empty, so a freshly accepted or rejected POI is not
        // re-selected from stale data.
        checkClosestNeutralPoi();
    }

    /**
     * Finds the nearest POI in the candidate list that is still NEUTRAL. The selection changes
     * only when that POI differs from the one selected now.
     */
    private void checkClosestNeutralPoi() {
        LOG.debug("checkClosestNeutralPoi");
        Pos myPos = positionTracker.getMyPosition();
        if ((myPos != null) && regionTracker.isActiveRegion()) {
            Poi closest = null;
            int closestDistance = Integer.MAX_VALUE;
            for (Poi poi : closestPoiList) {
                PoiState poiState = poiStates.getPoiState(poi.getPoiId());
                if (poiState == PoiState.NEUTRAL) {
                    int dist = poi.distanceTo(myPos);
                    LOG.debug("distance to %s = %d", poi.getCenter(), dist);
                    if (dist < closestDistance) {
                        closest = poi;
                        closestDistance = dist;
                    }
                }
            }

            Poi selectedPoi = regionTracker.getSelectedPoi();
            if (closest != selectedPoi) {
                // An auto-selected POI is dropped when no neutral candidate is left or the nearest
                // one is beyond its own minimumPoiDistance.
                if ((closest == null) || (!inSameLocation(closest))) {
                    // no POI within distance: deselect the auto-selected one
                    if (autoSelected != null) {
                        // These are recorded before deselectPoi, because poiDeselected sets
                        // autoSelected to null.
                        lastAutoSelected = autoSelected;
                        lastAutoSelectedAt = System.currentTimeMillis();

                        regionTracker.deselectPoi();
                    }
                } else {
                    // Switch to the POI close by.
                    autoSelected = closest;
                    regionTracker.selectPoi(closest);
                    // Plays the sound unless this is the same POI that was auto-deselected less
                    // than 3000 ms ago. For example, a return to it 1200 ms after leaving stays
                    // silent, but one 4000 ms later notifies.
                    if ((lastAutoSelected != autoSelected) || (System.currentTimeMillis() - lastAutoSelectedAt > MIN_AUTOSELECT_NOTIFICATION_TIME)) {
                        soundPlayer.notifyPoi();
                    }
                }
            }
        }
    }

    /**
     * Tells if the POI layer shows the given POI.
     *
     * @param poi The POI to check.
     * @return True if the POI layer shows the POI.
     */
    private boolean isShown(Poi poi) {
        return this.poiLayer.isShown(poi);
    }

    /**
     * For example, priority 100 gives 2048 + 100 * 4096 / 200 = 4096. The multiplication comes
     * before the integer division, so little precision is lost.
     */
    private int minimumPoiDistance(Poi poi) {
		/*
		 * The minimal distance is 2048; it grows linearly with the priority,
		 * up to 6144 for a priority 200 POI.
		 */
        return 2048 + poi.getPriority() * 4096 / 200;
    }

    /**
     * True when a position is known and the distance to the POI is at most minimumPoiDistance for
     * that POI. Without a position, it is always false.
     */
    private boolean inSameLocation(Poi poi) {
        Pos myPos = positionTracker.getMyPosition();
        if (myPos != null) {
            int minDit = minimumPoiDistance(poi);
            int dist = poi.distanceTo(myPos);
            LOG.info("myPos=%s, poi=%d,%d-%dx%d, prio=%d, dist=%d, minDist=%d, same=%b",
                    myPos, poi.getBoxLeft(), poi.getBoxTop(), poi.getBoxWidth(), poi.getBoxHeight(), poi.getPriority(), dist, minDit, dist <= minDit);
            return dist <= minDit;
        } else {
            return false;
        }
    }

    /**
     * Fills the text, image, background and buttons for the selected POI. It is reached on
     * selection and on every state-store change.
     */
    private void showPoi() {
        Poi poi = regionTracker.getSelectedPoi();
        if (poi == null) {
            LOG.warn("warning: currentPoi==null in showPoi.");
            return;
        }

        PoiState poiState = poiStates.getPoiState(poi.getPoiId());
        boolean sameLocation = inSameLocation(poi);
        boolean unknown = (poiState == PoiState.NEUTRAL) || (poiState == PoiState.REJECTED);
        // A POI not yet accepted stays hidden as unknown, with no name, type, website or image,
        // while the user is away from it, unless the layer setting shows uncharted POIs.
        boolean uncharted = unknown && !sameLocation && !layerSettings.isShowUnchartedPoi();

        Resources res = getResources();
        String poiName = poi.getName();
        String poiTypeName = ResourcesUtil.getString(res, "poi_" + poi.getType());

        // first show to user what POI TYPE (lake, monument, ...)
        // if layer settings say so; otherwise leave blank
        if (uncharted) {
            this.poiName.setText(org.fenrenex.trailblazer.R.string.poi_unknown);
            this.poiType.setText("");
            // nothing of the last POI's website stays
            website = null;
            this.poiName.setPaintFlags(this.poiName.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            this.poiName.setTextColor(Color.BLACK);
        } else {
            this.poiType.setText(poiTypeName);

            // Without a name, the localized category string is shown in its place.
            if (poiName == null) {
                String poiCategory = ResourcesUtil.getString(res, "poi_" + poi.getCategory());
                this.poiName.setText(poiCategory);
            } else {
                this.poiName.setText(poiName);
            }

            Tags tags = poi.getTagSet();
            website = tags != null ? OsmSupport.getWebsite(tags, true) : null;
            if (website != null) {
                // add underline
                this.poiName.setPaintFlags(this.poiName.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                this.poiName.setTextColor(0xFF0000EE);
            } else {
                // remove underline;
                this.poiName.setPaintFlags(this.poiName.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                this.poiName.setTextColor(Color.BLACK);
            }
        }

        // A download for an earlier POI would put its photo here when it ends.
        Glide.with(getContext().getApplicationContext()).clear(poiImage);
        if (uncharted) {
            poiImage.setImageDrawable(null);
        } else {
            int imageWidth = poiImage.getWidth();
            int imageHeight = poiImage.getHeight();

            Drawable iconImg = poiRes.getDrawable(poi.getKind(), imageWidth, imageHeight);
            // Show POI image
            poiType.setVisibility(VISIBLE);
            // With flag 1 set, a photo is downloaded and the kind icon serves as the placeholder
            // until it arrives. Otherwise the icon is shown at once.
            if (poi.isFlagSet(1)) {
                downloadProgress.setVisibility(VISIBLE);
                String url = URL_PREFIX + poi.getPoiId();

                RequestOptions options = new RequestOptions()
                        .transform(new VignetteTransformation());

                LOG.info("loading POI image %s", poi.getPoiId());
                Glide.with(getContext().getApplicationContext())
                        .asBitmap()
                        .load(url)
                        .apply(new RequestOptions().placeholder(iconImg))
                        .apply(options)
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                LOG.warn("Glide.onLoadFailed", e);
                                downloadProgress.setVisibility(INVISIBLE);
                                // Returning true keeps Glide from passing the failure to the
                                // target, so the placeholder icon stays visible.
                                return true;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                LOG.info("Glide.onResourceReady!");
                                downloadProgress.setVisibility(INVISIBLE);
                                // The type label is hidden only if this POI is still selected. A
                                // late result for an earlier POI leaves the current label alone.
                                if (poi == regionTracker.getSelectedPoi()) {
                                    LOG.info("poi unchanged");
                                    poiType.setVisibility(GONE);
                                } else {
                                    LOG.info("new POI selected");
                                }
                                // Returning false lets Glide put the bitmap into poiImage.
                                return false;
                            }
                        })
                        .into(poiImage);
            } else {
                poiImage.setImageDrawable(iconImg);
                downloadProgress.setVisibility(INVISIBLE);
            }
        }

        // The background colour always follows the stored state, whether the POI is charted or
        // not.
        showPoiState(poiState, isShown(poi));

        // only allow user to interact with the POI if the distance is close
        if (sameLocation) {
            // Near the POI, a neutral one offers both buttons, a rejected one offers only accept,
            // and an accepted one offers neither. Away from it, both are hidden.
            acceptButton.setVisibility(poiState == PoiState.ACCEPTED ? INVISIBLE : VISIBLE);
            rejectButton.setVisibility(poiState == PoiState.NEUTRAL ? VISIBLE : INVISIBLE);
        } else {
            acceptButton.setVisibility(INVISIBLE);
            rejectButton.setVisibility(INVISIBLE);
        }
    }

    /**
     * Maps each state to its background drawable. Any other state value throws, so a new PoiState
     * constant needs a case here.
     */
    private void showPoiState(PoiState poiState, boolean shown) {
        int res = 0;
        switch (poiState) {
            case NEUTRAL:
                res = R.drawable.poi_background_gray;
                break;
            case ACCEPTED:
                res = R.drawable.poi_background_green;
                break;
            case REJECTED:
                res = R.drawable.poi_background_red;
                break;
            default:
                throw new RuntimeException(String.valueOf(poiState));
        }
        poiBackground.setBackgroundResource(res);
    }

    /**
     * Both this and rejectPoi rebuild the candidates, so the handled POI drops out and the next
     * nearest neutral one can be auto-selected.
     */
    private void acceptPoi() {
        Poi currentPoi = regionTracker.getSelectedPoi();
        if (currentPoi != null) {
            poiStates.setPoiState(currentPoi.getPoiId(), PoiState.ACCEPTED);
            findClosestNeutralPoiList();
        }
    }

    private void rejectPoi() {
        Poi currentPoi = regionTracker.getSelectedPoi();
        if (null != currentPoi) {
            poiStates.setPoiState(currentPoi.getPoiId(), PoiState.REJECTED);
            findClosestNeutralPoiList();
        }
    }

    private void poiSelected(Poi poi) {
        showPoi();
        showView();
    }

    /**
     * The panel is hidden before the auto-selection marker is cleared, so the next nearby POI
     * counts as a new auto-selection.
     */
    private void poiDeselected() {
        hideView();
        this.autoSelected = null;
    }

    /**
     * Visibility is changed only when it differs, which avoids redundant layout requests.
     */
    private void showView() {
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
        }
    }

    /**
     * Only a VISIBLE panel becomes GONE; an INVISIBLE one keeps that state.
     */
    private void hideView() {
        if (getVisibility() == VISIBLE) {
            setVisibility(GONE);
        }
    }

    private void openWebsite() {
        LOG.info("opening website: %s", website);
        if (website != null) {
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            String uriString = OsmSupport.toUri(website);

            // Only http and https URIs are opened. The toast names the POI only after
            // startActivity succeeds, and a device without a browser just logs a warning.
            if (uriString.startsWith("https://") || uriString.startsWith("http://")) {
                sendIntent.setData(Uri.parse(uriString));
                try {
                    Context ctx = getContext();
                    ctx.startActivity(sendIntent);
                    String text = ctx.getResources().getString(R.string.poi_opening_website, poiName.getText());
                    Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
                } catch (ActivityNotFoundException e) {
                    LOG.warn("cannot find activity for URL %s", uriString);
                }
            } else {
                LOG.warn("Unsupported url %s", uriString);
            }
        }
    }

}
