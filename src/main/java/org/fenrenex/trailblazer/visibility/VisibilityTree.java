/*
 * Builds a stack of visibility maps from a leaf layer, each new layer at twice the previous
 * resolution, until the grid is 2 cells or fewer in either dimension. A parent cell holds 0 when
 * all four child cells read 0, 1 when all four read 1, and 2 otherwise; child cells outside the
 * child grid read 0. Layers stay ordered finest to coarsest, which getVisibility relies on to pick
 * the first layer at least as coarse as the display scale.
 */
package org.fenrenex.trailblazer.visibility;

import java.util.ArrayList;
import java.util.List;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.cartesian.CartesianMap;
import org.fenrenex.trailblazer.cartesian.CartesianMapBits;
import org.fenrenex.trailblazer.geometry.Coordinates;
import org.fenrenex.trailblazer.geometry.Rect;

/**
 * A tree structure of VisibilityMaps. Generates from highest resolution (leaf) up several levels of parents.
 * Each parent cell is 0 (all children empty), 1 (all children fully visible) or 2 (partially visible).
 * 
 * 
 */
public class VisibilityTree {

	private static final G4ALogger LOG = G4ALogger.getLogger(VisibilityTree.class, LogLevel.WARN);

	/**
	 * Each parent cell covers FACTOR by FACTOR child cells; the literal 4 in the counts below
	 * equals FACTOR squared.
	 */
	private static final int FACTOR = 2;

	/**
	 * Index 0 is the leaf; each later entry doubles the resolution.
	 */
	private List<VisibilityMap> layers;

	public VisibilityTree(VisibilityMap leafLayer) {
		int x = leafLayer.getX();
		int y = leafLayer.getY();
		int width = leafLayer.getWidth();
		int height = leafLayer.getHeight();
		int res = leafLayer.getResolution();

		layers = new ArrayList<VisibilityMap>();

		LOG.info("leafLayer %s=%d:\n%s", leafLayer.getClass().getName(),
				System.identityHashCode(leafLayer), leafLayer);

		layers.add(leafLayer);

		VisibilityMap current = leafLayer;
		// A leaf 2 cells or fewer wide or high gives a tree of that one layer.
		while (current.getMapWidth() > FACTOR && current.getMapHeight() > FACTOR) {

			current = createParentLayer(current);
			layers.add(current);
		}

	}

	private static VisibilityMap createParentLayer(VisibilityMap childLayer) {		
		CartesianMap childMap = childLayer.getMap();
		int childMapWidth = childMap.getWidth();
		int childMapHeight = childMap.getHeight();

		int childX = childLayer.getX();
		int childY = childLayer.getY();
		int childRight = childLayer.getWidth() + childX;
		int childBottom = childLayer.getHeight() + childY;
		int childRes = childLayer.getResolution();

		int res = childLayer.getResolution() * FACTOR;
		int mask = ~(res - 1);

		// The mask rounds down to a multiple of res, which holds when resolutions are powers of
		// two.
		int x = childX & mask;
		int y = childY & mask;
		// Width starts as the child width rounded down, then grows by res until the parent's right
		// edge reaches the child's: childX=3, width 10, childRes 1 gives x=2, width 12, right 14,
		// so 6 cells.
		int width = childLayer.getWidth() & mask;
		int right;
		for (;;) {
			right = x + width;
			if (right >= childRight) {
				break;
			}
			width += res;
		}
		int height = childLayer.getHeight() & mask;
		int bottom;
		for (;;) {
			bottom = y + height;
			if (bottom >= childBottom) {
				break;
			}
			height += res;
		}

		int mapWidth = width / res;
		int mapHeight = height / res;

		// Continuing: (3-2)/1 is 1, so parent column 0 starts at child column -1, which reads as
		// empty.
		int childXShift = (childX - x) / childRes;
		int childYShift = (childY - y) / childRes;

		LOG.info("childX=%d,childY=%d,childRight=%d,childBottom=%d,childRes=%d,childMapWidth=%d,childMapHeight=%d",
				childX, childY, childRight, childBottom, childRes, childMapWidth, childMapHeight);
		LOG.info("x=%d,y=%d,size=%dx%d,right=%d,bottom=%d,res=%d,mapWidth=%d,mapHeight=%d", x, y, width,
				height, right, bottom, res, mapWidth, mapHeight);

		CartesianMapBits newMap = new CartesianMapBits(mapWidth, mapHeight, 2);
		for (int cy = 0; cy < mapHeight; cy++) {
			for (int cx = 0; cx < mapWidth; cx++) {
				int value = 0;
				int countFull = 0;
				int countEmpty = 0;
				for (int dy = 0; dy < FACTOR; dy++) {
					for (int dx = 0; dx < FACTOR; dx++) {
						int childCX = cx * FACTOR + dx - childXShift;
						int childCY = cy * FACTOR + dy - childYShift;
						// A child value other than 0 or 1, such as 2 from a lower layer or a
						// larger leaf byte, counts as neither full nor empty and forces 2.
						value = getVisibility(childMap, childCX, childCY);
						if (value == 1) {
							countFull++;
						} else if (value == 0) {
							countEmpty++;
						}
					}
				}
				// Example: children 1,1,1,0 give countFull 3 and countEmpty 1, so the cell is 2.
				newMap.set(cx, cy, countEmpty == 4 ? 0 : countFull == 4 ? 1 : 2);
			}
		}
		LOG.info("created new layer, resolution=%d, x=%d, y=%d, width=%d, height=%d, mapWidth=%d, mapHeight=%d:\n%s",
				res, x, y, width, height, mapWidth, mapHeight, newMap);
		return new VisibilityMap(x, y, width, height, res, newMap);
	}

