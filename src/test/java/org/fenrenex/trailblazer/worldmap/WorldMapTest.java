/*
 * Exercises WorldMap through a FileNodeStore. It covers visiting a position and its nearby
 * neighbours, and the three visibility levels for blocks of sectors. It also checks that visits
 * survive reopen and a new map on the same file, and that importing a gzipped file of int x/y
 * pairs works. A second test covers the far north and wrapping at the east edge, and a third
 * marks, saves and reloads an AccessibilityMap.
 */
package org.fenrenex.trailblazer.worldmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.fenrenex.trailblazer.geometry.Coordinates;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WorldMapTest {

	/**
	 * Sector size in world units.
	 */
	private static final int S = 1024;

	/** The sector in the middle of 1 << 20 world units. */
	private static final int X = (1 << 20) + 500;

	private static final int Y = (1 << 28) + 500;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void recordsVisitedSectorsAndKeepsThemInItsFile() throws Exception {
		File file = new File(folder.getRoot(), "world.dat");
		WorldMap world = new WorldMap(new FileNodeStore(file));
		assertTrue(world.isEmpty());

		// X lies 500 units into its sector, away from its edges, so only that one sector changes.
		List<WorldChange> changes = world.setVisibleWithNeighboursXY(X, Y);
		assertEquals(1, changes.size());
		assertTrue(world.isVisible(X, Y));
		assertFalse(world.isVisible(X + S, Y));

		// near the lower right corner of its sector, a position also reveals the neighbours there
		world.setVisibleWithNeighboursXY(X + 2 * S + 500, Y + 500);
		// X + 2S + 500 and Y + 500 sit 1000 of 1024 units into their sector, near its right and
		// bottom edges, so the right, lower and diagonal neighbours are revealed.
		assertTrue(world.isVisible(X + 3 * S, Y));
		assertTrue(world.isVisible(X + 3 * S, Y + S));
		assertTrue(world.isVisible(X + 2 * S, Y + S));

		// Rounds the masked X down to a multiple of 4S = 4096, the left edge of the 4 by 4 sector
		// block holding X. Only some of that block's sectors are visible, so it reads
		// PARTIALLY_VISIBLE.
		int block = (X & Coordinates.SECTOR_MASK) & ~(4 * S - 1);
		assertEquals(WorldMap.COMPLETELY_VISIBLE, world.getVisibility(X, Y, S));
		assertEquals(WorldMap.PARTIALLY_VISIBLE, world.getVisibility(block, Y & ~(4 * S - 1), 4 * S));
		assertEquals(WorldMap.COMPLETELY_INVISIBLE, world.getVisibility(X + 100 * S, Y, S));
		assertEquals(WorldMap.PARTIALLY_VISIBLE, world.getVisibility(0, 0, 1 << 30));
		// The sector right of X is still unvisited, so the nearest invisible sector is 1 away.
		assertEquals(1, world.getDistanceToClosestInvisibleSector(X, Y, 10));

		world.reopen();
		assertTrue(world.isVisible(X + 3 * S, Y + S));
		// A new map on the same file sees the earlier visits, so they were written to the file.
		assertTrue(new WorldMap(new FileNodeStore(file)).isVisible(X, Y));

		File points = new File(folder.getRoot(), "points.gz");
		// One point, written as a gzipped pair of ints x then y, which importFile marks as
		// visible.
		try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(new FileOutputStream(points)))) {
			out.writeInt(X + 50 * S);
			out.writeInt(Y);
		}
		world.importFile(points);
		assertTrue(world.isVisible(X + 50 * S, Y));
	}

	@Test
	public void positionsAtTheMapEdgesAreRecorded() throws Exception {
		WorldMap world = new WorldMap(new FileNodeStore(new File(folder.getRoot(), "north.dat")));
		int x = Coordinates.lonToX(15.6);
		int y = Coordinates.latToY(78.2);
		world.setVisibleWithNeighboursXY(x, y);
		assertTrue(world.isVisible(x, y));
		assertEquals(1, world.getDistanceToClosestInvisibleSector(x, y, 5));

		// the east edge: the neighbour is the first sector of the world
		world.setVisibleWithNeighboursXY(Coordinates.WORLD_WIDTH - 100, Y);
		assertTrue(world.isVisible(0, Y));
	}

	@Test
	public void accessibilityIsMarkedSavedAndReloaded() throws Exception {
		File file = new File(folder.getRoot(), "accessibility.dat");
		AccessibilityMap map = new AccessibilityMap(file);
		// An unmarked sector reads 1. After marking it reads 0, and the 2S block around it, which
		// now holds both kinds, reads 2.
		assertEquals(1, map.getAccessibility(X, Y, S));
		map.setAccessibility(X, Y, S, false);
		assertEquals(0, map.getAccessibility(X, Y, S));
		assertEquals(2, map.getAccessibility(X & ~(2 * S - 1), Y & ~(2 * S - 1), 2 * S));
		map.saveInBackground(0);
		// Polls up to 100 times 20 ms for the background save to create the file, then waits a
		// further 100 ms before reloading.
		for (int i = 0; i < 100 && !file.exists(); i++) {
			Thread.sleep(20);
		}
		Thread.sleep(100);
		AccessibilityMap reloaded = new AccessibilityMap(file);
		// Waits before the reads below, which expect the saved state of the reloaded map.
		Thread.sleep(200);
		assertEquals(0, reloaded.getAccessibility(X, Y, S));
		assertEquals(1, reloaded.getAccessibility(X + S, Y, S));
	}
}
