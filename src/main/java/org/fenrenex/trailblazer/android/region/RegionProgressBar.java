/*
 * A custom view that draws the active tier's sectors as one horizontal bar, with medal icons
 * placed along it. RegionTracker events refresh three cached flags from the AchievementStore,
 * which say whether the bronze, silver and gold medals for the current region and tier are held.
 * onDraw reads the sector counts straight from the tracker on each pass, so the bar always matches
 * them. Each medal's on-screen rectangle is recorded while it is drawn so other code can read it
 * through getMedalBounds.
 */
package org.fenrenex.trailblazer.android.region;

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
import org.fenrenex.trailblazer.android.util.ResourcesUtil;
import org.fenrenex.trailblazer.region.Region;

public class RegionProgressBar extends View {

    private static final G4ALogger LOG = G4ALogger.getLogger(RegionProgressBar.class, LogLevel.WARN);

    private TrailblazerState state;

    private Paint discoveredPaint;

    private Paint undiscoveredPaint;

    private Paint inaccessiblePaint;

    private Paint outlinePaint;

    private float borderWidth;

    private Drawable medalGoldDrawable;

    private Drawable medalSilverDrawable;

    private Drawable medalBronzeDrawable;

    private Drawable medalOutlineDrawable;

    /**
     * Cached by updateMedals so onDraw never queries the achievement store.
     */
    private boolean medalGold;
    private boolean medalSilver;
    private boolean medalBronze;

    private Rect bounds = new Rect();

    /**
     * One rectangle per medal color, indexed by MedalColor ordinal and given in screen
     * coordinates. All three are zero until the first draw.
     */
    private Rect[] medalBounds = new Rect[]{new Rect(), new Rect(), new Rect()};

    /**
     * Reused output buffer for getLocationOnScreen, so each draw avoids a new allocation.
     */
    private int[] screenLocation = new int[2];

    public RegionProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public RegionProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Passes the platform's horizontal progress bar style as the default style attribute.
     */
    public RegionProgressBar(Context context) {
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        init();
    }


    private void init() {
        final Context ctx = getContext();

        discoveredPaint = new Paint();
        discoveredPaint.setStyle(Paint.Style.FILL);
        discoveredPaint.setColor(ContextCompat.getColor(ctx, R.color.discovered));

        undiscoveredPaint = new Paint();
        undiscoveredPaint.setStyle(Paint.Style.FILL);
        undiscoveredPaint.setColor(ContextCompat.getColor(ctx, R.color.undiscovered));

        inaccessiblePaint = new Paint();
        inaccessiblePaint.setStyle(Paint.Style.FILL);
        inaccessiblePaint.setColor(ContextCompat.getColor(ctx, R.color.inaccessible));

        outlinePaint = new Paint();
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(ContextCompat.getColor(ctx, R.color.outside));
        borderWidth = getResources().getDimension(R.dimen.progress_border);
        outlinePaint.setStrokeWidth(borderWidth);

        this.medalGoldDrawable = ContextCompat.getDrawable(ctx, R.drawable.medal_gold_tiny);
        this.medalSilverDrawable = ContextCompat.getDrawable(ctx, R.drawable.medal_silver_tiny);
        this.medalBronzeDrawable = ContextCompat.getDrawable(ctx, R.drawable.medal_bronze_tiny);

        this.medalOutlineDrawable = ContextCompat.getDrawable(ctx, R.drawable.medal_outline_tiny);
        // Unearned medals use this outline, drawn partly transparent at alpha 154 of 255.
        this.medalOutlineDrawable.setAlpha(154);

        state = TrailblazerState.getInstance();
        // Each region, tier or world event recomputes the medal flags.
        state.getRegionTracker().subscribe(new RegionTrackerAdapter() {

            @Override
            public void worldChanged(RegionTracker regionTracker) {
                updateMedals();
            }

            @Override
            public void activeRegionCleared() {
                updateMedals();
            }

            @Override
            public void activeRegionChanged() {
                updateMedals();
            }

            @Override
            public void currentTierChanged() {
                updateMedals();
            }


        });
    }

    /**
     * With an active region it reads all three medals and calls invalidate so the icons redraw.
     * Without one it only clears the flags, since onDraw draws nothing when no region is active.
     */
    public void updateMedals() {
        if (state.isActiveRegion()) {
            final RegionTracker regionTracker = state.getRegionTracker();
            final Region region = regionTracker.getActiveRegion();
            final int onTier = regionTracker.getCurrentTier();
            state.getAchievementStore().getAchievementFactory();
            final boolean medalBronze = checkMedal(MedalColor.BRONZE);
            final boolean medalSilver = checkMedal(MedalColor.SILVER);
            final boolean medalGold = checkMedal(MedalColor.GOLD);

            this.medalBronze = medalBronze;
            this.medalSilver = medalSilver;
            this.medalGold = medalGold;
            invalidate();
        } else {
            this.medalBronze = false;
            this.medalSilver = false;
            this.medalGold = false;
        }
    }

