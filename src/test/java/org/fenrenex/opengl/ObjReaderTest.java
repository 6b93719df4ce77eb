package org.fenrenex.opengl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ObjReaderTest {

	/** Two triangles of a unit square that share the corners 1 and 3; one line has a doubled space. */
	private static final String SQUARE = "v 0 0 0\nv 1 0 0\nv 1  1 0\nv 0 1 0\n"
			+ "vt 0 0\nvt 1 0\nvt 1 1\nvt 0 1\nvn 0 0 1\n\n"
			+ "f 1/1/1 2/2/1 3/3/1\nf 1/1/1 3/3/1 4/4/1\nf 1/1/1 2/2/1 3/3/1 4/4/1\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void convertsTrianglesToSharedVerticesAndWritesThem() throws Exception {
		OpenGlObject object = new ObjReader(false, 2).readGeometryFromObj(new StringReader(SQUARE));
		assertEquals(4, object.getVertexCount());
		assertEquals(2, object.getFaceCount());
		assertArrayEquals(new float[] { 0, 0, 0 }, object.getBoundingBox().getMin(), 0);
		assertArrayEquals(new float[] { 2, 2, 0 }, object.getBoundingBox().getMax(), 0);

		File in = folder.newFile("square.obj");
		File out = new File(folder.getRoot(), "square.bin");
		Files.writeString(in.toPath(), SQUARE);
		ObjReader.main(new String[] { in.getPath(), out.getPath() });
		// header: 2 counts and 6 floats; 12 bytes per vertex and per normal, 6 per face
		assertEquals(4 * 8 + 4 * 24 + 2 * 6, out.length());
	}
}
