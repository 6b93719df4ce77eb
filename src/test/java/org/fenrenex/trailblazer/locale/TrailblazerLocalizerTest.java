/*
 * Checks the names and level labels the localizer gives regions under an English locale. Regions
 * come from a test helper that takes id, name, box values, a land map and tag key/value pairs. The
 * name comes from the locale's name tag when there is one, and otherwise from the region's own
 * name. The label follows the admin level or place tag, and is empty for other tags.
 */
package org.fenrenex.trailblazer.locale;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.fenrenex.trailblazer.region.Region;
import org.fenrenex.trailblazer.region.TestRegions;
import org.junit.Test;

public class TrailblazerLocalizerTest {

	@Test
	public void labelsRegionsByNameAndLevel() {
		TrailblazerLocalizer localizer = new TrailblazerLocalizer(Locale.ENGLISH);
		// The tag pairs give both a native name and an English name; with an English locale the
		// English one wins.
		Region state = TestRegions.region(1, "Bayern", 0, 0, 1024, TestRegions.land(10), "name", "Bayern", "name:en", "Bavaria",
				"admin_level", "4", "boundary", "administrative");
		state.setRealm("germany");
		assertEquals("Bavaria", localizer.getName(state));
		// Admin level 4 reads as State, with the realm set beforehand.
		assertEquals("State", localizer.getDetails(state));
		assertEquals("Country", localizer.getDetails(TestRegions.region(2, "Deutschland", 0, 0, 1024, TestRegions.land(10), "admin_level", "2")));
		assertEquals("Village", localizer.getDetails(TestRegions.region(3, "Dorf", 0, 0, 1024, TestRegions.land(10), "place", "village")));
		// A leisure tag matches neither a level nor a place, so the label is the empty string.
		assertEquals("", localizer.getDetails(TestRegions.region(4, "Park", 0, 0, 1024, TestRegions.land(10), "leisure", "park")));
		// a region without a name tag keeps its own name
		assertEquals("Dorf", localizer.getName(TestRegions.region(3, "Dorf", 0, 0, 1024, TestRegions.land(10), "place", "village")));
	}
}
