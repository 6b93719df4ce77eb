/*
 * Stores one bit per cell, with row-major index y * width + x held in bit index % 8 of byte index
 * / 8. Besides the CartesianMap accessors it offers boolean access through contains and set, a
 * constructor that parses text, and three exports: raw bytes through write, a gzip stream with a
 * size header, and a run-length encoding of the bits.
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

/**
 * A map of boolean values, one bit per node
 */
public class CartesianMapBool extends CartesianMap {

    /*
     * Number of set bits in each 4-bit value.
     */
    private static final int[] COUNT = {0, 1, 1, 2, 1, 2, 2, 3, 1, 2, 2, 3, 2, 3, 3, 4};

    private static final int VALUE_MASK = 0x01;

    private static final int QUAD_MASK = 0x0f;

    private static final int BITS_PER_WORD = 8;

    private byte[] tree;

    public CartesianMapBool(String str) {
        this(str.split("\n"));
    }

    /**
     * Expects one line per row, with cell characters at even positions and one separator between
     * them, '1' meaning set; e.g. "1 0 1" has length 5 and gives width 3. Every line must have at
     * least 2 * width - 1 characters.
     */
    public CartesianMapBool(String[] lines) {
        width = (lines[0].length() + 1) / 2;
        height = lines.length;
        // Allocated before the loop because set writes straight into it.
        tree = new byte[((width * height - 1) / 8) + 1];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                set(x, y, lines[y].charAt(x * 2) == '1');
            }
        }
    }

    public CartesianMapBool(int width, int height) {
        this(width, height, null);
    }

    public CartesianMapBool(int width, int height, byte[] tree) {
        super(width, height);
        // Ceiling of cells over 8, at least one byte; e.g. 10x3 is 30 cells and (29 / 8) + 1 = 4
        // bytes.
        int length = ((width * height - 1) / 8) + 1;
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
        return new CartesianMapBool(width, height);
    }

    @Override
    public void clear() {
        Arrays.fill(tree, (byte) 0);
    }

    /**
     * Compares whole bytes, so the result also depends on the spare bits of the last byte.
     */
    public boolean isEmpty() {
        for (int i = 0; i < tree.length; i++) {
            if (tree[i] != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the previous bit as 0 or 1 after clearing the target bit and, when value is true,
     * setting it again; the long mask is narrowed back to a byte when stored.
     */
    public int set(int x, int y, boolean value) {
        checkCoords(x, y);
        int index = getIndex(width, height, x, y);
        int block = index / 8;
        int bitOffset = index % 8;
        int byteValue = tree[block];
        int result = (byteValue >>> bitOffset) & 1;
        byteValue &= ~(1L << bitOffset);
        if (value) {
            byteValue |= (1L << bitOffset);
        }
        tree[block] = (byte) byteValue;
        return result;
    }

    /**
     * Accepts only 0 and 1, so any CartesianMap operation that stores another value fails here
     * with a RuntimeException.
     */
    public int set(int x, int y, int value) {
        if (value == 0 || value == 1) {
            return set(x, y, value == 1);
        } else {
            throw new RuntimeException("value out of range: " + value);
        }
    }

    @Override
    public int get(int x, int y) {
        return contains(x, y) ? 1 : 0;
    }

    public boolean contains(int x, int y) {
        checkCoords(x, y);
        int index = getIndex(width, height, x, y);
        int block = index / 8;
        int bitOffset = index % 8;
        int byteValue = tree[block];
        return ((byteValue >>> bitOffset) & 1) == 1;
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

    public byte[] toCompressedBytes() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            GZIPOutputStream out = new GZIPOutputStream(bos);
            // The header is width then height, each as two bytes with the low byte first, so both
            // must be below 65536 to round-trip; finish writes the gzip trailer so toByteArray
            // holds a complete stream.
            out.write(width & 0xFF);
            out.write((width >> 8) & 0xFF);
            out.write(height & 0xFF);
            out.write((height >> 8) & 0xFF);
            out.write(tree);
            out.finish();
            return bos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static CartesianMapBool fromCompressedBytes(byte[] compressed) {
        ByteArrayInputStream bis = new ByteArrayInputStream(compressed);
        try {
            GZIPInputStream in = new GZIPInputStream(bis);
            // Java evaluates operands left to right, so the first byte read is the low byte,
            // matching toCompressedBytes.
            int w = in.read() + in.read() * 256;
            int h = in.read() + in.read() * 256;
            byte[] tree = new byte[((w * h - 1) / 8) + 1];
            IOUtil.readFully(in, tree);
            return new CartesianMapBool(w, h, tree);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Emits alternating run lengths of clear and set bits in row-major order, one byte each,
     * always starting with a clear run; e.g. bits 1, 1, 0 give 0, 2, 1, where the leading 0 is an
     * empty clear run. A run longer than 255 is split by 255 then 0, an empty run of the other
     * value, so 300 clear bits give 255, 0, 45.
     */
    public byte[] toRunlengthEncodedBytes() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        int count = 0;
        int prev = 0;
        int limit = width * height;

        for (int i = 0; i < limit; i++) {
            int block = i / 8;
            int bitOffset = i % 8;
            int bit = ((tree[block] & (1 << bitOffset)) != 0) ? 1 : 0;
            // Runs alternate, starting with 0 bits; a run over 255 goes on after a 0-length run.
            if (bit != prev) {
                bos.write(count);
                prev = bit;
                count = 1;
            } else if (++count > 255) {
                bos.write(255);
                bos.write(0);
                count = 1;
            }
        }
        // The final run is always written, so the output is never empty.
        bos.write(count);
        return bos.toByteArray();
    }

    public void setTree(byte[] bytes) {
        System.arraycopy(bytes, 0, tree, 0, bytes.length);
    }

    /*
     * Subtractions
     */

    public void subtract(CartesianMapBool other) {
        // Only byte lengths are compared, so maps of different shapes with equal byte counts, such
        // as 4x2 and 2x4, are still combined bit by bit.
        if (tree.length != other.tree.length) {
            throw new RuntimeException("cannot subtract trees with different dimensions");
        }
        for (int i = 0; i < tree.length; i++) {
            // Clears each bit that is set in other, leaving the cells set here but not there.
            tree[i] &= (~other.tree[i]);
        }
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        CartesianMapBool that = (CartesianMapBool) o;

        if (width != that.width) {
            return false;
        }
        if (height != that.height) {
            return false;
        }
        return Arrays.equals(tree, that.tree);
    }

    @Override
    public int hashCode() {
        int result = width;
        result = result * 31 + height;
        result = result * 31 + Arrays.hashCode(tree);
        return result;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Set cells print as '*' and clear cells as a space, one row per line.
                result.append(contains(x, y) ? "*" : " ");
            }
            result.append('\n');
        }
        return result.toString();
    }
}
