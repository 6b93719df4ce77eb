/*
 * Enumerates three values, NEUTRAL, ACCEPTED and REJECTED, with no fields or methods.
 */
package org.fenrenex.trailblazer.poi;

public enum PoiState {

    NEUTRAL,

    ACCEPTED,

    REJECTED

}
