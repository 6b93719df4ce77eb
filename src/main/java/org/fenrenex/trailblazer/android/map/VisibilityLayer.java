/*
 * Paints discovery state for MapOverlay by running MapVisualizer over an AndroidDrawingContext
 * that holds the land and water visibility trees, resolution, grid flags and canvas. MapOverlay
 * pushes resolution and the forced-grid flag in before drawing, and draw adds the show-grid
 * setting and canvas on each call. Region tracker events rebuild the trees from the current maps
 * or set them to null, and every event triggers a redraw.
 */
package org.fenrenex.trailblazer.android.map;

import android.graphics.Canvas;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.android.TrailblazerState;
import org.fenrenex.trailblazer.android.region.RegionTracker;
import org.fenrenex.trailblazer.android.region.RegionTrackerAdapter;
import org.fenrenex.trailblazer.draw.MapVisualizer;
import org.fenrenex.trailblazer.visibility.VisibilityTree;

public class VisibilityLayer implements MapLayer {

	private static final G4ALogger LOG = G4ALogger.getLogger(
			VisibilityLayer.class, LogLevel.WARN);

	private static final int MAX_DRAW_STATE_STACK_DEPTH = 22;

	private MapVisualizer mapVisualizer;

	private MapOverlay mapOverlay;

	/**
	 * Set when the trees are rebuilt; the next draw consumes it and asks for one further redraw.
	 */
	private boolean firstAfterChange = false;

    private AndroidDrawingContext drawingContext;

    private TrailblazerState state;

	public VisibilityLayer(MapOverlay mapOverlay) {
		this.mapOverlay = mapOverlay;
		mapVisualizer = new MapVisualizer();

        state = TrailblazerState.getInstance();
		RegionTracker regionManager = state.getRegionTracker();
		// Region and tier changes rebuild the trees, while a world change only repaints.
		regionManager.subscribe(new RegionTrackerAdapter() {
			@Override
			public void activeRegionChanged() {
				currentRegionOrTierChanged();
			}

			@Override
			public void activeRegionCleared() {
				VisibilityLayer.this.activeRegionCleared();
			}

			@Override
			public void currentTierChanged() {
				currentRegionOrTierChanged();
			}

            @Override
            public void worldChanged(RegionTracker regionTracker) {
                mapOverlay.invalidate();
            }
        });

		drawingContext = new AndroidDrawingContext(state, mapOverlay.getContext());
	}

	public void setResolution(int resolution) {
        drawingContext.setResolution(resolution);
	}

	public void setForceGrid(boolean forceGrid) {
		drawingContext.setForceGrid(forceGrid);
	}

	@Override
	public void draw(Canvas canvas, int res, int regionX, int regionY,
			int regionWidth, int regionHeight, int left, int top, int drawWidth,
			int drawHeight) {
        drawingContext.setShowGrid(state.getSettings().isShowGrid());
        drawingContext.setCanvas(canvas);

		mapVisualizer.draw(drawingContext, res, regionX, regionY,
				regionWidth, regionHeight, left, top, drawWidth, drawHeight);
		// Redraw once more after the region or tier changed
		if (firstAfterChange) {
			firstAfterChange = false;
			mapOverlay.invalidate();
		}
	}

	/**
	 * Wraps the current land and water maps in fresh VisibilityTrees, then invalidates and arms
	 * firstAfterChange.
	 */
	public void currentRegionOrTierChanged() {
		RegionTracker regionTracker = state.getRegionTracker();
        drawingContext.setLandVisibilityTree(new VisibilityTree(
                regionTracker.getCurrentLandVisibilityMap()));
        drawingContext.setWaterVisibilityTree(new VisibilityTree(
                regionTracker.getCurrentWaterVisibilityMap()));
        mapOverlay.invalidate();
		firstAfterChange = true;
	}

	/**
	 * Null trees leave the drawing context with no visibility data until a region or tier change
	 * rebuilds them.
	 */
	private void activeRegionCleared() {
        drawingContext.setLandVisibilityTree(null);
        drawingContext.setWaterVisibilityTree(null);
        mapOverlay.invalidate();
	}
}
