/*
 * Drives AchievementStore through a file in a temporary folder. Medals for one region are added,
 * and a better colour replaces a worse one of the same kind. Lookups by type, by rectangle and by
 * region id are then checked. A second store loaded from the saved file sees the same medals.
 */
package org.fenrenex.trailblazer.achievements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.fenrenex.trailblazer.geometry.Rect;
import org.fenrenex.trailblazer.region.Region;
import org.fenrenex.trailblazer.region.TestRegions;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AchievementStoreTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void medalsAreAddedReplacedFoundAndReloaded() throws Exception {
		File file = new File(folder.getRoot(), "achievements.dat");
		AchievementStore store = new AchievementStore(file);
		List<Achievement> added = new ArrayList<>();
		store.subscribe(added::add);
		AchievementFactory factory = store.getAchievementFactory();
		Region berlin = TestRegions.region(62422, "Berlin", 1 << 22, 1 << 27, 1024, TestRegions.land(10));

		Medal bronze = factory.getMedal(berlin, Medal.KIND_AREA_TIER_0, MedalColor.BRONZE);
		store.addAchievement(bronze);
		assertTrue(store.hasAchievement(bronze));
		// A held bronze does not count as gold, nor as a medal of another kind.
		assertFalse(store.hasAchievement(factory.getMedal(berlin, Medal.KIND_AREA_TIER_0, MedalColor.GOLD)));
		assertFalse(store.hasAchievement(factory.getMedal(berlin, Medal.KIND_POI, MedalColor.BRONZE)));

		store.addAchievement(factory.getMedal(berlin, Medal.KIND_AREA_TIER_0, MedalColor.GOLD));
		// The subscriber heard both adds, although gold replaced bronze and only one area medal is
		// kept.
		assertEquals(2, added.size());
		assertEquals(1, store.getAchievements(AchievementFactory.TYPE_MEDAL).size());
		assertEquals(MedalColor.GOLD, ((Medal) store.getAchievements(AchievementFactory.TYPE_MEDAL).iterator().next()).getColor());
		// Holding gold counts as holding bronze.
		assertTrue(store.hasAchievement(bronze));
		// A 1 by 1 rectangle just inside the corner passed to TestRegions.region overlaps the
		// medal's region, while one at the origin does not.
		assertEquals(1, store.getOverlappingAchievements(new Rect((1 << 22) + 10, (1 << 27) + 10, 1, 1)).size());
		assertEquals(0, store.getOverlappingAchievements(new Rect(0, 0, 10, 10)).size());
		store.addAchievement(factory.getMedal(berlin, Medal.KIND_POI, MedalColor.SILVER));
		store.save();

		AchievementStore reloaded = new AchievementStore(file);
		// Gives the reloaded store time to read the file before it is queried.
		Thread.sleep(200);
		assertEquals(2, reloaded.getAchievements(AchievementFactory.TYPE_MEDAL).size());
		assertTrue(reloaded.hasAchievement(factory.getMedal(berlin, Medal.KIND_AREA_TIER_0, MedalColor.GOLD)));
		// Removing bronze also removes the gold area medal. Only the POI medal is left, so there
		// is one region id.
		reloaded.removeAchievement(bronze);
		assertFalse(reloaded.hasAchievement(bronze));
		assertEquals(1, reloaded.getAchievementRegionIds().size());
	}
}
