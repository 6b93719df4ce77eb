package org.fenrenex.opengl;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Geometry ready for OpenGL: native-order vertex and normal buffers (3 floats per vertex), a face
 * buffer (3 shorts per triangle) and the bounding box.
 */
public class OpenGlObject {

	private final ByteBuffer vertices;
	private final ByteBuffer normals;
	private final ByteBuffer faces;
	private final BoundingBox boundingBox;

	public OpenGlObject(ByteBuffer vertices, ByteBuffer normals, ByteBuffer faces, BoundingBox boundingBox) {
		this.vertices = vertices;
		this.normals = normals;
		this.faces = faces;
		this.boundingBox = boundingBox;
	}

	public int getVertexCount() {
		return vertices.capacity() / 12;
	}

	public int getFaceCount() {
		return faces.capacity() / 6;
	}

	public BoundingBox getBoundingBox() {
		return boundingBox;
	}

	/**
	 * Writes the header (vertex count, face count and bounding box, big-endian), then the vertex,
	 * normal and face buffers as they are (native order, ready to be loaded into OpenGL).
	 */
	public void write(OutputStream output) throws IOException {
		DataOutputStream out = new DataOutputStream(output);
		out.writeInt(getVertexCount());
		out.writeInt(getFaceCount());
		boundingBox.write(out);
		out.write(vertices.array());
		out.write(normals.array());
		out.write(faces.array());
		out.flush();
	}
}
