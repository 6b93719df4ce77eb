package org.fenrenex.trailblazer.region;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.fenrenex.trailblazer.cartesian.CartesianMapByte;
import org.fenrenex.trailblazer.worldmap.AccessibilityMap;
import org.fenrenex.trailblazer.worldmap.FileNodeStore;
import org.fenrenex.trailblazer.worldmap.WorldMap;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RegionProgressTest {

	private static final int X = 1 << 22;

	private static final int Y = 1 << 27;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void sectorsAreCountedPerTier() throws Exception {
		// 16 x 16 sectors: two tiers, 256 and 64 sectors
		String[] land = TestRegions.land(16);
		land[15] = land[15].replace('2', '0');
		Region region = TestRegions.region(9, "square", X, Y, 1024, land);
		CartesianMapByte water = new CartesianMapByte(16, 16);
		water.set(3, 3, 2);
		region.setWaterMap(water.toCompressedBytes());

		RegionVisibilityMaps maps = new RegionVisibilityMaps(region);
		assertEquals(2, maps.getTierCount());
		assertEquals(1024, maps.getLandMap(1).getResolution());
		assertEquals(2048, maps.getLandMap(0).getResolution());

		WorldMap world = new WorldMap(new FileNodeStore(new File(folder.getRoot(), "world.dat")));
		world.setVisibility(X + 10, Y + 10, true);
		world.setVisibility(X + 1024 + 10, Y + 10, true);
		AccessibilityMap accessibility = new AccessibilityMap(new File(folder.getRoot(), "accessibility.dat"));
		Thread.sleep(100);
		accessibility.setAccessibility(X + 5 * 1024, Y, 1024, false);

		RegionInfo info = new RegionInfo(region.getRegionId(), maps.getTierCount());
		info.updateSectorCounts(world, accessibility, maps);
		// the finest tier: 240 land sectors, of which 2 visited, 1 inaccessible and 1 water
		assertEquals(2, info.getDiscoveredSectors(1));
		assertEquals(1, info.getInaccessibleSectors(1));
		assertEquals(1, info.getWaterSectors(1));
		assertEquals(238, info.getViableSectors(1));
		// the coarse tier: 2048-unit cells; the half-land last row is sea there, a partly visited
		// cell counts as discovered and a partly inaccessible one as viable
		assertEquals(1, info.getDiscoveredSectors(0));
		assertEquals(0, info.getInaccessibleSectors(0));
		assertEquals(56, info.getViableSectors(0));
	}
}
