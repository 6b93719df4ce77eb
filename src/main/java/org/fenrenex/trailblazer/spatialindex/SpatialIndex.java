package org.fenrenex.trailblazer.spatialindex;

/**
 * Rectangles with int ids, queried by point or by area.
 */
public interface SpatialIndex {

	void add(Rectangle r, int id);

	/** Removes the entry with this id and exactly this rectangle; false when there is none. */
	boolean delete(Rectangle r, int id);

	/** Reports the ids of the rectangles whose distance to the point is at most furthestDistance. */
	void nearest(Point p, IntProcedure v, float furthestDistance);

	/** Reports the ids of the rectangles that intersect r. */
	void intersects(Rectangle r, IntProcedure v);

	int size();
}
