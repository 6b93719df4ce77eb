package org.fenrenex.trailblazer.android.poi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.R;
import org.fenrenex.trailblazer.achievements.AchievementStore;
import org.fenrenex.trailblazer.achievements.MedalColor;
import org.fenrenex.trailblazer.android.TrailblazerState;
import org.fenrenex.trailblazer.android.region.RegionTracker;
import org.fenrenex.trailblazer.android.region.RegionTrackerAdapter;
import org.fenrenex.trailblazer.android.util.ResourcesUtil;
import org.fenrenex.trailblazer.region.Region;

/**
 * A horizontal bar showing the POI progress of the active region: the accepted POIs, the
 * POIs that are not rejected and the rejected POIs, each in its own color. Ribbons for the
 * bronze, silver and gold medals are drawn on top of the bar.
 */
public class PoiProgressBar extends View {

    /** The log */
    private static final G4ALogger LOG = G4ALogger.getLogger(PoiProgressBar.class,
            LogLevel.WARN);

    /** Paint for the accepted (accomplished) portion */
    private Paint acceptedPaint;

    /** Paint for the rejected portion */
    private Paint rejectedPaint;

    /** Paint for the invisible portion */
    private Paint invisiblePaint;

    /** Border paint */
    private Paint outlinePaint;

    /** Shared state */
    private TrailblazerState state;

    /** Shared bounds for drawing. */
    private Rect bounds = new Rect();

    /** Medal bounds in screen coordinates, updated while drawing. */
    private Rect[] medalBounds = new Rect[] {
            new Rect(),
            new Rect(),
            new Rect()
    };

    /** Cached screen location, updated in onDraw. */
    private int[] screenLocation = new int[2];

    /** Whether bronze medal is reached */
    private boolean medalBronze;

    /** Whether silver medal is reached */
    private boolean medalSilver;

    /** Whether gold medal is reached */
    private boolean medalGold;

    /** Width of border */
    private float borderWidth;

    /** Drawable for a gold ribbon */
    private Drawable ribbonGoldDrawable;

    /** Drawable for a silver ribbon */
    private Drawable ribbonSilverDrawable;

    /** Drawable for a bronze ribbon */
    private Drawable ribbonBronzeDrawable;

    /** Drawable for disabled ribbons */
    private Drawable ribbonDisabledDrawable;

    /**
     * Passes the platform's horizontal progress bar style as the default style attribute, as the
     * superclass would otherwise get none.
     */
    public PoiProgressBar(Context context) {
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        init();
    }

    public PoiProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PoiProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Subscribes to both the region tracker and the POI state store, so the medal flags are
     * recomputed when the active region, the world or the set of visited POIs changes.
     */
    private void init() {
        Context context = getContext();
        // get the trailblazer state
        state = TrailblazerState.getInstance();

        // observe the region tracker to check for region changes
        state.getRegionTracker().subscribe(new RegionTrackerAdapter() {
            @Override
            public void activeRegionChanged() {
                updateMedals();
            }

            @Override
            public void activeRegionCleared() {
                updateMedals();
            }

            @Override
            public void worldChanged(RegionTracker regionTracker) {
                updateMedals();
            }
        });

        // whenever the poiStateStore changes since the number of visited POIs might change
        state.getPoiStateStore().subscribe(this::updateMedals);

        // Paint for accepted pois
        acceptedPaint = new Paint();
        acceptedPaint.setStyle(Paint.Style.FILL);
        acceptedPaint.setColor(ContextCompat.getColor(context, R.color.poi_accepted));

        // Paint for invisible pois
        invisiblePaint = new Paint();
        invisiblePaint.setStyle(Paint.Style.FILL);
        invisiblePaint.setColor(ContextCompat.getColor(context, R.color.poi_invisible));

        // Paint for rejected pois
        rejectedPaint = new Paint();
        rejectedPaint.setStyle(Paint.Style.FILL);
        rejectedPaint.setColor(ContextCompat.getColor(context, R.color.poi_rejected));

        // outline
        outlinePaint = new Paint();
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(ContextCompat.getColor(context, R.color.outside));
        borderWidth = getResources().getDimension(R.dimen.progress_border);
        outlinePaint.setStrokeWidth(borderWidth);

        ribbonGoldDrawable = ContextCompat.getDrawable(context, R.drawable.ribbon_gold_tiny);
        ribbonSilverDrawable = ContextCompat.getDrawable(context, R.drawable.ribbon_silver_tiny);
        ribbonBronzeDrawable = ContextCompat.getDrawable(context, R.drawable.ribbon_bronze_tiny);
        ribbonDisabledDrawable = ContextCompat.getDrawable(context, R.drawable.ribbon_outline_tiny);
        // Disabled ribbons are drawn partly transparent; alpha runs from 0 (invisible) to 255
        // (opaque).
        ribbonDisabledDrawable.setAlpha(154);
    }

    /**
     * Refreshes the three medal flags from the achievement store. Without an active region all
     * flags are cleared.
     */
    public void updateMedals() {
        if (state.isActiveRegion()) {
            medalBronze = checkMedal(MedalColor.BRONZE);
            medalSilver = checkMedal(MedalColor.SILVER);
            medalGold = checkMedal(MedalColor.GOLD);

            invalidate();
        } else {
            medalBronze = false;
            medalSilver = false;
            medalGold = false;
        }
    }

