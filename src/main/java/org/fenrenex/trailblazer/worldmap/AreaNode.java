/*
 * Inner node of the world map hierarchy. Its square area splits into mapSize by mapSize cells, and
 * each cell is backed lazily by a child node one level down, which is fetched or created through
 * the NodeStore by id. A per-cell state (invisible, visible, unknown) mirrors each child's overall
 * state, so coarse queries are answered without loading children. setVisible recurses to the child
 * that contains the point, then refreshes that cell's state and the inherited counters. It reports
 * whether this node's own overall state changed, so the caller can refresh in turn.
 */
package org.fenrenex.trailblazer.worldmap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.cartesian.CartesianMapBits;

class AreaNode extends MapNode
{
    private final static G4ALogger LOG = G4ALogger.getLogger(AreaNode.class, LogLevel.WARN);

    /**
     * Child node id per cell, in mapIndex order; -1 means no child exists yet and the cell counts
     * as invisible.
     */
    private int[] childIds;

    /**
     * Cached overall state of each child, kept in step with visibleChildCount and
     * invisibleChildCount by setVisible.
     */
    private CartesianMapBits childVisibility;

    public AreaNode(NodeStore nodeStore, int level, int id, int x, int y)
    {
        super(nodeStore, level, id, x, y);
        // Every cell starts without a child, matching the base constructor, which counts every
        // cell as invisible.
        childIds = new int[mapSize * mapSize];
        for (int i = 0; i < childIds.length; i++)
        {
            childIds[i] = -1;
        }
        childVisibility = new CartesianMapBits(mapSize, mapSize, 2);
    }

    @Override
    int getVisibility(int x, int y, int k) throws IOException
    {
        if (x < 0 || y < 0)
        {
            LOG.warn("negative coordinates? %d,%d", x, y);
        }
        LOG.info("getVisibility %d,%d, res=%d in map %s", x, y, k, this);

        int mapIndex = mapIndex(x, y);

        // k is the requested resolution: finer than a cell goes to the child, equal to a cell
        // reads the cached state, and coarser merges a block of cells.
        if (k < resolution)
        {
            // handle in child
            int childId = childIds[mapIndex];
            LOG.info("res %d < %d, leaving it to child %d", k, resolution, childId);
            if (childId == -1)
            {
                // No child means nothing in this cell was ever set visible, so it reports 0, the
                // invisible state.
                return 0;
            }
            else
            {
                // Lookup is by level and id; x and y let the store build the node with the right
                // origin if it has to read it.
                MapNode childNode = nodeStore.getNode(level + 1, childId, x, y);
                return childNode.getVisibility(x, y, k);
            }
        }
        else if (k == resolution)
        {
            // can return from here
            return childVisibility.get(mapIndex);
        }
        else
        {
            // have to check all children visibilities
            int scale = k / resolution;
            if (scale == mapSize)
            {
                // can return from here
                return getMapVisibility();
            }
            else
            {
                // With k a power of two, masking with ~(k - 1) rounds x and y down to the block's
                // corner. The origin is a multiple of the larger node size, so that corner lies on
                // a cell boundary. Example: x 1600000 with k 1048576 rounds to 1048576, cell
                // column 2 of a level 3 node at origin 0.
                int mask = ~(k - 1);
                int mapIndex0 = mapIndex(x & mask, y & mask);
                boolean foundVisible = false;
                boolean foundInvisible = false;

                for (int currentY = 0; currentY < scale; currentY++)
                {
                    for (int currentX = 0; currentX < scale; currentX++)
                    {
                        // Row-major step: each block row is one further row of mapSize cells.
                        int currentMapIndex = mapIndex0 + currentX + mapSize * currentY;
                        int childVisibility = this.childVisibility.get(currentMapIndex);
                        // An unknown cell, or a mix of visible and invisible cells, makes the
                        // block unknown at once; only a block wholly of one state returns that
                        // state.
                        if (childVisibility == MapNode.MAP_VISIBILITY_UNKNOWN)
                        {
                            return MapNode.MAP_VISIBILITY_UNKNOWN;
                        }
                        else if (childVisibility == MapNode.MAP_VISIBILITY_VISIBLE)
                        {
                            if (foundInvisible)
                            {
                                return MapNode.MAP_VISIBILITY_UNKNOWN;
                            }
                            else
                            {
                                foundVisible = true;
                            }
                        }
                        else if (childVisibility == MapNode.MAP_VISIBILITY_INVISIBLE)
                        {
                            if (foundVisible)
                            {
                                return MapNode.MAP_VISIBILITY_UNKNOWN;
                            }
                            else
                            {
                                foundInvisible = true;
                            }
                        }
                        else
                        {
                            // A value outside the three states means the cell data is corrupt.
                            throw new RuntimeException(Integer.toString(childVisibility));
                        }
                    }
                }

                // Reaching here means every cell matched; foundVisible false implies that all of
                // them were invisible.
                if (foundVisible)
                {
                    return MapNode.MAP_VISIBILITY_VISIBLE;
                }
                else
                {
                    return MapNode.MAP_VISIBILITY_INVISIBLE;
                }
            }
        }
    }

