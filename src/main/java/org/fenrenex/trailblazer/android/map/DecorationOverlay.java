/*
 * Draws a transparent View over a GoogleMap showing the user's position marker, its accuracy
 * circle, a location-quality box, optional tracker timing text and, in debug move mode, a centered
 * target. setMyLocation stores the latest fix, updates the heading and stationary flag from a
 * one-minute history of accurate fixes, and requests a redraw; onDraw then projects that position
 * to screen coordinates through the map. Nothing is drawn until setGoogleMap has supplied a map,
 * and paints and drawables are created on the first draw after that. Accuracy limits, the unit
 * system and debug flags come from the shared TrailblazerState.
 */
package org.fenrenex.trailblazer.android.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.R;
import org.fenrenex.trailblazer.android.TrailblazerState;
import org.fenrenex.trailblazer.android.debug.TrackerInfo;
import org.fenrenex.trailblazer.android.settings.Settings;
import org.fenrenex.trailblazer.android.util.ResourcesUtil;
import org.fenrenex.trailblazer.geometry.Coordinates;

/**
 * Draws decorations on top of the map.
 * <p>
 * Draws my location and the accuracy of it.
 */
public class DecorationOverlay extends View {

    private static final G4ALogger LOG = G4ALogger.getLogger(DecorationOverlay.class, LogLevel.INFO);

    private static final int COLOR_ACCURACY_FILL = 0x224285F4;

    private static final int COLOR_ACCURACY_FILL_INVALID = 0x44F48528;

    private static final int COLOR_ACCURACY_STROKE = 0x664285F4;

    private static final int COLOR_ACCURACY_STROKE_INVALID = 0x88F48542;

    private static final int COLOR_ACCURACY_WARNING = 0xFFFF0000;

    private static final int COLOR_LOC_QUALITY_TEXT = 0xFF000000;

    private static final int COLOR_TRACKER_INFO = 0xFF000000;

    /**
     * Reused output array for Location.distanceBetween, which writes the distance in metres into
     * element 0.
     */
    private float[] distanceBetweenResult = new float[1];

    /**
     * Radius of the last fix in metres, as reported by Location.getAccuracy.
     */
    private float accuracy;

    /**
     * Marker rotation in degrees, set from the history average in calcBearing or directly by
     * setBearing.
     */
    private float bearing;

    /**
     * Selects the marker without a heading; it starts true, so the first draw shows no direction.
     */
    private boolean stationary;

    /**
     * Read only in drawLocationQuality; setting it does not request a redraw, so a change shows on
     * the next draw.
     */
    private boolean locationAvailable;

    /**
     * Null until the first fix and after clearMyLocation; while it is null, no marker, accuracy
     * circle or quality box is drawn.
     */
    private LatLng myLocation;

    private GoogleMap map;

    private RectF rect;

    private Paint accuracyFillPaint;

    private Paint accuracyStrokePaint;

    private Paint accuracyFillPaintInvalid;

    private Paint accuracyStrokePaintInvalid;

    private Drawable myLocationBearingDrawable;

    private Drawable myLocationStationaryDrawable;

    private Drawable targetRedDrawable;

    private Paint locQualityTextPaint;

    private Drawable locQualityBackground;

    private Paint trackerInfoPaint;

    private TrailblazerState state;

    private final Rect textBounds = new Rect();

    /**
     * Age limit in milliseconds for history entries, compared against differences of
     * Location.getTime values.
     */
    private static final long MAX_LOCATION_HISTORY = 60000;

    /**
     * Accurate fixes in arrival order, so the first entry is the oldest; the list is trimmed on
     * every new fix.
     */
    private List<Location> locationHistory = new ArrayList<Location>();

    public DecorationOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public DecorationOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DecorationOverlay(Context context) {
        super(context);
        init();
    }

    private void init() {
        this.state = TrailblazerState.getInstance();
        this.stationary = true;
    }

    public void setGoogleMap(GoogleMap map) {
        this.map = map;
    }

    /**
     * Converts the fix to a LatLng, keeps its accuracy and updates bearing and stationary state,
     * then invalidates so onDraw runs with the new values.
     */
    public void setMyLocation(Location location) {
        this.myLocation = new LatLng(location.getLatitude(), location.getLongitude());
        LOG.info("my location: %d,%d", Coordinates.lonToX(location.getLongitude()),
                Coordinates.latToY(location.getLatitude()));
        this.accuracy = location.getAccuracy();
        calcBearing(location);
        invalidate();
    }

