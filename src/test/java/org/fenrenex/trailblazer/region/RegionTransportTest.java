/*
 * Writes a fully populated region through DataOutputStream and reads it back with Region.read. The
 * test then compares the copy field by field: maps, tags, realm, parent, POIs and checksum. A
 * second test checks EntityId parsing and printing, and checks that RegionVersion tells a region
 * apart once its content or entity id changes.
 */
package org.fenrenex.trailblazer.region;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

import org.fenrenex.trailblazer.geometry.Rect;
import org.fenrenex.trailblazer.poi.Poi;
import org.fenrenex.trailblazer.poi.PoiKind;
import org.fenrenex.trailblazer.tag.Tags;
import org.junit.Test;

public class RegionTransportTest {

	@Test
	public void regionsRoundTripWithMapsTagsAndPois() throws Exception {
		Region region = TestRegions.region(62422, "Berlin", 1 << 20, 1 << 27, 1024, TestRegions.land(12), "name", "Berlin",
				"admin_level", "4");
		region.setRealm("germany");
		region.setParentRegionId(new EntityId(51477, EntityId.ENTITY_TYPE_RELATION));
		Poi poi = new Poi(new EntityId(7, EntityId.ENTITY_TYPE_NODE_AREAS), "Tower", new PoiKind("tourism", "attraction"), 40);
		poi.setBoundingBox(new Rect((1 << 20) + 100, (1 << 27) + 100, 10, 10));
		poi.setTags(new Tags().toCompressedBytes());
		region.setPoiList(List.of(poi));
		// over 32767 bytes, a length that a signed short can't hold
		region.setWaterMap(new byte[40000]);
		// Recomputed after every setter above, so the stored checksum covers the final state. The
		// copy must carry it unchanged and must also recompute to the same value.
		region.updateChecksum();

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		region.write(new DataOutputStream(bytes));
		Region copy = Region.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

		// Equality alone is not enough, so the large water map and the other fields are also
		// checked one by one below.
		assertEquals(region, copy);
		assertArrayEquals(region.getLandMap(), copy.getLandMap());
		assertEquals(40000, copy.getWaterMap().length);
		assertEquals("4", copy.getTagValue("admin_level"));
		assertEquals("germany", copy.getRealm());
		assertEquals(region.getParentRegionId(), copy.getParentRegionId());
		assertEquals("Tower", copy.getPoiList().get(0).getName());
		assertEquals(region.getChecksum(), copy.getChecksum());
		assertEquals(Region.calcChecksum(region), Region.calcChecksum(copy));
		assertEquals(region.getBoxRight(), copy.getBoxRight());
	}

	@Test
	public void idsAndVersions() {
		// An "w:" prefix selects a way, and a bare number defaults to a relation.
		assertEquals(new EntityId(42, EntityId.ENTITY_TYPE_WAY), EntityId.parse("w:42"));
		assertEquals(new EntityId(42, EntityId.ENTITY_TYPE_RELATION), EntityId.parse("42"));
		assertEquals("n:9", EntityId.parse("n:9").toString());
		// toString and parse are inverses, shown here for the "a:" type.
		assertEquals(EntityId.parse("a:5"), EntityId.parse(EntityId.parse("a:5").toString()));

		Region region = TestRegions.region(5, "five", 0, 0, 1024, TestRegions.land(10));
		RegionVersion version = new RegionVersion(region);
		// A version printed and parsed again equals the original.
		assertEquals(version, RegionVersion.parse(version.toString()));
		assertTrue(region.isCachedVersion(version));
		region.setName("changed");
		region.updateChecksum();
		// A renamed region with a recomputed checksum no longer matches the cached version.
		assertFalse(region.isCachedVersion(version));
		// Same name and maps but entity id 6 instead of 5 also fails to match.
		assertFalse(TestRegions.region(6, "five", 0, 0, 1024, TestRegions.land(10)).isCachedVersion(version));
	}
}
