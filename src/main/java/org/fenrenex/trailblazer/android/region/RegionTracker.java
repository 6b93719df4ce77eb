/*
 * Keeps the state of one active region: its visibility maps, the sector counts for each tier, the
 * current tier, a POI list sorted by priority with accepted, rejected and discovered counts, and
 * one selected POI. setActiveRegion builds all of this, picks a starting tier and brings the tier
 * and POI medals in the achievement store in line before notifying listeners. Later changes arrive
 * through worldChanged, setCurrentTier and the POI state store subscription, and each recounts
 * what it affects. Every listener callback goes through the EventHelper delegate after the
 * tracker's own fields are updated. Most getters that read regionInfo or regionMaps need an active
 * region.
 */
package org.fenrenex.trailblazer.android.region;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.fenrenex.event.EventHelper;
import org.fenrenex.event.Subscription;
import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.achievements.AchievementFactory;
import org.fenrenex.trailblazer.achievements.AchievementStore;
import org.fenrenex.trailblazer.achievements.Medal;
import org.fenrenex.trailblazer.achievements.MedalColor;
import org.fenrenex.trailblazer.android.TrailblazerState;
import org.fenrenex.trailblazer.poi.Poi;
import org.fenrenex.trailblazer.poi.PoiState;
import org.fenrenex.trailblazer.poi.PoiStateStore;
import org.fenrenex.trailblazer.region.EntityId;
import org.fenrenex.trailblazer.region.Region;
import org.fenrenex.trailblazer.region.RegionInfo;
import org.fenrenex.trailblazer.region.RegionVisibilityMaps;
import org.fenrenex.trailblazer.visibility.VisibilityMap;
import org.fenrenex.trailblazer.worldmap.AccessibilityMap;
import org.fenrenex.trailblazer.worldmap.WorldMap;

/**
 * Tracks which area has been activated, which tier is currently active, how
 * many points of interest are on the active area, etc.
 */
public class RegionTracker {
    private final static G4ALogger LOG = G4ALogger.getLogger(RegionTracker.class, LogLevel.INFO);

    /**
     * Callbacks fired by the tracker; each is called only after the related fields have been
     * updated, so listeners can read the tracker's current values.
     */
    public interface Listener {
        void activeRegionChanged();

        void activeRegionCleared();

        void currentTierChanged();

        void worldChanged(RegionTracker tracker);

        void poiSelected(Poi poi);

        void poiDeselected();
    }

    /**
     * A null value means no region is active; isActiveRegion and getActiveRegion test only this
     * field.
     */
    private RegionVisibilityMaps regionMaps;

    /**
     * Holds the viable, discovered, water and inaccessible sector counts for each tier. It is
     * rebuilt on activation, refreshed by updateSectorCounts and null while no region is active.
     */
    private RegionInfo regionInfo;

    /**
     * Index of the tier shown now; reset to 0 on clear, and not range-checked by setCurrentTier.
     */
    private int currentTier;

    /**
     * Sorted by ascending priority. It is null until the first activation and an empty list after
     * clearActiveRegion.
     */
    private List<Poi> poiList;

    /**
     * The three counts never overlap: a POI counts as discovered only when it is neither accepted
     * nor rejected.
     */
    private int discoveredPoi;

    private int acceptedPoi;

    private int rejectedPoi;

    /**
     * Independent of the active region; clearActiveRegion leaves the selection as it is.
     */
    private Poi selectedPoi;

    private TrailblazerState state;

    private EventHelper<Listener> eventHelper;

    public RegionTracker(TrailblazerState state) {
        this.state = state;
        this.eventHelper = new EventHelper<>(Listener.class);
        // Any change to a POI state recounts the POIs, rechecks the POI medal of an active region
        // and sends worldChanged, whether or not a region is active.
        state.getPoiStateStore().subscribe(() -> {
            updatePoiStats();
            checkPoiMedals();
            eventHelper.getDelegate().worldChanged(RegionTracker.this);
        });
    }

