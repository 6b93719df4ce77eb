package org.fenrenex.trailblazer.spatialindex;

import java.util.ArrayList;
import java.util.List;

/**
 * The spatial index of the region stores. A scan over the entries is enough for the few thousand
 * regions a store holds. Safe to use from several threads: the region cache fills it on a
 * background thread while the UI queries it.
 */
public class RTree implements SpatialIndex {

	private final List<Rectangle> rectangles = new ArrayList<>();

	private final List<Integer> ids = new ArrayList<>();

	@Override
	public synchronized void add(Rectangle r, int id) {
		rectangles.add(r);
		ids.add(id);
	}

	@Override
	public synchronized boolean delete(Rectangle r, int id) {
		for (int i = 0; i < ids.size(); i++) {
			if (ids.get(i) == id && rectangles.get(i).sameAs(r)) {
				rectangles.remove(i);
				ids.remove(i);
				return true;
			}
		}
		return false;
	}

	@Override
	public void nearest(Point p, IntProcedure v, float furthestDistance) {
		for (int id : find(r -> r.distance(p) <= furthestDistance)) {
			if (!v.execute(id)) {
				return;
			}
		}
	}

	@Override
	public void intersects(Rectangle r, IntProcedure v) {
		for (int id : find(r::intersects)) {
			if (!v.execute(id)) {
				return;
			}
		}
	}

	/** The matching ids, collected under the lock so that callbacks run outside it. */
	private synchronized List<Integer> find(java.util.function.Predicate<Rectangle> test) {
		List<Integer> result = new ArrayList<>();
		for (int i = 0; i < ids.size(); i++) {
			if (test.test(rectangles.get(i))) {
				result.add(ids.get(i));
			}
		}
		return result;
	}

	@Override
	public synchronized int size() {
		return ids.size();
	}
}
