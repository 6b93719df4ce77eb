/*
 * Holds a rectangular grid of int values, one per cell, in a flat array addressed through the
 * inherited getIndex. It adds bitwise operations that treat each cell as a set of flags. A grid
 * comes from a size and fill value, from whitespace-separated text rows, or as a copy of another
 * grid. set and get check coordinates before indexing, while setBits and unsetBits index directly.
 * intersectMask and subtract combine two grids cell by cell in array order.
 */
package org.fenrenex.trailblazer.cartesian;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class CartesianMapInt extends CartesianMap {

    private static final int BLOCK_SIZE = 8;

    private static final int FACTOR = 2;

    private static final int[] COUNT = { 0, 1, 1, 2, //
            1, 2, 2, 3, //
            1, 2, 2, 3, //
            2, 3, 3, 4, //
    };

    /**
     * Cell storage of width * height ints. Any int is a valid cell value, so set needs no range
     * check.
     */
    private int[] tree;

    public CartesianMapInt(int width, int height, int initialValue) {
        super(width, height);
        int count1 = width * height;
        this.tree = new int[count1];
        for (int i = 0; i < count1; ++i) {
            this.tree[i] = initialValue;
        }
    }

    /**
     * Each line is trimmed and split on whitespace; the first line fixes the width, and a row with
     * a different token count is rejected. Every token must be an integer: a dot here makes
     * parseInt throw NumberFormatException.
     */
    public CartesianMapInt(String[] lines) {
        this.height = lines.length;
        for (int y = 0; y < this.height; ++y) {
            final String line = lines[y].trim();
            final String[] tokens = line.split("\\s+");
            if (this.width == 0) {
                this.width = tokens.length;
                this.tree = new int[this.width * this.height];
            } else if (tokens.length != this.width) {
                throw new RuntimeException("cannot handle different length lines");
            }
            for (int x = 0; x < this.width; ++x) {
                final int value = Integer.parseInt(tokens[x]);
                set(x, y, value);
            }
        }
    }

    /**
     * Copies the dimensions and every cell into a new array, so later changes to either grid do
     * not affect the other.
     */
    public CartesianMapInt(CartesianMapInt source) {
        this.width = source.width;
        this.height = source.height;
        this.tree = new int[this.width * this.height];
        System.arraycopy(source.tree, 0, this.tree, 0, this.tree.length);
    }

    @Override
    public CartesianMap newInstance(int width, int height) {
        return new CartesianMapInt(width, height, 0);
    }

    @Override
    public void clear() {
        Arrays.fill(this.tree, 0);
    }

    /**
     * Stores value at (x, y) and returns the previous value; coordinates are checked before
     * indexing.
     */
    @Override
    public int set(int x, int y, int value) {
        checkCoords(x, y);
        int index = getIndex(this.width, this.height, x, y);
        if (index >= tree.length) {
            throw new RuntimeException("size=" + this.width + "x" + this.height + ", x=" + x + ", y=" + y + ", index=" + index + ", length=" + this.tree.length);
        }
        int result = this.tree[index];
        this.tree[index] = value;
        return result;
    }

    @Override
    public int get(int x, int y) {
        checkCoords(x, y);
        final int index = getIndex(this.width, this.height, x, y);
        return this.tree[index];
    }

    /**
     * Keeps only the bits set in both grids, cell by cell: 13 & 6 gives 4. The loop walks this
     * grid's array length, so other must have at least as many cells, and cells pair up by array
     * position.
     */
    public void intersectMask(CartesianMapInt other) {
        for (int i = 0; i < this.tree.length; ++i) {
            this.tree[i] = this.tree[i] & other.tree[i];
        }
    }

    /**
     * Clears, in each cell, the bits set in the matching cell of other: 13 & ~4 gives 9. The same
     * length rule as in intersectMask applies.
     */
    public void subtract(CartesianMapInt other) {
        for (int i = 0; i < this.tree.length; ++i) {
            this.tree[i] = this.tree[i] & ~other.tree[i];
        }
    }

    private void checkCoords(int x, int y) {
        if (x >= this.width || y >= this.height) {
            throw new IllegalArgumentException("size: " + this.width + "x"
                    + this.height + ", x=" + x + ", y=" + y);
        }
    }

    /**
     * Writes each cell as four big-endian bytes in array order, without the dimensions.
     */
    @Override
    public void write(DataOutput stream) throws IOException {
        for (int i = 0; i < tree.length; ++i) {
            stream.writeInt(tree[i]);
        }
    }

    /**
     * Reads four bytes per cell into the existing array, so this grid must already have the width
     * and height that were written.
     */
    @Override
    public void read(DataInput stream) throws IOException {
        for (int i = 0; i < tree.length; ++i) {
            this.tree[i] = stream.readInt();
        }
    }

    /**
     * Equal only to another CartesianMapInt with the same dimensions and cells; hashCode uses the
     * same fields.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (object == null || getClass() != object.getClass())
            return false;

        CartesianMapInt map2 = (CartesianMapInt) object;

        if (this.width != map2.width)
            return false;
        if (this.height != map2.height)
            return false;

        return Arrays.equals(this.tree, map2.tree);
    }

    @Override
    public int hashCode() {
        int result = (this.width * 31 + this.height);
        return result * 31 + Arrays.hashCode(this.tree);
    }

    /**
     * Renders a String[] initializer with cells right-aligned to a common width. Zeros print as 0,
     * which the String[] constructor of this class requires.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        int minValue = Integer.MAX_VALUE;
        int maxValue = Integer.MIN_VALUE;

        for (int y = 0; y < this.height; ++y) {
            for (int x = 0; x < this.width; ++x) {
                int value = get(x,y);
                minValue = Math.min(minValue, value);
                maxValue = Math.max(maxValue, value);
            }
        }

        // For values from -100 to 7, length(-100) is 4, so cellWidth is 5 and a 7 gets four
        // leading spaces.
        int cellWidth = Math.max(length(minValue), length(maxValue)) + 1;

        sb.append("new String[] {\n");
        for (int y = 0; y < this.height; ++y) {
            sb.append('"');
            for (int x = 0; x < this.width; ++x) {
                int value = get(x,y);
                int off = cellWidth - length(value);
                for (int i = 0; i < off; ++i) {
                    sb.append(' ');
                }

                sb.append(value);

            }
            sb.append("\",\n");
        }
        sb.append("}\n");
        return sb.toString();
    }

    /**
     * Printed length of v, with one extra character for a minus sign.
     */
    private int length(int v) {
        if (v < 0) {
            return posLength(-v) + 1;
        }
        return posLength(v);
    }

    /**
     * ORs bits into the cell at (x, y) without checkCoords, so the coordinates go straight to
     * getIndex. Setting 4 in a cell holding 9 gives 13.
     */
    public void setBits(int x, int y, int bits) {
        int index = getIndex(this.width, this.height, x, y);
        this.tree[index] = this.tree[index] | bits;
    }

    /**
     * Clears bits in the cell at (x, y), also without checkCoords. Clearing 4 from 13 gives 9.
     */
    public void unsetBits(int x, int y, int bits) {
        int index = getIndex(this.width, this.height, x, y);
        this.tree[index] = this.tree[index] & ~bits;
    }

    /**
     * Counts the decimal digits of a non-negative int by comparison with powers of ten, from 1 to
     * 10.
     */
    private int posLength(int v) {
        if (v < 100000) {
            if (v < 100) {
                if (v < 10) {
                    return 1;
                }
                return 2;
            }
            if (v < 1000) {
                return 3;
            }
            if (v < 10000) {
                return 4;
            }
            return 5;
        }

        if (v < 10000000) {
            if (v < 1000000) {
                return 6;
            } else {
                return 7;
            }
        }

        if (v < 100000000) {
            return 8;
        }
        if (v < 1000000000) {
            return 9;
        }
        return 10;
    }
}
