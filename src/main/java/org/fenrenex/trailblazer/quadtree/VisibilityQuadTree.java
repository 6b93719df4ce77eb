/*
 * Stores a square grid of on/off visibility cells as a quadtree, addressed in world coordinates.
 * Each world coordinate is divided by the resolution, rounding down, and shifted by the origin
 * cell to reach a cell inside the tree. Every write replaces the root with the node the update
 * returns. Area queries answer 0 for fully unset, 1 for fully set and 2 for mixed, and treat cells
 * outside the grid as unset. The two project methods rebuild the whole grid from another tree, or
 * from a world map combined with a visibility map. The node structure can be written to and read
 * from a compact bit stream.
 */
package org.fenrenex.trailblazer.quadtree;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.fenrenex.io.BitInputStream;
import org.fenrenex.io.BitOutputStream;
import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.visibility.VisibilityMap;
import org.fenrenex.trailblazer.worldmap.WorldMap;
import org.fenrenex.util.MathUtil;

public class VisibilityQuadTree
{

    /**
     * read compares this with the stream's first two bytes, taken low byte first; write emits
     * those two bytes as 'x' and '!'.
     */
    private static final short MAGIC = 8568;

    /**
     * Stored in the third and fourth header bytes; read rejects any larger value.
     */
    private static final short VERSION = 1;

    private static final G4ALogger LOG = G4ALogger.getLogger(VisibilityQuadTree.class, LogLevel.INFO);

    /**
     * World units per cell; originX, originY and size below are counted in cells, not world units.
     */
    private int resolution;

    private int originX;

    private int originY;

    /**
     * Side of the tree in cells, used by every root-level call and by the scans in project and
     * toString.
     */
    private int size;

    private QuadNode root;

    /**
     * Example: origin (2048, 0), size 3072 and resolution 1024 store origin cells (2, 0) and pass
     * 3 cells to getNextPowerOfTwo. Origin and size must be multiples of resolution, or
     * construction fails.
     */
    public VisibilityQuadTree(int originX, int originY, int size, int resolution, boolean defaultVisibility)
    {
        if (originX % resolution != 0 || originY % resolution != 0 || size % resolution != 0)
        {
            throw new RuntimeException("coordinates not on resolution boundary: " + originX + "," + originY
                            + ", size=" + size + ", res=" + resolution);
        }

        this.resolution = resolution;
        this.originX = originX / resolution;
        this.originY = originY / resolution;
        this.size = MathUtil.getNextPowerOfTwo(size / resolution);
        // The whole grid starts as one shared leaf.
        this.root = defaultVisibility ? QuadLeaf.SET : QuadLeaf.UNSET;
    }

    /**
     * Leaves every field at its default (resolution 0, root null); read and readData set root but
     * not origin, size or resolution.
     */
    public VisibilityQuadTree()
    {
    }

    /**
     * Rounds down, so x = -1 with resolution 1024 gives cell -1, not 0.
     */
    private int getTreeX(int x)
    {
        return Math.floorDiv(x, resolution) - originX;
    }

    /**
     * Same conversion as getTreeX, for the vertical axis.
     */
    private int getTreeY(int y)
    {
        return Math.floorDiv(y, resolution) - originY;
    }

    /**
     * size is the side of the queried square in world units and is turned into cells by integer
     * division, so 3000 with resolution 1024 checks a 2-cell square.
     */
    public int getVisibility(int x, int y, int size)
    {
        if (size < resolution)
        {
            throw new RuntimeException("cannot check on finer resolution: " + size + " < " + resolution);
        }
        return getVis(getTreeX(x), getTreeY(y), size / resolution);
    }

