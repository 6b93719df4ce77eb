package org.fenrenex.trailblazer.quadtree.value;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.fenrenex.io.BitInputStream;
import org.fenrenex.io.BitOutputStream;
import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.util.MathUtil;

/**
 * A quad tree with the support of storing values of particular range.
 */
public class QuadTree
{

	private static final short MAGIC = 0x2471;

	private static final short VERSION = 1;

	/**
	 * Returned by getValue when the point's square is still subdivided at minSize.
	 */
	public static final int UNKNOWN = Integer.MIN_VALUE;

	

	private static final G4ALogger LOG = G4ALogger.getLogger(QuadTree.class, LogLevel.INFO);

	private int size;

	private int values;

	private int valueBits;

	private QuadNode root;

	/**
	 * @param requestedSize
	 *            is the size in its respective dimension
	 * @param values
	 *            is the range of the values
	 */
	public QuadTree(int requestedSize, int values)
	{
		// get the nearest power of two bigger than the requested
		// size -- this is to make sure we split the quad tree
		// into two symmetric parts on every level
		this.size = MathUtil.getNextPowerOfTwo(requestedSize);
		this.values = values;
		// the number of bits used to encode a node value
		this.valueBits = 32 - Integer.numberOfLeadingZeros(values + 1);
		LOG.info("values: %d, valueBits: %d", values, valueBits);
		// The whole area starts as one leaf of value 0.
		this.root = new QuadLeaf(0);
	}

	public int getSize()
	{
		return size;
	}

	public int getValue(int x, int y, int minSize)
	{
		checkCoordinates(x, y);
		// minSize is matched by equality against the halved sizes, so only a power of two up to
		// size has any effect.
		return root.getValue(size, x, y, minSize);
	}

	/**
	 * Sets the value of the square containing the specified point, down to the given minimal size.
	 */
	public void setValue(int x, int y, int minSize, int value)
	{
		checkCoordinates(x, y);
		// setValue may return a new node after a split or merge, so the root must be replaced.
		root = root.setValue(size, x, y, minSize, value);
	}

	private void checkCoordinates(int x, int y)
	{
		// Checked against the rounded-up size, so coordinates past requestedSize but below size
		// are accepted.
		if (x < 0 || x >= size || y < 0 || y >= size)
			throw new IllegalArgumentException("coordinates out of range: " + x + "," + y + ", size=" + size);
	}

	public int getNodeCount()
	{
		return root.getNodeCount();
	}

	/**
	 * Writes the tree to the specified output stream. The serialized tree is prepended with a MAGIC and VERSION,
	 * followed by the nodes in pre-order, each written as valueBits bits. A branch is marked by the value count.
	 * 
	 * @param outputStream
	 *            is the output stream
	 * @throws IOException
	 *             on IOException
	 */
	public void write(OutputStream outputStream) throws IOException
	{
		// Header is two little-endian 16-bit words; write keeps only the low 8 bits of each int.
		outputStream.write(MAGIC % 256);
		outputStream.write(MAGIC >> 8);
		outputStream.write(VERSION % 256);
		outputStream.write(VERSION >> 8);
		BitOutputStream bos = new BitOutputStream(outputStream);
		writeNode(root, bos);
		bos.flush();
	}

	public void read(InputStream inputStream) throws IOException
	{
		// read() returns -1 at end of stream, which makes readMagic -1 and fails the check on an
		// empty input.
		int readMagic = inputStream.read() | (inputStream.read() << 8);
		if (readMagic != MAGIC)
		{
			throw new IOException("magic number mismatch, expected " + MAGIC + ", got " + readMagic);
		}
		int readVersion = inputStream.read() | (inputStream.read() << 8);
		if (readVersion != VERSION)
		{
			throw new IOException("version mismatch, expected " + VERSION + ", got " + readVersion);
		}
		BitInputStream bis = new BitInputStream(inputStream);
		// Nothing about size or values is stored, so the reading tree must be built with the same
		// values as the writer, or valueBits will differ.
		root = readNode(bis);
	}

	private void writeNode(QuadNode node, BitOutputStream stream) throws IOException
	{
		int nodeValue = node.isLeaf() ? ((QuadLeaf) node).getValue() : values;
		// Least significant bit first; readNode rebuilds the value in the same order.
		for (int i = 0; i < valueBits; i++, nodeValue >>= 1)
			stream.writeBit((nodeValue & 1) == 1);
		if (!node.isLeaf())
		{
			QuadBranch qb = (QuadBranch) node;
			// Child order must match the QuadBranch constructor argument order used by readNode;
			// Java evaluates those arguments left to right.
			writeNode(qb.getTopLeft(), stream);
			writeNode(qb.getTopRight(), stream);
			writeNode(qb.getBottomLeft(), stream);
			writeNode(qb.getBottomRight(), stream);
		}
	}

	private QuadNode readNode(BitInputStream stream) throws IOException
	{
		int nodeValue = 0;
		for (int i = 1, j = 0; j < valueBits; j++, i <<= 1)
		{
			if (stream.readBit())
				nodeValue |= i;
		}
		if (nodeValue == values)
		{
			return new QuadBranch(readNode(stream), readNode(stream), readNode(stream), readNode(stream));
		}
		else
		{
			return new QuadLeaf(nodeValue);
		}
	}
	
    @Override
    public boolean equals(Object o) 
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass()) 
            return false;
        QuadTree quadTree = (QuadTree) o;
        // values is not compared; two trees with different value ranges can be equal.
        return  size == quadTree.size &&
                root.equals(quadTree.root);
    }

    @Override
    public int hashCode() 
    {
        int result = size;
        result += 13 * root.hashCode();
        return result;
    }

	public String toTreeString()
	{
		StringBuilder sb = new StringBuilder();
		root.toString(sb, 1);
		return sb.toString();
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (int y = 0; y < size; y++)
		{
			for (int x = 0; x < size; x++)
			{
				sb.append(getValue(x, y, 1));
			}
			sb.append('\n');
		}
		return sb.toString();
	}
}