    public Subscription subscribe(Listener listener) {
        // Registers the listener with eventHelper, whose delegate forwards the tracker's callbacks
        // to it.
        return eventHelper.subscribe(listener);
    }

    // the active region ----------------------------------------------------------------------------------------------------------------------------

    /**
     * Sets the current active region.
     * 
     * @param region      the region to activate
     * @param initialTier the tier to start with, or -1 to pick the best one
     */
    public void setActiveRegion(Region region, int initialTier) {
        EntityId regionId = region.getRegionId();
        // Must come first, because RegionInfo takes its tier count from these maps.
        this.regionMaps = new RegionVisibilityMaps(region);
        this.regionInfo = new RegionInfo(regionId, regionMaps.getTierCount());
        // Sector counts must be filled before findBestStartingTier and checkTierMedals read them.
        updateSectorCounts();
        // -1 is the only sentinel; any other value is used as given, without a range check.
        if (initialTier == -1) {
            initialTier = findBestStartingTier();
        }
        this.currentTier = initialTier;
        // Runs only after currentTier and the sector counts are set, since the medal color is read
        // from both.
        checkTierMedals();
        // The region's POIs are copied, so sorting here does not reorder the region's own list.
        poiList = new ArrayList<>(region.getPoiList());
        for (Poi poi : poiList) {
            LOG.info("POI: %s=%s, flags=%d", poi.getName(), poi.getPoiId(), poi.getFlags());
        }
        // Lower priority values come first; signum turns the difference into -1, 0 or 1.
        Collections.sort(poiList, (Poi a, Poi b) -> Integer.signum(a.getPriority() - b.getPriority()));
        // The stats must be updated before checkPoiMedals, because getPoiMedalColor reads
        // acceptedPoi and rejectedPoi.
        updatePoiStats();
        checkPoiMedals();
        LOG.info("setActiveRegion %s", region.getName());
        eventHelper.getDelegate().activeRegionChanged();
    }

    private void updateSectorCounts() {
        WorldMap worldMap = state.getWorldMap();
        AccessibilityMap accessibilityMap = state.getAccessibilityMap();
        // Recounts regionInfo from the shared world map and accessibility map; callers check for
        // an active region first, because regionInfo is null otherwise.
        regionInfo.updateSectorCounts(worldMap, accessibilityMap, regionMaps);
    }

    private void updatePoiStats() {
        // The counts are zeroed first, so with no active region all three read 0.
        acceptedPoi = 0;
        rejectedPoi = 0;
        discoveredPoi = 0;
        if (isActiveRegion()) {
            PoiStateStore poiStateStore = state.getPoiStateStore();
            WorldMap worldMap = state.getWorldMap();
            // The region's resolution serves as the tile size for the discovery test.
            int tileSize = getActiveRegion().getResolution();
            for (Poi poi : poiList) {
                PoiState poiState = poiStateStore.getPoiState(poi.getPoiId());
                if (poiState == PoiState.ACCEPTED) {
                    ++acceptedPoi;
                } else if (poiState == PoiState.REJECTED) {
                    ++rejectedPoi;
                } else if (poi.isDiscovered(worldMap, tileSize)) {
                    ++discoveredPoi;
                }
            }
        }
    }

    /**
     * Returns the first tier whose discovered sectors fall below 90% of its viable ones, using
     * integer math: with 45 viable sectors the limit is 45*9/10 = 40, so 39 discovered picks the
     * tier but 40 does not. A tier with 0 viable sectors is never picked (0 < 0 is false). If no
     * tier qualifies, the last tier is returned.
     */
    private int findBestStartingTier() {
        int nofTiers = regionInfo.getTierCount();
        for (int tier = 0; tier < nofTiers; ++tier) {
            int disc = regionInfo.getDiscoveredSectors(tier);
            int viable = regionInfo.getViableSectors(tier);
            if (disc < viable * 9 / 10) {
                return tier;
            }
        }
        return nofTiers - 1;
    }

    public boolean isActiveRegion() {
        return regionMaps != null;
    }

