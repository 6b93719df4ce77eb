/*
 * In-memory node registry: one id-to-node map per level, sequential ids for new nodes, and a world
 * node at level 0 created lazily. It also tracks changes. nodeChanged folds successive calls into
 * the current WorldChange, keeping the largest resolution, and resetLastChange starts a new one.
 * FileNodeStore overrides creation, lookup, change handling and reopen to persist nodes.
 */
package org.fenrenex.trailblazer.worldmap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;

public class NodeStore
{

    private final static G4ALogger LOG = G4ALogger.getLogger(NodeStore.class, LogLevel.WARN);

    private Map<Integer, MapNode>[] nodes;

    /**
     * Next id handed out by createNode here; FileNodeStore uses file offsets instead.
     */
    private int nextIndex;

    private WorldChange lastChange;

    /**
     * Null until resetChanges runs, so changes are collected into a list only after that call.
     */
    private List<WorldChange> changeList;

    MapNode worldNode;

    public NodeStore()
    {
        @SuppressWarnings("unchecked")
        Map<Integer, MapNode>[] array = new Map[MapNode.AREA_LEVELS];
        nodes = array;
        for (int i = 0; i < MapNode.AREA_LEVELS; i++)
        {
            nodes[i] = new HashMap<>();
        }
    }

    public MapNode getWorldNode() throws IOException
    {
        if (worldNode == null)
        {
            worldNode = createNode(0, 0, 0);
        }
        return worldNode;
    }

    public MapNode getNode(int level, int index, int x, int y) throws IOException
    {
        // Returns only cached nodes, and null for an unknown id; x and y serve overriding stores.
        return nodes[level].get(index);
    }

    public MapNode createNode(int level, int x, int y) throws IOException
    {
        LOG.info("creating a new node of level %d at %d,%d", level, x, y);
        MapNode actualNode = newNode(level, nextIndex++, x, y);
        addNode(actualNode);
        return actualNode;
    }

    MapNode newNode(int level, int index, int x, int y)
    {
        MapNode newNode;
        // The finest level gets a ZoneNode; every other level gets an AreaNode.
        if (level == MapNode.ZONE_LEVEL)
        {
            newNode = new ZoneNode(this, index, x, y);
        }
        else
        {
            newNode = new AreaNode(this, level, index, x, y);
        }
        return newNode;
    }

    void addNode(MapNode newNode)
    {
        nodes[newNode.getLevel()].put(newNode.getId(), newNode);
    }

    public void resetChanges()
    {
        changeList = new ArrayList<>();
        lastChange = null;
    }

    public void resetLastChange()
    {
        lastChange = null;
    }

    public void nodeChanged(MapNode node, int x, int y) throws IOException
    {
        LOG.info("node changed: %d at level %d with resolution %d", node.getId(), node.getLevel(), node.getResolution());
        recordChange(x, y, node.getResolution());
    }

    public List<WorldChange> getChangeList()
    {
        return changeList;
    }

    public WorldChange getLastChange()
    {
        return lastChange;
    }

    private void recordChange(int x, int y, int resolution)
    {
        // The first change after a reset creates a WorldChange at x,y; later ones keep that
        // position and only raise its resolution, e.g. calls at 1024 then 8192 give one change at
        // 8192.
        if (lastChange == null)
        {
            lastChange = new WorldChange(x, y, resolution);
            if (changeList != null)
            {
                changeList.add(lastChange);
            }
        }
        else
        {
            lastChange.update(resolution);
        }
    }

    public void reopen() throws IOException
    {
        // Empties every cache, restarts ids at 0 and resets change tracking with an empty list.
        worldNode = null;
        for (int i = 0; i < MapNode.AREA_LEVELS; i++)
        {
            nodes[i].clear();
        }
        nextIndex = 0;
        resetChanges();
    }

}
