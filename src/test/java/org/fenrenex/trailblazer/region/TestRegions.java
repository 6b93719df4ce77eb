/*
 * Builds a Region whose box is the land grid size times the resolution; for example, land(10) at
 * resolution 1024 gives a box 10240 units square. The region gets the compressed land map, an
 * all-zero water map of the same size and the tags given as key/value pairs. The checksum is
 * computed last.
 */
package org.fenrenex.trailblazer.region;

import java.util.Arrays;

import org.fenrenex.trailblazer.cartesian.CartesianMapByte;
import org.fenrenex.trailblazer.tag.Tags;

/**
 * Builds regions for the tests: each land row gives one row of sectors, "2" land and "0" sea
 * (2 samples per sector).
 */
public class TestRegions {

	public static Region region(long entityId, String name, int left, int top, int resolution, String[] land, String... tags) {
		Region region = new Region(entityId, EntityId.ENTITY_TYPE_RELATION, name);
		region.setId((int) entityId);
		region.setBoxLeft(left);
		region.setBoxTop(top);
		CartesianMapByte landMap = new CartesianMapByte(land);
		region.setBoxWidth(landMap.getWidth() * resolution);
		region.setBoxHeight(landMap.getHeight() * resolution);
		region.setBoundingBox(region.getBoundingBox());
		region.setResolution(resolution);
		region.setSamples(2);
		region.setLandMap(landMap.toCompressedBytes());
		// Same width and height as the land map, with every cell left at zero.
		region.setWaterMap(new CartesianMapByte(landMap.getWidth(), landMap.getHeight()).toCompressedBytes());
		Tags tagSet = new Tags();
		// Tags go in key/value pairs; an odd count throws ArrayIndexOutOfBoundsException at tags[i
		// + 1].
		for (int i = 0; i < tags.length; i += 2) {
			tagSet.put(tags[i], tags[i + 1]);
		}
		region.setTags(tagSet.toCompressedBytes());
		// Runs last so the checksum reflects every field set above.
		region.updateChecksum();
		return region;
	}

	/** Rows of n sectors, all land. */
	public static String[] land(int n) {
		String[] rows = new String[n];
		// Each row is n "2"s joined by spaces, for example "2 2 2" for n = 3. All rows are the
		// same immutable String, so a caller's replace creates new strings and leaves the other
		// rows unchanged.
		Arrays.fill(rows, String.join(" ", java.util.Collections.nCopies(n, "2")));
		return rows;
	}
}
