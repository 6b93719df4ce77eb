/*
 * Draws POI markers for the active region on the map canvas and records where each marker landed,
 * so taps can be hit-tested. It also shows a direction arrow toward the nearest POI still in
 * NEUTRAL state. The constructor takes shared trackers and stores from TrailblazerState and
 * subscribes to selection, POI-state, layer-setting and position changes; each of these
 * invalidates the parent view so draw runs again. draw rebuilds poiRects and closestUnknown on
 * every pass and mapClick reads them, so hit-testing follows the most recent frame. Tapping the
 * arrow's marker offers to mark that POI REJECTED, and tapping overlapping markers cycles the
 * selection through them.
 */
package org.fenrenex.trailblazer.android.poi;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.R;
import org.fenrenex.trailblazer.android.TrailblazerState;
import org.fenrenex.trailblazer.android.layer.LayerSettings;
import org.fenrenex.trailblazer.android.location.PositionTracker;
import org.fenrenex.trailblazer.android.map.MapLayer;
import org.fenrenex.trailblazer.android.region.RegionTracker;
import org.fenrenex.trailblazer.android.region.RegionTrackerAdapter;
import org.fenrenex.trailblazer.android.settings.Settings;
import org.fenrenex.trailblazer.android.util.ResourcesUtil;
import org.fenrenex.trailblazer.android.util.TrailblazerDialog;
import org.fenrenex.trailblazer.geometry.Coordinates;
import org.fenrenex.trailblazer.geometry.Pos;
import org.fenrenex.trailblazer.poi.Poi;
import org.fenrenex.trailblazer.poi.PoiState;
import org.fenrenex.trailblazer.poi.PoiStateStore;
import org.fenrenex.trailblazer.region.Region;
import org.fenrenex.trailblazer.worldmap.WorldMap;

public class PoiLayer implements MapLayer {

    private PositionTracker positionTracker;

    private G4ALogger LOG = G4ALogger.getLogger(PoiLayer.class, LogLevel.INFO);

    private WorldMap worldMap;

    private RegionTracker regionTracker;

    private LayerSettings layerSettings;

    private Drawable markerInvisible;

    private Drawable markerNeutral;

    private Drawable markerAccepted;

    private Drawable markerRejected;

    private Drawable markerSelected;

    private View parent;

    private PoiView poiView;

    private PoiResources poiRes;

    private Activity activity;

    private PoiStateStore poiStates;

    private String selectedPoiType;

    private Drawable arrow;

    private Paint distancePaint;

    /**
     * Nearest NEUTRAL POI to the user's position found in the last draw, or null; mapClick checks
     * it before trusting closestUnknownRect.
     */
    private Poi closestUnknown;

    /**
     * Font metrics of distancePaint, refreshed only when its text size changes.
     */
    private Paint.FontMetrics metrics;

    private Rect numberBounds;

    private Rect unitBounds;

    private Paint poiTypePaint;

    private Settings settings;

    /**
     * Screen rectangle of the marker drawn over the arrow in the last draw, stored as left, top,
     * width and height.
     */
    private org.fenrenex.trailblazer.geometry.Rect closestUnknownRect;

    /**
     * Rectangles of markers actually painted in the last pass, in draw order; the selected POI can
     * appear twice because draw paints it again after the loop.
     */
    private List<Pair<Poi, org.fenrenex.trailblazer.geometry.Rect>> poiRects;

