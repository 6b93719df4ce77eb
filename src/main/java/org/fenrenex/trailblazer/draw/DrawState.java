/*
 * Mutable description of one tile being drawn: its sector position and size, its pixel rectangle,
 * and four looked-up values, where MapVisualizer uses 2 to mean not yet looked up. MapVisualizer
 * keeps a fixed array of these and overwrites them per tile.
 */
package org.fenrenex.trailblazer.draw;

public class DrawState {

    public DrawingContext context;

    public int sectorX;

    public int sectorY;

    /**
     * Tile size in sector units; each subdivision halves it, but never below the context
     * resolution.
     */
    public int res;

    public int visibility;

    public int leftPixel;

    public int topPixel;

    public int widthInPixels;

    public int heightInPixels;

    public int landVisibility;

    public int waterVisibility;

    public int accessibility;

    public DrawState copy() {
        DrawState result = new DrawState();
        result.copyFrom(this);
        return result;
    }

    /**
     * Copies every field and shares the context reference, so a child tile starts from its
     * parent's values before its own are set.
     */
    public void copyFrom(DrawState other) {
        context = other.context;
        res = other.res;
        sectorX = other.sectorX;
        sectorY = other.sectorY;
        leftPixel = other.leftPixel;
        topPixel = other.topPixel;
        widthInPixels = other.widthInPixels;
        heightInPixels = other.heightInPixels;
        landVisibility = other.landVisibility;
        waterVisibility = other.waterVisibility;
        accessibility = other.accessibility;
        visibility = other.visibility;
    }

    @Override
    public String toString() {
        return "DrawState[" +
                "res=" + res +
                ", sector=" + sectorX + "," + sectorY +
                ", screen=" + leftPixel + "," + topPixel + "-" + widthInPixels + "x" + heightInPixels +
                ", landVis=" + landVisibility +
                ", waterVis=" + waterVisibility +
                ", access=" + accessibility +
                ", visibility=" + visibility +
                ']';
    }
}
