/*
 * Defines the shared operations of a rectangular grid of integer values and leaves storage to
 * subclasses through get, set, newInstance, clear, read and write. Every whole-map operation here
 * is a row-by-row scan over width by height through those abstract accessors, so its cost and its
 * range checks come from the subclass. Copies and crops are created through newInstance and keep
 * the subclass's storage type, while thresholdMap always yields a boolean map.
 */
package org.fenrenex.trailblazer.cartesian;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.fenrenex.trailblazer.geometry.Rect;

/**
 * Superclass of axis aligned 2D maps, stored internally in an array of bytes
 */
public abstract class CartesianMap {

    /**
     * Set by the sized constructor; the no-argument constructor leaves both at 0, so a subclass
     * using it must assign them itself before any scan.
     */
    protected int width;
    protected int height;

    /**
     * Create an empty map
     */
    public CartesianMap(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public CartesianMap() {
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Counts cells equal to value in the aligned 2x2 block that holds (x, y); clearing the lowest
     * bit rounds each coordinate down to even, e.g. (5, 2) uses x 4..5 and y 2..3. Cells past the
     * right or bottom edge are skipped, so a block on an odd edge counts at most two cells, or one
     * in the corner.
     */
    public int countValuesInQuads(int x, int y, int value) {
        int minX = x & ~1;
        int minY = y & ~1;
        int count = 0;
        for (int i = 0; i <= 1; i++) {
            if (minY + i >= height) {

            } else {
                for (int j = 0; j <= 1; j++) {
                    if (minX + j >= width) {

                    } else {
                        if (get(minX + j, minY + i) == value) {
                            count += 1;
                        }
                    }
                }
            }
        }
        return count;
    }

    /**
     * Uses the same aligned 2x2 block as countValuesInQuads but counts negative values.
     */
    public int countNegativesInQuad(int x, int y) {
        int minX = x & ~1;
        int minY = y & ~1;
        int count = 0;
        for (int i = 0; i <= 1; i++) {
            if (minY + i >= height) {

            } else {
                for (int j = 0; j <= 1; j++) {
                    if (minX + j >= width) {

                    } else {
                        if (get(minX + j, minY + i) < 0) {
                            count += 1;
                        }
                    }
                }
            }
        }
        return count;
    }

    /* count the values for which map(x, y) < 0 */
    public int countNegatives() {
        int count = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (get(x, y) < 0) {
                    count += 1;
                }
            }
        }
        return count;
    }

