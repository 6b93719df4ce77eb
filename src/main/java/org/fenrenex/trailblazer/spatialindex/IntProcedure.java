package org.fenrenex.trailblazer.spatialindex;

/**
 * Receives the ids a spatial query finds; returning false ends the query.
 */
public interface IntProcedure {

	boolean execute(int id);
}
