/*
 * Common base of the map hierarchy nodes, from level 0 (the whole world) down to ZONE_LEVEL. Each
 * node covers a square aligned to its level's size and split into mapSize by mapSize cells of its
 * level's resolution. Static tables derive sizes and resolutions from AREA_SHIFTS. Each node
 * counts its fully visible and fully invisible cells to give its own overall state. Subclasses
 * implement queries and updates and extend write and read with their own fields.
 */
package org.fenrenex.trailblazer.worldmap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

abstract class MapNode
{

    // visibility states of a map cell or node
    public final static int MAP_VISIBILITY_INVISIBLE = 0;

    public final static int MAP_VISIBILITY_VISIBLE = 1;

    public final static int MAP_VISIBILITY_UNKNOWN = 2;

    /**
     * log2 of the cells per side, per level; mapSize is 1 shifted left by it, e.g. 8 at level 0, 4
     * at level 3, 2 at level 6.
     */
    protected final static int[] AREA_SHIFTS =
    { 3, 3, 3, 2, 2, 2, 1, 1, 3 };

    public final static int AREA_LEVELS = AREA_SHIFTS.length;

    /**
     * Side of a node's area per level, built from the finest level upward: level 8 is 1024 << 3 =
     * 8192, level 7 is 16384, and so on up to level 0 at 1073741824.
     */
    public final static int[] AREA_SIZES = calcZoneSizes();

    /**
     * Cell side per level: 1024 at level 8, and otherwise the area size of the next finer level,
     * e.g. 8192 at level 7.
     */
    protected static final int[] AREA_RESOLUTIONS = calcZoneResolutions();

    /**
     * The last level, 8; NodeStore builds a ZoneNode there and an AreaNode at every other level.
     */
    public static int ZONE_LEVEL = AREA_LEVELS - 1;

    protected int level;

    private int index;

    protected int originX;

    protected int originY;

    /**
     * Cells in the unknown state count in neither counter.
     */
    protected int invisibleChildCount;

    protected int visibleChildCount;

    protected NodeStore nodeStore;

    protected int resolution;

    protected int mapSize;

    private static int[] calcZoneSizes()
    {
        int[] zoneSizes = new int[AREA_LEVELS];
        int zoneSize = 1024;
        for (int k = zoneSizes.length - 1; k >= 0; k--)
        {
            zoneSize = zoneSize << AREA_SHIFTS[k];
            zoneSizes[k] = zoneSize;
        }
        return zoneSizes;
    }

    private static int[] calcZoneResolutions()
    {
        int[] zoneResolutions = new int[AREA_LEVELS];
        int zoneResolution = 1024;
        for (int k = zoneResolutions.length - 1; k >= 0; k--)
        {
            zoneResolutions[k] = zoneResolution;
            zoneResolution = zoneResolution << AREA_SHIFTS[k];
        }
        return zoneResolutions;
    }

    public MapNode(NodeStore nodeStore, int level, int index, int x, int y)
    {
        this.nodeStore = nodeStore;
        this.level = level;
        this.index = index;
        this.resolution = AREA_RESOLUTIONS[level];
        int zoneSize = AREA_SIZES[level];
        // Sizes are powers of two, so this mask aligns the point down to the node's origin, e.g. x
        // 10000 at level 8 gives originX 8192.
        int mask = ~(zoneSize - 1);
        originX = x & mask;
        originY = y & mask;
        if (originX < 0 || originY < 0)
        {
            throw new RuntimeException("negative origin?");
        }
        mapSize = zoneSize / resolution;
        // A new node starts with every cell invisible.
        invisibleChildCount = mapSize * mapSize;
        // write stores each count as one byte; the largest node here has 64 cells.
        if (invisibleChildCount > 255)
        {
            // so that it can be saved as byte
            throw new RuntimeException("node too large: " + invisibleChildCount);
        }
    }

    public int getId()
    {
        return index;
    }

    public int getLevel()
    {
        return level;
    }

    public int getResolution()
    {
        return resolution;
    }

    public boolean isEmpty()
    {
        return invisibleChildCount == (mapSize * mapSize);
    }

    public int getMapVisibility()
    {
        // Invisible or visible only when every cell agrees, unknown otherwise.
        int mapSize2 = mapSize * mapSize;
        if (invisibleChildCount == mapSize2)
        {
            return MAP_VISIBILITY_INVISIBLE;
        }
        else if (visibleChildCount == mapSize2)
        {
            return MAP_VISIBILITY_VISIBLE;
        }
        else
        {
            return MAP_VISIBILITY_UNKNOWN;
        }
    }

    protected int mapIndex(int x, int y)
    {
        // Maps an absolute point to a row-major cell index. Example: a level 8 node at origin
        // 8192,8192 with x 11192, y 8192 gives cellX 3000 / 1024 = 2, cellY 0, index 2.
        int cellX = (x - originX) / resolution;
        int cellY = (y - originY) / resolution;
        if (cellX < 0 || cellX >= mapSize || cellY < 0 || cellY >= mapSize)
        {
            throw new RuntimeException("coordinates out of range: " + x + "," + y + " -> " + cellX + "," + cellY);
        }
        return cellX + cellY * mapSize;
    }

    void write(DataOutput out) throws IOException
    {
        // Writes exactly two bytes, which subclasses follow with their own fields.
        out.writeByte(visibleChildCount);
        out.writeByte(invisibleChildCount);
    }

    void read(DataInput in) throws IOException
    {
        visibleChildCount = in.readByte();
        invisibleChildCount = in.readByte();
    }

    public String toString()
    {
        return "MapNode[level=" + level + ", index=" + index + ", originX=" + originX + ", originY=" + originY + ", resolution=" + resolution
                + ", mapSize=" + mapSize + ", visibleChildCount=" + visibleChildCount + ", invisibleChildCount=" + invisibleChildCount + "]";
    }

    abstract int getVisibility(int x, int y, int k) throws IOException;

    abstract boolean setVisible(int x, int y, boolean flag) throws IOException;

}
