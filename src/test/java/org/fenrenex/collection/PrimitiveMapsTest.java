/*
 * Fills the long-keyed map and set, and the long-to-long and long-to-double maps, with 20000 keys
 * so they must grow. It then checks that every key is found, that an absent key misses, and that
 * putting an existing key replaces its value.
 */
package org.fenrenex.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class PrimitiveMapsTest {

	private static final int KEYS = 20000;

	/** Keys that differ in their high bits as well as their low ones. */
	private static long key(int i) {
		// For i = 1 the key is 2^32 + 7, so keys vary in both 32-bit halves of the long.
		return ((long) i << 32) + i * 7L;
	}

	@Test
	public void longMapAndSetGrowAndFindEveryKey() {
		LongMap<String> map = new LongMap<>();
		LongSet set = new LongSet();
		for (int i = 0; i < KEYS; i++) {
			map.put(key(i), "v" + i);
			set.add(key(i));
		}
		assertEquals(KEYS, map.size());
		assertEquals(KEYS, set.size());
		for (int i = 0; i < KEYS; i++) {
			assertEquals("v" + i, map.get(key(i)));
			assertTrue(set.contains(key(i)));
		}
		// key(KEYS) is one past the last inserted key, so both lookups must miss.
		assertNull(map.get(key(KEYS)));
		assertFalse(set.contains(key(KEYS)));
		Set<Long> seen = new HashSet<>();
		set.forEach(seen::add);
		assertEquals(KEYS, seen.size());
	}

	@Test
	public void longLongAndLongDoubleMapsReplaceAndGrow() {
		LongLongMap longs = new LongLongMap();
		LongDoubleMap doubles = new LongDoubleMap();
		for (int i = 0; i < KEYS; i++) {
			// put reports true for a key it adds. The later put on key 5 reports false, because it
			// only replaces the value.
			assertTrue(longs.put(key(i), i));
			doubles.put(key(i), i / 2.0);
		}
		assertFalse(longs.put(key(5), 55));
		assertEquals(KEYS, longs.size());
		for (int i = 0; i < KEYS; i++) {
			assertEquals(i == 5 ? 55 : i, longs.get(key(i)));
			assertEquals(i / 2.0, doubles.get(key(i)), 0);
		}
		// A missing key reads as -1 from the long-to-long map.
		assertEquals(-1, longs.get(key(KEYS)));
	}
}
