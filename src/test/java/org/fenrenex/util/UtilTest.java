/*
 * Small checks of utility classes: LRU eviction order, CRC64 consistency and reset, min, max and
 * next power of two, URL-safe Base64 round trips, and numeric SoftwareVersion ordering with its
 * parse errors.
 */
package org.fenrenex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.ParseException;

import org.fenrenex.collection.LRUCache;
import org.junit.Test;

public class UtilTest {

	@Test
	public void lruCacheEvictsTheLeastRecentlyUsed() {
		LRUCache<Integer, String> cache = new LRUCache<>(2);
		cache.put(1, "a");
		cache.put(2, "b");
		// Touching key 1 makes it most recently used, so adding 3 evicts 2 instead of 1.
		cache.get(1);
		cache.put(3, "c");
		assertNull(cache.get(2));
		assertEquals("a", cache.get(1));
		assertEquals("c", cache.get(3));
	}

	@Test
	public void crc64DependsOnEveryByte() {
		CRC64 a = new CRC64();
		a.updateString("trailblazer");
		CRC64 b = new CRC64();
		// 11 is the length of "trailblazer"; for ASCII text, updating with its bytes gives the
		// same value as updateString.
		b.update("trailblazer".getBytes(), 0, 11);
		CRC64 c = new CRC64();
		c.updateString("trailblazes");
		assertEquals(a.getValue(), b.getValue());
		assertNotEquals(a.getValue(), c.getValue());
		a.reset();
		// After reset, the value equals that of a new CRC64.
		assertEquals(new CRC64().getValue(), a.getValue());
	}

	@Test
	public void mathUtil() {
		assertEquals(-3, MathUtil.min(4, -3, 9));
		assertEquals(9, MathUtil.max(4, -3, 9));
		assertEquals(8, MathUtil.getNextPowerOfTwo(8));
		// A power of two is returned unchanged, and 9 rounds up to 16.
		assertEquals(16, MathUtil.getNextPowerOfTwo(9));
	}

	@Test
	public void base64RoundTripsAllByteValuesUrlSafe() {
		// Lengths 0 to 258 cover all three remainder cases and every byte value from 0 to 255;
		// (byte) i wraps 256 and 257 to 0 and 1.
		for (int length = 0; length <= 258; length++) {
			byte[] data = new byte[length];
			for (int i = 0; i < length; i++) {
				data[i] = (byte) i;
			}
			String text = Base64.encodeUrl(data);
			// Only the URL-safe alphabet appears, with no "=" padding.
			assertTrue(text, text.matches("[A-Za-z0-9_-]*"));
			assertArrayEquals(data, Base64.decode(text));
		}
		// The bits 11111011 11111111 split into 111110 111111 1111(00), indices 62, 63 and 60,
		// which give "-", "_" and "8".
		assertEquals("-_8", Base64.encodeUrl(new byte[] { (byte) 0xfb, (byte) 0xff }));
	}

	@Test
	public void softwareVersionsCompareNumerically() throws ParseException {
		// Components compare as numbers, so 10 > 6 even though "10" sorts before "6" as text.
		assertTrue(new SoftwareVersion("1.1.10").compareTo(new SoftwareVersion("1.1.6")) > 0);
		assertTrue(new SoftwareVersion("1.1.6").compareTo(new SoftwareVersion("1.2")) < 0);
		assertEquals(0, new SoftwareVersion("1.1.6").compareTo(new SoftwareVersion("1.1.6")));
		assertEquals("1.1.6", new SoftwareVersion("1.1.6").toString());
		// Empty input, an empty component, a non-digit and a prefix each throw ParseException.
		for (String bad : new String[] { "", "1..2", "1.x", "v1" }) {
			try {
				new SoftwareVersion(bad);
				fail(bad);
			} catch (ParseException expected) {
			}
		}
	}
}