    /**
     * x, y and size are in cells relative to the tree. Areas fully outside count as unset, areas
     * crossing the edge are split into four half-size quadrants whose results are combined, and
     * areas fully inside go to the root.
     */
    private int getVis(int x, int y, int size)
    {
        // Chop bit beyond edges
        if (x >= this.size || y >= this.size || x + size <= 0 || y + size <= 0)
        {
            // No matches here
            return 0;
        }
        // Check within bounds
        if (x < 0 || y < 0 || x + size > this.size || y + size > this.size)
        {
            // Recurse smaller
            int half = size / 2;
            // Example: tree size 4, query x = -2, size 4, with a SET root. The left quadrants lie
            // outside and give 0, the right ones give 1, so the result is 2. A 1-cell area is
            // either fully inside or fully outside, so splitting stops before half reaches 0.
            boolean foundSet = false;
            boolean foundUnset = false;
            for (int j = 0; j < 2; j++)
            {
                for (int i = 0; i < 2; i++)
                {
                    int res = getVis(x + i * half, y + j * half, half);
                    switch (res)
                    {
                        case 0:
                            // UNSET
                            if (foundSet)
                            {
                                // Mixed bag
                                return 2;
                            }
                            foundUnset = true;
                            break;
                        case 1:
                            // SET
                            if (foundUnset)
                            {
                                // Mixed bag
                                return 2;
                            }
                            foundSet = true;
                            break;
                        default:
                            // Partially visible
                            return 2;
                    }
                }
            }

            // The final result
            return foundSet ? 1 : 0;
        }

        // The root descends from the tree's full side; the node covering (x, y) at side size, or a
        // leaf above it, gives the answer.
        return root.getVisibility(this.size, x, y, size);
    }

    /**
     * Like the three-argument getVisibility, but mixed areas are refined down to squares of
     * resolution world units. Both size and resolution are converted to cells using this tree's
     * resolution.
     */
    public int getVisibility(int x, int y, int size, int resolution)
    {
        int xt = getTreeX(x);
        int yt = getTreeY(y);
        return getVis(xt, yt, size / this.resolution, resolution / this.resolution);
    }

    /**
     * Takes the whole-area answer first and stops on 0 or 1, or once size has shrunk to
     * resolution. Otherwise it checks the four half-size quadrants and returns 2 at the first
     * mixed or mismatched one. Example: a 4-cell query with resolution 1 that reads 2 is tried as
     * four 2-cell quadrants, and each of those may split again.
     */
    private int getVis(int x, int y, int size, int resolution)
    {
        // Check our actual visibility
        int vis = getVis(x, y, size);

        // Uniform result or the wanted resolution is reached, no need to go deeper
        if (size == resolution || vis == 1 || vis == 0)
        {
            return vis;
        }

        // We haven't reached the resolution we want - subdivide deeper
        int half = size / 2;
        boolean foundSet = false;
        boolean foundUnset = false;
        for (int j = 0; j < 2; j++)
        {
            for (int i = 0; i < 2; i++)
            {
                int res = getVis(x + i * half, y + j * half, half, resolution);
                switch (res)
                {
                    case 0:
                        // UNSET
                        if (foundSet)
                        {
                            // Mixed bag
                            return 2;
                        }
                        foundUnset = true;
                        break;
                    case 1:
                        // SET
                        if (foundUnset)
                        {
                            // Mixed bag
                            return 2;
                        }
                        foundSet = true;
                        break;
                    default:
                        // Partially visible
                        return 2;
                }
            }
        }

        // The final result
        return foundSet ? 1 : 0;
    }

    /**
     * Writes a square of size world units (size / resolution cells) starting at the cell that
     * holds (x, y). Only that starting cell is range-checked. Example: x = 3072, resolution 1024
     * and origin cell 2 give tree x = 1.
     */
    public void setVisibility(int x, int y, int size, boolean visible)
    {
        int xt = getTreeX(x);
        int yt = getTreeY(y);
        checkCoordinates(xt, yt);
        setVis(xt, yt, size / resolution, visible);
    }

    private void setVis(int x, int y, int size, boolean visible)
    {
        // The root is reassigned because a leaf root may grow into a branch and a branch root may
        // collapse back into a leaf.
        root = root.setVisibility(this.size, x, y, size, visible);
    }