    /**
     * Inflates the detail view without attaching it (addPoiView does that) and wires listeners so
     * that selection, POI-state, layer-setting and position changes all repaint the parent.
     */
    public PoiLayer(Activity activity, FrameLayout parent) {
        this.activity = activity;
        this.parent = parent;
        poiView = (PoiView)activity.getLayoutInflater().inflate(R.layout.view_poi, null);
        poiView.init(this.activity, this);

        TrailblazerState state = TrailblazerState.getInstance();
        this.worldMap = state.getWorldMap();
        this.regionTracker = state.getRegionTracker();
        regionTracker.subscribe(new RegionTrackerAdapter() {
            @Override
            public void poiSelected(Poi poi) {
                PoiLayer.this.poiSelected(poi);
            }

            @Override
            public void poiDeselected() {
                PoiLayer.this.poiDeselected();
            }
        });

        this.poiStates = state.getPoiStateStore();
        poiStates.subscribe(() -> PoiLayer.this.parent.invalidate());
        this.layerSettings = state.getLayerSettings();
        layerSettings.subscribe(() -> PoiLayer.this.parent.invalidate());

        this.settings = state.getSettings();

        this.poiRes = state.getPoiResources();

        this.positionTracker = state.getPositionTracker();
        positionTracker.subscribe(new PositionTracker.Listener() {
            @Override
            public void myPositionChanged(Pos position) {
                PoiLayer.this.parent.invalidate();
            }

            // Sector changes trigger no repaint here.
            @Override
            public void mySectorChanged(Pos position) {
            }
        });

        markerInvisible = ContextCompat.getDrawable(activity, R.drawable.marker_gray);
        markerNeutral = ContextCompat.getDrawable(activity, R.drawable.marker_blue);
        markerAccepted = ContextCompat.getDrawable(activity, R.drawable.marker_green);
        markerRejected = ContextCompat.getDrawable(activity, R.drawable.marker_red);
        markerSelected = ContextCompat.getDrawable(activity, R.drawable.marker_selected);
        arrow = ContextCompat.getDrawable(activity, R.drawable.arrow);
        distancePaint = new Paint();
        distancePaint.setAntiAlias(true);
        distancePaint.setColor(0xff000000);
        metrics = new Paint.FontMetrics();
        numberBounds = new Rect();
        unitBounds = new Rect();

        poiTypePaint = new Paint();
        poiTypePaint.setAntiAlias(true);
        poiTypePaint.setColor(0xff000000);
        // POI type labels use 12dp text, converted to pixels for this display.
        poiTypePaint.setTextSize(ResourcesUtil.dpToPx(activity, 12));

        closestUnknownRect = new org.fenrenex.trailblazer.geometry.Rect();
        poiRects = new ArrayList<>();

    }

