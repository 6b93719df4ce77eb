/*
 * Holds a rectangular grid of signed byte values, one per cell, in a flat array addressed through
 * the inherited getIndex. A grid can come from a size and fill value, from whitespace-separated
 * text rows, or from the gzip form made by toCompressedBytes. That gzip form stores the dimensions
 * ahead of the cells, so the byte[] constructor rebuilds the same grid. set and get check
 * coordinates through checkCoords before touching the array. toString prints rows in the form the
 * String[] constructor parses: zeros are written as dots, and dots parse back as zero.
 */
package org.fenrenex.trailblazer.cartesian;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.fenrenex.io.IOUtil;

public class CartesianMapByte extends CartesianMap {

    private static final int BLOCK_SIZE = 8;

    private static final int[] COUNT = { 0, 1, 1, 2, //
            1, 2, 2, 3, //
            1, 2, 2, 3, //
            2, 3, 3, 4, //
    };

    /**
     * Cell storage of width * height entries. set narrows its int argument to a byte only after a
     * range check, so get returns values from -128 to 127.
     */
    private byte[] map;

    public CartesianMapByte(int width, int height) {
        this(width, height, (byte) 0);
    }

    /**
     * Fills every cell with initialValue; a width or height of zero gives an empty array.
     */
    public CartesianMapByte(int width, int height, byte initialValue) {
        super(width, height);
        this.width = width;
        this.height = height;
        int count1 = width * height;
        this.map = new byte[count1];
        for (int i = 0; i < count1; ++i) {
            this.map[i] = (byte) initialValue;
        }
    }

    /**
     * Each line becomes one row: it is trimmed and split on runs of whitespace, and the first line
     * decides the width. With no lines the height is zero and the cell array is never created.
     */
    public CartesianMapByte(String[] lines) {
        this.height = lines.length;
        for (int y = 0; y < this.height; ++y) {
            final String line = lines[y].trim();
            final String[] tokens = line.split("\\s+");
            // Width is still zero only on the first row, so the array is sized here, once both the
            // row count and the column count are known.
            if (this.width == 0) {
                this.width = tokens.length;
                this.map = new byte[this.width * this.height];
            } else if (tokens.length != this.width) {
                throw new RuntimeException("cannot handle different length lines");
            }
            for (int x = 0; x < this.width; ++x) {
                String token = tokens[x].trim();
                // A lone dot stands for zero, matching toString. Any other token must parse as an
                // int within byte range, or set throws.
                final int value = token.equals(".") ? 0 : Integer.parseInt(tokens[x]);
                set(x, y, value);
            }
        }
    }

