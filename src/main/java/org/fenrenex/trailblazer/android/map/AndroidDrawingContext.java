/*
 * Renders map cells and the bands outside the map onto an Android Canvas for the shared
 * DrawingContext, and answers its visibility and accessibility queries from trees and maps held in
 * TrailblazerState. A caller sets the canvas, and optionally the land and water visibility trees,
 * before drawing. Each drawRect call for a cell that is not OUTSIDE adds its squared resolution to
 * a running area. drawBackground turns that sum into the alpha of the outside paint and resets it,
 * so the outside shading reflects the inside area drawn since the previous drawBackground.
 */
package org.fenrenex.trailblazer.android.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.core.content.ContextCompat;

import java.io.IOException;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.R;
import org.fenrenex.trailblazer.android.TrailblazerState;
import org.fenrenex.trailblazer.android.region.RegionTracker;
import org.fenrenex.trailblazer.android.util.ResourcesUtil;
import org.fenrenex.trailblazer.draw.DrawState;
import org.fenrenex.trailblazer.draw.DrawingContext;
import org.fenrenex.trailblazer.region.Region;
import org.fenrenex.trailblazer.visibility.VisibilityTree;

public class AndroidDrawingContext extends DrawingContext {
    private static final G4ALogger LOG = G4ALogger.getLogger(AndroidDrawingContext.class, LogLevel.WARN);

    private static final boolean DRAW_COORDINATES = false;

    /**
     * Optional; while null, getLandVisibility reports 1 for every cell.
     */
    private VisibilityTree landVisibilityTree;

    /**
     * Optional; while null, getWaterVisibility reports 0 for every cell.
     */
    private VisibilityTree waterVisibilityTree;

    private Paint sectorInvisPaint;
    private Paint sectorWaterPaint;
    private Paint sectorInaccessiblePaint;
    private Paint sectorOutsidePaint;

    private Paint gridPaint;
    private Paint forcedGridPaint;

    private Paint coordinatesPaint;

    /**
     * Target of every drawing call and source of getWidth and getHeight, so it must be set through
     * setCanvas before any of them is used.
     */
    private Canvas canvas;

    private TrailblazerState state;

    /**
     * Sum of res*res for each non-OUTSIDE cell drawn since the last determineOutsideTransparency,
     * held as a long so that large resolutions don't overflow an int.
     */
    private long insideArea;

    /**
     * Builds one fill paint per background style and the two grid stroke paints from the app's
     * color resources, so the colors follow the given Context's resources.
     */
    public AndroidDrawingContext(TrailblazerState state, Context context) {
        super();
        this.state = state;

        // init paints

        sectorInvisPaint = new Paint();
        sectorInvisPaint.setStyle(Paint.Style.FILL);
        sectorInvisPaint.setColor(ContextCompat.getColor(context, R.color.undiscovered));

        sectorWaterPaint = new Paint();
        sectorWaterPaint.setStyle(Paint.Style.FILL);
        sectorWaterPaint.setColor(ContextCompat.getColor(context, R.color.water));

        sectorOutsidePaint = new Paint();
        sectorOutsidePaint.setStyle(Paint.Style.FILL);
        sectorOutsidePaint.setColor(ContextCompat.getColor(context, R.color.outside));

        sectorInaccessiblePaint = new Paint();
        sectorInaccessiblePaint.setStyle(Paint.Style.FILL);
        sectorInaccessiblePaint.setColor(ContextCompat.getColor(context, R.color.inaccessible));

        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(ContextCompat.getColor(context, R.color.grid));

        forcedGridPaint = new Paint();
        forcedGridPaint.setStyle(Paint.Style.STROKE);
        forcedGridPaint.setColor(ContextCompat.getColor(context, R.color.forced_grid));

        coordinatesPaint = new Paint();
        coordinatesPaint.setColor(Color.BLACK);
        coordinatesPaint.setAntiAlias(true);

        coordinatesPaint.setTextSize(ResourcesUtil.dpToPx(context, 10));
    }

    public void setCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    public void setLandVisibilityTree(VisibilityTree landVisibilityTree) {
        this.landVisibilityTree = landVisibilityTree;
    }

    public void setWaterVisibilityTree(VisibilityTree waterVisibilityTree) {
        this.waterVisibilityTree = waterVisibilityTree;
    }

    /**
     * VISIBLE cells are left unpainted and every other style is filled with its paint. Grid lines
     * are drawn on non-OUTSIDE cells when the grid is shown and either the cell is not VISIBLE or
     * the grid is forced.
     */
    @Override
    public void drawRect(DrawState ds, Style style) {
        int rgnLeft = ds.leftPixel;
        int rgnTop = ds.topPixel;
        int rgnRight = ds.leftPixel + ds.widthInPixels;
        int rgnBottom = ds.topPixel + ds.heightInPixels;

        if (style != Style.VISIBLE) {
            // fill background
            Paint stylePaint = getPaint(style);
            canvas.drawRect(rgnLeft, rgnTop, rgnRight, rgnBottom, stylePaint);
        }

        if (style != Style.OUTSIDE) {
            if (isShowGrid() && (style != Style.VISIBLE || isForceGrid())) {
                // draw grid
                drawGrid(canvas, rgnLeft, rgnTop, rgnRight, rgnBottom);
            }
            // The cast to long happens before the multiply: with res = 65536 the int product 2^32
            // would wrap to 0.
            insideArea += (long) ds.res * ds.res;
        }
    }

