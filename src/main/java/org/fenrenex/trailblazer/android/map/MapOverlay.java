/*
 * Draws a transparent layer over a GoogleMap and routes map gestures. On each draw, drawMap turns
 * the map's visible region into world coordinates and picks a cell resolution. It then widens that
 * region to a grid aligned to a power-of-two step, projects it back to screen pixels, and hands
 * the same rectangle to the visibility, achievement and POI layers in that order. Clicks go to the
 * POI layer and then the achievement layer; long clicks act according to the edit mode taken from
 * LayerSettings. The resolution field is written by drawMap and read by the long-click handlers,
 * so those use the value from the latest draw.
 */
package org.fenrenex.trailblazer.android.map;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

import java.io.IOException;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.R;
import org.fenrenex.trailblazer.android.TrailblazerState;
import org.fenrenex.trailblazer.android.layer.LayerSettings;
import org.fenrenex.trailblazer.android.poi.PoiLayer;
import org.fenrenex.trailblazer.android.region.RegionDialog;
import org.fenrenex.trailblazer.android.service.LocationService;
import org.fenrenex.trailblazer.android.util.ResourcesUtil;
import org.fenrenex.trailblazer.android.util.TrailblazerDialog;
import org.fenrenex.trailblazer.geometry.Coordinates;
import org.fenrenex.trailblazer.worldmap.AccessibilityMap;
import org.fenrenex.trailblazer.worldmap.WorldMap;

/**
 * The map overlay view drawing the visibility, POI and achievement layers.
 */
public class MapOverlay extends FrameLayout {

	private static final G4ALogger LOG = G4ALogger.getLogger(MapOverlay.class,
			LogLevel.WARN);

	private static final int COLOR_ACCURACY_FILL = 0x224285F4;

	private static final int COLOR_ACCURACY_STROKE = 0x664285F4;

	private static final int MAX_DIVISIONS = 25;

	private static final int MIN_RESOLUTION = 0x01000000;

	private TrailblazerState state;

	private VisibilityLayer visibilityLayer;

	private PoiLayer poiLayer;

	private AchievementLayer achievementLayer;

	/**
	 * Cell size in world units chosen by the latest drawMap, capped at 0x04000000; it is 0 until
	 * the first draw with a map.
	 */
	private int resolution;

	private GoogleMap map;

	private Activity activity;

	private boolean serviceRunning;

	/**
	 * 0 is normal browsing, 1 makes long clicks toggle accessibility, 2 makes them mark cells
	 * undiscovered; mirrored from LayerSettings by the constructor's listener.
	 */
	private int editMode;

	private boolean acceptedUnmark;

	/**
	 * Optional bitmap painted at the view's origin before any layer.
	 */
	private Bitmap background;

	private LayerSettings layerSettings;

	public MapOverlay(Activity context) {
		super(context);
		this.activity = context;
		state = TrailblazerState.getInstance();
		// Any change in the POI store schedules a redraw.
		state.getPoiStateStore().subscribe(this::invalidate);
		layerSettings = state.getLayerSettings();
		// Only an actual change of edit mode acts here: any non-zero mode forces the grid on, mode
		// 0 turns it off, and the view is redrawn.
		layerSettings.subscribe(() -> {
			if (layerSettings.getEditMode() != editMode) {
				editMode = layerSettings.getEditMode();

				visibilityLayer.setForceGrid(editMode != 0);

				invalidate();
			}
		});
		// FrameLayout skips onDraw by default; this enables it so the layers are painted.
		this.setWillNotDraw(false);

		visibilityLayer = new VisibilityLayer(this);
		poiLayer = new PoiLayer(activity, this);
		achievementLayer = new AchievementLayer(this);
	}

	void addTopLevelViews(FrameLayout overlay) {
		poiLayer.addPoiView(overlay);
	}

