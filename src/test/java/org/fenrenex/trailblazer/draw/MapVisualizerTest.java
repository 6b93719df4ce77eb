/*
 * Drives the map visualizer over a fake 8x8-sector drawing context and checks the style it paints
 * in each sector. The context answers land, water, visit and accessibility lookups from fixed sets
 * of cells, reporting 0, 1 or 2 for none, all or some of a square. It records the style drawn for
 * each cell and checks that each rectangle is 10 pixels per sector. The second test makes one
 * lookup fail and checks that the cells of the other three 4x4 tiles are still drawn as expected.
 */
package org.fenrenex.trailblazer.draw;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.Set;

import org.fenrenex.trailblazer.draw.DrawingContext.Style;
import org.junit.Test;

public class MapVisualizerTest {

	/** An 8x8-sector canvas of 80x80 pixels; the sets hold the cells x + 8 * y. */
	static class GridContext extends DrawingContext {
		/**
		 * Land covers the top-left 4x4 block, rows 0-3 and columns 0-3.
		 */
		final Set<Integer> land = Set.of(0, 1, 2, 3, 8, 9, 10, 11, 16, 17, 18, 19, 24, 25, 26, 27);
		final Set<Integer> water = Set.of(3, 11);
		final Set<Integer> visited = Set.of(0, 9);
		final Set<Integer> inaccessible = Set.of(19);
		/**
		 * The style last drawn for each cell, indexed x + 8 * y; a cell that is never drawn stays
		 * null.
		 */
		final Style[] drawn = new Style[64];

		/**
		 * Counts the set cells in the size x size square at (x, y) and folds the count to 0
		 * (none), 1 (all) or 2 (some). Cells past column or row 7 are never counted, so a square
		 * reaching past the edge can never be full.
		 */
		private int count(Set<Integer> cells, int x, int y, int size) {
			int n = 0;
			for (int j = y; j < y + size; j++)
				for (int i = x; i < x + size; i++)
					if (i < 8 && j < 8 && cells.contains(i + 8 * j))
						n++;
			return n == 0 ? 0 : n == size * size ? 1 : 2;
		}

		public int getWidth() {
			return 80;
		}

		public int getHeight() {
			return 80;
		}

		public void drawBackground(int sectorX, int sectorY, int w, int h, int left, int top, int wp, int hp) {
		}

		/**
		 * Paints every cell of the res x res square, then checks the pixel width against 10 pixels
		 * per sector, so an 80-pixel canvas spans eight sectors.
		 */
		public void drawRect(DrawState state, Style style) {
			for (int j = state.sectorY; j < state.sectorY + state.res; j++)
				for (int i = state.sectorX; i < state.sectorX + state.res; i++)
					drawn[i + 8 * j] = style;
			assertEquals(state.res * 10, state.widthInPixels);
		}

		public int getLandVisibility(int x, int y, int size) {
			return count(land, x, y, size);
		}

		public int getWaterVisibility(int x, int y, int size) {
			return count(water, x, y, size);
		}

		/**
		 * Reverses the folded count: no blocked cells gives 1 (accessible), all blocked gives 0,
		 * and a mix gives 2.
		 */
		public int getAccessibility(int x, int y, int size, int resolution) {
			int blocked = count(inaccessible, x, y, size);
			return blocked == 0 ? 1 : blocked == 1 ? 0 : 2;
		}

		public int getVisibility(int x, int y, int size) throws IOException {
			return count(visited, x, y, size);
		}
	}

	/**
	 * The checks are taken in order, so an earlier one wins. Cell 3 is land and water but not
	 * visited, so it expects WATER; cell 19 is land and inaccessible, so it expects INACCESSIBLE;
	 * cell 4 is not land, so it expects OUTSIDE.
	 */
	private static Style expected(GridContext context, int cell) {
		return !context.land.contains(cell) ? Style.OUTSIDE
				: context.visited.contains(cell) ? Style.VISIBLE
				: context.inaccessible.contains(cell) ? Style.INACCESSIBLE
				: context.water.contains(cell) ? Style.WATER : Style.INVIS;
	}

	@Test
	public void drawsEachSectorInTheStyleTheMapsGiveIt() {
		GridContext context = new GridContext();
		// The resolution is set before drawing; at 1 each drawn rectangle covers a single sector.
		context.setResolution(1);
		new MapVisualizer().draw(context, 8, 0, 0, 8, 8, 0, 0, 80, 80);
		for (int cell = 0; cell < 64; cell++) {
			assertEquals("cell " + cell, expected(context, cell), context.drawn[cell]);
		}
	}

	@Test
	public void aFailedLookupSkipsOnlyItsOwnTile() {
		// Only the one-sector lookup at (0, 0) fails; larger squares and every other cell answer
		// normally.
		GridContext context = new GridContext() {
			@Override
			public int getVisibility(int x, int y, int size) throws IOException {
				if (x == 0 && y == 0 && size == 1) {
					throw new IOException("damaged zone");
				}
				return super.getVisibility(x, y, size);
			}
		};
		context.setResolution(1);
		new MapVisualizer().draw(context, 8, 0, 0, 8, 8, 0, 0, 80, 80);
		// the failing lookup lies in the top-left tile of four
		for (int cell = 0; cell < 64; cell++) {
			// Only cells with x >= 4 or y >= 4 are checked, since the failing tile's cells may be
			// left undrawn.
			if (cell % 8 >= 4 || cell / 8 >= 4) {
				assertEquals("cell " + cell, expected(context, cell), context.drawn[cell]);
			}
		}
	}
}
