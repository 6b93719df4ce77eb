package org.fenrenex.opengl;

/**
 * A face as read from an OBJ file: 1-based indices of positions, texture coordinates and normals.
 */
public class ObjFace {

	private final int[] geovertices;
	private final int[] textureVertices;
	private final int[] vertexNormals;

	public ObjFace(int[] v, int[] vt, int[] vn) {
		geovertices = v;
		textureVertices = vt;
		vertexNormals = vn;
	}

	public int getVertexCount() {
		return geovertices.length;
	}

	public int[] getGeovertices() {
		return geovertices;
	}

	public int[] getTextureVertices() {
		return textureVertices;
	}

	public int[] getVertexNormals() {
		return vertexNormals;
	}
}