    /**
     * Rebuilds this tree cell by cell, starting fully set. Cell (i, j) maps to the world corner
     * ((originX + i) * resolution, (originY + j) * resolution), so origin cell 2, i = 1 and
     * resolution 1024 give x = 3072.
     */
    public void project(VisibilityQuadTree otherTree, VisibilityMap visMap)
    {
        // Each cell queries the other tree with a square of this tree's resolution, and
        // getVisibility accepts that only when it is at least the other tree's resolution, so the
        // finer case is refused up front.
        if (resolution < otherTree.resolution)
        {
            throw new RuntimeException(
                            "cannot project to a finer resolution: " + otherTree.resolution + " > " + resolution);
        }
        // Start fully visible
        root = QuadLeaf.SET;
        // Scan the entire area in steps of our resolution and turn bits off
        // First the rows
        for (int j = 0; j < size; j++)
        {
            // The offset Y for the map
            int y = (originY + j) * resolution;
            // Now the columns
            for (int i = 0; i < size; i++)
            {
                // The offset X for the map
                int x = (originX + i) * resolution;

                // Get the projective bit
                int bit = otherTree.getVisibility(x, y, resolution);
                // Only a fully unset square in the other tree lets visMap clear the cell; mixed
                // (2) and set (1) both leave it set.
                if (bit == 0)
                {
                    int value = visMap.getVisibility(x, y);
                    if (value != 0)
                    {
                        // Turn us off - otherwise leave as is
                        setVis(i, j, 1, false);
                    }
                }
            }
        }
    }

    /**
     * Same scan as the tree projection with the rule reversed: the grid starts unset, and a cell
     * is set when worldMap reports a nonzero bit for its square and visibilityMap is nonzero at
     * its corner.
     */
    public void project(WorldMap worldMap, VisibilityMap visibilityMap) throws IOException
    {
        // Each cell asks worldMap about a square of resolution units, and that square must be at
        // least 1024 wide.
        if (resolution < 1024)
        {
            throw new RuntimeException(
                            "cannot project to a finer resolution: 1024 > " + resolution);
        }
        // Clear remnants
        root = QuadLeaf.UNSET;
        // Scan the entire area in steps of our resolution and turn bits on
        // First the rows
        for (int j = 0; j < size; j++)
        {
            // The offset Y for the map
            int y = (originY + j) * resolution;
            // Now the columns
            for (int i = 0; i < size; i++)
            {
                // The offset X for the map
                int x = (originX + i) * resolution;

                // Get the projective bit
                int bit = worldMap.getVisibility(x, y, resolution);
                // A zero from worldMap leaves the cell unset without consulting visibilityMap.
                if (bit != 0)
                {
                    int value = visibilityMap.getVisibility(x, y);
                    if (value != 0)
                    {
                        // Turn us on - otherwise leave as is
                        setVis(i, j, 1, true);
                    }
                }
            }
        }
    }

    /**
     * Both values are cell coordinates and must lie in 0..size-1.
     */
    private void checkCoordinates(int x, int y)
    {
        if (x < 0 || x >= size || y < 0 || y >= size)
        {
            throw new IllegalArgumentException("coordinates out of range: " + x + "," + y + ", size=" + size);
        }
    }

    /**
     * Counts branches and leaves; a uniform grid gives 1.
     */
    public int getNodeCount()
    {
        return root.getNodeCount();
    }

    /**
     * The header is four bytes: 'x', '!', the low byte of VERSION and a zero high byte, which
     * matches the little-endian pairs that read checks. The node bits follow.
     */
    public void write(OutputStream out) throws IOException
    {
        out.write('x');
        out.write('!');
        out.write(VERSION);
        out.write(0);
        writeData(out);
    }

    /**
     * Little-endian: least significant byte first, each masked to 8 bits.
     */
    private void writeInt(OutputStream out, int n) throws IOException
    {
        out.write(n & 0xFF);
        out.write((n >> 8) & 0xFF);
        out.write((n >> 16) & 0xFF);
        out.write((n >> 24) & 0xFF);
    }

    /**
     * Emits only the node structure; origin, size and resolution are not stored.
     */
    public void writeData(OutputStream out) throws IOException
    {
        BitOutputStream bitOut = new BitOutputStream(out);
        writeNode(root, bitOut);
        bitOut.flush();
    }

    /**
     * Reassembles four bytes low byte first, the reverse of writeInt.
     */
    private int readInt(InputStream in) throws IOException
    {
        int value = in.read();
        value |= in.read() << 8;
        value |= in.read() << 16;
        value |= in.read() << 24;
        return value;
    }

