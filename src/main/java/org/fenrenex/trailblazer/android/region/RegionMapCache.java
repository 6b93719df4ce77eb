/*
 * Caches, per region id, lazily built visibility maps, a RegionInfo and a minimap bitmap; an entry
 * is replaced wholesale when the region's checksum changes. fillImageView selects the largest map
 * tier that fits the requested size, creates a scaled bitmap, sets it on the view at once and
 * paints the pixels on a new thread, then invalidates the view on the UI thread. Public methods
 * synchronize on the cache, but the painting thread runs outside that lock.
 */
package org.fenrenex.trailblazer.android.region;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.R;
import org.fenrenex.trailblazer.android.TrailblazerState;
import org.fenrenex.trailblazer.cartesian.CartesianMap;
import org.fenrenex.trailblazer.poi.Poi;
import org.fenrenex.trailblazer.region.EntityId;
import org.fenrenex.trailblazer.region.Region;
import org.fenrenex.trailblazer.region.RegionInfo;
import org.fenrenex.trailblazer.region.RegionVisibilityMaps;
import org.fenrenex.trailblazer.visibility.VisibilityMap;
import org.fenrenex.trailblazer.worldmap.AccessibilityMap;
import org.fenrenex.trailblazer.worldmap.WorldMap;

public class RegionMapCache {

	private static final G4ALogger LOG = G4ALogger.getLogger(RegionMapCache.class, LogLevel.INFO);

	private Activity activity;

	private TrailblazerState state;

	/**
	 * Entries are replaced on checksum change but never removed.
	 */
	private Map<EntityId, CachedRegion> cache;

	/**
	 * Map colors are resolved once from resources in the constructor and reused for every bitmap.
	 */
	private int colorDiscovered;

	private int colorUndiscovered;

	private int colorWater;

	private int colorOutside;

	private int colorInaccessible;

	/**
	 * Holder whose fields start null and are filled on first request by the cache's methods.
	 */
	private static class CachedRegion {
		public Region region;

		public Bitmap bitmap;

		public RegionVisibilityMaps maps;

		public RegionInfo info;

		public List<Poi> poiList;

		public CachedRegion(Region region) {
			this.region = region;
		}
	}

	public RegionMapCache(Activity activity) {
		this.activity = activity;
		this.state = TrailblazerState.getInstance();
		colorDiscovered = ContextCompat.getColor(activity, R.color.discovered);
		colorUndiscovered = ContextCompat.getColor(activity, R.color.undiscovered_opaque);
		colorWater = ContextCompat.getColor(activity, R.color.water);
		colorOutside = ContextCompat.getColor(activity, R.color.outside);
		colorInaccessible = ContextCompat.getColor(activity, R.color.inaccessible);
		cache = new HashMap<EntityId, CachedRegion>();
	}

	private CachedRegion getCachedRegion(Region region) {
		EntityId regionId = region.getRegionId();
		CachedRegion cachedRegion = cache.get(regionId);

		// A changed checksum discards the old bitmap, maps and info by starting a fresh entry
		// under the same id.
		if (cachedRegion == null || (cachedRegion.region.getChecksum() != region.getChecksum())) {
			cachedRegion = new CachedRegion(region);
			cache.put(regionId, cachedRegion);
		}
		return cachedRegion;
	}

