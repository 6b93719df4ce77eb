/*
 * Holds one point of interest: an entity id and type, an optional name, a category and type pair,
 * a priority, flag bits, raw tag bytes and a bounding box whose right and bottom edges are derived
 * from left and top plus width and height. write and read move it through a versioned binary
 * layout. calcChecksum folds the fields into a CRC32 that write then stores, so it should run
 * after the last change. Tags and the entity id are decoded on demand into cached objects, and
 * distanceTo and isDiscovered relate the box to a position and a world map.
 */
package org.fenrenex.trailblazer.poi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.fenrenex.database.Column;
import org.fenrenex.database.Table;
import org.fenrenex.trailblazer.geometry.Pos;
import org.fenrenex.trailblazer.geometry.Rect;
import org.fenrenex.trailblazer.region.EntityId;
import org.fenrenex.trailblazer.tag.Tags;
import org.fenrenex.trailblazer.worldmap.WorldMap;

@Table(version = 1)
public class Poi {

	/**
	 * Bit in flags, set with setFlag and tested with isFlagSet.
	 */
	public final static int FLAG_HAS_IMAGE = 1;

	/**
	 * Highest layout version that write emits and read accepts; read also handles 1 and 2, which
	 * differ in priority width and carry no tags.
	 */
	private static final int SERIAL_VERSION = 3;

	@Column(key = true)
	private int boxLeft;
	@Column(key = true)
	private int boxTop;
	private int boxWidth;
	private int boxHeight;
	/**
	 * Kept equal to boxLeft + boxWidth, as boxBottom is to boxTop + boxHeight; setBoundingBox and
	 * read both recompute them, so any new setter must do the same.
	 */
	@Column(key = true)
	private int boxRight;
	@Column(key = true)
	private int boxBottom;

	/**
	 * Nullable row id, set only through setId and left out of the binary layout and the checksum.
	 */
	private Integer id;

	@Column(key = true)
	private long entityId;

	private int entityType;

	/**
	 * Name of this POI, might be null
	 */
	@Column(key = true)
	private String name;
	private String category;
	private String type;
	@Column(key = true)
	private int priority;

	private int flags;

	/**
	 * Raw tag bytes, decoded on demand into tagSet; calcChecksum and write both need them
	 * non-null.
	 */
	private byte[] tags;
	/**
	 * Value from calcChecksum, or the value read from a stream; read does not recompute it.
	 */
	private long checksum;

	private transient Tags tagSet;

	private transient EntityId poiId;

	public Poi(EntityId entityId, String name, PoiKind kind, int priority) {
		this.entityId = entityId.getEntityId();
		this.entityType = entityId.getEntityType();
		this.name = name;
		category = kind.getCategory();
		type = kind.getType();
		this.priority = priority;
	}

