package org.fenrenex.trailblazer.spatialindex;

/**
 * An axis-aligned rectangle given by its opposite corners.
 */
public class Rectangle {

	public float minX;

	public float minY;

	public float maxX;

	public float maxY;

	public Rectangle(float x1, float y1, float x2, float y2) {
		minX = Math.min(x1, x2);
		minY = Math.min(y1, y2);
		maxX = Math.max(x1, x2);
		maxY = Math.max(y1, y2);
	}

	public float width() {
		return maxX - minX;
	}

	public float height() {
		return maxY - minY;
	}

	/** True when the two share any point, edges included. */
	boolean intersects(Rectangle r) {
		return maxX >= r.minX && minX <= r.maxX && maxY >= r.minY && minY <= r.maxY;
	}

	/** The distance from the point to this rectangle, 0 inside it or on its edge. */
	float distance(Point p) {
		float dx = Math.max(0, Math.max(minX - p.x, p.x - maxX));
		float dy = Math.max(0, Math.max(minY - p.y, p.y - maxY));
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	boolean sameAs(Rectangle r) {
		return minX == r.minX && minY == r.minY && maxX == r.maxX && maxY == r.maxY;
	}
}
