/*
 * Packs each cell into bitsPerNode bits of a byte array in row-major order, filling each byte from
 * its low bits upward. A byte holds 8 / bitsPerNode cells, so with 3 bits two cells share a byte
 * and two bits go unused. Coordinate access checks bounds and passes to the index-based get and
 * set, which do the bit arithmetic.
 */
package org.fenrenex.trailblazer.cartesian;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * A map storing nodes of a fixed number of bits, packed into bytes
 */
public class CartesianMapBits extends CartesianMap {

  private static final int[] COUNT = {0, 1, 1, 2, 1, 2, 2, 3, 1, 2, 2, 3, 2, 3, 3, 4};

  private static final int BITS_PER_WORD = 8;

  private static final int BLOCK_SIZE = 8;

  private int bitsPerNode;
  private int nodesPerWord;
  private int valueMask;

  /**
   * Written and read raw, so both ends must agree on width, height and bitsPerNode for the bytes
   * to mean the same cells.
   */
  private byte[] tree;

  public CartesianMapBits(int width, int height, int bitsPerNode) {
    this(width, height, bitsPerNode, null);
  }

  public CartesianMapBits(int width, int height, int bitsPerNode, byte[] tree) {
    super(width, height);
    this.bitsPerNode = bitsPerNode;
    // Example: 2 bits give a mask of 3, the largest storable value; 8 bits give 255.
    this.valueMask = (1 << bitsPerNode) - 1;
    this.nodesPerWord = BITS_PER_WORD / bitsPerNode;

    // Ceiling of cells over cells per byte, at least one; e.g. 5x3 at 2 bits is 15 cells, 4 per
    // byte, giving 14 / 4 + 1 = 4 bytes.
    int length = ((width * height - 1) / nodesPerWord) + 1;
    if (tree == null) {
      this.tree = new byte[length];
    } else {
      if (tree.length != length) {
        throw new IllegalArgumentException("expected tree of length " + length + ", got " + tree.length);
      }
      this.tree = tree;
    }
  }

  public CartesianMap newInstance(int width, int height) {
    return new CartesianMapBits(width, height, bitsPerNode);
  }

  @Override
  public void clear() {
    Arrays.fill(tree, (byte) 0);
  }


  @Override
  public int set(int x, int y, int value) {
    if (x < 0 || x >= width) {
      throw new IllegalArgumentException("x out of range: " + x + ", width=" + width);
    }
    if (y < 0 || y >= height) {
      throw new IllegalArgumentException("y out of range: " + y + ", width=" + height);
    }
    // Stored values are limited to 0..valueMask, so negative values are rejected here.
    if (value < 0 || value > valueMask) {
      throw new IllegalArgumentException("value out of range: " + value);
    }
    return set(getIndex(width, height, x, y), value);
  }

  public int set(int index, int value) {
    // With 2 bits per node, index 6 lands in byte 1 at bit offset 4, taking bits 4 and 5.
    int block = index / nodesPerWord;
    int bitOffset = (index % nodesPerWord) * bitsPerNode;
    if (block >= tree.length) {
      throw new RuntimeException("out of bounds: " + index);
    }
    int byteValue = tree[block];
    int result = (byteValue >>> bitOffset) & valueMask;
    // Clears only this node's bits before OR-ing in the new value, so other nodes in the byte keep
    // theirs; the old value was read first so it can be returned.
    byteValue = (byte) (byteValue & ~(valueMask << bitOffset));
    byteValue = (byte) (byteValue | ((byte) value << bitOffset));
    tree[block] = (byte) byteValue;

    return result;
  }

  @Override
  public int get(int x, int y) {
    checkCoords(x, y);
    return get(getIndex(width, height, x, y));
  }

  /**
   * Does no coordinate check, so callers must pass an index inside the map.
   */
  public int get(int index) {
    int block = index / nodesPerWord;
    int bitOffset = (index % nodesPerWord) * bitsPerNode;
    return (tree[block] >>> bitOffset) & valueMask;
  }

  private void checkCoords(int x, int y) {
    if (x < 0 || x >= width || y < 0 || y >= height) {
      throw new IllegalArgumentException("size: " + width + "x" + height + ", x=" + x + ", y=" + y);
    }
  }

  @Override
  public void write(DataOutput stream) throws IOException {
    stream.write(tree);
  }

  @Override
  public void read(DataInput stream) throws IOException {
    stream.readFully(tree);
  }

  public byte[] getTree() {
    return tree;
  }

  /**
   * Copies into the existing array, so bytes may be shorter than the tree but not longer, and an
   * array already returned by getTree sees the new contents.
   */
  public void setTree(byte[] bytes) {
    System.arraycopy(bytes, 0, tree, 0, bytes.length);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;

    CartesianMapBits that = (CartesianMapBits) o;

    if (width != that.width)
      return false;
    if (height != that.height)
      return false;
    if (bitsPerNode != that.bitsPerNode)
      return false;
    if (valueMask != that.valueMask)
      return false;
    if (nodesPerWord != that.nodesPerWord)
      return false;
    return Arrays.equals(tree, that.tree);
  }

  @Override
  public int hashCode() {
    int result = width;
    result = 31 * result + height;
    result = 31 * result + bitsPerNode;
    result = 31 * result + (int) valueMask;
    result = 31 * result + nodesPerWord;
    result = 31 * result + Arrays.hashCode(tree);
    return result;
  }

  public String toString() {
    StringBuilder result = new StringBuilder();
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        result.append(get(x, y));
        result.append(' ');
      }
      result.append('\n');
    }
    return result.toString();
  }
}