	/**
	 * Out-of-range reads give 0, so padding added by alignment counts as empty.
	 */
	private static int getVisibility(CartesianMap map, int x, int y) {

		if (x >= 0 && y >= 0 && x < map.getWidth() && y < map.getHeight()) {
			return map.get(x, y);
		}
		return 0;
	}

	/**
	 * With layer resolutions 1, 2, 4 and display scale 3, the resolution-4 layer answers, since it
	 * is the first one at least that coarse.
	 */
	public int getVisibility(int x, int y, int displayScale) {
		LOG.info("getVisibility %d,%d at %d", x, y, displayScale);
		for (VisibilityMap layer : layers) {
			if( layer.getResolution()>=displayScale ) {
				return layer.getVisibility(x, y);
			}
		}
		
		// no layer is as coarse as the display scale, so only report partial visibility
		// when the requested area overlaps the leaf map
		Rect bitmapRect = new Rect(x,y,displayScale,displayScale);
		VisibilityMap layer = layers.get(0);
		Rect mapRect = new Rect(layer.getX(), layer.getY(), layer.getWidth(), layer.getHeight());
		// The square of side displayScale at x,y is tested against the leaf layer's bounds, with
		// the world dimensions passed to the overlap test.
		boolean overlaps = bitmapRect.overlaps(mapRect, Coordinates.WORLD_WIDTH, Coordinates.WORLD_HEIGHT);
		if( overlaps ) {
			LOG.info("%s overlaps with %s, partially visible!", bitmapRect, mapRect);
			// Returns the same partial value that parent cells use.
			return 2;
		}
		
		return 0;
	}

	public void verify() {
		// Pairs each layer with the next finer one, starting from the coarsest pair; for each
		// nonzero cell of the coarser layer, at least one of four sampled points in the finer
		// layer must be nonzero.
		for (int index = layers.size() - 1; index >= 1; index--) {
			VisibilityMap child = layers.get(index);
			VisibilityMap parent = layers.get(index - 1);

			int childRes = child.getResolution();
			int parentRes = parent.getResolution();

			for (int cy = 0; cy < child.getMapHeight(); cy++) {
				// Top-left world corner of the coarser cell.
				int y = child.getY() + childRes * cy;
				for (int cx = 0; cx < child.getMapWidth(); cx++) {
					int x = child.getX() + childRes * cx;
					if (child.getVisibility(x, y) != 0) {
						int countEmpty = 0;
						for (int dy = 0; dy < FACTOR; dy++) {
							// Offsets use the finer resolution, so for a coarser cell at x=8 over
							// a finer layer of resolution 2 the sampled columns are 8 and 10.
							int py = y + parentRes * dy;
							for (int dx = 0; dx < FACTOR; dx++) {
								int px = x + parentRes * dx;

								if (parent.getVisibility(px, py) == 0) {
									countEmpty++;
								}
							}
						}
						if (countEmpty == 4) {
							throw new RuntimeException("parent is not completely invis, child is!");
						}
					}
				}
			}
		}
	}

	/**
	 * Layers print finest first, one after another, separated by newlines.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (VisibilityMap layer : layers) {
			sb.append(layer.toString());
			sb.append("\n");
		}
		return sb.toString();
	}

}
