/*
 * Tracks which sectors of a world that wraps east to west have been revealed, and keeps the data
 * in a tree whose root node comes from a NodeStore. Writes go through setVisibility: at coarse
 * sizes it splits into quarters until it reaches sector size, skipping any quarter already in the
 * wanted state. The store's change tracking is reset before each batch, and the recorded change or
 * change list is then returned to the caller. Reads ask the root for 0 (invisible), 1 (visible) or
 * 2 (partial) at a given resolution. reopen reopens the store, so the cached root node must be
 * fetched again afterwards.
 */
package org.fenrenex.trailblazer.worldmap;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.geometry.Coordinates;
import org.fenrenex.trailblazer.visibility.VisibilityMap;

public class WorldMap {

	public static final int COMPLETELY_INVISIBLE = 0;

	public static final int COMPLETELY_VISIBLE = 1;

	public static final int PARTIALLY_VISIBLE = 2;

	/**
	 * Map-unit distance from a sector edge under which a point also reveals the sector across that
	 * edge.
	 */
	private static final int PROXIMITY_LIMIT = 204;

	private static final G4ALogger LOG = G4ALogger.getLogger(WorldMap.class,
			LogLevel.WARN);

	private NodeStore nodeStore;

	private MapNode world;

	public WorldMap(NodeStore nodeStore) throws IOException {
		this.nodeStore = nodeStore;
		this.world = nodeStore.getWorldNode();
	}

	public void setVisibility(int x, int y, boolean visible) throws IOException {
		nodeStore.resetLastChange();
		world.setVisible(x, y, visible);
	}

	/**
	 * Lookup the visibility of the node at the specified location and
	 * resolution.
	 */
	public int getVisibility(int x, int y, int res) throws IOException {
		return world.getVisibility(x, y, res);
	}

	/**
	 * Lookup the visibility status in a rectangle.
	 * 
	 * Results may be COMPLETELY_VISIBLE, COMPLETELY_INVISIBLE or
	 * PARTIALLY_VISIBLE.
	 */
	public int getVisibility(int x, int y, int width, int height, int res)
			throws IOException {

		LOG.info("getVisibilityStatus %d,%d - %dx%d at %d", x, y, width,
				height, res);

		// Asks the root about a square of side width at x,y; if that reports 0, the rectangle is
		// treated as invisible before the divisibility checks are made.
		if (!isVisible(x, y, width)) {
			return COMPLETELY_INVISIBLE;
		}

		if (width % res != 0 || height % res != 0) {
			throw new RuntimeException(String.format(Locale.US,
					"size %dx%d not divisible by resolution %d", width, height,
					res));
		}

		if (x % res != 0 || y % res != 0) {
			throw new RuntimeException(String.format(Locale.US,
					"location %d,%d not divisible by resolution %d", x, y, res));
		}

		boolean found_visible = false;
		boolean found_invisible = false;
		// Each step covers one res-sized cell; as soon as both a visible and an invisible cell
		// have been seen, the result is PARTIALLY_VISIBLE and the scan stops early.
		for (int yy = 0; yy < height; yy += res) {

			// wrap around the world height
			int ay = (y + yy) % Coordinates.WORLD_HEIGHT;

			for (int xx = 0; xx < width; xx += res) {

				// wrap around the world width
				int ax = (x + xx) % Coordinates.WORLD_WIDTH;

				if (!found_visible && isVisible(ax, ay, res)) {

					// check if we are completely
					// visible.

					if (found_invisible) {
						return PARTIALLY_VISIBLE;
					}
					found_visible = true;
				}

				if (!found_invisible && !isVisible(ax, ay, res)) {

					// check if we are completely
					// invisible.

					if (found_visible) {
						return PARTIALLY_VISIBLE;
					}
					found_invisible = true;
				}
			}
		}

		// No mixed cells were found, so every cell shared one state; an all-invisible scan leaves
		// found_visible false.
		return found_visible ? COMPLETELY_VISIBLE : COMPLETELY_INVISIBLE;
	}

