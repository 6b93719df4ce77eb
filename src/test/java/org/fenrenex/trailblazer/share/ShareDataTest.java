/*
 * Builds a ShareData for a 16 by 16 sector region at tier 1 and fills it with a visibility tree,
 * an accessibility tree, an area medal and POI and sector statistics. It encodes the data and
 * decodes it into a second ShareData built on the same region. The test then checks that every
 * value and both trees come back equal.
 */
package org.fenrenex.trailblazer.share;

import static org.junit.Assert.assertEquals;

import org.fenrenex.trailblazer.achievements.MedalColor;
import org.fenrenex.trailblazer.quadtree.VisibilityQuadTree;
import org.fenrenex.trailblazer.region.Region;
import org.fenrenex.trailblazer.region.TestRegions;
import org.junit.Test;

public class ShareDataTest {

	private static final int X = 1 << 22;

	private static final int Y = 1 << 27;

	@Test
	public void encodedDataDecodesWithTheSameRegion() throws Exception {
		// 16 x 16 sectors: two tiers, the finest at the region's own resolution
		Region region = TestRegions.region(9, "square", X, Y, 1024, TestRegions.land(16));
		ShareData data = new ShareData(region);
		data.setTier(1);
		VisibilityQuadTree visited = data.createQuadTree();
		// Clears the whole 16-sector square first, so sector (3, 2), set next, is the only visited
		// one.
		visited.setVisibility(X, Y, 16 * 1024, false);
		visited.setVisibility(X + 3 * 1024, Y + 2 * 1024, 1024, true);
		VisibilityQuadTree accessible = data.createQuadTree();
		// Marks sector (5, 0) inaccessible; the decoded tree must read 0 there.
		accessible.setVisibility(X + 5 * 1024, Y, 1024, false);
		data.setVisibilityTree(visited);
		data.setAccessibilityTree(accessible);
		data.setAreaMedalColor(MedalColor.SILVER);
		// getDiscoveredPoi reads back the third value, 4.
		data.setPoiStats(5, 2, 4, 1);
		data.setSectorStats(255, 1, 1);

		ShareData decoded = new ShareData(region);
		decoded.decode(data.encode());
		assertEquals(1, decoded.getTier());
		assertEquals(MedalColor.SILVER, decoded.getAreaMedalColor());
		// No POI medal was set before encoding, so the decoded one is null.
		assertEquals(null, decoded.getPoiMedalColor());
		assertEquals(4, decoded.getDiscoveredPoi());
		assertEquals(255, decoded.getViableSectors());
		assertEquals(visited, decoded.getVisibilityTree());
		assertEquals(accessible, decoded.getAccessibilityTree());
		assertEquals(1, decoded.getVisibilityTree().getVisibility(X + 3 * 1024, Y + 2 * 1024, 1024));
		// The neighbouring sector (4, 2) was never visited and reads 0.
		assertEquals(0, decoded.getVisibilityTree().getVisibility(X + 4 * 1024, Y + 2 * 1024, 1024));
		assertEquals(0, decoded.getAccessibilityTree().getVisibility(X + 5 * 1024, Y, 1024));
	}
}