	/**
	 * Must be called before the overlay draws anything: onDraw does nothing while map is null, and
	 * the listeners registered here are the only route into mapClick and mapLongClick, which use
	 * map without a check.
	 */
	public void setGoogleMap(GoogleMap map) {
		this.map = map;
		map.setOnMapClickListener(this::mapClick);
		map.setOnMapLongClickListener(this::mapLongClick);
	}

	public void setBackground(Bitmap background) {
		this.background = background;
	}

	/**
	 * Turns a screen tap into packed world coordinates through the map projection and opens the
	 * region dialog for that spot; taps before a map is set are ignored.
	 */
	public void doubleTap(int x, int y) {
		Point point = new Point(x, y);
		if (map == null) {
			return;
		}
		LatLng latLng = map.getProjection().fromScreenLocation(point);
		int mapX = Coordinates.lonToX(latLng.longitude);
		int mapY = Coordinates.latToY(latLng.latitude);

		long coords = Coordinates.packCoords(mapX, mapY);

		RegionDialog.showRegionDialog(activity, coords);
	}

	/**
	 * The POI layer gets the first chance; the achievement layer only sees clicks the POI layer
	 * did not handle.
	 */
	private boolean mapClick(LatLng latLng) {
		LOG.warn("MAP CLICK %s", latLng);
		Point point = map.getProjection().toScreenLocation(latLng);

		boolean handled = poiLayer.mapClick(latLng, point);
		if (handled) {
			return true;
		}
		handled = achievementLayer.mapClick(latLng, point);
		return handled;
	}

	private boolean mapLongClick(LatLng latLng) {
		LOG.info("mapLongClick, editMode=%d", editMode);

		// edit mode 2: undiscover, edit mode 1: toggle inaccessible
		if (editMode == 2) {
			markAsUndiscovered(latLng);
			return true;
		} else if (editMode == 1) {
			toggleInaccessible(latLng);
			return true;
		} else {
			return false;
		}
	}

