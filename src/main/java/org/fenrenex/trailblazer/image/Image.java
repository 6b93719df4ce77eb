/*
 * Holds one stored image keyed by an EntityId's id and type, with its size, its bytes and a mime
 * type that is kept only when it is not webp. calcChecksum must run before a save, because
 * ImageStore's batch save compares a fresh checksum with the stored one to skip unchanged images.
 */
package org.fenrenex.trailblazer.image;

import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.fenrenex.database.Column;
import org.fenrenex.database.G4AUpdate;
import org.fenrenex.database.Table;
import org.fenrenex.trailblazer.region.EntityId;

/**
 * Schema version 2 adds the checksum column, so rows written before it read back a checksum of 0.
 */
@Table(version = 2)
@G4AUpdate(version = 2, commands = {
		"ALTER TABLE `Image` ADD `checksum` INTEGER NOT NULL DEFAULT 0" }, type = "sql")
public class Image {
	@Column(key = true)
	private long entityId;

	private int entityType;

	private Integer id;

	private int width;

	private int height;

	private String mimeType;

	private String DEFAULT_MIME_TYPE = "image/webp";

	private byte[] image;

	private long checksum;

	public Image() {

	}

	// A mime type equal to the default is left null so that it is not stored; getMimeType puts the
	// default back on read.
	public Image(EntityId entityId, String mimeType, int width, int height, byte[] image) {
		this.entityId = entityId.getEntityId();
		this.entityType = entityId.getEntityType();
		if (!mimeType.equals(DEFAULT_MIME_TYPE)) {
			this.mimeType = mimeType;
		}
		this.width = width;
		this.height = height;
		this.image = image;
	}

	public int getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public long getEntityId() {
		return entityId;
	}

	public int getEntityType() {
		return entityType;
	}

	public EntityId getImageId() {
		return new EntityId(entityId, entityType);
	}

	public String getMimeType() {
		return mimeType == null ? DEFAULT_MIME_TYPE : mimeType;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public byte[] getImage() {
		return image;
	}

	// Feeds the fields in a fixed order and splits the 64-bit entityId into its low and then its
	// high 32 bits. A null mime type adds nothing, so default-type images hash as if no type were
	// set.
	public void calcChecksum() {
		Checksum c = new CRC32();
		c.update(entityType);
		c.update((int) entityId);
		c.update((int) (entityId >> 32));
		c.update(width);
		c.update(height);
		updateChecksum(c, mimeType);
		updateChecksum(c, image);
		checksum = c.getValue();
	}

	private void updateChecksum(Checksum c, String value) {
		if (value != null) {
			updateChecksum(c, value.getBytes());
		}
	}

	private void updateChecksum(Checksum c, byte[] value) {
		c.update(value, 0, value.length);
	}

	public long getChecksum() {
		return checksum;
	}

}
