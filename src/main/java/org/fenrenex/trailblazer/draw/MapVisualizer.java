package org.fenrenex.trailblazer.draw;

import java.io.IOException;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.geometry.Coordinates;

/**
 * Paints an overlay over a rectangle of the world by recursive subdivision. draw cuts the view
 * into tiles of half the given sector size, but no smaller than the context resolution. Each tile
 * goes through drawOverlay, which drops tiles beyond the world's height or off the canvas, fills
 * in missing lookups, and then either paints the tile in one style or splits it through
 * drawOverlayQuads and recurses. Each level's DrawState lives in a preallocated stack indexed by
 * drawStateStackDepth, so every helper reads its state from the top and drawOverlayQuads must pop
 * what it pushes.
 */
public class MapVisualizer {

    private static final G4ALogger LOG = G4ALogger.getLogger(MapVisualizer.class, LogLevel.WARN);

    /**
     * One slot per recursion level, so at most 21 nested subdivisions fit below the top-level tile
     * in slot 0.
     */
    private static final int MAX_DRAW_STATE_STACK_DEPTH = 22;

    // current top of stack index
    private int drawStateStackDepth;

    // origin in sector coordinates
    private int originX;

    private int originY;

    private DrawState[] drawStateStack = new DrawState[MAX_DRAW_STATE_STACK_DEPTH];

    public MapVisualizer() {
        for (int i = 0; i < 22; i++) {
            drawStateStack[i] = new DrawState();
        }
    }

    public void draw(DrawingContext context,
                     int sectorSize, int sectorX, int sectorY, int widthInSectors, int heightInSectors,
                     int leftPixel, int topPixel, int widthInPixels, int heightInPixels) {
        context.drawBackground(sectorX, sectorY, widthInSectors, heightInSectors,
                leftPixel, topPixel, widthInPixels, heightInPixels);
        originX = sectorX;
        originY = sectorY;

        // sectorSize 64 gives top-level tiles of 32 with resolution 8, but 64 with resolution 64.
        int newSectorSize = Math.max(context.getResolution(), sectorSize / 2);

        LOG.info("draw resolution=%d, res=%d, newRes=%d, sectorCoords=%d,%d-%dx%d, pixelCoords=%d,%d-%dx%d",
                context.getResolution(), sectorSize, newSectorSize,
                sectorX, sectorY, widthInSectors, heightInSectors,
                leftPixel, topPixel, widthInPixels, heightInPixels);
        // Each call starts at slot 0. Only the context is set once, because every other field of
        // that slot is overwritten per tile.
        drawStateStackDepth = 0;

        DrawState drawState = drawStateStack[drawStateStackDepth];
        drawState.context = context;
        // startSecX steps through rows and is added to sectorY; startSecY steps through columns
        // and is added to sectorX.
        for (int startSecX = 0; startSecX < heightInSectors; startSecX += newSectorSize) {
            for (int startSecY = 0; startSecY < widthInSectors; startSecY += newSectorSize) {
                // long arithmetic keeps offset times pixel size from overflowing int. With
                // leftPixel 0, widthInPixels 800, widthInSectors 64 and tile size 16, columns
                // start at 0, 200, 400 and 600, and each end is the next start, so tiles meet
                // without gaps.
                int startPixX = (int) ((long) leftPixel + (long) startSecY * widthInPixels / widthInSectors);
                int startPixY = (int) ((long) topPixel + (long) startSecX * heightInPixels / heightInSectors);
                int endPixX = (int) ((long) leftPixel + ((long) startSecY + newSectorSize) * widthInPixels / widthInSectors);
                int endPixY = (int) ((long) topPixel + ((long) startSecX + newSectorSize) * heightInPixels / heightInSectors);
                // Columns wrap modulo WORLD_WIDTH; rows do not, and drawOverlay drops those at or
                // beyond WORLD_HEIGHT.
                drawState.sectorX = (sectorX + startSecY) % Coordinates.WORLD_WIDTH;
                drawState.sectorY = sectorY + startSecX;
                drawState.res = newSectorSize;
                drawState.leftPixel = startPixX;
                drawState.topPixel = startPixY;
                drawState.widthInPixels = endPixX - startPixX;
                drawState.heightInPixels = endPixY - startPixY;
                // 2 marks a value that still has to be looked up
                drawState.landVisibility = 2;
                drawState.waterVisibility = 2;
                drawState.visibility = 2;
                drawState.accessibility = 2;
                // A failed lookup skips only this tile; the levels it pushed are dropped.
                try {
                    drawOverlay();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    drawStateStackDepth = 0;
                }
            }
        }
    }

