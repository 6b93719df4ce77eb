package org.fenrenex.trailblazer.achievements;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.fenrenex.trailblazer.geometry.Rect;
import org.fenrenex.trailblazer.region.EntityId;

public interface Achievement extends Comparable<Achievement> {

	/**
	 * Indexes the store's per-type maps, so it must be below the factory's type count.
	 */
	public int getAchievementType();

	/**
	 * Id of the entity this achievement is related to.
	 */
	public EntityId getRegionId();

	public Rect getBoundingBox();

	public int getResolution();

	/**
	 * Check if this archievement should replace another; This is discovered
	 * assuming {link #equals(Object))} reported true.
	 *
	 * @param achievement
	 *            The achievement to replace
	 *
	 * @return If this achievement should replace the other
	 */
	public boolean shouldReplace(Achievement achievement);

	public void write(DataOutput out) throws IOException;

	/**
	 * Fills this instance from the stream in the same layout that write produces.
	 */
	public void read(DataInput in) throws IOException;
}
