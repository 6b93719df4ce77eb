/*
 * A medal for one region and kind, graded by color. Equality and hashing use only region id and
 * kind, so a better-colored medal matches the older one and shouldReplace decides between them by
 * color ordinal. write and read pack kind and color into one byte, then the resolution and the
 * bounding box; the package-private no-argument constructor lets the factory build an empty medal
 * for read to fill.
 */
package org.fenrenex.trailblazer.achievements;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.fenrenex.trailblazer.geometry.Rect;
import org.fenrenex.trailblazer.region.EntityId;
import org.fenrenex.trailblazer.region.Region;

public class Medal implements Achievement {

	public static final int KIND_AREA_TIER_0 = 0;

	public static final int KIND_AREA_TIER_1 = 1;

	public static final int KIND_AREA_TIER_2 = 2;

	public static final int KIND_AREA_TIER_3 = 3;

	public static final int KIND_POI = 4;

	private static final MedalColor[] MEDAL_COLORS = MedalColor.values();

	// this is the id of the region the achievement is related to
	private EntityId regionId;

	private int kind;

	// medals have a color
	private MedalColor color;

	// medal has a bounding box
	private Rect boundingBox;

	private int resolution;

	Medal() {
	}

	Medal(Region region, int kind, MedalColor color) {
		this.regionId = region.getRegionId();
		this.kind = kind;
		this.color = color;
		this.boundingBox = region.getBoundingBox();
		this.resolution = region.getResolution();
	}

	public int getKind() {
		return kind;
	}

	public int getAchievementType() {
		return AchievementFactory.TYPE_MEDAL;
	}

	@Override
	public EntityId getRegionId() {
		return regionId;
	}

	public MedalColor getColor() {
		return color;
	}

	@Override
	public Rect getBoundingBox() {
		return boundingBox;
	}

	@Override
	public int getResolution() {
		return resolution;
	}

	@Override
	public boolean shouldReplace(Achievement achievement) {
		boolean retval = false;
		// Only an equal medal, meaning same region and kind, can be replaced, and only by a
		// strictly higher color.
		if (equals(achievement)) {
			Medal medal = (Medal) achievement;
			if (medal.color.ordinal() < color.ordinal()) {
				retval = true;
			}
		}
		return retval;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		regionId.write(out);
		// we have up to 16 kinds, put it into 4 bits
		int data = kind | (color.ordinal() << 4);
		out.writeByte(data);
		out.writeInt(resolution);
		this.boundingBox.write(out);
	}

	@Override
	public void read(DataInput in) throws IOException {
		this.regionId = new EntityId();
		regionId.read(in);
		// Color ordinals 0 to 2 keep the signed byte positive, so 0x24 reads back as kind 4 and
		// color index 2.
		int data = in.readByte();
		this.kind = data & 0xf;
		this.color = MEDAL_COLORS[data >> 4];
		this.resolution = in.readInt();
		this.boundingBox = new Rect();
		this.boundingBox.read(in);
	}

	@Override
	public int compareTo(Achievement other) {
		// Casts to Medal and ignores color. POI maps to -1 so it sorts before tier 0; tier 1
		// against POI gives signum(1 - (-1)) = 1.
		Medal medal = (Medal) other;
		int a = this.kind == KIND_POI ? -1 : this.kind;
		int b = medal.kind == KIND_POI ? -1 : medal.kind;
		return Integer.signum(a - b);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Medal medal = (Medal) o;

		// Color is left out, so medals that differ only in color are equal and share one slot in
		// the store's map.
		if (!regionId.equals(medal.regionId)) return false;
		return kind == medal.kind;

	}

	@Override
	public int hashCode() {
		int result = regionId.hashCode();
		result = result + 31 * kind;
		return result;
	}

	@Override
	public String toString() {
		return "Medal[" + "regionID=" + regionId + ", kind=" + kind + ", color=" + color + ']';
	}
}
