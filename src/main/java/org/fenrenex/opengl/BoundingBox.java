/*
 * Widens the min and max corners per axis as vertices are included, then writes both corners as
 * six floats.
 */
package org.fenrenex.opengl;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The axis-aligned box around the vertex positions.
 */
public class BoundingBox {

	/**
	 * Because both corners start at the float extremes, the first include sets them to that
	 * vertex; with none included, min stays above max.
	 */
	private final float[] min = { Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE };
	private final float[] max = { -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };

	public void include(Vertex vertex) {
		Vector v = vertex.getVertex();
		float[] position = { v.getX(), v.getY(), v.getZ() };
		for (int i = 0; i < 3; i++) {
			min[i] = Math.min(min[i], position[i]);
			max[i] = Math.max(max[i], position[i]);
		}
	}

	/**
	 * Returns the internal array, so changes to it change the box.
	 */
	public float[] getMin() {
		return min;
	}

	public float[] getMax() {
		return max;
	}

	/**
	 * Writes min x, y, z then max x, y, z as 24 big-endian bytes.
	 */
	void write(DataOutputStream out) throws IOException {
		for (float value : min) {
			out.writeFloat(value);
		}
		for (float value : max) {
			out.writeFloat(value);
		}
	}
}
