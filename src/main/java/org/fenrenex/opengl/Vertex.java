/*
 * Immutable bundle of position, texture coordinate and normal vectors, equal to another Vertex
 * when all three of their vectors match.
 */
package org.fenrenex.opengl;

import java.util.Objects;

/**
 * One OpenGL vertex: position, texture coordinate and normal.
 */
public class Vertex {

	private final Vector vertex;
	private final Vector textureVertex;
	private final Vector normal;

	public Vertex(Vector vertex, Vector textureVertex, Vector normal) {
		this.vertex = vertex;
		this.textureVertex = textureVertex;
		this.normal = normal;
	}

	public Vector getVertex() {
		return vertex;
	}

	public Vector getTextureVertex() {
		return textureVertex;
	}

	public Vector getNormal() {
		return normal;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Vertex)) {
			return false;
		}
		Vertex v = (Vertex) o;
		// Needs non-null vectors on this side; hashCode combines the same three vectors, so equal
		// vertices hash alike and can serve as hash keys.
		return vertex.equals(v.vertex) && textureVertex.equals(v.textureVertex) && normal.equals(v.normal);
	}

	@Override
	public int hashCode() {
		return Objects.hash(vertex, textureVertex, normal);
	}
}
