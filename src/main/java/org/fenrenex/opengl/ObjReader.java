/*
 * Reads OBJ text into indexed triangle geometry packed into native-order byte buffers.
 * readGeometryFromObj runs three steps in a fixed order. readObj parses every line into the OBJ
 * lists. calculateOpenGlGeometry turns each face's 1-based v/vt/vn triples into shared vertex
 * indices. createOpenGlObject writes the merged vertices and faces out while growing a bounding
 * box. The lists and the vertex table are instance state that is never cleared, so a reader
 * accumulates the data of every input it reads. The main method converts one OBJ file and writes
 * the resulting object to another file.
 */
package org.fenrenex.opengl;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Convert OBJ data into our optimized primitive OpenGL format while reading.
 * Only triangular faces are supported.
 */
public class ObjReader {
	/**
	 * Factor that main passes in, applied only to geometric vertex positions; normals and texture
	 * coordinates stay unscaled.
	 */
	private static final float OBJECT_SCALE = 2;

	/**
	 * Takes the input OBJ path as args[0] and the output path as args[1], swaps Y and Z, then
	 * prints the vertex and face counts to standard error.
	 */
	public static void main(String[] args) throws IOException {
		String inputObjectFile = args[0];
		String outputObj1File = args[1];
		ObjReader reader = new ObjReader(true, OBJECT_SCALE);
		OpenGlObject object = reader.readGeometryFromObj(new FileReader(
				inputObjectFile));
		OutputStream output = new FileOutputStream(outputObj1File);
		object.write(output);
		output.close();
		System.err.println("vertices: " + object.getVertexCount() + ", faces: "
				+ object.getFaceCount());
	}

	/**
	 * When true, parseVector swaps the second and third components of every parsed vector, texture
	 * coordinates and normals included.
	 */
	private final boolean switchYZ;

	private final float scale;

	// OBJ data
	private final List<Vector> objVertices;
	private final List<Vector> objTextureVertices;
	private final List<Vector> objNormals;
	private final List<ObjFace> objFaces;

	// OpenGL data
	private final Map<Vertex, Integer> openGlVertexTable;

	/**
	 * A vertex's position in this list is the index that faces refer to; openGlVertexTable maps
	 * each distinct Vertex back to that position.
	 */
	private final List<Vertex> openGlVertices;
	private final List<Face> openGlFaces;

	public ObjReader(boolean switchYZ, float scale) {
		this.switchYZ = switchYZ;
		this.scale = scale;
		objVertices = new ArrayList<Vector>();
		objTextureVertices = new ArrayList<Vector>();
		objNormals = new ArrayList<Vector>();
		objFaces = new ArrayList<ObjFace>();
		openGlVertexTable = new HashMap<Vertex, Integer>();
		openGlVertices = new ArrayList<Vertex>();
		openGlFaces = new ArrayList<Face>();
	}

	public OpenGlObject readGeometryFromObj(Reader objReader)
			throws IOException {
		readObj(objReader);
		calculateOpenGlGeometry();
		return createOpenGlObject();
	}

	private void readObj(Reader reader) throws IOException {
		BufferedReader bufferedReader = new BufferedReader(reader);
		while (true) {
			String line = bufferedReader.readLine();
			if (line == null) {
				break;
			} else {
				// A blank line splits into a single empty token and matches no branch, as do
				// comment lines and other keywords, so they are skipped.
				String[] items = line.trim().split("\\s+");
				String first = items[0];
				if (first.equals("v")) {
					// vertex
					objVertices.add(parseVector(items).scale(scale));
				} else if (first.equals("vn")) {
					// vertex normal
					objNormals.add(parseVector(items));
				} else if (first.equals("vt")) {
					// vertex texture
					objTextureVertices.add(parseVector(items));
				} else if (first.equals("f")) {
					// Four tokens means the keyword plus three corners; quads and larger polygons
					// are reported and skipped rather than split.
					if (items.length != 4) {
						System.err.println("Warning: ignoring non-triangular face: " + line);
					} else {
						objFaces.add(parseFace(items));						
					}
				}

			}

		}
	}

	private Vector parseVector(String[] items) {
		float a = Float.parseFloat(items[1]);
		float b = Float.parseFloat(items[2]);
		// A two-number line such as "vt 0.5 0.25" gets 0 as its third component, and with switchYZ
		// it becomes (0.5, 0, 0.25).
		float c = items.length == 3 ? 0 : Float.parseFloat(items[3]);
		if (this.switchYZ) {
			return new Vector(a, c, b);
		} else {
			return new Vector(a, b, c);
		}
	}

