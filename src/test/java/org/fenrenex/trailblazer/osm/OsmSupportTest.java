/*
 * Checks tag sets and the tag helpers that read them. Tags must survive their compressed byte
 * form, and regions are sorted into numbered categories and priorities from their boundary, admin
 * level and place tags. Names are chosen for a locale, and a website or Wikipedia tag becomes a
 * URI.
 */
package org.fenrenex.trailblazer.osm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.fenrenex.trailblazer.tag.Tags;
import org.fenrenex.trailblazer.tag.filter.AdministrativeBoundaryFilter;
import org.fenrenex.trailblazer.tag.filter.TagFilter;
import org.junit.Test;

public class OsmSupportTest {

	/**
	 * Treats the arguments as key, value pairs; an odd count makes the last key read past the end
	 * of the array.
	 */
	private static Tags tags(String... keyValues) {
		Tags tags = new Tags();
		for (int i = 0; i < keyValues.length; i += 2) {
			tags.put(keyValues[i], keyValues[i + 1]);
		}
		return tags;
	}

	@Test
	public void tagsRoundTripTheirByteForm() {
		Tags tags = tags("name", "Berlin", "name:de", "Berlin", "admin_level", "4", "boundary", "administrative");
		// The tags rebuilt from their compressed bytes must equal the originals, and a key that is
		// absent reads as null.
		Tags copy = new Tags(tags.toCompressedBytes());
		assertEquals(tags, copy);
		assertEquals("4", copy.getTagValue("admin_level"));
		assertNull(copy.getTagValue("place"));
		assertTrue(copy.contains("boundary", "administrative"));
	}

	@Test
	public void categoriesPrioritiesNamesAndWebsites() {
		Tags state = tags("boundary", "administrative", "admin_level", "4", "name", "Bayern", "name:en", "Bavaria", "int_name", "Bayern");
		// An administrative boundary falls in category 1.
		assertEquals(1, OsmSupport.determineCategory(state));
		// Level 4 matches the range 2 to 4, so the upper bound is inclusive; it fails the range 5
		// to 10.
		assertTrue(new AdministrativeBoundaryFilter(2, 4).evaluate(state));
		assertTrue(!new AdministrativeBoundaryFilter(5, 10).evaluate(state));
		Tags city = tags("boundary", "administrative", "admin_level", "8");
		// The state's priority value is lower than the city's, so a lower admin level gives a
		// lower value.
		assertTrue(OsmSupport.getPriority(state, 0) < OsmSupport.getPriority(city, 0));
		// an admin boundary category without a level falls back to the lowest admin priority
		assertEquals(OsmSupport.getPriority(tags("admin_level", "x"), 1), OsmSupport.getPriority(tags("boundary", "administrative"), 1));

		// Neighbourhood places fall in category 3 and postal-code boundaries in 8, while a bench
		// has no category and gives 0.
		assertEquals(3, OsmSupport.determineCategory(tags("place", "neighbourhood")));
		assertEquals(8, OsmSupport.determineCategory(tags("boundary", "postal_code")));
		assertEquals(0, OsmSupport.determineCategory(tags("amenity", "bench")));
		assertTrue(new TagFilter("place", "city", "town").evaluate(tags("place", "town")));

		// With no French name tag, the state's own name tag is used.
		assertEquals("Bayern", OsmSupport.getName(state, Locale.FRENCH));
		assertEquals("Bavaria", OsmSupport.getName(tags("name:en", "Bavaria", "name", "Bayern"), Locale.FRENCH));

		Tags poi = tags("website", "https://example.org/a", "wikipedia", "de:Berlin");
		String website = OsmSupport.getWebsite(poi, false);
		// An https website is turned into a URI unchanged.
		assertEquals("https://example.org/a", OsmSupport.toUri(website));
		assertEquals("http://example.org", OsmSupport.toUri(OsmSupport.getWebsite(tags("website", "http://example.org"), false)));
		// A Wikipedia tag "de:Berlin" becomes an https link whose host starts with the language
		// code.
		assertTrue(OsmSupport.toUri(OsmSupport.getWebsite(tags("wikipedia", "de:Berlin"), false)).startsWith("https://de."));
	}
}
