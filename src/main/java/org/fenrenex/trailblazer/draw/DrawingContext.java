package org.fenrenex.trailblazer.draw;

import java.io.IOException;

/**
 * Abstract target that MapVisualizer queries and paints into. Subclasses supply the canvas size,
 * the background, area lookups by sector position and size, and the painting of a rectangle in one
 * Style. The base class keeps only the resolution and two grid flags.
 */
public abstract class DrawingContext {

    /**
     * Smallest sector size: MapVisualizer never subdivides below it and paints a tile as a single
     * sector once its res is not above it.
     */
    private int resolution;

    private boolean showGrid;

    /**
     * When set, drawArea subdivides every tile whose land visibility is not 0 down to the
     * resolution instead of filling it in one style.
     */
    private boolean forceGrid;

    public abstract int getWidth();

    public abstract int getHeight();

    public enum Style {
        VISIBLE,
        INVIS,
        WATER,
        OUTSIDE,
        INACCESSIBLE
    }

    public abstract void drawBackground(int sectorX, int sectorY, int widthInSectors, int heightInSectors, int leftPixel, int topPixel, int widthInPixels, int heightInPixels);

    public abstract void drawRect(DrawState drawState, Style style);

    public abstract int getLandVisibility(int x, int y, int sectorSize);

    public abstract int getWaterVisibility(int x, int y, int sectorSize);

    public abstract int getAccessibility(int x, int y, int sectorSize, int resolution);

    public abstract int getVisibility(int x, int y, int sectorSize) throws IOException;

    public int getResolution() {
        return resolution;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    public boolean isShowGrid() {
        return showGrid;
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }

    public boolean isForceGrid() {
        return forceGrid;
    }

    public void setForceGrid(boolean forceGrid) {
        this.forceGrid = forceGrid;
    }
}
