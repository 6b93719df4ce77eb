/*
 * Axis-aligned integer rectangle on a world that wraps around. Its containment, overlap and expand
 * operations take the total world width and height, so a rectangle extending past the right or
 * bottom edge can still hold wrapped points. Edges are inclusive: a rectangle spans x..x+width.
 * Width and height of -1 mark an empty rectangle, which expand replaces on its first point. write
 * and read use the same four-int layout.
 */
package org.fenrenex.trailblazer.geometry;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

public class Rect {

    /**
     * (x, y) is the point and (x2, y2)-(right, bottom) the rectangle. On each axis the gap is the
     * distance to the nearer edge, or 0 inside; e.g. point x 0 against span 10..20 gives dx 10.
     * Wrapping is ignored and the result is truncated.
     */
    public static int distanceTo(int x, int y, int x2, int y2, int right, int bottom) {
	double dx = Math.max(x2 - x, Math.max(0, x - right));
	double dy = Math.max(y2 - y, Math.max(0, y - bottom));
	return (int) Math.sqrt(dx * dx + dy * dy);
    }

    private int x;

    private int y;

    private int width;

    private int height;

    public Rect(int x, int y, int width, int height) {
	this.x = x;
	this.y = y;
	this.width = width;
	this.height = height;
    }

    public Rect(Rect other) {
	this.x = other.x;
	this.y = other.y;
	this.width = other.width;
	this.height = other.height;
    }

    public Rect() {
	// empty rectangle
	this(-1, -1, -1, -1);
    }

    public int getX() {
	return x;
    }

    public int getY() {
	return y;
    }

    public int getWidth() {
	return width;
    }

    public int getHeight() {
	return height;
    }

    public int getRight() {
	return x + width;
    }

    public int getBottom() {
	return y + height;
    }

    public void set(int x, int y, int width, int height) {
	this.x = x;
	this.y = y;
	this.width = width;
	this.height = height;
    }

    public void setX(int x) {
	this.x = x;
    }

    public void setY(int y) {
	this.y = y;
    }

    public void setWidth(int width) {
	this.width = width;
    }

    public void setHeight(int height) {
	this.height = height;
    }

    public long getSize() {
	// Widened to long because two grid-sized sides, e.g. 2^30 * 2^29, overflow an int.
	return (long) width * height;
    }

    public boolean contains(int x, int y, int totalWidth, int totalHeight) {
	return containsX(x, totalWidth) && containsY(y, totalHeight);
    }

    public boolean contains(Rect other, int totalWidth, int totalHeight) {
	// Tests both corners, with the far corner reduced modulo the world size so a rectangle
	// reaching past the edge is checked at its wrapped position.
	return containsX(other.getX(), totalWidth) && containsY(other.getY(), totalHeight)
		&& containsX((other.getX() + other.getWidth()) % totalWidth, totalWidth)
		&& containsY((other.getY() + other.getHeight()) % totalHeight, totalHeight);
    }

    private boolean containsX(int x, int totalWidth) {
	// A point outside the direct span is retried one world width further on, which catches
	// rectangles crossing the right edge. E.g. with totalWidth 100 and a span 90..110, x 5 fails
	// directly but 105 matches.
	if (x < this.x || x > this.x + width) {
	    int xx = x + totalWidth;
	    if (xx < this.x || xx > this.x + width) {
		return false;
	    }
	}
	return true;
    }

    private boolean containsY(int y, int totalHeight) {
	if (y < this.y || y > this.y + height) {
	    int yy = y + totalHeight;
	    if (yy < this.y || yy > this.y + height) {
		return false;
	    }
	}
	return true;
    }

    public void expand(Rect rect, int totalWidth, int totalHeight) {
	expand(rect.getX(), rect.getY(), totalWidth, totalHeight);
	expand(rect.getX() + rect.getWidth(), rect.getY() + rect.getHeight(), totalWidth, totalHeight);
    }

