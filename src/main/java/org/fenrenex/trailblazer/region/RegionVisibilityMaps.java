/*
 * Builds a stack of land and water visibility maps for a region, one pair per resolution tier. The
 * finest map comes from the region's own map, and coarser ones come from repeated summarizing
 * until the map grows too small. Both lists are then reversed, so tier 0 is the coarsest and
 * getMaxTier is the finest. RegionInfo.updateSectorCounts reads these tiers by index.
 */
package org.fenrenex.trailblazer.region;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.cartesian.RegionMap;
import org.fenrenex.trailblazer.geometry.Coordinates;
import org.fenrenex.trailblazer.geometry.Rect;
import org.fenrenex.trailblazer.visibility.VisibilityMap;

public class RegionVisibilityMaps {

    private G4ALogger LOG = G4ALogger.getLogger(RegionVisibilityMaps.class, LogLevel.WARN);

    private Region region;

    private List<VisibilityMap> landMapsPerTier;

    private List<VisibilityMap> waterMapsPerTier;

    private int tierCount;

    /**
     * tierCount is taken after createMapTiers, so it always equals the number of land maps built,
     * at least 1.
     */
    public RegionVisibilityMaps(Region region) {
        this.region = region;
        RegionMap regionMap = new RegionMap(region);
        this.landMapsPerTier = new ArrayList<>();
        this.waterMapsPerTier = new ArrayList<>();
        createMapTiers(regionMap);
        this.tierCount = landMapsPerTier.size();
    }

    private void createMapTiers(RegionMap regionMap) {

        int x = regionMap.getX();
        int y = regionMap.getY();
        int width = regionMap.getWidth();
        int height = regionMap.getHeight();
        int resolution = regionMap.getResolution();

        // The region map at full resolution becomes the first entry, before any summarizing.
        landMapsPerTier.add(new VisibilityMap(x, y, width, height, resolution, regionMap.thresholdLandMap()));
        waterMapsPerTier.add(new VisibilityMap(x, y, width, height, resolution, regionMap.thresholdWaterMap()));

        LOG.info("starting with map of size %dx%d, width=%d, height=%d, resolution=%d", regionMap.getMapWidth(),
                regionMap.getMapHeight(), regionMap.getWidth(), regionMap.getHeight(), regionMap.getResolution());

        final int MIN_VISIBLE_AREA = 80;
        LOG.info("minimum visible area is %d", MIN_VISIBLE_AREA);

        RegionMap currentMap = regionMap;

        // Summarize into coarser tiers until the map gets too small
        while (currentMap.getMapWidth() * currentMap.getMapHeight() >= MIN_VISIBLE_AREA * 2) {
            LOG.info("%dx%d=%d > %d", currentMap.getMapWidth(), currentMap.getMapHeight(),
                    currentMap.getMapWidth() * currentMap.getMapHeight(), MIN_VISIBLE_AREA * 2);
            currentMap = currentMap.summarize();
            x = currentMap.getX();
            y = currentMap.getY();
            width = currentMap.getWidth();
            height = currentMap.getHeight();
            resolution = currentMap.getResolution();
            landMapsPerTier.add(
                    new VisibilityMap(x, y, width, height, resolution, currentMap.thresholdLandMap()));
            waterMapsPerTier.add(
                    new VisibilityMap(x, y, width, height, resolution, currentMap.thresholdWaterMap()));
        }

        // After reversing, index 0 holds the coarsest map and the last index holds the
        // full-resolution map.
        Collections.reverse(landMapsPerTier);
        Collections.reverse(waterMapsPerTier);
    }

    public Region getRegion() {
        return region;
    }

    public int getMaxTier() {
        return tierCount - 1;
    }

    public int getTierCount() {
        return tierCount;
    }

    public VisibilityMap getLandMap(int tier) {
        return landMapsPerTier.get(tier);
    }

    public VisibilityMap getWaterMap(int tier) {
        return waterMapsPerTier.get(tier);
    }

    /**
     * Starts from the region's stored box and widens it by the opposite corners of every land map,
     * passing the world dimensions to each expand call.
     */
    public Rect getBoundingBox() {
        Rect result = new Rect(region.getBoxLeft(), region.getBoxTop(), region.getBoxWidth(),
                region.getBoxHeight());
        for (VisibilityMap vm : landMapsPerTier) {
            result.expand(vm.getX(), vm.getY(), Coordinates.WORLD_WIDTH, Coordinates.WORLD_HEIGHT);
            result.expand(vm.getX() + vm.getWidth(), vm.getY() + vm.getHeight(),
                    Coordinates.WORLD_WIDTH, Coordinates.WORLD_HEIGHT);
        }
        return result;
    }

    /**
     * Any visibility above zero counts as inside; tier indexes run from 0 (coarsest) to
     * getMaxTier.
     */
    public boolean contains(int x, int y, int tier) {
        return getLandMap(tier).getVisibility(x, y) > 0;
    }

}
