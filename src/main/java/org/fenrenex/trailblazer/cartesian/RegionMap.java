/*
 * Pairs a region's bounding box with a land grid and an optional water grid, and builds
 * successively coarser copies of them. The constructor takes the grids from the region and derives
 * resolution as box units per grid column. summarize() doubles the resolution, snaps the box to
 * it, and adds each 2 by 2 block of cells into one cell. samples grows fourfold alongside, so the
 * threshold methods, which cut at half of samples, scale with those sums.
 */
package org.fenrenex.trailblazer.cartesian;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.region.Region;

public class RegionMap {

    private static final G4ALogger LOG = G4ALogger.getLogger(RegionMap.class, LogLevel.WARN);

    /**
     * Cells merged per axis at each summarize step.
     */
    private static final int FACTOR = 2;

    private int x, y, width, height;
    /**
     * Box units covered by one grid column.
     */
    private int resolution;
    /**
     * Quadruples on each summarize, matching the four cells that are added into one.
     */
    private int samples;

    private CartesianMap landMap;
    private CartesianMap waterMap;

    public RegionMap(Region region) {
        this(region, true);
    }

    public RegionMap(Region region, boolean drawWaterMap) {
        this.x = region.getBoxLeft();
        this.y = region.getBoxTop();
        this.width = region.getBoxWidth();
        this.height = region.getBoxHeight();
        this.landMap = new CartesianMapByte(region.getLandMap());
        // Without the water grid, waterMap stays null. summarize carries that over, and
        // thresholdWaterMap must not be called on such a map.
        if (drawWaterMap) {
            this.waterMap = new CartesianMapByte(region.getWaterMap());
        }
        // Integer division: a box 100 wide over a 25-column grid gives a resolution of 4.
        this.resolution = width / this.landMap.getWidth();
        this.samples = region.getSamples();
    }

    /**
     * Called only by summarize(), which fills every field.
     */
    private RegionMap() {
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getResolution() {
        return resolution;
    }

    public int getSamples() {
        return samples;
    }


    public CartesianMap getLandMap() {
        return this.landMap;
    }

    public CartesianMap getWaterMap() {
        return this.waterMap;
    }

    public int getMapWidth() {
        return this.landMap.getWidth();
    }

    public int getMapHeight() {
        return this.landMap.getHeight();
    }

    /**
     * Returns a new map one level coarser, leaving this one unchanged.
     */
    public RegionMap summarize() {
        RegionMap result = new RegionMap();
        result.summarize(this);
        return result;
    }

    /**
     * Fills this object from into, the finer map. The mask rounds x and y down to a multiple of
     * the new resolution when that resolution is a power of two, and x2 adds half a cell before
     * rounding. For into at x 13, width 40 and resolution 4, the new resolution is 8, x is 8, x2
     * is (13 + 40 + 4) & ~7 = 56, and the width is 48.
     */
    private void summarize(RegionMap into) {
        this.resolution = into.resolution * FACTOR;
        this.samples = into.samples * FACTOR * FACTOR;
        int mask = ~(this.resolution - 1);
        this.x = into.x & mask;
        this.y = into.y & mask;
        int x2 = ((into.x + into.width + resolution / 2) & mask);
        int y2 = ((into.y + into.height + resolution / 2) & mask);
        this.width = x2 - this.x;
        this.height = y2 - this.y;

        this.landMap = summarize(into, into.landMap);
        // a map made without water has none to summarize
        this.waterMap = into.waterMap == null ? null : summarize(into, into.waterMap);

        LOG.info("***** SUMMARIZE\n%s", into);
        LOG.info("INTO\n%s", this);
    }

    /**
     * Adds each 2 by 2 block of the finer grid into one cell of a new int grid, which can hold
     * sums beyond byte range. Source cells are shifted by the box offset, and those falling
     * outside the finer grid are skipped. In the example above, countX is 6 and offsetX is (13 -
     * 8) / 4 = 1, so output column 0 reads source column -1, which is skipped, and then column 0.
     */
    private CartesianMap summarize(RegionMap into, CartesianMap from) {
        final int countX = this.width / this.resolution;
        final int countY = this.height / this.resolution;
        CartesianMap summarized = new CartesianMapInt(countX, countY, 0);
        final int fromWidth = from.getWidth();
        final int fromHeight = from.getHeight();

        // QUESTION: is it correct, to shift with the resolution of the
        // other (smaller) map?
        final int offsetX = (into.x - this.x) / into.resolution;
        final int offsetY = (into.y - this.y) / into.resolution;

        for (int y = 0; y < countY; ++y) {
            for (int x = 0; x < countX; ++x) {
                int value = 0;
                for (int y2 = 0; y2 < FACTOR; ++y2) {
                    int fromY = y * FACTOR + y2 - offsetY;
                    if (fromY < 0 || fromY >= fromHeight) {
                        continue;
                    }
                    for (int x2 = 0; x2 < FACTOR; ++x2) {
                        int fromX = x * FACTOR + x2 - offsetX;
                        if (fromX < 0 || fromX >= fromWidth) {
                            continue;
                        }
                        value += from.get(fromX, fromY);
                    }
                }
                summarized.set(x, y, value);
            }
        }
        return summarized;
    }

    public CartesianMapBool thresholdLandMap() {
        return thresholdMap(this.landMap);
    }

    public CartesianMapBool thresholdWaterMap() {
        return thresholdMap(this.waterMap);
    }

    /**
     * The cut is half the sample count, for example 2 when samples is 4; the comparison itself is
     * done by CartesianMap.thresholdMap.
     */
    private CartesianMapBool thresholdMap(CartesianMap source) {
        return source.thresholdMap(samples / 2);
    }


    /**
     * Prints the box, the scale and the land grid; the water grid is left out.
     */
    @Override
    public String toString() {
        return "RegionMap[" + "x=" + x + ", y=" + y + ", width=" + width + ", height=" + height
                + ", resolution=" + resolution + ", samples=" + samples
                + ", landMap=\n" + landMap
                + ']';
    }
}