	private ObjFace parseFace(String[] items) {
		int n = items.length - 1;
		int[] v = new int[n];
		int[] vt = new int[n];
		int[] vn = new int[n];
		for (int i = 0; i < n; i++) {
			// Each corner must be written as v/vt/vn with all three numbers present; a form like
			// "3//5" leaves an empty token and Integer.parseInt throws.
			String[] tokens = items[i + 1].split("/");
			v[i] = Integer.parseInt(tokens[0]);
			vt[i] = Integer.parseInt(tokens[1]);
			vn[i] = Integer.parseInt(tokens[2]);
		}
		return new ObjFace(v, vt, vn);
	}

	private void calculateOpenGlGeometry() {
		for (ObjFace objFace : objFaces) {
			int n = objFace.getVertexCount();
			int[] v = objFace.getGeovertices();
			int[] vt = objFace.getTextureVertices();
			int[] vn = objFace.getVertexNormals();
			int[] ref = new int[n];
			for (int i = 0; i < n; i++) {
				// OBJ indices start at 1, hence the minus one; an index past what was read, or a
				// negative relative index, makes get throw IndexOutOfBoundsException.
				int vertexRef = findOrCreateOpenGlVertex(objVertices.get(v[i] - 1),
						objTextureVertices.get(vt[i] - 1), objNormals
								.get(vn[i] - 1));
				ref[i] = vertexRef;
			}
			openGlFaces.add(new Face(ref));
		}
	}

	private int findOrCreateOpenGlVertex(Vector vertex, Vector textureVertex,
			Vector normal) {
		// Two corners share an index only when their Vertex keys are equal under Vertex's equals
		// and hashCode; otherwise a new vertex is appended.
		Vertex key = new Vertex(vertex, textureVertex, normal);
		Integer reference = openGlVertexTable.get(key);
		if (reference == null) {
			return addOpenGlVertex(key);
		} else {
			return reference;
		}
	}

	private int addOpenGlVertex(Vertex vertex) {
		// The size before adding is the new vertex's index, so indices run 0, 1, 2 in insertion
		// order.
		int reference = openGlVertices.size();
		openGlVertices.add(vertex);
		openGlVertexTable.put(vertex, reference);
		return reference;
	}

	private OpenGlObject createOpenGlObject() {
		BoundingBox boundingBox = new BoundingBox();
		
		// 3 floats of 4 bytes per vertex
		ByteBuffer vertices = ByteBuffer.allocate(openGlVertices.size() * 12);
		vertices.order(ByteOrder.nativeOrder());
		ByteBuffer normals = ByteBuffer.allocate(openGlVertices.size() * 12);
		normals.order(ByteOrder.nativeOrder());
		ByteBuffer textureCoordinates = ByteBuffer.allocate(openGlVertices.size() * 12);
		textureCoordinates.order(ByteOrder.nativeOrder());
		// 3 shorts of 2 bytes per face
		ByteBuffer faces = ByteBuffer.allocate(openGlFaces.size() * 6); 
		// Face indices are narrowed to short when written, so they are stored as 16-bit values.
		faces.order(ByteOrder.nativeOrder());
		FloatBuffer vertexBuffer = vertices.asFloatBuffer();
		FloatBuffer textureBuffer = textureCoordinates.asFloatBuffer();
		FloatBuffer normalBuffer = normals.asFloatBuffer();
		
		// The position, texture and normal buffers advance together, so floats 3k through 3k+2 of
		// each belong to vertex k.
		for (Vertex vertex : openGlVertices) {
			boundingBox.include(vertex);
			putVector(vertexBuffer, vertex.getVertex());
			putVector(textureBuffer, vertex.getTextureVertex());
			putVector(normalBuffer, vertex.getNormal());
		}
		// Each face adds its three indices in order, giving three shorts per triangle in the same
		// order as objFaces.
		ShortBuffer faceBuffer = faces.asShortBuffer();
		for(Face face: openGlFaces) {
			faceBuffer.put((short) face.getA())
				.put((short) face.getB())
				.put((short) face.getC());
		}
		return new OpenGlObject(vertices, normals, faces, boundingBox);
	}

	/**
	 * Writes X, Y and Z at the buffer's current position and advances it by three floats.
	 */
	private void putVector(FloatBuffer floatBuffer, Vector vector) {
		floatBuffer.put(vector.getX()).put(vector.getY()).put(vector.getZ());
	}
}