    private void drawOverlay() throws IOException {
        DrawState context = drawStateStack[drawStateStackDepth];
        DrawingContext drawingContext = context.context;

        if (context.sectorY >= Coordinates.WORLD_HEIGHT) {
            return;
        }

        // A tile whose right edge lands exactly on 0, such as leftPixel -100 with width 100, is
        // kept, since the test needs the sum to be below 0.
        if (context.leftPixel + context.widthInPixels < 0
            || context.leftPixel >= drawingContext.getWidth()
            || context.topPixel + context.heightInPixels < 0
            || context.topPixel >= drawingContext.getHeight()) {
            return;
        }

        // Lookups come after the culling tests, so dropped tiles cost no lookup.
        updateVisibility();

        int currentSectorSize = drawingContext.getResolution();
        // A tile larger than the resolution may still be split by drawArea; one at or below it is
        // always painted as a single sector.
        if (context.res > currentSectorSize) {
            drawArea();
        } else {
            drawSector();
        }
    }

    /**
     * A lookup runs only for a field still at 2. draw sets all four to 2 for each top-level tile,
     * and drawOverlayQuads starts each child with its parent's values. Accessibility is the only
     * lookup that also receives the context resolution.
     */
    private void updateVisibility() throws IOException {
        DrawState state = drawStateStack[drawStateStackDepth];
        DrawingContext drawingContext = state.context;
        if (state.landVisibility == 2) {
            state.landVisibility = drawingContext.getLandVisibility(state.sectorX, state.sectorY, state.res);
        }
        if (state.waterVisibility == 2) {
            state.waterVisibility = drawingContext.getWaterVisibility(state.sectorX, state.sectorY, state.res);
        }
        if (state.visibility == 2) {
            state.visibility = drawingContext.getVisibility(state.sectorX, state.sectorY, state.res);
            int currentSectorSize = drawingContext.getResolution();
            LOG.info("visibility %d,%d -> %d, %d at %d (%d): %d",
                    state.sectorX, state.sectorY, (state.sectorX - originX) / currentSectorSize, (state.sectorY - originY) / currentSectorSize, state.res, currentSectorSize, state.visibility);
        }
        if (state.accessibility == 2) {
            int currentSectorSize = drawingContext.getResolution();
            state.accessibility = drawingContext.getAccessibility(state.sectorX, state.sectorY, state.res, currentSectorSize);
        }

    }


    /**
     * Land visibility 0 gives OUTSIDE. With land visibility 1 and forceGrid off, visibility 1
     * gives VISIBLE, and visibility 0 gives INACCESSIBLE when accessibility is 0; with
     * accessibility 1 it gives WATER or INVIS for water visibility 1 or 0. Any other combination,
     * or forceGrid on, falls through to subdivision.
     */
    private void drawArea() throws IOException {
        DrawState state = drawStateStack[drawStateStackDepth];
        DrawingContext context = state.context;
        LOG.info("drawArea: %s", state);

        if (state.landVisibility == 0) {
            // area is completely outside land
            context.drawRect(state, DrawingContext.Style.OUTSIDE);
            return;
        }

        if (!context.isForceGrid() && state.landVisibility == 1) {
            if (state.visibility == 1) {
                context.drawRect(state, DrawingContext.Style.VISIBLE);
                return;
            }
            if (state.visibility == 0) {
                if (state.accessibility == 0) {
                    // if not accessible then water doesn't matter
                    context.drawRect(state, DrawingContext.Style.INACCESSIBLE);
                    return;
                }
                if (state.accessibility == 1) {
                    if (state.waterVisibility == 1) {
                        context.drawRect(state, DrawingContext.Style.WATER);
                        return;
                    }
                    if (state.waterVisibility == 0) {
                        context.drawRect(state, DrawingContext.Style.INVIS);
                        return;
                    }
                }
            }
        }
        LOG.info("drawing quads");
        drawOverlayQuads();
    }

