package org.fenrenex.opengl;

/**
 * A triangle of 0-based OpenGL vertex indices.
 */
public class Face {

	private final int[] ref;

	public Face(int[] ref) {
		this.ref = ref;
	}

	public int getA() {
		return ref[0];
	}

	public int getB() {
		return ref[1];
	}

	public int getC() {
		return ref[2];
	}
}
