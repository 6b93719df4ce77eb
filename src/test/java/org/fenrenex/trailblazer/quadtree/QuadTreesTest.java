/*
 * Checks two quadtrees: a visibility tree that stores visible, not visible or mixed over square
 * blocks, and a value tree that stores numbers. Each test sets blocks, reads back cells and larger
 * squares, and round-trips the tree through a byte stream. Projection tests fill a tree from a
 * world map or a finer tree through a visibility map whose cells are all 1. The visited cells come
 * out set one cell each, and a point left of 0 falls in the cell left of 0.
 */
package org.fenrenex.trailblazer.quadtree;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.fenrenex.trailblazer.cartesian.CartesianMapByte;
import org.fenrenex.trailblazer.quadtree.value.QuadTree;
import org.fenrenex.trailblazer.visibility.VisibilityMap;
import org.fenrenex.trailblazer.worldmap.FileNodeStore;
import org.fenrenex.trailblazer.worldmap.WorldMap;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QuadTreesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void visibilityTreeSetsGetsAndRoundTrips() throws Exception {
		// Origin (0, 0), 16 * 1024 units square, 1024 units per cell.
		VisibilityQuadTree tree = new VisibilityQuadTree(0, 0, 16 * 1024, 1024, false);
		tree.setVisibility(3 * 1024, 5 * 1024, 1024, true);
		tree.setVisibility(8 * 1024, 8 * 1024, 8 * 1024, true);
		assertEquals(1, tree.getVisibility(3 * 1024, 5 * 1024, 1024));
		assertEquals(0, tree.getVisibility(4 * 1024, 5 * 1024, 1024));
		// The 4096-unit block at (0, 4096) holds the one set cell at (3072, 5120) among unset
		// ones, so it reads as 2.
		assertEquals(2, tree.getVisibility(0, 4 * 1024, 4 * 1024));
		// This block lies wholly inside the 8192-unit block set at (8192, 8192), so it reads as 1.
		assertEquals(1, tree.getVisibility(12 * 1024, 12 * 1024, 4 * 1024));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		tree.write(bytes);
		// The copy starts from the true flag, and reading the bytes must still make it equal to
		// the source.
		VisibilityQuadTree copy = new VisibilityQuadTree(0, 0, 16 * 1024, 1024, true);
		copy.read(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals(tree, copy);
		assertEquals(1, copy.getVisibility(3 * 1024, 5 * 1024, 1024));

		// left of 0 a point lies in the cell left of 0
		VisibilityQuadTree west = new VisibilityQuadTree(-4096, 0, 8 * 1024, 1024, false);
		// x = -1 is stored in the cell from -1024 to 0, so coordinates round down, not toward
		// zero.
		west.setVisibility(-1, 0, 1024, true);
		assertEquals(1, west.getVisibility(-1024, 0, 1024));
		assertEquals(0, west.getVisibility(0, 0, 1024));
	}

	@Test
	public void projectionsSetExactlyTheVisitedCells() throws Exception {
		WorldMap world = new WorldMap(new FileNodeStore(new File(folder.getRoot(), "world.dat")));
		// 1500 past 4096 falls in the cell starting at 4096 + 1024, and 500 past 8192 falls in the
		// row starting at 8192.
		world.setVisibility(4096 + 1500, 8192 + 500, true);
		VisibilityMap land = new VisibilityMap(4096, 8192, 8 * 1024, 8 * 1024, 1024, new CartesianMapByte(8, 8, (byte) 1));
		VisibilityQuadTree fromWorld = new VisibilityQuadTree(4096, 8192, 8 * 1024, 1024, false);
		fromWorld.project(world, land);
		assertEquals(1, fromWorld.getVisibility(4096 + 1024, 8192, 1024));
		assertEquals(0, fromWorld.getVisibility(4096, 8192, 1024));
		assertEquals(0, fromWorld.getVisibility(4096 + 2048, 8192, 1024));

		// a tree of more cells than its resolution: each projected cell is one cell, not a block
		VisibilityQuadTree fine = new VisibilityQuadTree(0, 0, 64, 1, false);
		// The fine tree is fully visible except for the 4x4 block at (8, 8); projected at 4 units
		// per cell, only that cell comes out unset.
		fine.setVisibility(0, 0, 64, true);
		fine.setVisibility(8, 8, 4, false);
		VisibilityQuadTree coarse = new VisibilityQuadTree(0, 0, 64, 4, false);
		coarse.project(fine, new VisibilityMap(0, 0, 64, 64, 4, new CartesianMapByte(16, 16, (byte) 1)));
		assertEquals(0, coarse.getVisibility(8, 8, 4));
		assertEquals(1, coarse.getVisibility(12, 8, 4));
		assertEquals(1, coarse.getVisibility(8, 12, 4));
	}

	@Test
	public void valueTreeSetsGetsAndRoundTrips() throws Exception {
		// A value tree of side 16; setValue takes x, y, block size and value, and unset cells read
		// 0.
		QuadTree tree = new QuadTree(10, 4);
		assertEquals(16, tree.getSize());
		tree.setValue(2, 3, 1, 3);
		tree.setValue(8, 8, 8, 2);
		assertEquals(3, tree.getValue(2, 3, 1));
		assertEquals(0, tree.getValue(3, 3, 1));
		// (15, 15) lies in the 8-unit block set to 2 at (8, 8).
		assertEquals(2, tree.getValue(15, 15, 1));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		tree.write(bytes);
		QuadTree copy = new QuadTree(10, 4);
		copy.read(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals(tree, copy);
		assertEquals(3, copy.getValue(2, 3, 1));
	}
}
