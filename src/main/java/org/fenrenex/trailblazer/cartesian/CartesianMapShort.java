/*
 * Holds a rectangular grid of signed 16-bit values, one per cell, in a flat array addressed
 * through the inherited getIndex. A grid comes from a size and fill value, from
 * whitespace-separated text rows, or as a copy of another grid. set range-checks each value before
 * narrowing it to a short, and both set and get check coordinates first. write and read move the
 * raw cells as two bytes each, and toString prints rows in the form the String[] constructor
 * parses.
 */
package org.fenrenex.trailblazer.cartesian;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class CartesianMapShort extends CartesianMap {

    private static final int BLOCK_SIZE = 8;

    private static final int[] COUNT = {0, 1, 1, 2, //
            1, 2, 2, 3, //
            1, 2, 2, 3, //
            2, 3, 3, 4, //
    };

    /**
     * Cell storage of width * height shorts, always holding values from -32768 to 32767.
     */
    private short[] tree;


    public CartesianMapShort(int width, int height, short initialValue) {
        super(width, height);
        this.width = width;
        this.height = height;
        int count1 = width * height;
        this.tree = new short[count1];
        for (int i = 0; i < count1; ++i) {
            this.tree[i] = (short) initialValue;
        }
    }

    /**
     * Each line is trimmed and split on whitespace, and the first line fixes the width. Every
     * token must be an integer in short range: a dot makes parseInt throw, and an out-of-range
     * value makes set throw.
     */
    public CartesianMapShort(String[] lines) {
        this.height = lines.length;
        for (int y = 0; y < this.height; ++y) {
            final String line = lines[y].trim();
            final String[] tokens = line.split("\\s+");
            if (this.width == 0) {
                this.width = tokens.length;
                this.tree = new short[this.width * this.height];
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
     * Copies the dimensions and every cell into a new array, so the two grids change
     * independently.
     */
    public CartesianMapShort(CartesianMapShort source) {
        this.width = source.width;
        this.height = source.height;
        this.tree = new short[this.width * this.height];
        System.arraycopy(source.tree, 0, this.tree, 0, this.tree.length);
    }

    @Override
    public CartesianMap newInstance(int width, int height) {
        return new CartesianMapShort(width, height, (short) 0);
    }

    @Override
    public void clear() {
        Arrays.fill(this.tree, (short) 0);
    }

    /**
     * Stores value at (x, y) and returns the previous value, checking coordinates before the value
     * range.
     */
    @Override
    public int set(int x, int y, int value) {
        checkCoords(x, y);
        int index = getIndex(this.width, this.height, x, y);

        // A value of 40000 is rejected here rather than wrapping to -25536 through the cast below.
        if (value < Short.MIN_VALUE || value > Short.MAX_VALUE) {
            throw new RuntimeException("value out of range: " + value);
        }

        if (index >= tree.length) {
            throw new RuntimeException("size=" + this.width + "x" + this.height + ", x=" + x + ", y=" + y + ", index=" + index + ", length=" + this.tree.length);
        }
        int result = this.tree[index];
        this.tree[index] = (short) value;
        return result;
    }

    @Override
    public int get(int x, int y) {
        checkCoords(x, y);
        final int index = getIndex(this.width, this.height, x, y);
        // The short is widened with its sign kept, so a stored -1 reads back as -1.
        return this.tree[index];
    }

    private void checkCoords(int x, int y) {
        if (x >= this.width || y >= this.height) {
            throw new IllegalArgumentException("size: " + this.width + "x"
                    + this.height + ", x=" + x + ", y=" + y);
        }
    }

    /**
     * Writes each cell as two big-endian bytes in array order, with no dimensions.
     */
    @Override
    public void write(DataOutput stream) throws IOException {
        for (int i = 0; i < tree.length; ++i) {
            stream.writeShort(tree[i]);
        }
    }

    /**
     * Fills the existing array two bytes per cell, so this grid must already match the written
     * size.
     */
    @Override
    public void read(DataInput stream) throws IOException {
        for (int i = 0; i < tree.length; ++i) {
            this.tree[i] = stream.readShort();
        }
    }

    /**
     * Equal only to another CartesianMapShort with the same dimensions and cells; hashCode uses
     * the same fields.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (object == null || getClass() != object.getClass())
            return false;

        CartesianMapShort map2 = (CartesianMapShort) object;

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
     * which the String[] constructor parses.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        int minValue = Integer.MAX_VALUE;
        int maxValue = Integer.MIN_VALUE;

        for (int y = 0; y < this.height; ++y) {
            for (int x = 0; x < this.width; ++x) {
                int value = get(x, y);
                minValue = Math.min(minValue, value);
                maxValue = Math.max(maxValue, value);
            }
        }

        // For values from 0 to 32767 the lengths are 1 and 5, so cellWidth is 6 and a 0 gets five
        // leading spaces.
        int cellWidth = Math.max(length(minValue), length(maxValue)) + 1;

        sb.append("new String[] {\n");
        for (int y = 0; y < this.height; ++y) {
            sb.append('"');
            for (int x = 0; x < this.width; ++x) {
                int value = get(x, y);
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
     * Printed length with the minus sign: -32768 gives 6.
     */
    private int length(int v) {
        if (v < 0) {
            return posLength(-v) + 1;
        }
        return posLength(v);
    }

    /**
     * Digit count of a non-negative int by comparison with powers of ten; short values need at
     * most 5.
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
