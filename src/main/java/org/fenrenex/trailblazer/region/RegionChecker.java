/*
 * RegionChecker decides whether a Region is kept. It checks two things in order: the box must
 * cover enough sectors, and enough of those sectors must count as land. Each rejection increments
 * one of two counters on the instance. The counters accumulate across calls and printStats reports
 * them.
 */
package org.fenrenex.trailblazer.region;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.cartesian.CartesianMapByte;

public class RegionChecker {

    /** number of sectors covering the smallest region that we will keep. */
    public static final int MINIMUM_AREA = 80;

    /**
     * Land share thresholds in per mille: 1 when the check is forced, otherwise 50, that is 5
     * percent.
     */
    private static final int MINIMUM_LAND_PER_MILLE_FORCED = 1;
    private static final int MINIMUM_LAND_PER_MILLE = 50;

    public static final int MINIMUM_VISIBLE_AREA = 40;
    private static final int MIN_TIERS = 2;


    private static final G4ALogger LOG = G4ALogger.getLogger(RegionChecker.class, LogLevel.INFO);

    private int areasTooSmall;
    private int areasNotEnoughLand;

    /**
     * Example: a 1000x800 box at resolution 100 has 10 * 8 = 80 sectors and passes the size check.
     * With 4 land sectors, 4 * 1000 / 80 = 50 passes the normal check, while 3 land sectors give
     * 37 and fail. Integer division truncates both the grid size and the share.
     */
    public boolean isAcceptableRegion(Region region, boolean forced) {
        final int resolution = region.getResolution();
        final int areaWidth = region.getBoxWidth();
        final int areaHeight = region.getBoxHeight();

        // how big is the covered area in sectors
        final int areaSize = (areaWidth / resolution) * (areaHeight / resolution);
        if (areaSize < MINIMUM_AREA) {
            LOG.info("region %s = %d is too small (%d)", region.getName(), region.getEntityId(), areaSize);
            areasTooSmall += 1;
            return false;
        }

        // share of land sectors in per mille, a sector counts as land if more than half its samples are land
        final CartesianMapByte map = new CartesianMapByte(region.getLandMap());
        // The threshold is half the samples per sector, rounded down; for 5 samples the value
        // passed is 2.
        final int landCount = map.countValuesAbove(region.getSamples() / 2);
        if ((landCount * 1000 / areaSize) < (forced ? MINIMUM_LAND_PER_MILLE_FORCED : MINIMUM_LAND_PER_MILLE)) {
            LOG.info("region %s = %d does not contain enough land (%d land of %d sectors)", region.getName(), region.getEntityId(), landCount, areaSize);
            areasNotEnoughLand += 1;
            return false;
        }
        return true;
    }

    public int getAreasTooSmall() {
        return areasTooSmall;
    }

    public int getAreasNotEnoughLand() {
        return areasNotEnoughLand;
    }

    /**
     * Writes to standard error; the total is the sum of both counters.
     */
    public void printStats() {
        final int total = areasTooSmall + areasNotEnoughLand;
        System.err.println("filtered " + total + " regions:");
        System.err.println("  " + areasTooSmall + " where too small");
        System.err.println("  " + areasNotEnoughLand + " did not contain enough land");
    }

}