    public void expand(int x, int y, int totalWidth, int totalHeight) {
	// Covers both the default -1 rectangle and degenerate ones: the first point gives a 1x1
	// rectangle at that point.
	if (width <= 0 || height <= 0) {
	    this.x = x;
	    this.y = y;
	    this.width = 1;
	    this.height = 1;
	} else {
	    if (!containsX(x, totalWidth)) {
		// distance1 grows leftward from x to this.x and distance2 grows rightward past the right
		// edge, both modulo the world. The cheaper side wins, and ties go right. E.g. width 100
		// and span 10..20: point 25 gives 85 vs 6, so the span becomes 10..26; point 5 gives 5 vs
		// 86, so it becomes 5..20.
		int distance1 = (this.x - x + totalWidth) % totalWidth;
		int distance2 = (x - (this.x + width) + totalWidth + 1) % totalWidth;
		if (distance1 >= distance2) {
		    this.width += distance2;
		} else {
		    this.x = (this.x - distance1 + totalWidth) % totalWidth;
		    this.width += distance1;
		}
	    }
	    if (!containsY(y, totalHeight)) {
		// Same choice as for x, applied to the vertical axis.
		int distance1 = (this.y - y + totalHeight) % totalHeight;
		int distance2 = (y - (this.y + height) + totalHeight + 1) % totalHeight;
		if (distance1 >= distance2) {
		    this.height += distance2;
		} else {
		    this.y = (this.y - distance1 + totalHeight) % totalHeight;
		    this.height += distance1;
		}
	    }
	}
    }

    public boolean overlaps(Rect other, int totalWidth, int totalHeight) {
	return overlapsX(other, totalWidth) && overlapsY(other, totalHeight);
    }

    private boolean overlapsX(Rect other, int totalWidth) {
	// The axes overlap when an end of either span lies within the other span, which also covers
	// one span lying wholly inside the other.
	return containsX(other.getX(), totalWidth)
		|| containsX(other.getX() + other.getWidth() % totalWidth, totalWidth)
		|| other.containsX(this.x, totalWidth)
		|| other.containsX((this.x + this.width) % totalWidth, totalWidth);
    }

    private boolean overlapsY(Rect other, int totalHeight) {
	return containsY(other.getY(), totalHeight)
		|| containsY(other.getY() + other.getHeight() % totalHeight, totalHeight)
		|| other.containsY(this.y, totalHeight) || other.containsY((this.y + this.height) % totalHeight, totalHeight);
    }

    public int distanceTo(Pos pos) {
	// Uses the static helper without wrapping, so a rectangle across the world edge measures the
	// long way.
	return distanceTo(pos.getX(), pos.getY(), x, y, x + width, y + height);
    }

    public void write(DataOutput stream) throws IOException {
	stream.writeInt(x);
	stream.writeInt(y);
	stream.writeInt(width);
	stream.writeInt(height);
    }

    public void read(DataInput stream) throws IOException {
	// Reads fields in the same order write emits them, 16 bytes in all.
	x = stream.readInt();
	y = stream.readInt();
	width = stream.readInt();
	height = stream.readInt();
    }

    @Override
    public boolean equals(Object obj) {
	if (this == obj)
	    return true;
	if (obj == null)
	    return false;
	if (getClass() != obj.getClass())
	    return false;
	Rect other = (Rect) obj;
	if (x != other.x)
	    return false;
	if (y != other.y)
	    return false;
	if (width != other.width)
	    return false;
	if (height != other.height)
	    return false;
	return true;
    }

    @Override
    public int hashCode() {
	return Objects.hash(x, y, width, height);
    }

    @Override
    public String toString() {
	// Both metre figures are computed from this rectangle's y, for width and height alike.
	return "Rect[x=" + x + ", y=" + y + ", width=" + width + " (" + Coordinates.toMeters(y, width) + "m.), height="
		+ height + " (" + Coordinates.toMeters(y, height) + "m.)]";
    }

}
