/*
 * Draws 100000 times, with a seeded Random, from a weighted heap and from the multi heap. Each
 * element's share of the draws must match its weight out of the total of 10, within 0.01.
 */
package org.fenrenex.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Random;

import org.fenrenex.util.Identifiable;
import org.junit.Test;

public class WeightedSelectionTest {

	private static final int DRAWS = 100000;

	private static final long[] WEIGHTS = { 1, 2, 3, 4 };

	private static class Item implements Identifiable<Integer> {
		final int id;

		Item(int id) {
			this.id = id;
		}

		public Integer getId() {
			return id;
		}
	}

	private static void assertProportional(int[] counts) {
		for (int i = 0; i < WEIGHTS.length; i++) {
			// Weight 3 out of 10 should be drawn about 0.3 of the time, which is about 30000 of
			// the 100000 draws.
			assertEquals("element " + i, WEIGHTS[i] / 10.0, counts[i] / (double) DRAWS, 0.01);
		}
	}

	@Test
	public void weightedHeapPicksInProportionToWeight() {
		WeightedHeap<Integer> heap = new WeightedHeap<>();
		for (int i = 0; i < WEIGHTS.length; i++) {
			heap.add(i, WEIGHTS[i]);
		}
		// Element 99 is added and then removed. If it were still drawn, indexing counts by 99
		// would throw.
		heap.add(99, 5);
		heap.remove(99);
		int[] counts = new int[WEIGHTS.length];
		// The fixed seed makes the draws repeat from run to run.
		Random random = new Random(7);
		for (int i = 0; i < DRAWS; i++) {
			counts[heap.getRandomElement(random)]++;
		}
		assertProportional(counts);
	}

	@Test
	public void multiHeapPicksInProportionWithinEachHeap() {
		MultiHeap<Integer, Item> heap = new MultiHeap<>(2);
		Item[] items = new Item[WEIGHTS.length];
		for (int i = 0; i < WEIGHTS.length; i++) {
			items[i] = new Item(i);
			heap.add(items[i], WEIGHTS[i]);
			// All four items go into heap 0. Only item 2 is also inserted into heap 1, so every
			// draw from heap 1 must give 2.
			heap.insert(items[i], 0);
		}
		heap.insert(items[2], 1);
		Random random = new Random(8);
		int[] counts = new int[WEIGHTS.length];
		for (int i = 0; i < DRAWS; i++) {
			counts[heap.getRandomElement(0, random).getId()]++;
			assertEquals(2, (int) heap.getRandomElement(1, random).getId());
		}
		assertProportional(counts);
		heap.remove(items[2], 1);
		// Once its only member has left, heap 1 gives null.
		assertNull(heap.getRandomElement(1, random));
	}
}