    /**
     * Rebuilds a grid from toCompressedBytes output. After gunzipping, three little-endian bytes
     * give the width, three more give the height, and then width * height cell bytes follow. An
     * IOException is rethrown unchecked.
     */
    public CartesianMapByte(byte[] bytes) {
        try {
            final ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            final GZIPInputStream gzis = new GZIPInputStream(bais);
            // width and height are stored as three little-endian bytes each
            this.width = gzis.read() | gzis.read() << 8 | gzis.read() << 16;
            this.height = gzis.read() | gzis.read() << 8 | gzis.read() << 16;
            // The array size comes from the decoded header, so readFully is asked to fill exactly
            // that many cells.
            this.map = new byte[this.width * this.height];
            IOUtil.readFully(gzis, map);
            gzis.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public CartesianMap newInstance(int width, int height) {
        return new CartesianMapByte(width, height, (byte) 0);
    }

    @Override
    public void clear() {
        Arrays.fill(this.map, (byte) 0);
    }

    /**
     * Stores value at (x, y) and returns the cell's previous value. Coordinates are checked before
     * the value, so a bad coordinate is reported as IllegalArgumentException even when the value
     * is also out of range.
     */
    @Override
    public int set(int x, int y, int value) {
        checkCoords(x, y);
        int index = getIndex(this.width, this.height, x, y);

        // Byte range is -128 to 127. A value of 200 is rejected here rather than wrapping to -56
        // through the cast below.
        if (value < Byte.MIN_VALUE || value > Byte.MAX_VALUE) {
            throw new RuntimeException("value too large: " + value);
        }

        // A second guard for an index past the array; the message carries the size, the
        // coordinates and the index.
        if (index >= map.length) {
            throw new RuntimeException("size=" + this.width + "x" + this.height + ", x=" + x + ", y=" + y + ", index=" + index + ", length=" + this.map.length);
        }
        byte result = this.map[index];
        this.map[index] = (byte) value;
        return result;
    }

    /**
     * Returns the stored byte widened to int, so the sign is kept: a stored -1 reads back as -1,
     * not 255.
     */
    @Override
    public int get(int x, int y) {
        checkCoords(x, y);
        final int index = getIndex(this.width, this.height, x, y);
        return this.map[index];
    }

    /**
     * Rejects an x or y at or beyond the grid size; the message gives the size and the
     * coordinates.
     */
    private void checkCoords(int x, int y) {
        if (x >= this.width || y >= this.height) {
            throw new IllegalArgumentException("size: " + this.width + "x"
                    + this.height + ", x=" + x + ", y=" + y);
        }
    }

    /**
     * Writes only the width * height raw cell bytes, with no dimensions, so whoever reads them
     * must already know the size.
     */
    @Override
    public void write(DataOutput stream) throws IOException {
        stream.write(this.map);
    }

    /**
     * Fills this map's existing array, so the map must have been created with the same width and
     * height as the one written.
     */
    @Override
    public void read(DataInput stream) throws IOException {
        stream.readFully(this.map);
    }

    /**
     * Builds the gzip form read by the byte[] constructor: width and height each as three
     * little-endian bytes, then the cells in array order. For a width of 300 the header bytes are
     * 44, 1, 0, since 300 = 1 * 256 + 44. Dimensions must stay below 16,777,216 to fit in three
     * bytes.
     */
    public byte[] toCompressedBytes() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            GZIPOutputStream gzos = new GZIPOutputStream(baos);
            gzos.write(this.width & 0xff);
            gzos.write((this.width >> 8) & 0xff);
            gzos.write((this.width >> 16) & 0xff);
            gzos.write(this.height & 0xff);
            gzos.write((this.height >> 8) & 0xff);
            gzos.write((this.height >> 16) & 0xff);
            gzos.write(this.map);
            // finish writes the gzip trailer into the buffer, which has to happen before
            // toByteArray or the returned bytes would not form a complete stream.
            gzos.finish();
            gzos.flush();
            return baos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Equal only to another CartesianMapByte with the same width, height and cell contents; the
     * exact-class test means no other CartesianMap type compares equal.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (object == null || getClass() != object.getClass())
            return false;

        CartesianMapByte map2 = (CartesianMapByte) object;

        if (this.width != map2.width)
            return false;
        if (this.height != map2.height)
            return false;

        return Arrays.equals(this.map, map2.map);
    }

    /**
     * Combines width, height and cell contents, the same fields equals compares, so equal maps get
     * equal hashes.
     */
    @Override
    public int hashCode() {
        int result = (this.width * 31 + this.height);
        return result * 31 + Arrays.hashCode(this.map);
    }

    /**
     * Renders the grid as a Java String[] initializer, one quoted row per line. Every cell is
     * right-aligned to a common width, and zeros are shown as dots.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // A first pass finds the extreme values, whose printed lengths bound every cell's width.
        int minValue = Integer.MAX_VALUE;
        int maxValue = Integer.MIN_VALUE;

        for (int y = 0; y < this.height; ++y) {
            for (int x = 0; x < this.width; ++x) {
                int value = get(x, y);
                minValue = Math.min(minValue, value);
                maxValue = Math.max(maxValue, value);
            }
        }

        // The extra column puts a space before every cell. For values from -5 to 12 both lengths
        // are 2, so cellWidth is 3 and a 7 gets two leading spaces.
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
                // A dot takes one column, the same as length(0), so the padding above still lines
                // up.
                if (value == 0) {
                    sb.append('.');
                } else {
                    sb.append(value);
                }
            }
            sb.append("\",\n");
        }
        sb.append("}\n");
        return sb.toString();
    }

    /**
     * Counts the printed characters, adding one for the minus sign: length(-42) is 3.
     */
    private int length(int v) {
        if (v < 0) {
            return posLength(-v) + 1;
        }
        return posLength(v);
    }

    /**
     * Counts the decimal digits of a non-negative int by comparing against powers of ten,
     * splitting first at 100000; results run from 1 to 10.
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