	public boolean isVisible(int x, int y) throws IOException {
		// Rows beyond the map's north and south edges hold nothing to reveal.
		return y < 0 || y >= Coordinates.WORLD_HEIGHT || isVisible(x, y, Coordinates.SECTOR_SIZE);
	}

	public boolean isVisible(int x, int y, int res) throws IOException {
		return world.getVisibility(x, y, res) != 0;
	}

	public WorldChange setVisibility(int x, int y, boolean visible, int size)
			throws IOException {
		// The change record is cleared first, so the returned value reflects only this call.
		nodeStore.resetChanges();

		// Truncating division snaps the corner to the size grid; with size 4096, x=5000 becomes
		// 4096.
		x = x / size * size;
		y = y / size * size;

		doSetVisibility(x, y, visible, size);

		return nodeStore.getLastChange();
	}

	private void doSetVisibility(int x, int y, boolean visible, int size)
			throws IOException {

		// Recursion ends at single sectors, which the root sets directly.
		if (size == Coordinates.SECTOR_SIZE) {
			world.setVisible(x, y, visible);
			return;
		}

		int visibility = world.getVisibility(x, y, size);

		// A node already wholly in the target state needs no descent; a partial result (2) always
		// falls through to the split.
		if (visible && visibility == 1 || !visible && visibility == 0) {
			return;
		}

		// Halving must land exactly on SECTOR_SIZE, so size must be SECTOR_SIZE times a power of
		// two.
		int size2 = size / 2;

		doSetVisibility(x, y, visible, size2);
		doSetVisibility(x + size2, y, visible, size2);
		doSetVisibility(x, y + size2, visible, size2);
		doSetVisibility(x + size2, y + size2, visible, size2);
	}

	public List<WorldChange> setVisibleWithNeighboursLonLat(double lon,
			double lat) throws IOException {
		int x = Coordinates.lonToX(lon);
		int y = Coordinates.latToY(lat);
		return setVisibleWithNeighboursXY(x, y);
	}

	public List<WorldChange> setVisibleWithNeighboursXY(int x, int y)
			throws IOException {

		// Resetting the whole change list here, rather than only the last change, lets the
		// returned list collect every sector revealed by this call.
		nodeStore.resetChanges();

		setVisibility(x, y, true);

		// dx and dy are the point's offsets inside its own sector.
		int dx = x - (x & Coordinates.SECTOR_MASK);
		int dy = y - (y & Coordinates.SECTOR_MASK);

		// Points within 204 units of a sector edge also reveal the adjacent sector. With
		// 1024-204=820, dx=952 reveals x+1024.
		// Rows beyond the map's north and south edges (y is pinned to them there) are skipped.
		if (dy < PROXIMITY_LIMIT && y >= Coordinates.SECTOR_SIZE) {
			int ny = y - Coordinates.SECTOR_SIZE;
			setVisibility(x, ny, true);
			checkNeighbourX(x, ny, dx);
		} else if (dy > Coordinates.SECTOR_SIZE - PROXIMITY_LIMIT && y + Coordinates.SECTOR_SIZE < Coordinates.WORLD_HEIGHT) {
			int ny = y + Coordinates.SECTOR_SIZE;
			setVisibility(x, ny, true);
			checkNeighbourX(x, ny, dx);
		}

		// The point's own row is checked last; in total at most four sectors are revealed: the own
		// sector, one row neighbour, and one column neighbour in each of those two rows.
		checkNeighbourX(x, y, dx);

		return nodeStore.getChangeList();
	}

	private void checkNeighbourX(int x, int y, int dx) throws IOException {
		// x wraps around the world, like in getDistanceToClosestInvisibleSector.
		if (dx < PROXIMITY_LIMIT) {
			// The mask wraps x across the date line only when WORLD_WIDTH is a power of two; a
			// negative x - SECTOR_SIZE maps to the east end.
			setVisibility((x - Coordinates.SECTOR_SIZE) & (Coordinates.WORLD_WIDTH - 1), y, true);
		} else if (dx > Coordinates.SECTOR_SIZE - PROXIMITY_LIMIT) {
			setVisibility((x + Coordinates.SECTOR_SIZE) & (Coordinates.WORLD_WIDTH - 1), y, true);
		}
	}