	public synchronized void fillImageView(Region region, int size, ImageView imageView) {
		CachedRegion cachedRegion = getCachedRegion(region);

		// Cache hit...
		if (cachedRegion.bitmap != null) {
			// The cached bitmap may still be in the middle of painting; the painting thread
			// invalidates the view it was first drawn for.
			imageView.setImageBitmap(cachedRegion.bitmap);
			return;
		}

		RegionVisibilityMaps maps = getMaps(cachedRegion);

		// Search starts at the highest tier and moves down; tier 0 is used even if it is larger
		// than size.
		int tier = maps.getTierCount() - 1;

		VisibilityMap candidate;

		// Find the highest tier whose map fits in the requested size
		for (;;) {
			candidate = maps.getLandMap(tier);
			if ((candidate.getMapWidth() <= size && candidate.getMapHeight() <= size) || tier <= 0)
				break;
			tier--;
		}

		final VisibilityMap landMap = maps.getLandMap(tier);
		final VisibilityMap waterMap = maps.getWaterMap(tier);

		final int width = landMap.getMapWidth();
		final int height = landMap.getMapHeight();

		// Finds the largest integer scale at which both scaled dimensions stay below size, with a
		// minimum of 1. For width 40, height 30 and size 100: n = 2 gives 80 and 60, n = 3 gives
		// 120, so the loop stops at 3 and scale becomes 2, an 80 by 60 bitmap.
		int n = 2;
		while (width * n < size && height * n < size) {
			n++;
		}
		n -= 1;
		LOG.info("scale: " + n);
		final int scale = n;

		final Bitmap bitmap = Bitmap.createBitmap(width * scale, height * scale, Bitmap.Config.RGB_565);

		// The bitmap is cached before painting, so later calls reuse it instead of starting
		// another thread.
		cachedRegion.bitmap = bitmap;
		imageView.setImageBitmap(bitmap);

		// Pre-filling with the outside color lets the loop skip outside cells.
		bitmap.eraseColor(colorOutside);

		// Do the actual drawing in background...
		new Thread() {
			@Override
			public void run() {
				try {
					final int landX0 = landMap.getX();
					final int landY0 = landMap.getY();
					final int landResolution = landMap.getResolution();

					CartesianMap landCartesian = landMap.getMap();
					CartesianMap waterCartesian = waterMap.getMap();

					WorldMap worldMap = state.getWorldMap();
					AccessibilityMap accessibilityMap = state.getAccessibilityMap();

					for (int y = 0; y < height; y++) {
						// A cell's world coordinate is its index times the map resolution plus the
						// map origin.
						int worldY = y * landResolution + landY0;
						for (int x = 0; x < width; x++) {
							int color = colorDiscovered;
							int worldX = x * landResolution + landX0;

							// Are we outside the region?
							if (landCartesian.get(x, y) == 0) {
								// Checks run in this order: outside the region, discovered (water,
								// else the default discovered color), inaccessible, undiscovered
								// water, undiscovered land.
								color = colorOutside;

							} else if (worldMap.isVisible(worldX, worldY, landResolution)) {
								// Discovered: are we inside water?
								if (waterCartesian.get(x, y) > 0) {
									color = colorWater;
								}
							} else if (accessibilityMap.getAccessibility(worldX, worldY, landResolution) == 0) {
								color = colorInaccessible;
							} else if (waterCartesian.get(x, y) > 0) {
								// water...
								color = colorWater;
							} else {
								// Nope, these are undiscovered land sectors.
								color = colorUndiscovered;
							}

							if (color != colorOutside) {
								// Each map cell becomes a scale-by-scale block of pixels.
								for (int xx = 0; xx < scale; xx++) {
									for (int yy = 0; yy < scale; yy++) {
										bitmap.setPixel(x * scale + xx, y * scale + yy, color);
									}
								}
							}
						}
					}
				} catch (IOException e) {
					// On failure the bitmap stays partly painted and cached; the view is still
					// invalidated below.
					LOG.warn("could not create map", e);
				}

				// Views may only be touched on the UI thread; invalidating makes the view redraw
				// with the finished pixels.
				activity.runOnUiThread(() -> imageView.invalidate());
			}
		}.start();
	}

	private RegionVisibilityMaps getMaps(CachedRegion cachedRegion) {
		if (cachedRegion.maps == null) {
			cachedRegion.maps = new RegionVisibilityMaps(cachedRegion.region);
		}
		return cachedRegion.maps;
	}

	public synchronized RegionVisibilityMaps getMaps(Region region) {
		CachedRegion cachedRegion = getCachedRegion(region);
		return getMaps(cachedRegion);
	}

	/**
	 * Builds the RegionInfo once per cache entry from the world and accessibility maps as they are
	 * at that moment; it is not recomputed until the entry is replaced.
	 */
	public synchronized RegionInfo getInfo(Region region) {
		CachedRegion cachedRegion = getCachedRegion(region);

		if (cachedRegion.info == null) {
			RegionVisibilityMaps maps = getMaps(cachedRegion);

			// the maps' count, since updateSectorCounts counts the maps' tiers
			int tierCount = maps.getTierCount();

			cachedRegion.info = new RegionInfo(region.getRegionId(), tierCount);
			WorldMap worldMap = state.getWorldMap();
			AccessibilityMap accessibilityMap = state.getAccessibilityMap();
			cachedRegion.info.updateSectorCounts(worldMap, accessibilityMap, maps);
		}
		return cachedRegion.info;
	}
}