    private boolean checkMedal(MedalColor color) {
        // is there a tier achievement for this region?
        Region region = state.getRegionTracker().getActiveRegion();
        AchievementStore achievementStore = state.getAchievementStore();
        return achievementStore.hasAchievement(achievementStore.getAchievementFactory().getMedal(region,
                4, color));
    }

    /**
     * Synchronized on this view, like any other synchronized member of this instance.
     */
    @Override
    synchronized protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        RegionTracker regionTracker = state.getRegionTracker();
        if (!regionTracker.isActiveRegion())
            return;

        int maxPOIs = regionTracker.getPoiCount();
        int acceptedPOIs = regionTracker.getAcceptedPoiCount();
        int unknownPOIs = regionTracker.getDiscoveredPoiCount();
        int showablePOIs = maxPOIs - regionTracker.getRejectedPoiCount();

        int barWidth = getWidth();
        int barHeight = getHeight();
        // The bar fills only the middle third of the view height. For a height of 30, yStart is 10
        // and yStop is 20; the medals use the full height.
        int yStart = barHeight / 3;
        int yStop = barHeight - yStart;
        // Guards the divisions below against a region without POIs.
        if (maxPOIs > 0) {
            // the accepted part is on the left side, the rejected part on the right side
            int acceptedW = (barWidth * acceptedPOIs) / maxPOIs;
            int invisibleW = (barWidth * (acceptedPOIs + unknownPOIs)) / maxPOIs;
            int rejectW = (barWidth * showablePOIs) / maxPOIs;

            canvas.drawRect(0, yStart, acceptedW, yStop, acceptedPaint);
            // Everything between the accepted and the rejected part is drawn in the invisible
            // color.
            canvas.drawRect(acceptedW, yStart, rejectW, yStop, invisiblePaint);
            canvas.drawRect(rejectW, yStart, barWidth, yStop, rejectedPaint);

            // The outline is inset by the border width horizontally so the stroke is not cut off
            // at the view edges.
            canvas.drawRect(borderWidth, yStart, barWidth - borderWidth, yStop, outlinePaint);
            // Gold, silver and bronze sit at 100%, 75% and 50% of rejectW, the end of the part
            // that can still be reached. Bronze is drawn last and so lies on top where ribbons
            // overlap.
            drawMedal(canvas, ribbonGoldDrawable, medalGold, MedalColor.GOLD_MEDAL_PCT, rejectW, medalBounds[MedalColor.GOLD
                    .ordinal()]);
            drawMedal(canvas, ribbonSilverDrawable, medalSilver, MedalColor.SILVER_MEDAL_PCT, rejectW,
                    medalBounds[MedalColor.SILVER.ordinal()]);
            drawMedal(canvas, ribbonBronzeDrawable, medalBronze, MedalColor.BRONZE_MEDAL_PCT, rejectW, medalBounds[MedalColor.BRONZE
                    .ordinal()]);
        } else {
            // no POI at all
            canvas.drawRect(borderWidth, yStart, barWidth - borderWidth, yStop, outlinePaint);
        }

        // The screen location is stored after the medals are placed, so the screen bounds computed
        // in this pass use the location stored by the previous pass, which is (0,0) before the
        // first draw.
        getLocationOnScreen(screenLocation);
    }

    /**
     * Draws a medal as a drawable to the given canvas. The disabled ribbon is drawn instead if the
     * medal is not achieved.
     * 
     * @param canvas The canvas to draw on
     * @param drawable The drawable to draw
     * @param achieved Whether the medal is achieved
     * @param percent The position of medal in percent of rejectW
     * @param rejectW the x position where the rejected part starts
     *
     * @param globalBounds to store the bounds of the medal on the screen.
     */
    private void drawMedal(Canvas canvas, Drawable drawable, boolean achieved, int percent,
            int rejectW, Rect globalBounds) {

        // All three disabled medals share one drawable. This works because its bounds are set
        // right before each draw.
        if (!achieved)
            drawable = ribbonDisabledDrawable;

        // adjust the size of the medal to the size of the bar
        int origHeight = drawable.getIntrinsicHeight();
        int origWidth = drawable.getIntrinsicWidth();


        int margin = ResourcesUtil.dpToPx(getContext(),  1);
        int height = getHeight() - 2*margin;
        int width = (origWidth * height) / origHeight;

        // Centers the ribbon on its percentage of rejectW and shifts it left so it never passes
        // the right edge. With percent 50, rejectW 270 and width 15, left is 128. The left edge is
        // not clamped.
        int left = Math.min((percent * rejectW) / 100 - width/2, getWidth()-width);

        bounds.top = margin;
        bounds.bottom = bounds.top + height;
        bounds.left = left;
        bounds.right = bounds.left + width;

        globalBounds.left = screenLocation[0] + bounds.left;
        globalBounds.right = globalBounds.left + width;
        globalBounds.top = screenLocation[1] + bounds.top;
        globalBounds.bottom = globalBounds.top + height;

        drawable.setBounds(bounds);
        LOG.info("drawing medal at %s", bounds);
        drawable.draw(canvas);
    }

    /**
     * Returns the bounds of a medal in screen coordinates which makes it possible to draw
     * Popup-windows outside this view. The bounds are only correct after {@link #onDraw} has been
     * called.
     */
    public Rect getMedalBounds(MedalColor color) {
       // Returns the stored Rect itself, which the next draw overwrites in place.
       return medalBounds[color.ordinal()];
    }
}
