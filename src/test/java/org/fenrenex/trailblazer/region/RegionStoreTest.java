/*
 * Checks RegionStore, SpatialRegionStoreJdbc, RegionChecker, RegionData and RegionSizeComparator
 * against one database file. setUp saves three regions into that file, and each store test then
 * opens a fresh store on it, so the lookups read only what was saved. The country is 20 by 20
 * sectors of 1024 units at (X, Y). The city is 10 by 10 sectors, starting 4096 units in on both
 * axes. The island is 10 by 10 sectors at 14 * 1024, and only its top left sector is land.
 */
package org.fenrenex.trailblazer.region;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.fenrenex.trailblazer.spatialindex.Rectangle;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RegionStoreTest {

	/**
	 * Origin of the country's box; every region and query point below is placed relative to X and
	 * Y.
	 */
	private static final int X = 1 << 22;

	private static final int Y = 1 << 27;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File file;

	private Region country;

	private Region city;

	@Before
	public void setUp() throws Exception {
		file = new File(folder.getRoot(), "regions.db");
		RegionStore store = new RegionStore(file.getPath());
		// The country spans X to X + 20480. The city spans X + 4096 to X + 14336, so X + 5000 lies
		// in both and X + 100 only in the country.
		country = TestRegions.region(51477, "Germany", X, Y, 1024, TestRegions.land(20), "boundary", "administrative", "admin_level", "2");
		city = TestRegions.region(62422, "Berlin", X + 4096, Y + 4096, 1024, TestRegions.land(10), "boundary", "administrative",
				"admin_level", "4", "name", "Berlin");
		// an island: only its top left sector is land
		String[] island = TestRegions.land(10);
		// Rows 1 to 9 turn all sea. Row 0 keeps its leading "2" and has the rest of its "2"s
		// replaced, giving "2 0 0 ...", so there is one land sector out of 100.
		for (int i = 1; i < 10; i++) {
			island[i] = island[i].replace('2', '0');
		}
		island[0] = "2" + island[0].substring(1).replace('2', '0');
		Region isle = TestRegions.region(777, "Isle", X + 14 * 1024, Y + 14 * 1024, 1024, island);
		for (Region region : List.of(country, city, isle)) {
			// Clears the id that TestRegions set from the entity id, so every region reaches save
			// without a database id.
			region.setId(null);
			store.save(region);
		}
	}

	/**
	 * Sorting makes the assertions independent of the order in which a store returns its matches.
	 */
	private static List<String> names(List<Region> regions) {
		return regions.stream().map(Region::getName).sorted().collect(Collectors.toList());
	}

	@Test
	public void regionStoreFindsRegionsBySpecAndPosition() throws Exception {
		RegionStore store = new RegionStore(file.getPath());
		// A spec is either a plain name or "r:" followed by the relation's entity id.
		assertEquals("Berlin", store.findBySpec("Berlin").iterator().next().getName());
		assertEquals("Germany", store.findBySpec("r:51477").iterator().next().getName());
		assertEquals(List.of("Berlin", "Germany"), names(store.findSurroundingRegions(X + 5000, Y + 5000)));
		// Both regions contain this point; the city, with the smaller box, is the one returned.
		assertEquals("Berlin", store.findSmallestRegion(X + 5000, Y + 5000).getName());
		assertEquals("Germany", store.findSmallestRegion(X + 100, Y + 100).getName());
		// the island's sea is not the island
		assertEquals("Germany", store.findSmallestRegion(X + 15 * 1024 + 10, Y + 15 * 1024 + 10).getName());
		// (14, 14) sectors from the origin is the island's single land sector.
		assertEquals("Isle", store.findSmallestRegion(X + 14 * 1024 + 10, Y + 14 * 1024 + 10).getName());
		// A point west of every box matches no region and gives null.
		assertNull(store.findSmallestRegion(X - 10, Y));
	}

	@Test
	public void spatialStoreFindsSurroundingAndOverlappingRegions() throws Exception {
		SpatialRegionStoreJdbc store = new SpatialRegionStoreJdbc(file.getPath(), 10);
		assertEquals(List.of("Berlin", "Germany"), names(store.findSurroundingRegions(X + 5000, Y + 5000)));
		assertEquals(List.of("Germany"), names(store.findSurroundingRegions(X + 100, Y + 100)));
		// This box covers the whole country, so it also overlaps the city and the island's land
		// sector.
		assertEquals(List.of("Berlin", "Germany", "Isle"),
				names(store.findOverlappingRegions(new Rectangle(X, Y, X + 20 * 1024, Y + 20 * 1024), 1024)));
		assertEquals(List.of("Berlin", "Germany"),
				names(store.findOverlappingRegions(new Rectangle(X + 5000, Y + 5000, X + 6000, Y + 6000), 1024)));
		// the island's only land lies outside this box
		assertEquals(List.of("Germany"),
				names(store.findOverlappingRegions(new Rectangle(X + 15 * 1024, Y + 15 * 1024, X + 16 * 1024, Y + 16 * 1024), 1024)));
		assertEquals("Berlin", store.load(new EntityId(62422, EntityId.ENTITY_TYPE_RELATION)).getName());
	}

	@Test
	public void regionsAreJudgedNamedAndOrdered() {
		RegionChecker checker = new RegionChecker();
		assertTrue(checker.isAcceptableRegion(city, false));
		// A 5 by 5 region is rejected as too small; the counters below show each rejection is
		// counted once.
		assertFalse(checker.isAcceptableRegion(TestRegions.region(1, "tiny", 0, 0, 1024, TestRegions.land(5)), false));
		String[] sea = TestRegions.land(10);
		for (int i = 0; i < 10; i++) {
			sea[i] = sea[i].replace('2', '0');
		}
		sea[0] = "2" + sea[0].substring(1);
		assertFalse(checker.isAcceptableRegion(TestRegions.region(2, "sea", 0, 0, 1024, sea), false));
		// With the second argument true, the mostly-sea region passes, and getAreasNotEnoughLand
		// stays at the 1 counted by the call above.
		assertTrue(checker.isAcceptableRegion(TestRegions.region(2, "sea", 0, 0, 1024, sea), true));
		assertEquals(1, checker.getAreasTooSmall());
		assertEquals(1, checker.getAreasNotEnoughLand());

		RegionData data = new RegionData(city);
		assertEquals("Berlin", data.getName(Locale.GERMAN));
		// The city, with admin_level 4 and a smaller box, is expected to outrank the country,
		// which has admin_level 2.
		assertTrue(data.getPriority() > new RegionData(country).getPriority());

		List<Region> regions = new ArrayList<>(List.of(country, city));
		// true sorts the smaller region first and false the larger one first.
		regions.sort(new RegionSizeComparator(true));
		assertEquals("Berlin", regions.get(0).getName());
		regions.sort(new RegionSizeComparator(false));
		assertEquals("Germany", regions.get(0).getName());
	}
}