    public Region getActiveRegion() {
        return regionMaps == null ? null : regionMaps.getRegion();
    }

    /**
     * Fires activeRegionCleared only when a region was active; the POI counts and the selected POI
     * are not reset.
     */
    public void clearActiveRegion() {
        if (regionMaps != null) {
            regionMaps = null;
            regionInfo = null;
            currentTier = 0;
            poiList = Collections.emptyList();
            eventHelper.getDelegate().activeRegionCleared();
        }
    }

    // the current tier ----------------------------------------------------------------------------------------------------------------------------

    public int getCurrentTier() {
        return currentTier;
    }

    /**
     * Requires an active region, because checkTierMedals reads regionInfo through
     * getCurrentTierMedalColor.
     */
    public void setCurrentTier(int currentTier) {
        this.currentTier = currentTier;
        checkTierMedals();
        eventHelper.getDelegate().currentTierChanged();
    }

    private void checkTierMedals() {
        MedalColor colorTier = getCurrentTierMedalColor();
        AchievementFactory factory = state.getAchievementStore().getAchievementFactory();
        // The color may be null, which tells checkMedal to remove any existing medal for this
        // region and tier.
        Medal rm = factory.getMedal(getActiveRegion(), currentTier, colorTier);
        checkMedal(rm);
    }

    /**
     * Static, so a color can be computed for any RegionInfo and tier, not just the active one.
     */
    public static MedalColor getTierMedalColor(RegionInfo ri, int currentTier) {
        int viable = ri.getViableSectors(currentTier);
        int discovered = ri.getDiscoveredSectors(currentTier);
        return getMedalColor(viable, discovered);
    }

    public MedalColor getCurrentTierMedalColor() {
        return getTierMedalColor(regionInfo, currentTier);
    }

    // the POIs ----------------------------------------------------------------------------------------------------------------------------

    private void checkPoiMedals() {
        // Unlike checkTierMedals, this returns early with no active region, because it can be
        // reached from the POI store subscription at any time.
        if (!isActiveRegion()) {
            return;
        }
        AchievementFactory factory = state.getAchievementStore().getAchievementFactory();
        MedalColor colorPoi = getPoiMedalColor();
        // The POI medal passes KIND_POI where tier medals pass the current tier.
        Medal rm = factory.getMedal(getActiveRegion(), Medal.KIND_POI, colorPoi);
        checkMedal(rm);
    }

    /**
     * Rejected POIs do not count toward the total: with 10 POIs, 2 rejected and 6 accepted, the
     * color is based on 6 of 8, which is 75%.
     */
    public MedalColor getPoiMedalColor() {
        int nofPois = poiList.size();
        int viable = nofPois - rejectedPoi;
        return getMedalColor(viable, acceptedPoi);
    }

    // general medal calculation ----------------------------------------------------------------------------------------------------------------------------

    public static MedalColor getMedalColor(int of, int number) {
        MedalColor result = null;
        if (of != 0) {
            int percent = number * 100 / of;
            if (percent >= MedalColor.GOLD_MEDAL_PCT) {
                result = MedalColor.GOLD;
            } else if (percent >= MedalColor.SILVER_MEDAL_PCT) {
                result = MedalColor.SILVER;
            } else if (percent >= MedalColor.BRONZE_MEDAL_PCT) {
                result = MedalColor.BRONZE;
            }
        }
        return result;
    }

    /**
     * Uses rm both as the lookup key and as the desired state. With no stored medal, it adds rm
     * only when it has a color; with a stored medal, it removes it when there is no color and adds
     * rm when the color differs. It does nothing when the colors match.
     */
    private void checkMedal(Medal rm) {
        AchievementStore achievementStore = state.getAchievementStore();
        Medal medal = (Medal) achievementStore.getExistingAchievement(rm);
        MedalColor desiredColor = rm.getColor();
        if (medal == null) {
            if (desiredColor != null) {
                achievementStore.addAchievement(rm);
            }
        } else {
            if (desiredColor == null) {
                achievementStore.removeAchievement(medal);
            } else if (desiredColor != medal.getColor()) {
                achievementStore.addAchievement(rm);
            }
        }
    }