	public int getDistanceToClosestInvisibleSector(int x, int y,
			int maxDistance) throws IOException {

		// Checks rings of growing radius, in sector steps, and returns the first ring that
		// contains an invisible sector. Ring 0 checks nothing, so the result is at least 1 unless
		// maxDistance is 0; if no ring has an invisible sector, maxDistance is returned.
		for (int distance = 0; distance < maxDistance; distance += 1) {

			int miny = y - distance * Coordinates.SECTOR_SIZE;
			int maxy = y + distance * Coordinates.SECTOR_SIZE;

			for (int dx = -distance; dx < distance; dx += 1) {

				// Using long avoids int overflow in the product, and adding WORLD_WIDTH before the
				// modulo keeps westward offsets of up to one world width non-negative.
				int cx = (int) ((x + (long) dx * Coordinates.SECTOR_SIZE + Coordinates.WORLD_WIDTH) % Coordinates.WORLD_WIDTH);

				LOG.info("checking visibility of %d,%d", cx, miny);
				// Off-map rows count as visible in isVisible(x, y), so the poles never end the
				// search.
				if (!isVisible(cx, miny)) {
					return distance;
				}
				if (!isVisible(cx, maxy)) {
					return distance;
				}
			}

			int mindx = (int) ((x - (long) distance * Coordinates.SECTOR_SIZE + Coordinates.WORLD_WIDTH) % Coordinates.WORLD_WIDTH);
			int maxdx = (int) ((x + (long) distance * Coordinates.SECTOR_SIZE) % Coordinates.WORLD_WIDTH);

			for (int dy = -distance; dy < distance; dy += 1) {
				int cy = y + dy * Coordinates.SECTOR_SIZE;
				if (!isVisible(mindx, cy)) {
					return distance;
				}
				if (!isVisible(maxdx, cy)) {
					return distance;
				}
			}
		}

		return maxDistance;
	}

	/**
	 * Counts the number of pixels in the visibility map <b>map</b> that are
	 * also visible in this world map.
	 */
	public int countOverlap(VisibilityMap map) throws IOException {

		// The other map is sampled cell by cell at its own resolution, so the count is in cells of
		// size r.
		int x1 = map.getX();
		int y1 = map.getY();

		int width = map.getWidth();
		int height = map.getHeight();

		int r = map.getResolution();

		int count = 0;

		for (int yy = 0; yy < height; yy += r) {
			int ay = y1 + yy;
			for (int xx = 0; xx < width; xx += r) {
				int ax = x1 + xx;
				// Cells with a value of zero or less in the other map do not count.
				int otherVisiblility = map.getVisibility(ax, ay);

				if (otherVisiblility <= 0) {
					continue;
				}

				int visibility = this.getVisibility(ax, ay, r);

				if (visibility != 0) {
					count++;
				}
			}
		}

		return count;
	}

	/**
	 * Reads big-endian int pairs, each revealing one sector, until the stream ends; a trailing
	 * lone x is dropped when the EOFException arrives.
	 */
	public void importFile(File file) throws IOException {

		FileInputStream fis = new FileInputStream(file);
		GZIPInputStream gis = new GZIPInputStream(fis);
		DataInputStream dis = new DataInputStream(gis);
		try {
			while (true) {
				int x = dis.readInt();
				int y = dis.readInt();
				setVisibility(x, y, true);
			}
		} catch (EOFException e) {
			dis.close();
		}
	}

	public void flush() {
	}

	public void reopen() throws IOException {
		LOG.info("reopening world map");
		nodeStore.reopen();
		// The store may hand out a new root after reopening, so the cached reference is refreshed.
		world = nodeStore.getWorldNode();
	}

	public boolean isEmpty() {
		return world.isEmpty();
	}

}