    /**
     * Both header fields are two bytes, low byte first. Any version up to VERSION is accepted, and
     * only root is replaced.
     */
    public void read(InputStream in) throws IOException
    {
        int magic = in.read();
        magic |= in.read() << 8;
        if (magic != MAGIC)
        {
            throw new IOException("magic number mismatch, expected " + MAGIC + ", got " + magic);
        }
        int version = in.read();
        version |= in.read() << 8;
        if (version > VERSION)
        {
            throw new IOException("version mismatch, expected " + VERSION + ", got " + version);
        }
        readData(in);
    }

    /**
     * Replaces root only; the tree keeps its current origin, size and resolution.
     */
    public void readData(InputStream in) throws IOException
    {
        BitInputStream bitIn = new BitInputStream(in);
        this.root = readNode(bitIn);
    }

    /**
     * Pre-order encoding: a leaf is bit 1 followed by its value, and a branch is bit 0 followed by
     * its four children in topLeft, topRight, bottomLeft, bottomRight order. Example: a branch
     * over leaves true, false, false, false is 0 11 10 10 10, nine bits.
     */
    private void writeNode(QuadNode node, BitOutputStream indexOut) throws IOException
    {
        if (node.isLeaf())
        {
            // Leaf nodes have a 1 bit for flag
            indexOut.writeBit(true);
            // And the bit for value
            indexOut.writeBit(((QuadLeaf) node).isVisible());
        }
        else
        {
            // Branch node has 0 bit for flag
            indexOut.writeBit(false);
            // And then writes the child nodes
            QuadBranch branch = (QuadBranch) node;
            writeNode(branch.getTopLeft(), indexOut);
            writeNode(branch.getTopRight(), indexOut);
            writeNode(branch.getBottomLeft(), indexOut);
            writeNode(branch.getBottomRight(), indexOut);
        }
    }

    /**
     * Reads the same pre-order layout that writeNode writes, so the child order must match. Leaves
     * come back as new objects rather than SET or UNSET, and equals still matches them by bit.
     */
    private QuadNode readNode(BitInputStream indexIn) throws IOException
    {
        if (indexIn.readBit())
        {
            // Leaf nodes have a 1 bit for flag
            // And the bit for value
            return new QuadLeaf(indexIn.readBit());
        }
        else
        {
            // Branch node has 0 bit for flag
            // And then reads the child nodes
            QuadNode topLeft = readNode(indexIn);
            QuadNode topRight = readNode(indexIn);
            QuadNode bottomLeft = readNode(indexIn);
            QuadNode bottomRight = readNode(indexIn);
            return new QuadBranch(topLeft, topRight, bottomLeft, bottomRight);
        }
    }

    /**
     * Delegates to the root node's check; a QuadBranch examines only its direct children.
     */
    public void verify()
    {
        root.verify();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        VisibilityQuadTree that = (VisibilityQuadTree) o;
        // Trees are equal only when grid placement, resolution and node structure all match.
        return (size == that.size && originX == that.originX && originY == that.originY
                        && resolution == that.resolution && root.equals(that.root));
    }

    @Override
    public int hashCode()
    {
        // Mixes the root hash with each field that equals compares, multiplying by 13 between
        // them.
        int hashCode = root.hashCode();
        hashCode = hashCode * 13 + size;
        hashCode = hashCode * 13 + originX;
        hashCode = hashCode * 13 + originY;
        hashCode = hashCode * 13 + resolution;

        return hashCode;
    }

    /**
     * Indented dump of the nodes, starting at depth 1.
     */
    public String toTreeString() {
    	StringBuilder sb = new StringBuilder();
    	root.toString(sb, 1);
    	return sb.toString();
    }
    
    @Override
    public String toString()
    {
        // Draws one character per cell, rows from top to bottom: '*' for set, a space for unset.
        StringBuilder sb = new StringBuilder();

        for (int y = 0; y < size; y++)
        {
            for (int x = 0; x < size; x++)
            {
                // A 1-cell query inside the grid should land on a leaf, because a size-1 leaf is
                // replaced rather than split; a result of 2 here means a branch sits at
                // single-cell size.
                int bit = getVis(x, y, 1);
                if (bit == 2)
                {
                    throw new RuntimeException("nodes at full resolution should not be partially visible");
                }
                else
                {
                    sb.append(bit == 1 ? "*" : " ");
                }
            }
            sb.append('\n');
        }
        return sb.toString();
    }

}