    /**
     * Drops entries more than one minute older than the new fix, whether or not the new fix is
     * accepted; only fixes within the configured accuracy limit are added.
     */
    private void calcBearing(Location location) {
        LOG.info("received location: %s, accuracy: %f, min accuracy: %d", location, location.getAccuracy(),
                state.getSettings().getMinGpsAccuracy());

        long timestamp = location.getTime();

        Iterator<Location> it = locationHistory.iterator();
        while (it.hasNext()) {
            Location loc = it.next();
            if (timestamp - loc.getTime() > MAX_LOCATION_HISTORY) {
                it.remove();
            }
        }

        if (location.getAccuracy() <= state.getSettings().getMinGpsAccuracy()) {
            locationHistory.add(location);

            // The average skips the oldest entry and then halves with each further one, so newer
            // fixes weigh more: for remaining fixes a, b, c the result is a/4 + b/4 + c/2.
            double avgLat = 0;
            double avgLon = 0;
            Location oldestLocation = null;
            boolean first = true;
            for (Location l : locationHistory) {
                if (oldestLocation == null) {
                    // skip the oldest one
                    oldestLocation = l;
                } else {
                    if (first) {
                        first = false;
                        avgLat = l.getLatitude();
                        avgLon = l.getLongitude();
                    } else {
                        avgLat = (avgLat + l.getLatitude()) / 2;
                        avgLon = (avgLon + l.getLongitude()) / 2;
                    }
                }
            }

            Location avgLocation = new Location("dummy");
            avgLocation.setLatitude(avgLat);
            avgLocation.setLongitude(avgLon);

            // distanceTo returns metres, so this threshold is half a metre. A single fix has no
            // average to move away from.
            this.stationary = locationHistory.size() <= 1 || avgLocation.distanceTo(location) < 0.5f;

            // The heading points from the recent average towards the new fix.
            this.bearing = avgLocation.bearingTo(location);

            LOG.info("avgLocation: %s, location: %s, bearing: %f, stationary: %b", avgLocation, location, bearing,
                    stationary);
        } else if (locationHistory.size() <= 1) {
            // An inaccurate fix forces the stationary marker only while the history holds at most
            // one fix; otherwise bearing and stationary keep their previous values.
            stationary = true;
        }
    }

    public void setLocationAvailable(boolean locationAvailable) {
        this.locationAvailable = locationAvailable;
    }

    /**
     * Replaces the computed bearing until the next accepted fix recomputes it.
     */
    public void setBearing(float bearing) {
        this.bearing = bearing;
        invalidate();
    }

    public void clearMyLocation() {
        myLocation = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Without a map there is no projection, so nothing is drawn and the paints stay uncreated.
        if (map == null) {
            return;
        }

        // accuracyStrokePaint serves as the sign that lazy setup has run, and all paints and
        // drawables below are created together.
        if (accuracyStrokePaint == null) {

            // init paints
            accuracyStrokePaint = new Paint();
            accuracyStrokePaint.setStyle(Paint.Style.STROKE);
            accuracyStrokePaint.setColor(COLOR_ACCURACY_STROKE);

            accuracyFillPaint = new Paint();
            accuracyFillPaint.setStyle(Paint.Style.FILL);
            accuracyFillPaint.setColor(COLOR_ACCURACY_FILL);

            accuracyStrokePaintInvalid = new Paint();
            accuracyStrokePaintInvalid.setStyle(Paint.Style.STROKE);
            accuracyStrokePaintInvalid.setColor(COLOR_ACCURACY_STROKE_INVALID);

            accuracyFillPaintInvalid = new Paint();
            accuracyFillPaintInvalid.setStyle(Paint.Style.FILL);
            accuracyFillPaintInvalid.setColor(COLOR_ACCURACY_FILL_INVALID);

            trackerInfoPaint = new Paint();
            trackerInfoPaint.setColor(COLOR_TRACKER_INFO);
            trackerInfoPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
            trackerInfoPaint.setAntiAlias(true);
            trackerInfoPaint.setTextSize(ResourcesUtil.dpToPx(getContext(), 12));

            rect = new RectF();

            Context context = getContext();
            myLocationBearingDrawable = ContextCompat.getDrawable(context, R.drawable.my_location_marker_arrow);
            myLocationStationaryDrawable = ContextCompat.getDrawable(context, R.drawable.my_location_no_bearing_marker);
            targetRedDrawable = ContextCompat.getDrawable(context, R.drawable.target_red);

            locQualityTextPaint = new Paint();
            locQualityTextPaint.setColor(COLOR_LOC_QUALITY_TEXT);
            locQualityTextPaint.setAntiAlias(true);
            locQualityTextPaint.setTextSize(ResourcesUtil.dpToPx(getContext(), 14));

            // mutate gives this drawable its own state, so the color set in drawLocationQuality
            // does not change other users of the same resource.
            locQualityBackground = ContextCompat.getDrawable(context, R.drawable.round_rect_border).mutate();
        }

        // The accuracy circle is drawn before the marker so the marker sits on top.
        if (myLocation != null) {

            // where on screen?
            Point point = map.getProjection().toScreenLocation(myLocation);

            // draw accuracy, draw point
            drawAccuracy(canvas, point, accuracy);
            drawMyLocation(canvas, point);
        }

        drawTrackerInfo(canvas);
        drawLocationQuality(canvas);

        drawTarget(canvas);
    }