    private void drawGrid(DrawState ds) {
        int rgnLeft = ds.leftPixel;
        int rgnTop = ds.topPixel;
        int rgnRight = ds.leftPixel + ds.widthInPixels;
        int rgnBottom = ds.topPixel + ds.heightInPixels;
        drawGrid(canvas, rgnLeft, rgnTop, rgnRight, rgnBottom);
    }

    /**
     * The forced grid paint takes precedence over the plain one, and the rect starts one pixel in
     * from the cell's left and top edges.
     */
    private void drawGrid(Canvas canvas, int rgnLeft, int rgnTop, int rgnRight, int rgnBottom) {
        if (isForceGrid()) {
            canvas.drawRect(rgnLeft + 1, rgnTop + 1, rgnRight, rgnBottom, forcedGridPaint);
        } else if (isShowGrid()) {
            canvas.drawRect(rgnLeft + 1, rgnTop + 1, rgnRight, rgnBottom, gridPaint);
        }
    }

    /**
     * Only the four filled styles map to a paint, and drawRect never asks for VISIBLE; any other
     * style throws.
     */
    private Paint getPaint(Style style) {
        switch(style) {
            case INVIS: return sectorInvisPaint;
            case WATER: return sectorWaterPaint;
            case OUTSIDE: return sectorOutsidePaint;
            case INACCESSIBLE: return sectorInaccessiblePaint;
            default:
                throw new RuntimeException("unsupported style: " + style);
        }
    }

    /**
     * Sets the outside paint's alpha. It is a fixed 80 when the active region is the world and a
     * fixed 102 when no region is active; otherwise it is derived from the accumulated inside area
     * against ra * rs.
     */
    private void determineOutsideTransparency(long ra, int rs) {
        int alpha;

        RegionTracker rgTracker = state.getRegionTracker();
        if (rgTracker.isActiveRegion()) {
            if (rgTracker.getActiveRegion().getRegionId().equals(Region.WORLD_ID)) {
                alpha = 32 * 2 + 16;
            } else {
                long totalArea = ra * rs;
                long insideArea = this.insideArea;
                // Example: inside 1000 and total 64000 give 1000*204/(64000/64 + 1000) = 102; as
                // the inside area grows relative to total/64, the alpha approaches 204 (0xCC).
                alpha = (int)(insideArea * 0xCC / (totalArea / 64 + insideArea));
                LOG.info("insideArea: %d totalArea: %d alpha: %d", insideArea, totalArea, alpha);
            }
        } else {
            alpha = 32 * 3 + 6;
        }
        // Each frame sums its own inside area.
        this.insideArea = 0;

        sectorOutsidePaint.setAlpha(alpha);
    }

    /**
     * The transparency step runs first, so both outside bands use the alpha derived from the area
     * accumulated for this frame.
     */
    @Override
    public void drawBackground(int l, int t, int ra, int sizes, int width, int outsideOffsetTop, int height,
            int outsideHeight) {
        determineOutsideTransparency(ra, sizes);
        drawOutside(outsideOffsetTop, outsideHeight);
    }

    /**
     * Paints the band above outsideOffsetTop and the band below outsideOffsetTop + outsideHeight
     * across the full canvas width. Example: canvas height 1000, offset 100 and outsideHeight 800
     * fill rows 0–100 and 900–1000; a zero offset, or a bottom at or past the canvas height, skips
     * that band.
     */
    private void drawOutside(int outsideOffsetTop, int outsideHeight) {
        if (outsideOffsetTop > 0) {
            canvas.drawRect(0, 0, this.canvas.getWidth(), outsideOffsetTop, sectorOutsidePaint);
        }
        int bottom = outsideOffsetTop + outsideHeight;
        if (bottom < this.canvas.getHeight()) {
            canvas.drawRect(0, bottom, this.canvas.getWidth(), this.canvas.getHeight(), sectorOutsidePaint);
        }
    }

    @Override
    public int getWidth() {
        return this.canvas.getWidth();
    }

    @Override
    public int getHeight() {
        return this.canvas.getHeight();
    }

    @Override
    public int getLandVisibility(int x, int y, int res) {
        if (landVisibilityTree == null) {
            // provide default
            return 1;
        } else {
            return landVisibilityTree.getVisibility(x, y, res);
        }
    }

    @Override
    public int getWaterVisibility(int x, int y, int res) {
        if (waterVisibilityTree == null) {
            // provide default
            return 0;
        } else {
            return waterVisibilityTree.getVisibility(x, y, res);
        }
    }

    /**
     * Reads from the world map held by TrailblazerState and passes on its IOException.
     */
    @Override
    public int getVisibility(int x, int y, int res) throws IOException {
        return state.getWorldMap().getVisibility(x, y, res);
    }

    @Override
    public int getAccessibility(int x, int y, int res, int dir) {
        return state.getAccessibilityMap().getAccessibility(x, y, res, dir);
    }
}