	private void showFreeModeDialog() {
		TrailblazerDialog dialog = new TrailblazerDialog(
				(Activity) getContext());
		dialog.setTitle(R.string.free_mode_dialog_title);
		dialog.setMessage(R.string.free_mode_dialog_message);
		dialog
				.setDialogOnClickListener((DialogInterface d, int which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        state.clearActiveRegion();
                    }
                });
		dialog.setPositive(R.string.free_mode_dialog_accept);
		dialog.setNegative(R.string.free_mode_dialog_cancel);
		dialog.show();
	}

	/**
	 * Asks LocationService to clear discovery for the cell under the point, sized by the current
	 * resolution. Points outside the world, or a resolution below 0x400 (including 0 before the
	 * first draw), are logged and dropped.
	 */
	private void markAsUndiscovered(LatLng latLng) {
		int mapX = Coordinates.lonToX(latLng.longitude);
		int mapY = Coordinates.latToY(latLng.latitude);

		LOG.info("marking as undiscovered: %d,%d", mapX, mapY);

		if (mapX < 0 || mapX >= Coordinates.WORLD_WIDTH || mapY < 0 || mapY >= Coordinates.WORLD_HEIGHT
				|| resolution < 0x400) {
			LOG.warn(
					"ignoring illegal parameters in markInvisibleXY: %d, %d, %d",
					mapX, mapY, resolution);
			return;
		}

		LOG.warn("sending MARK_INVISIBLE intent");

		Intent intent = new Intent(LocationService.ACTION_MARK_INVISIBLE,
				null, getContext(), LocationService.class);

		intent.putExtra(LocationService.PARAM_X, mapX);
		intent.putExtra(LocationService.PARAM_Y, mapY);
		intent.putExtra(LocationService.PARAM_RESOLUTION, resolution);
		getContext().startService(intent);
	}

	/**
	 * Flips the accessibility of the cell under the point at the current resolution: a value of 0
	 * becomes accessible (true), anything else inaccessible. Cells already visible on the world
	 * map are left untouched. After a change the map is saved in the background, Android's
	 * BackupManager is told the app data changed, and the state reports a world change. An
	 * IOException is rethrown unchecked.
	 */
	private void toggleInaccessible(LatLng latLng) {
		int mapX = Coordinates.lonToX(latLng.longitude);
		int mapY = Coordinates.latToY(latLng.latitude);

		LOG.info("TODO: toggling inaccessible at %d,%d", mapX, mapY);

		AccessibilityMap accessibilityMap = state.getAccessibilityMap();
        WorldMap worldMap = state.getWorldMap();

        int accessibility = accessibilityMap.getAccessibility(mapX, mapY,
                resolution);

        boolean newAccessibility = accessibility == 0;

        try {
            if (!worldMap.isVisible(mapX, mapY, resolution)) {
                LOG.info("setting accessibility: %b", newAccessibility);
                accessibilityMap.setAccessibility(mapX, mapY, resolution,
                        newAccessibility);
                accessibilityMap.saveInBackground(5000L);
                BackupManager.dataChanged(getContext().getPackageName());
                state.worldChanged();
            }
        } catch (IOException e)
        {
			throw new RuntimeException(e);
        }
	}

	/**
	 * Logs how long each frame takes; paints nothing until a map is set, then the background
	 * followed by the layers.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		long start = System.currentTimeMillis();

		LOG.info("ONDRAW CALLED IN MAP OVERLAY: %b", canvas.isHardwareAccelerated());

		if (map == null) {
			return;
		}

		if (background != null) {
			canvas.drawBitmap(background, 0, 0, null);
		}

		drawMap(canvas, map.getProjection());

		long end = System.currentTimeMillis();
		long delta = end - start;
		LOG.info("onDraw ended, duration=%d", delta);

	}

	private void drawMap(Canvas canvas, Projection proj) {
		long startTime = System.currentTimeMillis();
		int width = canvas.getWidth();

		VisibleRegion visibleRegion = proj.getVisibleRegion();
		LatLngBounds bounds = visibleRegion.latLngBounds;

		// Convert geo coords to map coords

		int visibleRegionX = Coordinates.lonToX(visibleRegion.farLeft.longitude);

        // Adding WORLD_WIDTH before the modulo below keeps the width non-negative when the view
        // crosses the date line: with farLeft at WORLD_WIDTH-100 and farRight at 300 the width is
        // 400.
        int visibleRegionRight = Coordinates
                .lonToX(visibleRegion.farRight.longitude);

        // Wrap around the date line
        int visibleRegionWidth = (visibleRegionRight - visibleRegionX + Coordinates.WORLD_WIDTH) % Coordinates.WORLD_WIDTH;

        // A width of 0 is the whole world across the screen, wrapped; it is logged and taken as
        // the world's width, as it is a divisor below.
        if (visibleRegionWidth == 0) {
            LOG.warn(
                    "visualRegionWidth=%d, visibleRegionRight=%d, visibleRegionX=%d",
                    visibleRegionWidth, visibleRegionRight, visibleRegionX);
            visibleRegionWidth = Coordinates.WORLD_WIDTH;
        }



        // Right edge measured from the left edge without wrapping, so it may exceed WORLD_WIDTH;
        // regionDr below is taken against it.
        int visibleRegionRotatedRight = visibleRegionX + visibleRegionWidth;

		int visibleRegionTop = Coordinates
				.latToY(bounds.northeast.latitude);
		int visibleRegionBottom = Coordinates
				.latToY(bounds.southwest.latitude);

		// The south edge can map past the world's bottom; clamping keeps the height within the
		// world.
		if (visibleRegionBottom > Coordinates.WORLD_HEIGHT) {
			visibleRegionBottom = Coordinates.WORLD_HEIGHT;
		}

		int visibleRegionHeight = visibleRegionBottom - visibleRegionTop;

		LOG.info(
				"bounds: %s, top=%d, bottom=%d, height=%d", bounds,
				visibleRegionTop,
				visibleRegionBottom, visibleRegionHeight);

		// An active region imposes the resolution of its land visibility map; otherwise it follows
		// the zoom. Either way it is capped at 0x04000000 before the visibility layer gets it.
		if (state.isActiveRegion()) {
			calcResolutionInAreaMode();
		} else {
			calcResolutionInFreeMode(visibleRegionWidth);
		}
		if (resolution > 0x04000000) {
			resolution = 0x04000000;
		}

		visibilityLayer.setResolution(resolution);

		// res is the grid step: the highest power of two not above the larger visible span, capped
		// at 0x08000000 and never finer than resolution. Example: a span of 0x3000 by 0x2800 gives
		// 0x2000.
		int res = Integer.highestOneBit(visibleRegionWidth);
		res = Math.max(res, Integer.highestOneBit(visibleRegionHeight));
		if (res > 0x08000000) {
			res = 0x08000000;
		}
		if (res < resolution) {
			res = resolution;
		}

		// Snapping the origin down to a multiple of res and adding two extra steps makes the
		// region cover the visible span plus margin. Example: visibleRegionX 0x5100, width 0x3000
		// and res 0x2000 give regionX 0x4000 and regionWidth 0x6000, ending at 0xA000, past the
		// visible right edge 0x8100.
		int regionX = (visibleRegionX / res) * res;
		int regionY = (visibleRegionTop / res) * res;
		int regionWidth = (visibleRegionWidth / res + 2) * res;
		int regionHeight = (visibleRegionHeight / res + 2) * res;
		int regionRight = regionX + regionWidth;
		int regionBottom = regionY + regionHeight;

		if (regionBottom > Coordinates.WORLD_HEIGHT) {
			regionBottom = Coordinates.WORLD_HEIGHT;
		}

		regionHeight = regionBottom - regionY;

		double leftLon = Coordinates.xToLon(regionX);
		double rightLon = Coordinates.xToLon(regionRight);

		// Vertical pixel edges come from the projection; bottomRight reuses leftLon because only
		// its y feeds the drawing, while its x is only logged.
		LatLng topLeft = new LatLng(Coordinates.yToLat(regionY), leftLon);
		LatLng bottomRight = new LatLng(Coordinates.yToLat(regionBottom),
				leftLon);
		Point originTopLeft = proj.toScreenLocation(topLeft);
		Point originBottomRight = proj.toScreenLocation(bottomRight);

		int top = originTopLeft.y;
		int bottom = originBottomRight.y;

		LOG.debug(
				"resolution=%d, res=%d, regionRight=%d, regionBottom=%d, regionX=%d,%d-%dx%d, leftLon=%f, rightLon=%f",
				resolution, res, regionRight, regionBottom,
                regionX, regionY, regionWidth, regionHeight, leftLon,
				rightLon);

		// Horizontal edges are scaled linearly from world units to pixels against the visible
		// width, using long math so the product cannot overflow int. Continuing the example on a
		// 1080 px screen: regionDx is -0x1100, giving left -382; regionDr is 0x1F00, giving right
		// 697 + 1080 = 1777, so drawWidth is 2159.
		int regionDx = regionX - visibleRegionX;
		int regionDr = regionRight - visibleRegionRotatedRight;

		int left = (int) (regionDx * ((long) width) / visibleRegionWidth);

		int right = (int) (regionDr * ((long) width) / visibleRegionWidth)
				+ width;

		LOG.debug(
				"regionDx=%d, screenwidth=%d, visibleRegionRight=%d, regionRight=%d, visibleRegionWidth=%d, rightPos=%d, originBottomRight.x: %d",
                visibleRegionX - regionX, width, visibleRegionRotatedRight,
                regionRight, visibleRegionWidth, right, originBottomRight.x);

		int drawWidth = right - left;
		int drawHeight = bottom - top;

		long prepareTime = System.currentTimeMillis();
		LOG.info("prepareTime: %d", prepareTime - startTime);

		LOG.trace(
				"START drawOverlay resolution=%d, res=%d, sectorCoords=%d,%d-%dx%d, pixelCoords=%d,%d-%dx%d",
				resolution, res, regionX, regionY, regionWidth,
				regionHeight, originTopLeft.x, originTopLeft.y, drawWidth,
				drawHeight);

		// All three layers get the same grid step, world region and pixel rectangle; each later
		// layer paints over the earlier ones.
		visibilityLayer.draw(canvas, res, regionX, regionY, regionWidth,
				regionHeight, originTopLeft.x, originTopLeft.y, drawWidth,
				drawHeight);
		long visTime = System.currentTimeMillis();
		LOG.info("visTime: %d", visTime - startTime);

		// Medals are drawn only when enabled in settings; this layer also receives the visible
		// span.
		if (state.getSettings().isShowMedals()) {
			achievementLayer.draw(canvas, res, regionX, regionY, regionWidth,
					regionHeight, originTopLeft.x, originTopLeft.y, drawWidth,
					drawHeight, visibleRegionWidth,
					visibleRegionHeight);
		}
		long achievementTime = System.currentTimeMillis();
		LOG.info("achievementTime: %d", achievementTime - startTime);

		poiLayer.draw(canvas, res, regionX, regionY, regionWidth, regionHeight,
				originTopLeft.x, originTopLeft.y, drawWidth, drawHeight);
		long poiTime = System.currentTimeMillis();
		LOG.info("poiTime: %d", poiTime - startTime);
		LOG.info("draw time: %d", poiTime - startTime);
	}

	/**
	 * Doubles resolution from SECTOR_SIZE until one cell spans at least minCellPixels on screen
	 * (resolution * screen width / sectorsOnScreen), or until it passes WORLD_WIDTH. Outside edit
	 * mode that minimum is a 25th of the screen width: on 1080 px a cell must reach 43 px, about
	 * sectorsOnScreen/25 units. Edit mode requires 32 dp instead. drawMap never passes 0 here,
	 * since it substitutes WORLD_WIDTH.
	 */
	private void calcResolutionInFreeMode(int sectorsOnScreen) {
		// Find the best resolution such that the screen is at most
		// MAX_DIVISIONS divisions wide

		int screenPixels = getWidth();
		int minCellPixels;

		if (editMode != 0) {
			minCellPixels = ResourcesUtil.dpToPx(getContext(), 32);
		} else {
			minCellPixels = screenPixels / MAX_DIVISIONS;
			minCellPixels = Math.max(1, minCellPixels);
		}

		if (sectorsOnScreen == 0) {
			LOG.warn("sectorsOnScreen == 0");
		}

		resolution = Coordinates.SECTOR_SIZE;

		while (resolution * ((long) screenPixels) / sectorsOnScreen < minCellPixels
				&& resolution <= Coordinates.WORLD_WIDTH) {
			resolution <<= 1;
		}
		if (resolution > Coordinates.WORLD_WIDTH) {
			LOG.warn("resolution >= world width?");
		}

		long cellPixels = resolution * ((long) screenPixels)
				/ sectorsOnScreen;
		LOG.info("minCellPixels: %d, sectorsOnScreen: %d, screenPixels: %d, resolution: %d, cellPixels=%d",
                minCellPixels, sectorsOnScreen, screenPixels,
				resolution, cellPixels);
	}

	/**
	 * Uses the cell size of the active region's current land visibility map, whatever the zoom.
	 */
	private void calcResolutionInAreaMode() {
		resolution = state.getRegionTracker().getCurrentLandVisibilityMap()
				.getResolution();
	}

	private void showError(String error) {
		LOG.err(error);
	}

}
