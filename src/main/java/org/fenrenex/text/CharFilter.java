package org.fenrenex.text;

/**
 * Decides which characters are allowed.
 */
public interface CharFilter {

	boolean isValid(char ch);
}