    private void showError(String string) {
        LOG.err(string);
    }

    /**
     * Derives pixels per metre from the ground distance across the view's horizontal center line.
     * Example: 1080 px spanning 540 m gives 2 px/m, so 20 m accuracy becomes a 40 px radius. Fixes
     * less accurate than the configured limit use the invalid paints, and the fill is drawn before
     * the stroke so the outline stays visible.
     */
    private void drawAccuracy(Canvas canvas, Point point, float accuracy) {
        // calculate the pixels for the accuracy

        Projection projection = map.getProjection();
        int screenWidth = getWidth();
        int centerY = getHeight() / 2;

        Point pLeft = new Point(0, centerY);
        Point pRight = new Point(screenWidth, centerY);

        LatLng left = projection.fromScreenLocation(pLeft);
        LatLng right = projection.fromScreenLocation(pRight);
        Location.distanceBetween(left.latitude, left.longitude, right.latitude, right.longitude, distanceBetweenResult);

        float coveredMeters = distanceBetweenResult[0];
        float mapScale = screenWidth / coveredMeters;

        // compute the radius on screen 
        int accuracyRadius = (int) (accuracy * mapScale);

        int l = point.x - accuracyRadius;
        int t = point.y - accuracyRadius;
        int r = point.x + accuracyRadius;
        int b = point.y + accuracyRadius;

        boolean invalid = (accuracy > state.getSettings().getMinGpsAccuracy());

        drawOval(canvas, l, t, r, b, invalid ? accuracyFillPaintInvalid : accuracyFillPaint);
        drawOval(canvas, l, t, r, b, invalid ? accuracyStrokePaintInvalid : accuracyStrokePaint);
    }

    /**
     * Reuses the single RectF created in onDraw rather than allocating one per call.
     */
    private void drawOval(Canvas canvas, int l, int t, int r, int b, Paint paint) {
        rect.left = l;
        rect.top = t;
        rect.right = r;
        rect.bottom = b;
        canvas.drawOval(rect, paint);
    }

    private void drawMyLocation(Canvas canvas, Point point) {
        if (myLocation != null) {

            // draw different marker, depending on mode
            Drawable marker = stationary ? myLocationStationaryDrawable : myLocationBearingDrawable;

            int l = point.x;
            int t = point.y;

            // The bounds are centered on the point, and using w - w/2 for the far side keeps the
            // full width for odd sizes: w = 25 gives l - 12 to l + 13.
            int w = marker.getIntrinsicWidth();
            int h = marker.getIntrinsicHeight();

            // set bounds to draw into

            marker.setBounds(l - (w / 2), t - (h / 2), l + w - (w / 2), t + h - (h / 2));

            if (stationary) {
                marker.draw(canvas);
            } else {
                // rotate, then draw
                canvas.save();
                // Rotation is about the marker center by bearing degrees; save and restore confine
                // it to this marker.
                canvas.rotate(bearing, l, t);
                marker.draw(canvas);
                canvas.restore();
            }
        }
    }