    public void worldChanged() {
        // With an active region, this recounts sectors and POI stats and rechecks the tier medal;
        // the POI medal is left to the POI store subscription.
        if (isActiveRegion()) {
            updateSectorCounts();
            updatePoiStats();
            checkTierMedals();
        }
        // Listeners are notified even when no region is active.
        eventHelper.getDelegate().worldChanged(this);
    }

    // the visibility maps --------------------------------------------------------------------------------------------

    public RegionVisibilityMaps getRegionMaps() {
        return regionMaps;
    }

    public VisibilityMap getCurrentLandVisibilityMap() {
        // Requires an active region; regionMaps is null otherwise.
        return regionMaps.getLandMap(currentTier);
    }

    public VisibilityMap getCurrentWaterVisibilityMap() {
        return regionMaps.getWaterMap(currentTier);
    }

    // tier statistics ----------------------------------------------------------------------------------------------------------------------------

    public int getCurrentTierViableSectors() {
        return getViableSectors(currentTier);
    }

    public int getViableSectors(int tier) {
        // Returns 0 with no active region instead of reading the null regionInfo.
        if (!isActiveRegion()) {
            return 0;
        }
        return regionInfo.getViableSectors(tier);
    }

    public int getCurrentTierDiscoveredSectors() {
        return getDiscoveredSectors(currentTier);
    }

    public int getDiscoveredSectors(int tier) {
        if (!isActiveRegion()) {
            return 0;
        }
        return regionInfo.getDiscoveredSectors(tier);
    }

    public int getCurrentTierInaccessibleSectors() {
        return getInaccessibleSectors(currentTier);
    }

    private int getInaccessibleSectors(int tier) {
        // Unlike the public tier getters, this has no active-region guard.
        return regionInfo.getInaccessibleSectors(tier);
    }

    public int getCurrentTierWaterSectors() {
        return getWaterSectors(currentTier);
    }

    private int getWaterSectors(int tier) {
        return regionInfo.getWaterSectors(tier);
    }

    public boolean isInsideCurrentRegion(int px, int py) {
        // Unlike the sector getters, this throws instead of returning a default when no region is
        // active.
        if (!isActiveRegion()) {
            throw new IllegalStateException("no active region");
        }
        return isInsideRegionMaps(regionMaps, currentTier, px, py);
    }

    /**
     * A point counts as inside when any tier from currentTier up to the last contains it; lower
     * tiers are ignored. For example, with currentTier 1 of 3 tiers, only tiers 1 and 2 are
     * checked.
     */
    public static boolean isInsideRegionMaps(RegionVisibilityMaps regionMaps, int currentTier, int px, int py) {
        int tiers = regionMaps.getTierCount();
        boolean contains = false;
        for (int i = currentTier; i < tiers; ++i) {
            if (regionMaps.contains(px, py, i)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    // properties ----------------------------------------------------------------------------------------------------------------------------

    public List<Poi> getPoiList() {
        return poiList;
    }

    public int getPoiCount() {
        return poiList.size();
    }

    public int getAcceptedPoiCount() {
        return acceptedPoi;
    }

    public int getDiscoveredPoiCount() {
        return discoveredPoi;
    }

    public int getRejectedPoiCount() {
        return rejectedPoi;
    }

    // POI selection ----------------------------------------------------------------------------------------------------------------------------

    public Poi getSelectedPoi() {
        return selectedPoi;
    }

    public void deselectPoi() {
        // Notifies listeners only when a POI was actually selected.
        if (selectedPoi != null) {
            selectedPoi = null;
            eventHelper.getDelegate().poiDeselected();
        }
    }

    public void selectPoi(Poi poi) {
        // Compares references. Passing null while a POI is selected clears the selection through
        // poiSelected(null) rather than poiDeselected.
        if (selectedPoi != poi) {
            selectedPoi = poi;
            eventHelper.getDelegate().poiSelected(poi);
        }
    }

}
