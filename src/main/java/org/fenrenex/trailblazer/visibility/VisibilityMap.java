/*
 * Places a grid of cell values in world coordinates, with origin x,y, extent width by height, and
 * each cell covering resolution units square. Lookups turn world coordinates into cells by floor
 * division and give 0 outside the grid. downscale builds a coarser copy at twice the resolution,
 * aligned to a multiple of the new resolution, whose cells are the integer mean of up to four old
 * cells.
 */
package org.fenrenex.trailblazer.visibility;

import java.util.Locale;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.cartesian.CartesianMap;
import org.fenrenex.trailblazer.cartesian.CartesianMapByte;
import org.fenrenex.trailblazer.region.Region;

/**
 * Wraps a CartesianMap instance with a geometry and resolution.
 * 
 * 
 */
public class VisibilityMap {

	private G4ALogger LOG = G4ALogger.getLogger(VisibilityMap.class, LogLevel.WARN);

	private int x;
	private int y;
	private int width;
	private int height;
	private int resolution;
	private CartesianMap map;
	private int right;

	private VisibilityMap() {

	}

	public VisibilityMap(int x, int y, int width, int height, int resolution, CartesianMap map) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.resolution = resolution;
		this.map = map;
	}

	public static VisibilityMap fromRegionLandMap(Region region) {
		CartesianMap map = new CartesianMapByte(region.getLandMap());
		return new VisibilityMap(region.getBoxLeft(), region.getBoxTop(), region.getBoxWidth(), region.getBoxHeight(),
				region.getResolution(), map);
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

	/**
	 * Exclusive edge: x=10 and width 6 give 16.
	 */
	public int getRight() {
		return x + width;
	}

	public int getBottom() {
		return y + height;
	}

	public int getResolution() {
		return resolution;
	}

	public CartesianMap getMap() {
		return map;
	}

	public int getMapWidth() {
		return map.getWidth();
	}

	public int getMapHeight() {
		return map.getHeight();
	}

	/**
	 * Rounds down, so a point left of the map gets a negative column. With x=10 and resolution 4,
	 * point 7 gives column -1.
	 */
	private int getMapX(int x) {
		return Math.floorDiv(x - this.x, resolution);
	}

	private int getMapY(int y) {
		return Math.floorDiv(y - this.y, resolution);
	}

	/**
	 * With x=10 and resolution 4, point 17 reads column 1; point 26 gives column 4, which is
	 * outside a 4-wide grid, so 0.
	 */
	public int getVisibility(int x, int y) {
		int crossX = getMapX(x);
		int crossY = getMapY(y);

		LOG.info("getVisibility %d,%d/%d: %d,%d (%d,%d)", x, y, resolution, crossX, crossY, map.getWidth(),
				map.getHeight());
		// Bounds come from the wrapped map's own size, not from width divided by resolution.
		if (crossX >= 0 && crossX < map.getWidth()) {
			if (crossY >= 0 && crossY < map.getHeight()) {
				return map.get(crossX, crossY);
			}
		}
		return 0;
	}

	public int getVisibilityCount() {
		// Counts nonzero cells.
		return map.getWidth() * map.getHeight() - map.countValues(0);
	}

	public VisibilityMap downscale() {
		int oldRes = resolution;
		int newRes = resolution * 2;

		// Clearing the low bits rounds down to a multiple of newRes only when newRes is a power of
		// two.
		int mask = ~(newRes - 1);

		// Example with x=10, width 6, resolution 2: newRes 4 and mask ~3 give left 8.
		int left = x & mask;
		int top = y & mask;
		int right = x + width;
		int bottom = y + height;

		// Continuing: right is 16, (16+2)&~3 is 16, so newWidth is 8 and the new map is 2 cells
		// wide.
		int newWidth = ((right + oldRes) & mask) - left;
		int newHeight = ((bottom + oldRes) & mask) - top;

		int mapWidth = newWidth / newRes;
		int mapHeight = newHeight / newRes;

		CartesianMap newMap = map.newInstance(mapWidth, mapHeight);

		// Continuing: (8-10)/2 is -1, so new column 0 draws on old columns -1 and 0, and -1 is
		// skipped by the range check.
		int crossXShift = (left - x) / resolution;
		int crossYShift = (top - y) / resolution;

		CartesianMap oldMap = map;
		for (int cy = 0; cy < mapHeight; cy++) {
			for (int cx = 0; cx < mapWidth; cx++) {
				int sum = 0;
				for (int dy = 0; dy < 2; dy++) {
					int crossY = cy * 2 + crossYShift + dy;
					if (crossY >= 0 && crossY < oldMap.getHeight()) {
						for (int dx = 0; dx < 2; dx++) {
							int crossX = cx * 2 + crossXShift + dx;
							if (crossX >= 0 && crossX < oldMap.getWidth()) {
								sum += oldMap.get(crossX, crossY);
							}
						}
					}
				}
				// Always divides by 4, so skipped cells count as 0 and the mean truncates: old
				// values 1,1,1,0 give 0.
				newMap.set(cx, cy, sum / 4);

			}
		}

		return new VisibilityMap(left, top, newWidth, newHeight, newRes, newMap);
	}

	public String toString() {
		StringBuilder sc = new StringBuilder();
		sc.append(String.format(Locale.US, "geometry=%d,%d - %dx%d\n", x, y, width, height));
		sc.append("resolution=");
		sc.append(resolution);
		sc.append("\n");
		sc.append(map.toString());
		return sc.toString();
	}

}
