/*
 * Leaf node of the map tree that stores one visibility bit per sector in a packed byte array, with
 * bit index%8 of byte index/8 for each mapIndex. setVisible flips a bit, keeps the visible and
 * invisible child counts in step, notifies the NodeStore, and reports whether the node's overall
 * visibility changed. getVisibility answers from a single bit at sector resolution, from
 * getMapVisibility at whole-node resolution, and otherwise by scanning the aligned block. write
 * and read store the visible count followed by the raw bits.
 */
package org.fenrenex.trailblazer.worldmap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;

class ZoneNode extends MapNode {

	private static final int BITS_PER_BYTE = 8;
	
	private static final G4ALogger LOG = G4ALogger.getLogger(ZoneNode.class,
			LogLevel.WARN);

	private byte[] sectorVisibility;

	public ZoneNode(NodeStore store, int originX, int originY, int size) {
		super(store, MapNode.ZONE_LEVEL, originX, originY, size);
		// One bit per sector, so mapSize 16 gives 32 bytes.
		this.sectorVisibility = new byte[mapSize * mapSize / BITS_PER_BYTE];
	}

	/**
	 * Returns true only when the bit actually flips, which keeps setVisible from counting a repeat
	 * twice.
	 */
	private boolean setSectorVisible(int x, int y, boolean visible) {

		int index = mapIndex(x, y);

		int byteOffset = index / BITS_PER_BYTE;
		// For example, index 13 gives byte 1 and mask 1<<5 = 0x20.
		int bitMask = 1 << (index % BITS_PER_BYTE);

		if (visible) {
			if ((sectorVisibility[byteOffset] & bitMask) != 0) {
				return false;
			} else {
				sectorVisibility[byteOffset] |= bitMask;
				return true;
			}
		} else {
			if ((sectorVisibility[byteOffset] & bitMask) != 0) {
				sectorVisibility[byteOffset] &= ~bitMask;
				return true;
			} else {
				return false;
			}
		}
	}

	@Override
	boolean setVisible(int x, int y, boolean visible) throws IOException {
		if (!setSectorVisible(x, y, visible)) {
			return false;
		}

		// The old aggregate must be read before the counts move, or the change could not be
		// detected.
		int oldVisibility = getMapVisibility();

		if (visible) {
			visibleChildCount++;
			invisibleChildCount--;
		} else {
			visibleChildCount--;
			invisibleChildCount++;
		}

		nodeStore.nodeChanged(this, x, y);

		boolean changed = oldVisibility != getMapVisibility();

		return changed;
	}

	@Override
	int getVisibility(int x, int y, int res) {

		LOG.info("getVisibility, x=%d, y=%d, res=%d", x, y, res);

		if (res <= resolution) {
			boolean lastValue = isSectorVisible(x, y);
			if (lastValue) {
				LOG.info("sector visible");
				return 1;
			} else {
				LOG.info("sector invisible");
				return 0;
			}
		}

		// steps is the number of sectors along each side of the queried block.
		int steps = res / resolution;

		if (steps == mapSize) {
			int mapVisibility = getMapVisibility();
			LOG.info("res is complete map, returning map visibility %d",
					mapVisibility);
			return mapVisibility;
		}

		// Aligns x,y down to a multiple of res; this relies on res being a power of two, e.g. res
		// 4096 clears the low 12 bits.
		int mask = ~(res - 1);

		x = x & mask;
		y = y & mask;

		int offset = mapIndex(x, y);

		LOG.info("mapIndex of %d,%d = %d in %d,%d", x, y, offset, originX,
				originY);

		LOG.info("looping with res=%d, resolution=%d, steps=%d, start=%d",
				res, resolution, steps, offset);

		boolean foundVisible = false;
		boolean foundInvisible = false;

		for (int dy = 0; dy < steps; dy += 1) {
			for (int dx = 0; dx < steps; dx += 1) {
				// Bits are laid out row by row, mapSize per row.
				int index = offset + dy * mapSize + dx;
				
				int byteOffset = index / BITS_PER_BYTE;
				int bitMask = 1 << (index % BITS_PER_BYTE);
				
				if ((sectorVisibility[byteOffset] & bitMask) == 0) {
					LOG.debug("invis at %d,%d (index=%d)", dx, dy, index);
					if (foundVisible) {
						return WorldMap.PARTIALLY_VISIBLE;
					}
					foundInvisible = true;
				} else {
					LOG.debug("visible at %d,%d (index=%d)", dx, dy, index);
					if (foundInvisible) {
						return WorldMap.PARTIALLY_VISIBLE;
					}
					foundVisible = true;
				}
			}
		}

		return foundVisible ? 1 : 0;
	}

	private boolean isSectorVisible(int x, int y) {
		int index = mapIndex(x, y);
		
		int byteOffset = index / BITS_PER_BYTE;
		
		return ((1 << (index % BITS_PER_BYTE)) & sectorVisibility[byteOffset]) != 0;
	}

	@Override
	void write(DataOutput out) throws IOException {
		// DataOutput.write(int) emits only the low 8 bits of the count.
		out.write(visibleChildCount);
		out.write(sectorVisibility);
	}

	@Override
	void read(DataInput in) throws IOException {
		visibleChildCount = in.readByte();

		// mapSize is recomputed from the level, and the invisible count is derived from it rather
		// than stored.
		mapSize = AREA_SIZES[level] / resolution;
		invisibleChildCount = mapSize * mapSize - visibleChildCount;

		// readFully fills the array sized in the constructor, so the stored bit count must match
		// mapSize squared over 8.
		in.readFully(sectorVisibility);
	}

}