    /* count the values n for which map(x, y) = n */
    public int countValues(int n) {
        int count = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (get(x, y) == n) {
                    count += 1;
                }
            }
        }
        return count;
    }

    /* count the values for which map(x, y) > n */
    public int countValuesAbove(int n) {
        int count = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (get(x, y) > n) {
                    count += 1;
                }
            }
        }
        return count;
    }

    /* count the values for which map(x, y) < n */
    public int countValuesBelow(int n) {
        int count = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (get(x, y) < n) {
                    count += 1;
                }
            }
        }
        return count;
    }

    /* get the area of the map (which is of course equal to width*height */
    public int getArea() {
        return width * height;
    }

    /**
     * Trims outer rows and columns whose values are all at or below threshold, keeping one such
     * line of margin on each side, and moves and resizes bounds by the trimmed amount times
     * scaleFactor. If nothing exceeds the threshold, or no edge has more than one empty line, this
     * map itself is returned and bounds is left unchanged.
     */
    public CartesianMap cropMap(Rect bounds, int threshold, int scaleFactor) {
        int top, bottom, left, right;

        // Each border defaults to 0 when no value above the threshold is found
        leftLoop:
        for (left = 0; left < width; left++) {
            for (int y = 0; y < height; y++) {
                if (get(left, y) > threshold) {
                    break leftLoop;
                }
            }
        }
        if (left == width) {
            left = 0;
        }

        // right, like bottom below, counts empty columns inward from the far edge rather than
        // holding a coordinate.
        rightLoop:
        for (right = 0; right < width; right++) {
            for (int y = 0; y < height; y++) {
                if (get(width - right - 1, y) > threshold) {
                    break rightLoop;
                }
            }
        }
        if (right == width) {
            right = 0;
        }

        topLoop:
        for (top = 0; top < height; top++) {
            for (int x = 0; x < width; x++) {
                if (get(x, top) > threshold) {
                    break topLoop;
                }
            }
        }
        if (top == height) {
            top = 0;
        }

        bottomLoop:
        for (bottom = 0; bottom < height; bottom++) {
            for (int x = 0; x < width; x++) {
                if (get(x, height - bottom - 1) > threshold) {
                    break bottomLoop;
                }
            }
        }
        if (bottom == height) {
            bottom = 0;
        }

        // Backing off by one keeps a margin line; e.g. width 10 with values above threshold only
        // in columns 3 to 7 gives left 3, right 2, left1 2, right1 1 and width1 10 - 3 = 7.
        int left1 = left - 1 < 0 ? 0 : left - 1;
        int right1 = right - 1 < 0 ? 0 : right - 1;
        int top1 = top - 1 < 0 ? 0 : top - 1;
        int bottom1 = bottom - 1 < 0 ? 0 : bottom - 1;

        int width1 = width - (right1 + left1);
        int height1 = height - (bottom1 + top1);

        if (width1 == width && height1 == height) {
            return this;
        }

        CartesianMap newMap = newInstance(width1, height1);
        for (int y = 0; y < height1; y++) {
            for (int x = 0; x < width1; x++) {
                int x2 = x + left1;
                int y2 = y + top1;
                // Because the trimmed size never exceeds the source, x2 and y2 stay inside it and
                // the 0 branch is only a guard.
                newMap.set(x, y, (x2 < width && y2 < height) ? get(x2, y2) : 0);

            }
        }
        // Bounds is measured in cells times scaleFactor, so its origin moves by the trimmed
        // leading cells, scaled.
        bounds.setX(bounds.getX() + left1 * scaleFactor);
        bounds.setWidth(width1 * scaleFactor);
        bounds.setY(bounds.getY() + top1 * scaleFactor);
        bounds.setHeight(height1 * scaleFactor);

        return newMap;
    }

    /**
     * Create a new map of the same size and type; to be instantiated by subclass
     */
    public abstract CartesianMap newInstance(int width, int height);


    public abstract void write(DataOutput stream) throws IOException;

    public abstract void read(DataInput stream) throws IOException;

    /**
     * Clear the map
     */
    public abstract void clear();


    /**
     * Set the value of the node and return the value that previously was stored there.
     */
    public abstract int set(int x, int y, int value);

    /**
     * Get the node's value
     */
    public abstract int get(int x, int y);

    public CartesianMap copy() {
        CartesianMap result = newInstance(width, height);
        result.copyFrom(this);
        return result;
    }

    /**
     * Scans this map's own extent, so src must be at least as large; any extra cells in src are
     * ignored.
     */
    public void copyFrom(CartesianMap src) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                set(x, y, src.get(x, y));
            }
        }
    }

    /**
     * Subtract map from this. Result stored in this.
     */
    public void diff(CartesianMap map) {
        // map must cover this map's extent, and the subclass's set must accept any negative
        // differences.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                set(x, y, get(x, y) - map.get(x, y));
            }
        }
    }

    /**
     * Keeps the smaller of the two values in each cell; unlike copyFrom and diff, both sizes must
     * match exactly.
     */
    public void intersectMap(CartesianMap other) {
        if (width != other.getWidth() || height != other.getHeight()) {
            throw new IllegalArgumentException("map size mismatch");
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int value = Math.min(get(x, y), other.get(x, y));
                set(x, y, value);
            }
        }
    }

    public void clampZero() {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                set(x, y, Math.max(get(x, y), 0));
            }
        }
    }

    /**
     * A map of zero area returns Integer.MIN_VALUE here, and getMin returns Integer.MAX_VALUE.
     */
    public int getMax() {
        int result = Integer.MIN_VALUE;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                result = Math.max(result, get(x, y));
            }
        }
        return result;
    }

    public int getMin() {
        int result = Integer.MAX_VALUE;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                result = Math.min(result, get(x, y));
            }
        }
        return result;
    }

    /**
     * Marks each cell whose value is strictly greater than threshold, e.g. threshold 0 marks every
     * positive cell.
     */
    public CartesianMapBool thresholdMap(int threshold) {
        CartesianMapBool result = new CartesianMapBool(width, height);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (get(x, y) > threshold) {
                    result.set(x, y, true);
                }
            }
        }
        return result;
    }

    /* row-major index of node (x, y) */
    static int getIndex(int width, int height, int x, int y) {
        return width * y + x;
    }
}