	public Poi() {
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public long getEntityId() {
		return entityId;
	}

	public int getEntityType() {
		return entityType;
	}

	/**
	 * Built from entityId and entityType on the first call and then reused.
	 */
	public EntityId getPoiId() {
		if (poiId == null)
			poiId = new EntityId(entityId, entityType);
		return poiId;
	}

	public String getName() {
		return name;
	}

	public String getCategory() {
		return category;
	}

	public String getType() {
		return type;
	}

	public PoiKind getKind() {
		return new PoiKind(category, type);
	}

	public int getPriority() {
		return priority;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int newFlags) {
		flags = newFlags;
	}

	/**
	 * True only if every bit of flag is set, so a two-bit mask needs both bits, and a flag of 0
	 * yields true.
	 */
	public boolean isFlagSet(int flag) {
		return (flags & flag) == flag;
	}

	/**
	 * Changes only the bits in flag: flags 5 with setFlag(1, false) gives 4.
	 */
	public void setFlag(int flag, boolean enabled) {
		if (enabled) {
			flags = flags | flag;
		} else {
			flags = flags & ~flag;
		}
	}

	public byte[] getTags() {
		return tags;
	}

	/**
	 * Dropping the cached Tags makes the next getTagSet decode the new bytes.
	 */
	public void setTags(byte[] tags) {
		this.tags = tags;
		tagSet = null;
	}

	/**
	 * Returns null while tags is null.
	 */
	public Tags getTagSet() {
		if (tagSet == null && tags != null)
			tagSet = new Tags(tags);
		return tagSet;
	}

	/**
	 * Derives the far edges, e.g. x 100 and width 50 give boxRight 150.
	 */
	public void setBoundingBox(Rect box) {
		boxLeft = box.getX();
		boxTop = box.getY();
		boxWidth = box.getWidth();
		boxHeight = box.getHeight();
		boxRight = boxLeft + boxWidth;
		boxBottom = boxTop + boxHeight;
	}

	public Rect getBoundingBox() {
		return new Rect(boxLeft, boxTop, boxWidth, boxHeight);
	}

	public int getBoxLeft() {
		return boxLeft;
	}

	public int getBoxTop() {
		return boxTop;
	}

	public int getBoxRight() {
		return boxRight;
	}

	public int getBoxBottom() {
		return boxBottom;
	}

	public int getBoxWidth() {
		return boxWidth;
	}

	public int getBoxHeight() {
		return boxHeight;
	}

	/**
	 * Field order must mirror read. priority and flags go out as 16-bit shorts and entityType as
	 * one byte, so larger values are cut. A null name is written as the empty string, which read
	 * turns back into null, so an empty name comes back as null.
	 */
	public void write(DataOutputStream dos) throws IOException {
		dos.writeShort(SERIAL_VERSION);
		dos.writeLong(entityId);
		dos.writeByte(entityType);
		dos.writeUTF(category);
		dos.writeUTF(type);
		dos.writeShort(priority);
		if (name == null) {
			dos.writeUTF("");
		} else {
			dos.writeUTF(name);
		}
		dos.writeShort(flags);
		dos.writeInt(boxLeft);
		dos.writeInt(boxTop);
		dos.writeInt(boxWidth);
		dos.writeInt(boxHeight);
		// Writes whatever calcChecksum last stored.
		dos.writeLong(checksum);
		// The length prefix needs tags to be non-null.
		dos.writeInt(tags.length);
		dos.write(tags);
	}

	public void read(DataInputStream dis) throws IOException {
		// Versions outside 1 to SERIAL_VERSION raise an unchecked exception, not an IOException.
		int version = dis.readShort();
		if (version < 1 || version > SERIAL_VERSION)
			throw new RuntimeException("version error: " + version);
		entityId = dis.readLong();
		entityType = dis.readByte();
		category = dis.readUTF();
		type = dis.readUTF();
		// Version 1 stored priority in one byte, later versions in a short.
		if (version == 1) {
			priority = dis.readByte();
		} else {
			priority = dis.readShort();
		}
		name = dis.readUTF();
		// Reverses the null-to-empty mapping done in write.
		if (name.equals("")) {
			name = null;
		}
		flags = dis.readShort();
		boxLeft = dis.readInt();
		boxTop = dis.readInt();
		boxWidth = dis.readInt();
		boxHeight = dis.readInt();
		// Rebuild the derived edges the same way setBoundingBox does.
		boxRight = boxLeft + boxWidth;
		boxBottom = boxTop + boxHeight;
		checksum = dis.readLong();

		// Check if this is a version with tags
		if (version >= 3) {
			// Length-prefixed block; readFully throws EOFException if fewer bytes follow. Versions
			// 1 and 2 skip it, so tags keeps the value it had before read.
			int tagLength = dis.readInt();
			tags = new byte[tagLength];
			dis.readFully(tags);
		}
	}

	/**
	 * Tags are part of the sum, so a null array is refused.
	 */
	public void calcChecksum() {
		if (tags == null)
			throw new RuntimeException("no tags");

		Checksum sum = new CRC32();
		// Checksum.update(int) consumes a single byte, so each int here adds only its low eight
		// bits; entityId is split into two ints that are treated the same way.
		sum.update(entityType);
		sum.update((int) entityId);
		sum.update((int) (entityId >> 32));

		sum.update(priority);
		sum.update(flags);
		sum.update(boxLeft);
		sum.update(boxRight);
		sum.update(boxTop);
		sum.update(boxBottom);
		sum.update(boxWidth);
		sum.update(boxHeight);

		// Strings add their bytes in the platform default charset; a null name adds nothing.
		updateChecksum(sum, name);
		updateChecksum(sum, category);
		updateChecksum(sum, type);

		updateChecksum(sum, tags);
		checksum = sum.getValue();
	}

	private void updateChecksum(Checksum sum, String value) {
		if (value != null)
			updateChecksum(sum, value.getBytes());
	}

	private void updateChecksum(Checksum sum, byte[] bytes) {
		sum.update(bytes, 0, bytes.length);
	}

	public long getChecksum() {
		return checksum;
	}

	/**
	 * Calculates the distance to the given position, in m
	 * 
	 * @param pos
	 * @return distance to box of this POI in m, 0 means under POI
	 */
	public int distanceTo(Pos pos) {
		return Rect.distanceTo(pos.getX(), pos.getY(), boxLeft, boxTop,
				boxRight, boxBottom);
	}

	public Pos getCenter() {
		// Integer division truncates: left 10 and width 5 give x 12.
		return new Pos(boxLeft + boxWidth / 2, boxTop + boxHeight / 2);
	}

	/**
	 * Test if any cell of this POI is in a discovered cell
	 * 
	 * @param minCellSize
	 * @return false if no part of this POI has been discovered
	 */
	public boolean isDiscovered(WorldMap map, int minCellSize) {
		int boxLeft = getBoxLeft();
		int boxTop = getBoxTop();
		int boxWidth = getBoxWidth();
		int boxHeight = getBoxHeight();

		int boxRight = boxLeft + boxWidth;
		int boxBottom = boxTop + boxHeight;

		// m -> cell-size
		for (; minCellSize < boxWidth / 32 || minCellSize < boxHeight / 32; minCellSize *= 2) {
		}
		// Expects minCellSize to be a power of two; for 32 the mask clears the low five bits, so
		// left 100 aligns down to 96.
		int cellMask = ~(minCellSize - 1);

		boolean discovered = false;

		// Edges are inclusive, and scanning stops at the first visible cell.
		for (int y = boxTop & cellMask; !discovered && y <= boxBottom; y += minCellSize) {
			for (int x = boxLeft & cellMask; !discovered && x <= boxRight; x += minCellSize) {
				try {
					if (map.isVisible(x, y, minCellSize))
						discovered = true;
				} catch (IOException e) {
					// A map read failure counts as undiscovered.
					return false;
				}
			}
		}

		return discovered;
	}

	@Override
	public String toString() {
		// Shows only the tag byte count, or "-" when tags is null.
		return "Poi[id=" + id + ", entityId=" + entityId + ", entityType="
				+ entityType + ", name='" + name + '\'' + ", category="
				+ category + ", type=" + type + ", prio=" + priority
				+ ", flags=" + flags + ", tags="
				+ (tags == null ? "-" : tags.length) + ", box=" + boxLeft + ","
				+ boxTop + "-" + boxWidth + "x" + boxHeight + ']';
	}

}