    /**
     * Centers the target drawable on the view, only while the position tracker is in debug move
     * mode.
     */
    private void drawTarget(Canvas canvas) {
        if (state.getPositionTracker().isDebugMoveMode()) {
            int w = targetRedDrawable.getIntrinsicWidth();
            int h = targetRedDrawable.getIntrinsicHeight();

            int l = (getWidth() - w) / 2;
            int t = (getHeight() - h) / 2;

            targetRedDrawable.setBounds(l, t, l + w, t + h);
            targetRedDrawable.draw(canvas);
        }
    }

    /**
     * When enabled, draws four lines with baselines at one to four times the font spacing and a
     * left margin of half a spacing.
     */
    private void drawTrackerInfo(Canvas canvas) {
        TrackerInfo info = state.getTrackerInfo();

        if (info.isShowing()) {
            float textHeight = trackerInfoPaint.getFontSpacing();
            float left = textHeight / 2;

            long ts = System.currentTimeMillis();

            String trackerInterval = String.format(Locale.US, "%.1f sec", info.getInterval() / 1000f);
            canvas.drawText("Tracker interval:     " + trackerInterval, left, textHeight, trackerInfoPaint);
            canvas.drawText("Last tracker update:  " + elapsed(info.getLastTrackerInfo(), ts), left, 2 * textHeight, trackerInfoPaint);
            canvas.drawText("Last location update: " + elapsed(info.getLastLocUpdate(), ts), left, 3 * textHeight, trackerInfoPaint);
            canvas.drawText("Last world change:    " + elapsed(info.getLastWorldChange(), ts), left, 4 * textHeight, trackerInfoPaint);
        }
    }

    /**
     * Zero means the event never happened and prints a dash. Otherwise the age is rounded to whole
     * seconds after adding one millisecond; for example, 1499 ms becomes 1500 ms and rounds to 2
     * secs.
     */
    private String elapsed(long value, long ts) {
        if (value == 0) {
            return "-";
        }

        return String.format(Locale.US, "%d secs", Math.round((ts - value + 1) / 1000f));
    }


    /**
     * Shown when there is a position and either the setting is on, the accuracy is worse than the
     * limit, or location is unavailable. Those conditions pick the unavailable, halted or ok text,
     * in that order of priority.
     */
    private void drawLocationQuality(Canvas canvas) {
        Settings settings = state.getSettings();
        boolean show = myLocation != null && 
                       (settings.showLocationQuality() || accuracy > settings.getMinGpsAccuracy() || !locationAvailable);

        if (show) {
            int height = (int) locQualityTextPaint.getFontSpacing();

            String accStr = settings.getUnitSystem().formatLengthShort(getContext(), accuracy);

            int maxAccuracy = settings.getMinGpsAccuracy();

            Resources resources = getResources();
            String text;
            if (!locationAvailable) {
                text = resources.getString(R.string.location_quality_unavailable);
            } else if (accuracy > maxAccuracy) {
                text = resources.getString(R.string.location_quality_halted, accStr);
            } else {
                text = resources.getString(R.string.location_quality_ok, accStr);
            }

            // The box is one line height wider than the text, giving half a line of padding on
            // each side. It is centered horizontally, 1.3 lines tall and half a line from the top.
            int boxWidth = height + (int) locQualityTextPaint.measureText(text);
            int l = (canvas.getWidth() - boxWidth) / 2;
            int boxHeight = (int) (1.3f * height);
            int t = height / 2;

            Drawable d = locQualityBackground;

            int c;
            if (!locationAvailable) {
                c = 0xFFFF0000; // red
            } else {
                // Example with a 30 m limit: below 20.01 m is green, from there up to 30 m is
                // yellow, and above 30 m is red.
                if (accuracy < 0.667 * maxAccuracy) {
                    c = 0xFF66FF66; // green
                } else if (accuracy > maxAccuracy) {
                    c = 0xFFFF3333; // red
                } else {
                    c = 0xFFFFFF66; // yellow
                }
            }

            ResourcesUtil.setDrawableColor(d, c);

            d.setBounds(l, t, l + boxWidth, t + boxHeight);

            d.draw(canvas);

            // drawText takes a baseline, so subtracting the text bounds' center from the box
            // center centers the glyphs in the box.
            int x = l + boxWidth / 2;
            int y = t + boxHeight / 2 + 1;
            locQualityTextPaint.getTextBounds(text, 0, text.length(), textBounds);
            canvas.drawText(text, x - textBounds.exactCenterX(), y - textBounds.exactCenterY(), locQualityTextPaint);
        }
    }

}
