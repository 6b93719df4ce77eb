/*
 * Checks GMailPasswordFilter on boundary chars: 0x20, 0x7f, 0xa0 and 0xff are accepted, while
 * 0x1f, 0x80, 0x9f and 0x100 are rejected.
 */
package org.fenrenex.text;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GMailPasswordFilterTest {

	@Test
	public void acceptsOnlyItsRanges() {
		CharFilter filter = new GMailPasswordFilter();
		char[] chars = { 0x1f, ' ', 0x7f, 0x80, 0x9f, 0xa0, 0xff, 0x100 };
		boolean[] valid = { false, true, true, false, false, true, true, false };
		for (int i = 0; i < chars.length; i++) {
			assertEquals(Integer.toHexString(chars[i]), valid[i], filter.isValid(chars[i]));
		}
	}
}
