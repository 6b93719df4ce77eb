/*
 * Covers points of interest: stream round trips, distance from a point to the bounding box, and
 * discovery once the world map shows a sector over the box. It also covers a state store that
 * notifies listeners only on real changes and reloads from its file. Further checks cover stores
 * that save single POIs and per-region POI lists by id, and the category priorities used to rank
 * POI kinds.
 */
package org.fenrenex.trailblazer.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.List;
import java.util.Map;

import org.fenrenex.trailblazer.geometry.Pos;
import org.fenrenex.trailblazer.geometry.Rect;
import org.fenrenex.trailblazer.region.EntityId;
import org.fenrenex.trailblazer.tag.Tags;
import org.fenrenex.trailblazer.worldmap.FileNodeStore;
import org.fenrenex.trailblazer.worldmap.WorldMap;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PoiTest {

	/**
	 * 1 << 22 and 1 << 27 are both multiples of 1024, so sector boundaries fall at X + n * 1024.
	 */
	private static final int X = 1 << 22;

	private static final int Y = 1 << 27;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Builds a 100x100 POI at (x, y) with a website tag; the checksum is computed last so that it
	 * covers the tags set before it.
	 */
	static Poi poi(long id, String name, int x, int y) {
		Poi poi = new Poi(new EntityId(id, EntityId.ENTITY_TYPE_NODE_AREAS), name, new PoiKind("tourism", "museum"), 60);
		poi.setBoundingBox(new Rect(x, y, 100, 100));
		Tags tags = new Tags();
		tags.put("website", "https://example.org");
		poi.setTags(tags.toCompressedBytes());
		poi.calcChecksum();
		return poi;
	}

	@Test
	public void poisRoundTripMeasureAndAreDiscovered() throws Exception {
		Poi poi = poi(7, "Museum", X + 2000, Y + 2000);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		poi.write(new DataOutputStream(bytes));
		Poi copy = new Poi();
		copy.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals("Museum", copy.getName());
		assertEquals(poi.getKind(), copy.getKind());
		assertEquals(poi.getPoiId(), copy.getPoiId());
		assertEquals(poi.getChecksum(), copy.getChecksum());
		assertEquals("https://example.org", copy.getTagSet().getTagValue("website"));

		// A point inside the box is at distance 0; a point at X + 2600 lies 500 units past the
		// box's right edge at X + 2100.
		assertEquals(0, poi.distanceTo(new Pos(X + 2050, Y + 2050)));
		assertEquals(500, poi.distanceTo(new Pos(X + 2600, Y + 2050)));

		WorldMap world = new WorldMap(new FileNodeStore(new File(folder.getRoot(), "world.dat")));
		// Nothing is visible yet. Setting the 1024-unit sector from X + 1024 to X + 2048 covers
		// part of the box, which starts at X + 2000, and that alone makes the POI discovered.
		assertFalse(poi.isDiscovered(world, 1024));
		world.setVisibility(X + 1024, Y + 1024, true);
		assertTrue(poi.isDiscovered(world, 1024));
	}

	@Test
	public void poiStatesAreKeptNotifiedAndReloaded() throws Exception {
		File file = new File(folder.getRoot(), "poi-state.dat");
		PoiStateStore store = new PoiStateStore(file);
		int[] changes = { 0 };
		// The listener counts notifications. Two are expected: setting a and the first setting of
		// b. Repeating b's state does not notify, nor does setting NEUTRAL on an id that had no
		// state.
		store.subscribe(() -> changes[0]++);
		EntityId a = new EntityId(1, EntityId.ENTITY_TYPE_NODE_AREAS);
		EntityId b = new EntityId(2, EntityId.ENTITY_TYPE_WAY);
		store.setPoiState(a, PoiState.ACCEPTED);
		store.setPoiState(b, PoiState.REJECTED);
		store.setPoiState(b, PoiState.REJECTED);
		store.setPoiState(EntityId.parse("n:3"), PoiState.NEUTRAL);
		assertEquals(2, changes[0]);
		assertEquals(PoiState.NEUTRAL, store.getPoiState(EntityId.parse("n:3")));
		store.save();

		PoiStateStore reloaded = new PoiStateStore(file);
		// The wait lets the reloaded store finish reading its file before the states are read.
		Thread.sleep(200);
		assertEquals(PoiState.ACCEPTED, reloaded.getPoiState(a));
		assertEquals(PoiState.REJECTED, reloaded.getPoiState(b));
	}

	@Test
	public void poisAreStoredPerRegionAndRanked() throws Exception {
		PoiStore pois = new PoiStore(new File(folder.getRoot(), "pois.db").getPath());
		Poi museum = poi(7, "Museum", X, Y);
		pois.save(museum);
		assertEquals("Museum", pois.load(museum.getPoiId()).getName());

		RegionPoiStore regionPois = new RegionPoiStore(new File(folder.getRoot(), "region-pois.db").getPath(), true);
		EntityId regionId = EntityId.parse("r:62422");
		RegionPoi regionPoi = new RegionPoi(regionId);
		// The list keeps its order, so index 1 is still "Gallery" after the save and load.
		regionPoi.setPoiList(List.of(museum, poi(8, "Gallery", X + 500, Y)));
		// The checksum is computed before saving and must match the one that is loaded.
		regionPoi.calcChecksum();
		regionPois.save(regionPoi);
		RegionPoi loaded = regionPois.load(regionId);
		assertEquals(2, loaded.getPoiCount());
		assertEquals("Gallery", loaded.getPoiList().get(1).getName());
		assertEquals(regionPoi.getChecksum(), loaded.getChecksum());

		Map<String, PoiPriority> tourism = PoiSupport.getCategoryPriorities("tourism");
		assertTrue(tourism.containsKey("museum"));
		PoiPriority bench = PoiSupport.getCategoryPriorities("amenity").get("bench");
		// Museum ranks above bench. compareTo has the sign of bench's priority minus museum's, so
		// a lower priority compares lower.
		assertTrue(tourism.get("museum").getPriority() > bench.getPriority());
		assertEquals(Integer.signum(bench.getPriority() - tourism.get("museum").getPriority()),
				Integer.signum(bench.compareTo(tourism.get("museum"))));
	}
}