    /**
     * Builds the medal achievement for the active region, current tier and color through the
     * factory, then asks the store whether it is held.
     */
    private boolean checkMedal(MedalColor medalColor) {
        final RegionTracker regionTracker = state.getRegionTracker();
        final Region region = regionTracker.getActiveRegion();
        final int onTier = regionTracker.getCurrentTier() + 0;

        AchievementStore achievementStore = state.getAchievementStore();
        return achievementStore.hasAchievement(
                achievementStore.getAchievementFactory().getMedal(region, onTier, medalColor));
    }

    /**
     * Paints three segments scaled to sectors, with inaccessible and viable sectors together as
     * the full width. With 40 discovered, 80 viable, 20 inaccessible and width 500, total is 100:
     * discovered fills 0 to 200, undiscovered 200 to 400, inaccessible 400 to 500.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final RegionTracker regionTracker = state.getRegionTracker();

        if (!regionTracker.isActiveRegion()) {
            return;
        }

        final int discoveredSectorCount = regionTracker.getCurrentTierDiscoveredSectors();
        final int viableSectorCount = regionTracker.getCurrentTierViableSectors();
        final int inaccessibleSectorCount = regionTracker.getCurrentTierInaccessibleSectors();
        final int totalSectorCount = inaccessibleSectorCount + viableSectorCount;
        final int w = getWidth();
        final int h = getHeight();
        final int viableEndX = (w * viableSectorCount) / totalSectorCount;
        final int discoveredEndX = (w * discoveredSectorCount) / totalSectorCount;
        final int inaccessibleEndX = (w * totalSectorCount) / totalSectorCount;
        // The bar fills the middle third of the height, leaving room above and below for the
        // taller medal icons.
        final int top = h / 3;
        final int bottom = h - top;
        canvas.drawRect(0, top, discoveredEndX, bottom, discoveredPaint);
        canvas.drawRect(discoveredEndX, top, viableEndX, bottom, undiscoveredPaint);
        canvas.drawRect(viableEndX, top, w, bottom, inaccessiblePaint);
        // The outline is inset horizontally by the stroke width so the stroke stays inside the
        // view.
        canvas.drawRect(borderWidth, top, w - borderWidth, bottom, outlinePaint);

        int discoveryPercentage = (100 * discoveredSectorCount) / viableSectorCount;

        // Must come before the drawMedal calls, which turn local bounds into screen bounds with
        // this location.
        getLocationOnScreen(screenLocation);

        drawMedal(canvas, medalGoldDrawable, medalGold, MedalColor.GOLD_MEDAL_PCT, viableEndX,
                medalBounds[MedalColor.GOLD.ordinal()]);
        drawMedal(canvas, medalSilverDrawable, medalSilver, MedalColor.SILVER_MEDAL_PCT, viableEndX,
                medalBounds[MedalColor.SILVER.ordinal()]);
        drawMedal(canvas, medalBronzeDrawable, medalBronze, MedalColor.BRONZE_MEDAL_PCT, viableEndX,
                medalBounds[MedalColor.BRONZE.ordinal()]);
    }

    /**
     * Sizes the icon to the view height minus a 1 dp margin at top and bottom, and centers it on
     * the medal's percentage of the viable part of the bar.
     */
    private void drawMedal(Canvas canvas, Drawable medalDrawable, boolean achieved,
            int medalPercentage, int viableEndX, Rect medalBounds) {
        final Drawable drawable = achieved ? medalDrawable : medalOutlineDrawable;
        final int drawableHeight = drawable.getIntrinsicHeight();
        final int drawableWidth = drawable.getIntrinsicWidth();
        final int targetMargin = ResourcesUtil.dpToPx(getContext(), 1);
        final int targetHeight = getHeight() - 2 * targetMargin;
        // Keeps the drawable's aspect ratio: a 24 by 32 icon with a target height of 32 is 24
        // wide.
        final int targetWidth = (drawableWidth * targetHeight) / drawableHeight;
        // Measured against the viable end, not the full width: 50 with viableEndX 400 puts the
        // center at 200, so the left edge is 188 for a 24-wide icon.
        final int medalPlacement = (medalPercentage * viableEndX) / 100;
        int targetLeft = medalPlacement - (targetWidth / 2);
        final int maxLeft = getWidth() - targetWidth;
        // Pulls the icon back so it never runs past the right edge of the view.
        if (targetLeft > maxLeft) {
            targetLeft = maxLeft;
        }

        bounds.top = targetMargin;
        bounds.bottom = bounds.top + targetHeight;
        bounds.left = targetLeft;
        bounds.right = targetLeft + targetWidth;

        // The same rectangle moved to screen coordinates and written into the shared array entry,
        // so the caller's Rect changes on every draw.
        medalBounds.left = screenLocation[0] + bounds.left;
        medalBounds.right = medalBounds.left + targetWidth;
        medalBounds.top = screenLocation[1] + bounds.top;
        medalBounds.bottom = medalBounds.top + targetHeight;

        drawable.setBounds(bounds);
        LOG.info("drawing medal at %s", bounds);
        drawable.draw(canvas);
    }

    /**
     * Returns the live Rect itself, which later draws keep updating.
     */
    public Rect getMedalBounds(MedalColor medalColor) {
        return medalBounds[medalColor.ordinal()];
    }
}
