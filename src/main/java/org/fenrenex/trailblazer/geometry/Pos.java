/*
 * Immutable integer point with value equality and a truncated Euclidean distance.
 */
package org.fenrenex.trailblazer.geometry;

/**
 * An immutable integer world position: x = Coordinates.lonToX(lon), y = Coordinates.latToY(lat).
 */
public class Pos {

	private final int x;

	private final int y;

	public Pos(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	/**
	 * Euclidean distance in world units.
	 */
	public long distanceTo(Pos other) {
		// The differences are taken as long, so ints at opposite ends of the range do not
		// overflow; the root is truncated, e.g. (0,0) to (1,1) gives 1 and (0,0) to (3,4) gives 5.
		long dx = (long) other.x - x;
		long dy = (long) other.y - y;
		return (long) Math.sqrt(dx * dx + dy * dy);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Pos && ((Pos) o).x == x && ((Pos) o).y == y;
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals; int overflow here only wraps the hash.
		return 31 * x + y;
	}

	@Override
	public String toString() {
		return "Pos[" + x + "," + y + "]";
	}
}