    @Override
    boolean setVisible(int x, int y, boolean visible) throws IOException
    {
        boolean updateParent = false;

        // figure out which child it is 
        int mapIndex = mapIndex(x, y);

        int childId = childIds[mapIndex];
        // Returns early when the whole node already has the target state, so no child is touched
        // or written.
        if (visible)
        {
            if (getMapVisibility() == MAP_VISIBILITY_VISIBLE)
            {
                // already fully visible
                return false;
            }
        }
        else
        {
            if (getMapVisibility() == MAP_VISIBILITY_INVISIBLE)
            {
                // already fully invisible
                return false;
            }
        }

        MapNode childNode = null;
        if (childId == -1)
        {
            // Clearing a cell with no child changes nothing, since absent children read as
            // invisible; only setting visible creates a child.
            if (!visible)
            {
                return false;
            }
            // create childNode
            childNode = nodeStore.createNode(level + 1, x, y);
            // The new id is stored before recursing so later lookups find it; the record holding
            // it is written only when nodeChanged runs below.
            childIds[mapIndex] = childNode.getId();
        }
        else
        {
            // get childNode
            childNode = nodeStore.getNode(level + 1, childId, x, y);
        }

        LOG.info("setVisible %d,%d at %d", x, y, resolution);
        childNode.setVisible(x, y, visible);
        // The child's boolean result is not used; its overall state is compared with the cached
        // cell state instead.
        int oldChildVisibility = childVisibility.get(mapIndex);
        int newChildVisibility = childNode.getMapVisibility();
        if (newChildVisibility != oldChildVisibility)
        {
            LOG.info("newChildVis=%d at %d", newChildVisibility, resolution);
            int oldMapVisibility = getMapVisibility();
            // Counters follow the cell: the old state's count drops and the new state's count
            // rises, and unknown touches neither. Example: invisible to unknown only lowers
            // invisibleChildCount by one.
            if (oldChildVisibility == MapNode.MAP_VISIBILITY_VISIBLE)
            {
                visibleChildCount--;
            }
            else if (oldChildVisibility == MapNode.MAP_VISIBILITY_INVISIBLE)
            {
                invisibleChildCount--;
            }
            childVisibility.set(mapIndex, newChildVisibility);
            if (newChildVisibility == MapNode.MAP_VISIBILITY_VISIBLE)
            {
                visibleChildCount++;
            }
            else if (newChildVisibility == MapNode.MAP_VISIBILITY_INVISIBLE)
            {
                invisibleChildCount++;
            }

            // Lets the store persist this node (FileNodeStore rewrites its record) and record the
            // change at this node's resolution.
            nodeStore.nodeChanged(this, x, y);
            // visibility of this node changed?
            if (oldMapVisibility != getMapVisibility())
            {
                updateParent = true;
            }
        }
        return updateParent;
    }

    @Override
    void write(DataOutput stream) throws IOException
    {
        // The field order must match read, and the byte count must be the same for every node of a
        // level because FileNodeStore uses fixed record sizes.
        super.write(stream);
        for (int i = 0; i < childIds.length; i++)
        {
            stream.writeInt(childIds[i]);
        }
        childVisibility.write(stream);
    }

    @Override
    void read(DataInput in) throws IOException
    {
        super.read(in);
        for (int i = 0; i < childIds.length; i++)
        {
            childIds[i] = in.readInt();
        }
        childVisibility.read(in);
    }

    public int getChildIndex(int x, int y)
    {
        // Returns the child id for the cell containing x,y, or -1 when none exists.
        return childIds[mapIndex(x, y)];
    }

    public void setChildIndex(int x, int y, int index)
    {
        childIds[mapIndex(x, y)] = index;
    }
}