    /**
     * Adds the detail view to the given container, hidden, with a 5dp top-left margin; the margin
     * is computed from the constructor's parent context, not from this argument.
     */
    public void addPoiView(FrameLayout parent) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        lp.leftMargin = lp.topMargin = ResourcesUtil.dpToPx(this.parent.getContext(), 5);
        poiView.setVisibility(View.GONE);
        parent.addView(poiView, lp);
    }

    /**
     * A POI enters drawPoi when it is ACCEPTED, when isShown passes, or when uncharted POIs are
     * enabled; drawPoi can still skip it if its state's toggle is off.
     */
    @Override
    public void draw(Canvas canvas,
                     int zoom,
                     int originX, int originY,
                     int scaleDivX, int scaleDivY,
                     int offsetX, int offsetY,
                     int scaleMulX, int scaleMulY) {

        // Returning here leaves poiRects and closestUnknown as the previous pass left them.
        if (!regionTracker.isActiveRegion()) {
            return;
        }
        System.currentTimeMillis();
        // Cleared each pass so taps only match markers painted in this frame.
        poiRects.clear();
        int clipWidth = canvas.getWidth();
        int clipHeight = canvas.getHeight();
        int resolution = regionTracker.getActiveRegion().getResolution();
        closestUnknown = null;
        Pos myPos = positionTracker.getMyPosition();
        // Starts at MAX_VALUE so any real distance replaces it.
        int closestDistance = Integer.MAX_VALUE;
        for (Poi poi: regionTracker.getPoiList()) {
            boolean isShown = isShown(poi);
            PoiState poiState = poiStates.getPoiState(poi.getPoiId());
            if (poiState == PoiState.ACCEPTED || isShown || layerSettings.isShowUnchartedPoi()) {
                drawPoi(canvas,
                        originX, originY, scaleDivX, scaleDivY, offsetX, offsetY, scaleMulX, scaleMulY,
                        clipWidth, clipHeight, resolution, poi, isShown);
            }
            // The nearest-POI search covers NEUTRAL POIs regardless of visibility and needs a
            // known position; the distance stays in Poi.distanceTo units until
            // showClosestUnknownDistance converts it to meters.
            if (myPos != null && poiState == PoiState.NEUTRAL) {
                int distance = poi.distanceTo(myPos);
                if (distance < closestDistance) {
                    closestUnknown = poi;
                    closestDistance = distance;
                }
            }
        }

        // Painted a second time so the selection overlay lies above neighbouring markers.
        Poi selectedPoi = regionTracker.getSelectedPoi();
        if (selectedPoi != null) {
            drawPoi(canvas,
                    originX, originY, scaleDivX, scaleDivY, offsetX, offsetY, scaleMulX, scaleMulY,
                    clipWidth, clipHeight, resolution, selectedPoi, isShown(selectedPoi));
        }

        if (closestUnknown != null) {
            drawClosestUnknown(canvas, closestUnknown, closestDistance);
        }
    }

    /**
     * A POI counts as shown only when it is discovered at the active region's resolution and the
     * layer toggle for its state is on; an unexpected state throws.
     */
    public boolean isShown(Poi poi) {
        if (!isDiscovered(poi))
            return false;
        PoiState state = poiStates.getPoiState(poi.getPoiId());
        switch (state) {
            case NEUTRAL:
                return layerSettings.isShowUncoveredPoi();
            case ACCEPTED:
                return layerSettings.isShowAcceptedPoi();
            case REJECTED:
                return layerSettings.isShowRejectedPoi();
            default:
                throw new RuntimeException(String.valueOf(state));
        }
    }

    private boolean isDiscovered(Poi poi) {
        Region region = regionTracker.getActiveRegion();
        if (region == null) {
            // no active region yet
            return false;
        }
        int resolution = region.getResolution();
        return poi.isDiscovered(worldMap, resolution);
    }

    /**
     * Chooses a marker from state and toggles, projects the centre of the POI's box to screen, and
     * paints the marker, an optional icon and the selection overlay when it overlaps the canvas.
     */
    private void drawPoi(Canvas canvas,
                         int originX, int originY,
                         int scaleDivX, int scaleDivY,
                         long offsetX, long offsetY,
                         int scaleMulX, int scaleMulY,
                         int clipWidth, int clipHeight,
                         int resolution, Poi poi, boolean isShown) {
        Drawable marker = null;
        PoiState state = poiStates.getPoiState(poi.getPoiId());
        switch (state) {
            case NEUTRAL:
                // A NEUTRAL POI that is not shown gets the gray marker when uncharted POIs are
                // enabled, otherwise the blue one if uncovered POIs are enabled. Example:
                // undiscovered with uncharted on gives gray; discovered with uncovered on gives
                // blue.
                if (!isShown && layerSettings.isShowUnchartedPoi())
                    marker = markerInvisible;
                else if (layerSettings.isShowUncoveredPoi())
                    marker = markerNeutral;
                break;
            case ACCEPTED:
                if (layerSettings.isShowAcceptedPoi())
                    marker = markerAccepted;
                break;
            case REJECTED:
                if (layerSettings.isShowRejectedPoi())
                    marker = markerRejected;
                break;
            default:
                throw new RuntimeException(String.valueOf(state));
        }
        // No marker means the state's toggle is off, so the POI is neither painted nor clickable.
        if (marker == null)
            return;

        int centerX = poi.getBoxLeft() + poi.getBoxWidth()/2;
        int centerY = poi.getBoxTop() + poi.getBoxHeight()/2;
        int markerAnchorX = originX;

        // The horizontal offset from the origin wraps at the world width, so POIs past the seam
        // land to the right. Example with width W: centerX=10 and originX=W-5 give (10-W+5+W)%W =
        // 15.
        int positionX = ((centerX - markerAnchorX + Coordinates.WORLD_WIDTH) % Coordinates.WORLD_WIDTH);
        // Scaling is done in long arithmetic before dividing so the product cannot overflow int. y
        // is pushed 4dp lower, and the marker's bottom edge sits at y.
        int x = (int)(offsetX+(long)positionX*scaleMulX/scaleDivX);
        int y = (int)(offsetY+((long)(centerY-originY)*scaleMulY/scaleDivY)) + ResourcesUtil.dpToPx(parent.getContext(), 4);

        int width = marker.getIntrinsicWidth();
        int height = marker.getIntrinsicHeight();

        // Anchored at bottom-centre: centred horizontally on x and extending upward from y.
        int left = x-width/2;
        int top = y-height;
        int right = left+width;
        int bottom = y;
        // Markers lying wholly outside the canvas are skipped and not recorded.
        if (right >= 0
                && left < clipWidth
                && bottom >= 0
                && top <= clipHeight) {
            marker.setBounds(left, top, right, bottom);
            marker.draw(canvas);

            // The kind icon is drawn over accepted markers and over any POI not currently shown.
            if (state == PoiState.ACCEPTED || !isShown) {
                // The icon is a square 3/4 of the marker width, centred in the top 4/5 of the
                // marker. Example: a 40x50 marker gives iw=30, ih=40 and icon top = top+5.
                int iw = width*3/4;
                int ih = height*4/5;
                int iconY = top+(ih-iw)/2;
                Drawable icon = poiRes.getDrawable(poi.getKind(), iw, iw);
                icon.setBounds(x-iw/2, iconY, x+iw/2, iconY+iw);
                icon.draw(canvas);
            }

            Poi selectedPoi = regionTracker.getSelectedPoi();
            // Identity comparison: the overlay goes only on the same Poi instance the tracker
            // holds.
            if (poi == selectedPoi) {
                LOG.debug("poi: %s, selected: %s", poi, selectedPoi);
                marker = markerSelected;
                marker.setBounds(left, top, right, bottom);
                marker.draw(canvas);
            }
            // Uses the same left, top, width, height layout as closestUnknownRect.
            poiRects.add(new Pair<>(poi, new org.fenrenex.trailblazer.geometry.Rect(left, top, right-left, bottom-top)));
        }
    }

    /**
     * Returns true when the tap was consumed. The arrow's marker takes priority; otherwise every
     * recorded marker rectangle containing the point counts as a hit.
     */
    public boolean mapClick(LatLng clickedPos, Point pos) {
        LOG.info("PoiLayer.mapClick: %s", pos);
        if (closestUnknown != null && closestUnknownRect.contains(pos.x, pos.y, Integer.MAX_VALUE, Integer.MAX_VALUE)) {
            showRejectPoiDialog(closestUnknown);
            return true;
        }
        List<Poi> clickedPois = new ArrayList<>();
        for (Pair<Poi, org.fenrenex.trailblazer.geometry.Rect> poiRect: poiRects) {
            org.fenrenex.trailblazer.geometry.Rect rect = poiRect.second;
            LOG.info("checking %s against poi rect %s", pos, rect);
            if (rect.contains(pos.x, pos.y, Integer.MAX_VALUE, Integer.MAX_VALUE)) {
                clickedPois.add(poiRect.first);
            }
        }
        if (!clickedPois.isEmpty()) {
            // cycle through the overlapping POIs
            Poi selectedPoi = regionTracker.getSelectedPoi();
            // Selection steps backwards through overlapping hits, wrapping to the last. Example
            // with hits [A,B,C]: nothing selected gives C, then C gives B, B gives A, and A gives
            // C. A selection outside the hits makes indexOf -1, so the index -2 wraps to the last.
            int index = clickedPois.size()-1;
            if (selectedPoi != null) {
                index = clickedPois.indexOf(selectedPoi)-1;
                if (index < 0) {
                    index = clickedPois.size()-1;
                }
            }
            regionTracker.selectPoi(clickedPois.get(index));
            return true;
        }
        // A tap on empty map clears any selection but still reports the tap as not consumed.
        if (regionTracker.getSelectedPoi() != null)
            regionTracker.deselectPoi();
        return false;
    }

    private void showRejectPoiDialog(final Poi poi) {
        TrailblazerDialog dialog = new TrailblazerDialog(activity);
        dialog.setTitle(R.string.reject_poi_title);
        dialog.setMessage(R.string.reject_poi_message);
        dialog.setIcon(ContextCompat.getDrawable(activity, R.drawable.reject));
        dialog.setPositive(R.string.reject_poi_accept);
        dialog.setNegative(R.string.reject_poi_cancel);
        // Only the positive button changes state; the store's subscription then repaints the
        // layer.
        dialog.setDialogOnClickListener((dialogInterface, w) -> {
            if (w == DialogInterface.BUTTON_POSITIVE) {
                poiStates.setPoiState(poi.getPoiId(), PoiState.REJECTED);
            }
        });
        dialog.show();
    }

    private void poiSelected(Poi poi) {
        // The label comes from a string resource named poi_ plus the POI type.
        selectedPoiType = ResourcesUtil.getString(activity.getResources(),"poi_" + poi.getType());
        LOG.info("POI %s (%d) selected, type=%s",
                poi.getPoiId(), System.identityHashCode(poi), selectedPoiType);
        parent.invalidate();
    }

    private void poiDeselected() {
        LOG.info("poiDeselected");
        selectedPoiType = null;
        parent.invalidate();
    }

    /**
     * Draws an arrow in the top-right corner rotated toward the POI, puts the gray marker and the
     * distance text over it, and records the marker's rectangle for mapClick. draw calls it only
     * after finding a POI with a known position.
     */
    private void drawClosestUnknown(Canvas canvas, Poi poi, int poiDistance) {
        LOG.debug("drawClosestUnknown to %s, distance: %d", poi, poiDistance);
        System.currentTimeMillis();
        int clipWidth = canvas.getWidth();

        // compute angle of arrow
        Pos myPos = positionTracker.getMyPosition();
        Pos poiPos = poi.getCenter();
        int dx = poiPos.getX() - myPos.getX();
        int dy = poiPos.getY() - myPos.getY();
        // Example: dx=0, dy>0 gives atan2=0 and a rotation of 180 degrees; dx>0, dy=0 gives 90.
        float degrees = 180f-(float)Math.toDegrees(Math.atan2(dx, dy));
        int width = arrow.getIntrinsicWidth();
        int height = arrow.getIntrinsicHeight();
        // A tenth of the arrow width, e.g. 10px for a 100px arrow.
        int margin = width/10;
        LOG.debug("size: %dx%d, margin=%d", width, height, margin);
        // top right corner
        int arrowLeft = clipWidth-margin-width;
        int arrowTop = margin;
        arrow.setBounds(arrowLeft, arrowTop, arrowLeft+width, arrowTop+height);
        int cx = arrowLeft+width/2;
        int cy = arrowTop+height/2;
        // save and restore confine the rotation to the arrow, so the marker and text after it stay
        // unrotated.
        canvas.save();
        canvas.rotate(degrees, cx, cy);
        arrow.draw(canvas);
        canvas.restore();
        Drawable marker = markerInvisible;
        int markerWidth = marker.getIntrinsicWidth();
        int markerHeight = marker.getIntrinsicHeight();
        int markerLeft = cx-markerWidth/2;
        int markerTop = cy-markerHeight/2;
        marker.setBounds(markerLeft, markerTop, markerLeft+markerWidth, markerTop+markerHeight);
        marker.draw(canvas);
        closestUnknownRect.set(markerLeft, markerTop, markerWidth, markerHeight);

        showClosestUnknownDistance(canvas, poiDistance, poiPos, markerWidth, markerHeight, markerLeft, markerTop);
    }

    private void showClosestUnknownDistance(Canvas canvas, int poiDistance, Pos poiPos, int markerWidth, int markerHeight, int markerLeft, int markerTop) {
        // Converts using the POI's y coordinate, then formats in the user's unit system.
        int poiDistanceMeters = Coordinates.toMeters(poiPos.getY(), poiDistance);
        String distanceText = settings.getUnitSystem().formatLengthShort(poiView.getContext(), poiDistanceMeters);
        // The formatted text must hold a space between number and unit; without one, indexOf gives
        // -1 and substring throws.
        int pos = distanceText.indexOf(' ');
        String distanceNumber = distanceText.substring(0, pos);
        String unitText = distanceText.substring(pos+1);

        // adjust factor if sizes change
        float TEXT_SIZE = 0.3f;
        // Text size is 30% of the marker height, e.g. 18px for a 60px marker, and metrics are
        // refetched only when that size changes.
        if (TEXT_SIZE*markerHeight != distancePaint.getTextSize()) {
            distancePaint.setTextSize(TEXT_SIZE*markerHeight);
            distancePaint.getFontMetrics(metrics);
        }
        distancePaint.getTextBounds(distanceNumber, 0, distanceNumber.length(), numberBounds);
        distancePaint.getTextBounds(unitText, 0, unitText.length(), unitBounds);
        // Line height is taken from the ascent alone.
        int fontHeight = (int) -metrics.ascent;

        // Centres the two lines in the top 4/5 of the marker. Example: markerHeight 50 and
        // fontHeight 12 give freeHeight 40 and textTop = markerTop+8, with the number's baseline
        // at +20 and the unit's at +32.
        int freeHeight = markerHeight*4/5;
        int textTop = markerTop + (freeHeight - fontHeight*2)/2;
        int numberLeft = markerLeft+(markerWidth-numberBounds.width())/2 - 1;
        int textBottom = textTop+fontHeight;
        int textLeft = markerLeft+(markerWidth-unitBounds.width()) / 2;
        canvas.drawText(distanceNumber, numberLeft, textBottom, distancePaint);
        canvas.drawText(unitText, textLeft, textBottom+fontHeight, distancePaint);
    }
}
