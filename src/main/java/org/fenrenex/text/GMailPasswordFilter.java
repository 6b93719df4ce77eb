/*
 * Accepts a character only if it lies in space through U+007F or U+00A0 through U+00FF.
 */
package org.fenrenex.text;

public class GMailPasswordFilter implements CharFilter {

	@Override
	public boolean isValid(char ch) {
		if (' ' <= ch && ch <= '\u007f') {
			return true;
		}
		if (0xa0 <= ch && ch <= 0xff) {
			return true;
		}
		return false;
	}

}