    /**
     * Always paints exactly one rectangle. Because it tests with != every value has an outcome:
     * land visibility other than 1 gives OUTSIDE, any nonzero visibility gives VISIBLE, then
     * accessibility 0 gives INACCESSIBLE, water visibility 1 gives WATER, and everything else
     * gives INVIS.
     */
    private void drawSector() {
        DrawState state = drawStateStack[drawStateStackDepth];
        DrawingContext context = state.context;

        if (state.landVisibility != 1) { // land
            // if not on land then everything is outside
            context.drawRect(state, DrawingContext.Style.OUTSIDE);
            return;
        }

        if (state.visibility != 0) {
            // area is visible
            context.drawRect(state, DrawingContext.Style.VISIBLE);
            return;
        }

        if (state.accessibility == 0) {
            // area is not accessible
            context.drawRect(state, DrawingContext.Style.INACCESSIBLE);
            return;
        }
        if (state.waterVisibility == 1) {
            // area is completely water
            context.drawRect(state, DrawingContext.Style.WATER);
            return;
        }

        context.drawRect(state, DrawingContext.Style.INVIS);
    }

    /**
     * Pushes one slot and reuses it for every child; a child's own recursion uses higher slots and
     * pops them before the next child is set up. Children go row by row: with res 32 and
     * resolution 8 the child size is 16, and the children start at offsets 0,0 then 16,0 then 0,16
     * then 16,16.
     */
    private void drawOverlayQuads() throws IOException {
        DrawState parentState = drawStateStack[drawStateStackDepth];
        DrawingContext context = parentState.context;
        int res = parentState.res;
        LOG.debug("tree res=%d, sectorCoords=%d,%d, pixelCoords=%d,%d-%dx%d",
                res, parentState.sectorX, parentState.sectorY,
                parentState.leftPixel, parentState.topPixel, parentState.widthInPixels, parentState.heightInPixels);

        int newSectorSize = Math.max(context.getResolution(), res / 2);
        if (parentState != drawStateStack[drawStateStackDepth]) {
            throw new RuntimeException("wrong drawState?");
        }

        DrawState drawState = drawStateStack[++drawStateStackDepth];
        for (int startSecY = 0; startSecY < res; startSecY += newSectorSize) {
            for (int startSecX = 0; startSecX < res; startSecX += newSectorSize) {
                // Edges scale the parent's rectangle by offset over res: a parent 200 pixels wide
                // with res 32 splits into 0-100 and 100-200.
                int startPixX = (int) ((long) parentState.leftPixel + parentState.widthInPixels * (long) startSecX / res);
                int startPixY = (int) ((long) parentState.topPixel + parentState.heightInPixels * (long) startSecY / res);
                int endPixX = (int) ((long) parentState.leftPixel + parentState.widthInPixels * ((long) startSecX + newSectorSize) / res);
                int endPixY = (int) ((long) parentState.topPixel + parentState.heightInPixels * ((long) startSecY + newSectorSize) / res);
                // The parent's context and looked-up values carry over; position, size and
                // rectangle are then replaced for this child.
                drawState.copyFrom(parentState);
                drawState.res = newSectorSize;
                drawState.sectorX = (drawState.sectorX + startSecX) % Coordinates.WORLD_WIDTH;
                drawState.sectorY += startSecY;
                drawState.leftPixel = startPixX;
                drawState.topPixel = startPixY;
                drawState.widthInPixels = endPixX - startPixX;
                drawState.heightInPixels = endPixY - startPixY;
                drawOverlay();
            }
        }
        // Pops the slot pushed above; an exception skips this, and draw then resets the depth to
        // 0.
        drawStateStackDepth--;
    }
}
