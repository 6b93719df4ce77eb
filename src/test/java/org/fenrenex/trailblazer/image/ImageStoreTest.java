/*
 * Saves images to an on-disk store and loads them back by entity id, including through a second
 * store opened on the same file. The round trip checks that the bytes, MIME type and size are
 * kept, that ids with the same number but different prefixes ("n:7" and "w:7") are stored apart,
 * and that an id never saved loads as null.
 */
package org.fenrenex.trailblazer.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.fenrenex.trailblazer.region.EntityId;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageStoreTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void savesAndLoadsImagesByEntityId() throws Exception {
		ImageStore store = new ImageStore(new File(folder.getRoot(), "images.db").getPath());
		EntityId id = EntityId.parse("n:7");
		byte[] jpeg = { (byte) 0xff, (byte) 0xd8, 1, 2, 3 };
		store.save(new Image(id, "image/jpeg", 640, 480, jpeg));
		store.save(new Image(EntityId.parse("w:7"), "image/webp", 10, 10, new byte[] { 9 }));

		// A fresh store on the same file finds the image, so saves persist to the file rather than
		// only to memory.
		Image image = new ImageStore(new File(folder.getRoot(), "images.db").getPath()).loadImage(id);
		assertArrayEquals(jpeg, image.getImage());
		assertEquals("image/jpeg", image.getMimeType());
		assertEquals(640, image.getWidth());
		assertEquals("image/webp", store.loadImage(EntityId.parse("w:7")).getMimeType());
		assertNull(store.loadImage(EntityId.parse("n:8")));
	}
}
