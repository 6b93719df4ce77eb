/*
 * Keeps each entity in a map, wrapped with its bounding box, a hit counter and a lowest visible
 * resolution, and answers spatial queries by scanning every wrapper. getOverlappingEntities and
 * getContainedEntities test each box against the query rectangle with Rect's wrap-aware checks
 * over the whole world size. Each hit raises that entity's counter. printStats then groups
 * entities by counter value and prints the groups to standard error. setInvisibleAt needs the
 * entity to have been added first.
 */
package org.fenrenex.trailblazer.geometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.util.Counter;

public class BoundedObjectCollection<E> {

    private static final G4ALogger LOG = G4ALogger.getLogger(BoundedObjectCollection.class, LogLevel.INFO);

    /**
     * Per-entity record. The collection creates it and keeps the only reference, so its counter
     * and resolution change only through the collection's methods.
     */
    public static class BoundedEntity<E> {
	/**
	 * Number of query results that included this entity since it was added; only the two query
	 * methods raise it.
	 */
	private int usageCount;

	private E entity;

	private Rect boundingBox;

	/**
	 * Starts at 1024, and setInvisibleAt can only raise it, never lower it.
	 */
	private int lowestVisibleResolution;

	public BoundedEntity(E entity, Rect boundingBox) {
	    this.entity = entity;
	    this.boundingBox = boundingBox;
	    lowestVisibleResolution = 1024;
	}

	public E getEntity() {
	    return entity;
	}

	public Rect getBoundingBox() {
	    return boundingBox;
	}

	/**
	 * Returns true if extent overlaps with the extent of this bounded object.
	 */
	public boolean overlapsWith(Rect bb) {
	    // Passes the world size so that boxes crossing the world edge still match.
	    if (bb.overlaps(boundingBox, Coordinates.WORLD_WIDTH, Coordinates.WORLD_HEIGHT)) {
		return true;
	    } else {
		return false;
	    }
	}

	public int getUsageCount() {
	    return usageCount;
	}

	public void setUsageCount(int usageCount) {
	    this.usageCount = usageCount;
	}

	/**
	 * Get the lowest resolution at which this object must still be rendered.
	 */
	public int getLowestVisibleResolution() {
	    return lowestVisibleResolution;
	}

	/**
	 * Set lowest visible resolution for this entity.
	 * 
	 * @param minResolution The lowest resolution at which this entity is visible.
	 */
	public void setLowestVisibleResolution(int minResolution) {
	    this.lowestVisibleResolution = minResolution;
	}
    }

    private Map<E, BoundedEntity<E>> entities = new HashMap<E, BoundedEntity<E>>();

    public void addEntity(E entity, Rect bb) {
	// An equal key replaces the old wrapper, which resets its usage count and lowest visible
	// resolution.
	entities.put(entity, new BoundedEntity<E>(entity, bb));
    }

    public void removeEntity(E entity) {
	entities.remove(entity);
    }

    /**
     * Return the list of entities overlapping with the extent provided.
     */
    public List<E> getOverlappingEntities(Rect bb) {
	List<E> list = new ArrayList<E>();
	for (BoundedEntity<E> value : entities.values()) {
	    if (value.overlapsWith(bb)) {
		// The count is kept for printStats; each query that returns the entity adds one.
		value.setUsageCount(value.getUsageCount() + 1);
		list.add(value.getEntity());
	    }
	}
	return list;
    }

    /**
     * Return the list of entities contained in the extent provided.
     */
    public List<E> getContainedEntities(Rect bb) {
	List<E> list = new ArrayList<E>();
	for (BoundedEntity<E> value : entities.values()) {
	    // Here the query rectangle is the container, so only boxes lying wholly inside it match.
	    if (bb.contains(value.getBoundingBox(), Coordinates.WORLD_WIDTH, Coordinates.WORLD_HEIGHT)) {
		value.setUsageCount(value.getUsageCount() + 1);
		list.add(value.getEntity());
	    }
	}
	return list;
    }

    public void setInvisibleAt(E entity, int resolution) {
	// The entity must already be present; otherwise get returns null and the next line throws
	// NullPointerException.
	BoundedEntity<E> boundedEntity = entities.get(entity);
	// Only raises the value, e.g. resolution 1024 gives max(2048, 1024) = 2048, while resolution
	// 256 gives max(512, 1024) and keeps 1024.
	boundedEntity.setLowestVisibleResolution(Math.max(resolution*2, boundedEntity.getLowestVisibleResolution()));
    }

    public void clear() {
	entities.clear();
    }

    public Set<E> objectSet() {
	// HashMap's key set is a live view, so removing from it also removes the entity.
	return entities.keySet();
    }

    public void printStats() {
	Map<Integer, Counter> counters = new HashMap<Integer, Counter>();
	for (BoundedEntity<E> boundedEntity : entities.values()) {
	    Integer usageCount = boundedEntity.getUsageCount();
	    Counter counter = counters.get(usageCount);
	    if (counter == null) {
		counter = new Counter();
		counters.put(usageCount, counter);
	    }
	    counter.increaseCount();
	}
	List<Integer> uses = new ArrayList<Integer>();
	uses.addAll(counters.keySet());
	// Sorting the distinct counts makes the printed lines run from least used to most used.
	Collections.sort(uses);
	for (Integer usage : uses) {
	    Counter counter = counters.get(usage);
	    System.err.println(String.format(Locale.US, "%d entities where used %d times", counter.getCount(), usage));
	}
    }

}
