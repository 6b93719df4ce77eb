/*
 * Immutable float triple; scale returns a new vector with each component multiplied by the factor.
 */
package org.fenrenex.opengl;

import java.util.Objects;

/**
 * An immutable 3D vector.
 */
public class Vector {

	private final float x;
	private final float y;
	private final float z;

	public Vector(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vector scale(float factor) {
		return new Vector(x * factor, y * factor, z * factor);
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getZ() {
		return z;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Vector)) {
			return false;
		}
		Vector v = (Vector) o;
		// Float.compare counts NaN as equal to NaN and 0.0 as unequal to -0.0, matching the Float
		// hashes that Objects.hash combines.
		return Float.compare(x, v.x) == 0 && Float.compare(y, v.y) == 0 && Float.compare(z, v.z) == 0;
	}

	@Override
	public int hashCode() {
		return Objects.hash(x, y, z);
	}
}
