/*
 * NodeStore that backs each node with a fixed-size record in a RandomAccessFile and uses the
 * record's byte offset as the node id. A four-byte header precedes the first record, which holds
 * the level 0 world node, and new nodes are appended at the end of the file. Nodes are read on
 * first request and then served from the inherited per-level cache. Each nodeChanged rewrites the
 * node's record in place. Lookup, creation, writes, flush, close and reopen are synchronized, and
 * the shared read buffer relies on that.
 */
package org.fenrenex.trailblazer.worldmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;

public class FileNodeStore extends NodeStore
{

    /**
     * Number of bytes taken by the two shorts written before the first record; the world node's id
     * equals this offset.
     */
    private static final int HEADER_SIZE = 4;

    private static final short MAGIC = 29236;

    private static final short VERSION = 1;

    private final static G4ALogger LOG = G4ALogger.getLogger(FileNodeStore.class, LogLevel.WARN);

    private RandomAccessFile dataFile;

    /**
     * Byte length of one serialized node per level, measured once so that readNode knows how much
     * to fetch and writeNode can check its output.
     */
    private final int[] RECORD_SIZE_PER_LEVEL;

    /**
     * Reused by readNode for every record, so each record must fit in its 512 bytes.
     */
    private byte[] buffer;

    private File file;

    public FileNodeStore(File file) throws IOException
    {
        RECORD_SIZE_PER_LEVEL = calcRecordSizes();
        buffer = new byte[512];
        this.file = file;
        openFile();
    }

    private void openFile() throws IOException
    {
        dataFile = new RandomAccessFile(file, "rw");
        // An empty file gets the header and a world node at offset 4; otherwise the world node is
        // read back from that offset.
        if (dataFile.length() == 0)
        {
            dataFile.writeShort(MAGIC);
            dataFile.writeShort(VERSION);
            worldNode = createNode(0, 0, 0);
        }
        else
        {
            worldNode = getNode(0, HEADER_SIZE, 0, 0);
        }
    }

    @Override
    public synchronized MapNode createNode(int level, int x, int y) throws IOException
    {
        // The current end of file becomes the new node's offset and id. Writing the record right
        // away moves the end past it, so the next node gets the following offset.
        long position = dataFile.length();
        if (position >= 4294967294L)
        {
            throw new RuntimeException("data file too large, please contact the developer");
        }
        MapNode node = newNode(level, (int) position, x, y);
        writeNode(node);
        addNode(node);
        return node;
    }

    @Override
    public synchronized MapNode getNode(int level, int id, int x, int y) throws IOException
    {
        // Cached nodes come from the inherited maps; otherwise the record at offset id is read and
        // cached, so each node has one in-memory instance.
        MapNode node = super.getNode(level, id, x, y);
        if (node == null)
        {
            LOG.info("reading node %d:%d", level, id);
            node = newNode(level, id, x, y);
            readNode(node);
            addNode(node);
        }
        return node;
    }

    @Override
    public synchronized void nodeChanged(MapNode node, int x, int y) throws IOException
    {
        LOG.info("writing node %d:%d", node.getLevel(), node.getId());
        super.nodeChanged(node, x, y);
        writeNode(node);
        sync();
    }

    private void writeNode(MapNode node) throws IOException
    {
        int recordSize = RECORD_SIZE_PER_LEVEL[node.getLevel()];
        ByteArrayOutputStream output = new ByteArrayOutputStream(recordSize);
        DataOutputStream stream = new DataOutputStream(output);
        node.write(stream);
        stream.flush();
        byte[] bytes = output.toByteArray();
        // Checking the serialized size against the level's size keeps a record from spilling into
        // its neighbour.
        if (bytes.length != recordSize)
        {
            throw new RuntimeException(
                    "record at level " + node.getLevel() + " not of expected size, expected " + recordSize + " got " + bytes.length);
        }
        dataFile.seek(node.getId());
        dataFile.write(bytes);
    }

    private void readNode(MapNode node) throws IOException
    {
        dataFile.seek(node.getId());
        int recordSize = RECORD_SIZE_PER_LEVEL[node.getLevel()];
        // readFully throws EOFException if fewer than recordSize bytes remain after that offset.
        dataFile.readFully(buffer, 0, recordSize);
        ByteArrayInputStream input = new ByteArrayInputStream(buffer);
        DataInputStream stream = new DataInputStream(input);
        node.read(stream);
    }

    public synchronized void flush() throws IOException
    {
        // Forces the written records to the storage device through the file descriptor.
        dataFile.getFD().sync();
    }

    public synchronized void close() throws IOException
    {
        dataFile.close();
    }

    private void sync() throws IOException
    {
    }

    private int[] calcRecordSizes()
    {
        int[] sizes = new int[MapNode.AREA_LEVELS];
        for (int i = 0; i < MapNode.AREA_LEVELS; i++)
        {
            sizes[i] = calcRecordSize(i);
        }
        return sizes;
    }

    /**
     * A blank node at this level with id 0 is serialized and measured. DataOutput writes ints and
     * bytes at fixed width, so the length holds for every node of that level.
     */
    private int calcRecordSize(int level)
    {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(byteArrayOutputStream);
        MapNode node = newNode(level, 0, 0, 0);
        try
        {
            node.write(stream);
            stream.flush();
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        return byteArrayOutputStream.size();
    }

    @Override
    public synchronized void reopen() throws IOException
    {
        LOG.info("reopening node store");
        // Clears the caches and change tracking through the base class, then closes and reopens
        // the file, so nodes are read freshly from disk.
        super.reopen();
        if (dataFile != null)
        {
            dataFile.close();
            dataFile = null;
        }

        openFile();
        worldNode = getNode(0, HEADER_SIZE, 0, 0);
    }

}
