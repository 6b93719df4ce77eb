package org.fenrenex.util;

/**
 * Exposes an identifier whose type is chosen by the implementing class.
 */
public interface Identifiable<I> {
   I getId();
}
