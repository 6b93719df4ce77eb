package org.fenrenex.trailblazer.android.region;

import org.fenrenex.trailblazer.poi.Poi;

/**
 * Adapter for the {@link RegionTracker} callback.
 */
public class RegionTrackerAdapter implements RegionTracker.Listener {

    /**
     * Every callback does nothing, so a subclass overrides only the events it needs.
     */
    @Override
    public void activeRegionChanged() {
        // nothing to do
    }

    @Override
    public void activeRegionCleared() {
        // nothing to do
    }

    @Override
    public void currentTierChanged() {
        // nothing to do
    }

    @Override
    public void worldChanged(RegionTracker tracker) {
        // nothing to do
    }

    @Override
    public void poiSelected(Poi poi) {
        // nothing to do
    }

    @Override
    public void poiDeselected() {
        // nothing to do
    }
}
