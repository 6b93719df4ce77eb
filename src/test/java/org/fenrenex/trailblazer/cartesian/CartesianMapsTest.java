/*
 * Round-trips the cartesian grid maps through their compressed, run-length, tree and stream forms,
 * and checks what region maps and visibility maps report from the cells they are built from. Each
 * map is built from text rows, where each string is one row (y) and each number in it is one
 * column (x). The tests check that every serialized form reads back equal to its source. They also
 * check that a summarized region map adds up each 2x2 block of cells into one cell, and that a
 * visibility tree over a visibility map answers 0, 1 or 2 for none, all or some of a block.
 */
package org.fenrenex.trailblazer.cartesian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.fenrenex.trailblazer.region.Region;
import org.fenrenex.trailblazer.visibility.VisibilityMap;
import org.fenrenex.trailblazer.visibility.VisibilityTree;
import org.junit.Test;

public class CartesianMapsTest {

	/**
	 * Three rows of four values whose largest value, 7, still fits in three bits, so the same rows
	 * can feed the byte, short, int and 3-bit maps.
	 */
	private static final String[] ROWS = { "1 2 0 3", "0 0 5 1", "7 0 0 2" };

	/**
	 * Writes the map to an in-memory stream and reads the bytes into the given empty map of the
	 * same size, which is then returned for comparison.
	 */
	private static CartesianMap readBack(CartesianMap map, CartesianMap into) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		map.write(new DataOutputStream(bytes));
		into.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		return into;
	}

	@Test
	public void mapsRoundTripThroughTheirByteForms() throws Exception {
		CartesianMapBool bool = new CartesianMapBool(new String[] { "1 0 1", "0 1 1" });
		assertEquals(bool, CartesianMapBool.fromCompressedBytes(bool.toCompressedBytes()));
		assertEquals(bool, new CartesianMapBool(3, 2, bool.getTree()));
		assertEquals(bool, readBack(bool, new CartesianMapBool(3, 2)));
		// runs of 1, 0, 1, 0, 1 and 1 cells, zeros first
		assertArrayEquals(new byte[] { 0, 1, 1, 1, 1, 2 }, bool.toRunlengthEncodedBytes());
		// Three hundred zero cells come out as a zero run of 255, an empty run of ones and a zero
		// run of 45 (255 + 45 = 300), so no single run goes past one byte.
		assertArrayEquals(new byte[] { (byte) 255, 0, 45 }, new CartesianMapBool(300, 1).toRunlengthEncodedBytes());

		CartesianMapByte bytes = new CartesianMapByte(ROWS);
		assertEquals(bytes, new CartesianMapByte(bytes.toCompressedBytes()));
		assertEquals(bytes, readBack(bytes, new CartesianMapByte(4, 3)));

		CartesianMapInt ints = new CartesianMapInt(ROWS);
		assertEquals(ints, readBack(ints, new CartesianMapInt(4, 3, 0)));
		CartesianMapShort shorts = new CartesianMapShort(ROWS);
		assertEquals(shorts, readBack(shorts, new CartesianMapShort(4, 3, (short) 0)));
		// Row 2 is "7 0 0 2" and x = 0 picks its first value.
		assertEquals(7, shorts.get(0, 2));

		// Three bits per cell, enough for values 0 to 7; row 1, column 2 of the copied values is
		// 5.
		CartesianMapBits bits = new CartesianMapBits(4, 3, 3);
		for (int y = 0; y < 3; y++) {
			for (int x = 0; x < 4; x++) {
				bits.set(x, y, ints.get(x, y));
			}
		}
		assertEquals(bits, new CartesianMapBits(4, 3, 3, bits.getTree()));
		assertEquals(5, bits.get(2, 1));
		// Eight bits per cell holds 200, which would not fit in seven.
		CartesianMapBits bytesPerNode = new CartesianMapBits(2, 1, 8);
		bytesPerNode.set(1, 0, 200);
		assertEquals(200, bytesPerNode.get(1, 0));
		// x = 4 is one past the width of 4, y = 3 is one past the height of 3, and x = -1 is
		// before the start; each must raise IllegalArgumentException rather than return a value.
		for (int[] outside : new int[][] { { 4, 0 }, { 0, 3 }, { -1, 0 } }) {
			try {
				bits.get(outside[0], outside[1]);
				fail(outside[0] + "," + outside[1]);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void regionMapSummarizesToHalfTheCells() {
		// The 4096-unit box over a 4x4 land map gives 1024 units per cell.
		Region region = new Region(7, 1, "square");
		region.setBoxLeft(0);
		region.setBoxTop(0);
		region.setBoxWidth(4 * 1024);
		region.setBoxHeight(4 * 1024);
		CartesianMapByte land = new CartesianMapByte(new String[] { "1 1 0 0", "1 1 0 0", "0 0 0 1", "0 0 1 1" });
		region.setLandMap(land.toCompressedBytes());
		region.setWaterMap(new CartesianMapByte(4, 4).toCompressedBytes());
		RegionMap map = new RegionMap(region);
		assertEquals(1024, map.getResolution());

		// Summarizing doubles the resolution and halves the width, and each summary cell holds the
		// sum of its 2x2 block. The top-left block is all 1s (4), the top-right is all 0s (0), and
		// the bottom-right holds "0 1" over "1 1" (3).
		RegionMap summary = map.summarize();
		assertEquals(2048, summary.getResolution());
		assertEquals(2, summary.getMapWidth());
		assertEquals(4, summary.getLandMap().get(0, 0));
		assertEquals(0, summary.getLandMap().get(1, 0));
		assertEquals(3, summary.getLandMap().get(1, 1));
		// A region map built with false gives a summary with no water map.
		assertNull(new RegionMap(region, false).summarize().getWaterMap());
	}

	@Test
	public void visibilityMapsAndTreesAnswerLookups() {
		CartesianMapByte cells = new CartesianMapByte(new String[] { "1 1 0 0 0 0 0 0", "1 1 0 0 0 0 0 0", "0 0 0 0 0 0 0 0",
				"0 0 0 0 0 0 0 0", "0 0 0 0 0 0 0 0", "0 0 0 0 0 0 0 0", "0 0 0 0 0 0 0 0", "0 0 0 0 0 0 1 0" });
		// Origin (8192, 8192), 8192 units square at 1024 units per cell, so each cell index is
		// (coordinate - 8192) / 1024.
		VisibilityMap map = new VisibilityMap(8192, 8192, 8 * 1024, 8 * 1024, 1024, cells);
		assertEquals(1, map.getVisibility(8192, 8192));
		assertEquals(0, map.getVisibility(8192 + 2 * 1024, 8192));
		// One unit left of the origin lies outside the map and reads as 0.
		assertEquals(0, map.getVisibility(8191, 8192));
		// Five set cells: the four in the top-left block and the one at column 6 of row 7.
		assertEquals(5, map.getVisibilityCount());

		VisibilityTree tree = new VisibilityTree(map);
		assertEquals(1, tree.getVisibility(8192, 8192, 1024));
		// The 2048-unit block at the origin covers the four set cells, so all of it is visible.
		assertEquals(1, tree.getVisibility(8192, 8192, 2048));
		assertEquals(0, tree.getVisibility(8192 + 2048, 8192, 2048));
		// The block of columns 6-7 and rows 6-7 holds one set cell out of four, so it reads as 2,
		// mixed.
		assertEquals(2, tree.getVisibility(8192 + 6 * 1024, 8192 + 6 * 1024, 2048));
		// (0, 0) lies outside the map's area and reads as 0.
		assertEquals(0, tree.getVisibility(0, 0, 2048));
	}
}
