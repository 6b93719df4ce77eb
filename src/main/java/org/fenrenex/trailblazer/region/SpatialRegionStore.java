/*
 * Keeps a spatial index of regions split into 24 R-trees, one per power-of-two resolution level,
 * with an LRU cache and a region database behind it for the full records. Subclasses fill the
 * trees through addRegionToIndex and must call initDatabase before any lookup, because getRegion
 * falls back to load, which reads the database. Point and rectangle queries collect region ids
 * from the trees and resolve them through the cache or database. They keep only regions whose
 * visibility map shows enough samples at the queried place, and both treat the world region
 * specially.
 */
package org.fenrenex.trailblazer.region;

import java.util.ArrayList;
import java.util.List;

import org.fenrenex.collection.LRUCache;
import org.fenrenex.database.G4ADatabase;
import org.fenrenex.database.G4ADatabaseException;
import org.fenrenex.database.G4ADatabaseFactory;
import org.fenrenex.database.G4AQuery;
import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.cartesian.CartesianMap;
import org.fenrenex.trailblazer.geometry.Coordinates;
import org.fenrenex.trailblazer.geometry.Rect;
import org.fenrenex.trailblazer.spatialindex.Point;
import org.fenrenex.trailblazer.spatialindex.RTree;
import org.fenrenex.trailblazer.spatialindex.Rectangle;
import org.fenrenex.trailblazer.spatialindex.SpatialIndex;
import org.fenrenex.trailblazer.visibility.VisibilityMap;

public abstract class SpatialRegionStore {

	/**
	 * One tree per index value 0 to 23 from resolutionToRes; a resolution that maps to 24 or more
	 * is rejected on add and delete.
	 */
	private static final int INDEX_COUNT = 24;

	private static final int RESOLUTION_SPAN = 6;

	private static final G4ALogger LOG = G4ALogger.getLogger(SpatialRegionStore.class, LogLevel.INFO);

	private int cacheSize;

	private SpatialIndex[] indexes;

	/**
	 * Keyed by region id and sized by cacheSize; filled by addRegionToIndex(Region) and by
	 * getRegion on a database hit.
	 */
	private LRUCache<Integer, Region> cache;
	
	
	private G4ADatabase<Region> regionDbase;

	
	public SpatialRegionStore(int cacheSize) {
		this.cacheSize = cacheSize;
		clearIndex();
	}
	
	/**
	 * Replaces every tree and the cache with empty ones, dropping all indexed ids and cached
	 * regions; it reads cacheSize, so that field must be set first.
	 */
	protected void clearIndex() {		
		indexes = new RTree[INDEX_COUNT];
		for (int i = 0; i < INDEX_COUNT; i++) {
			indexes[i] = new RTree();
		}
		cache = new LRUCache<Integer, Region>(cacheSize);
		
	}

	
	
	
	protected void initDatabase(G4ADatabaseFactory factory) throws G4ADatabaseException {
		this.regionDbase = factory.getDatabase(Region.class);
	}
	
	/**
	 * Конвертация разрешения в номер индекса
	 * @param resolution 
	 */
	private int resolutionToRes(int resolution) {
		// Counts leading zeros of the 32-bit value, so larger resolutions get smaller indices:
		// 1024 gives 21 and 256 gives 23. Anything below 256, including 0 (which gives 32), lands
		// at 24 or more and is out of range, and a non-power of two such as 1500 shares the level
		// of 1024.
		return Integer.numberOfLeadingZeros(resolution);
	}

	/**
	 * Index-only insert: files the id under its box in the tree for its resolution level without
	 * touching the cache, and throws for any resolution below 256.
	 */
	protected void addRegionToIndex(int regionId, Rectangle box, int regionResolution) {
		int res = resolutionToRes(regionResolution);
		if (res >= indexes.length)
			throw new RuntimeException("unsupported resolution: " + regionResolution + " -> " + res);

		SpatialIndex spatialIndex = indexes[res];

		spatialIndex.add(box, regionId);
	}

	/**
	 * Caches the region, then indexes it under the box from (left, top) to (left + width, top +
	 * height) at its own resolution.
	 */
	protected void addRegionToIndex(Region r) {
		int id = r.getId();
		// a region cached again replaces its old copy
		cache.put(id, r);
		float l = r.getBoxLeft();
		float b = r.getBoxTop();
		
		float h = r.getBoxWidth()+l;
		float w = r.getBoxHeight()+b;

		int regionResolution = r.getResolution();

		
		Rectangle box = new Rectangle(l,b,h,w);

		addRegionToIndex(id, box, regionResolution);
	}
	
	/**
	 * Rebuilds the box and level from the same fields addRegionToIndex(Region) uses and removes
	 * that id and box pair from that level's tree; any cached copy stays in the cache.
	 */
	protected void deleteRegionFromIndex(Region r) {
		int id = r.getId();
		float l = r.getBoxLeft();
		float b = r.getBoxTop();
		
		float h = r.getBoxWidth()+l;
		float w = r.getBoxHeight()+b;

		int res = resolutionToRes(r.getResolution());
		
		if (res >= indexes.length)
			throw new RuntimeException("unsupported resolution: " + r.getResolution() + " -> " + res);
		Rectangle box = new Rectangle(l,b,h,w);
		indexes[res].delete(box, id);
	}

	/**
	 * Получить все регионы которые охватывает текущее положение.
	 * @param px
	 * @param py
	 * @throws G4ADatabaseException
	 */
	public List<Region> findSurroundingRegions(final int px, final int py) throws G4ADatabaseException {
		List<Region> regions = new ArrayList<Region>();

		// Scans every level, from index 0 (largest resolutions) to 23.
		for (int res = 0; res < INDEX_COUNT; ++res) {
			SpatialIndex spatialIndex = indexes[res];
			final List<Integer> result = new ArrayList<Integer>();
			// A distance limit of 0 restricts the search to boxes at the point itself; every
			// reported id is collected before any region is loaded.
			spatialIndex.nearest(new Point(px, py), value -> {
				result.add(value);
				return true;
			}, 0.0F);

			for (Integer integer : result) {
				Region r = getRegion(integer);
				// Ids that no longer load are skipped. A loaded region counts only if its
				// visibility at the point exceeds half its sample count, which means more than 5
				// for 10 or 11 samples.
				if (r != null) {
					VisibilityMap vm=VisibilityMap.fromRegionLandMap(r);
					if (vm.getVisibility(px, py)>r.getSamples()/2)
					regions.add(r);
				}
			}
		}
		
		
		// регион мира (id 1) добавляется всегда
		Region region = getRegion(1);
		LOG.info("trying to add world: %s", region);
		// The world region is appended last whatever its visibility, unless the scan already added
		// it (matched by equals).
		if (region != null && !regions.contains(region))
		{
			LOG.info("added world!");
			regions.add(region);
		}
		
		
		return regions;
	}

	/**
	 * Cache-first lookup; a database miss returns null and is not cached, so the next call asks
	 * the database again.
	 */
	private Region getRegion(Integer regionId) throws G4ADatabaseException {
		Region r = cache.get(regionId);
		if (r == null) {
			r = load(regionId);
			if (r == null)
				return null;
			cache.put(regionId, r);
		}
		return r;
	}

	/**
	 * Получить все регионы которые пересекаются, с границами участка карты
	 * @param box
	 * @param resolution
	 * @throws G4ADatabaseException
	 */
	public List<Region> findOverlappingRegions(Rectangle box, int resolution) throws G4ADatabaseException {
		// Clamped to index 23, so resolutions below 256 start at the last tree. The loop then
		// walks toward index 0, covering this resolution's level and every coarser one, but no
		// finer level.
		int from = resolutionToRes(resolution);
		if (from >= indexes.length) {
			from = indexes.length - 1;
		}

		List<Region> regions = new ArrayList<Region>();
		
		final long start = System.currentTimeMillis();
		
		// от уровня заданного разрешения вниз до нулевого
		for (int res = from; res >= 0; --res) {
			SpatialIndex spatialIndex = indexes[res];
			final List<Integer> result = new ArrayList<Integer>();
			spatialIndex.intersects(box, value -> {
				result.add(value);
				return true;
			});
			LOG.debug("query result at res %d: %d ids in %d ms", res, result.size(),
					(System.currentTimeMillis() - start));

			for (Integer integer : result) {
				Region r = getRegion(integer);
				if (r != null) {

					// The float box becomes an integer Rect by rounding its corner, width and
					// height: minX 10.6 and width 4.4 give x 11 and width 4.
					boolean anyOverlap = anyOverlap(r, new Rect(Math.round(box.minX), Math.round(box.minY), Math.round(box.width()), Math.round(box.height())));
					LOG.debug("at res %d, found region %s = %s, overlap=%b, %d ms.", res, r.getRegionId(),
							r.getName(), anyOverlap, (System.currentTimeMillis() - start));
					if (anyOverlap)
						regions.add(r);
				} else {
					// An id in the tree that does not load is logged and skipped rather than
					// treated as an error.
					LOG.warn("could not region %d, but it was in index!", integer);
				}
			}
		}

		return regions;
	}

	/**
	 * True for the world region, or when the query rectangle holds the region's whole bounding
	 * box. Otherwise it looks for a visibility sample above half the region's sample count inside
	 * the query, and it walks whichever grid belongs to the smaller of the two areas.
	 */
	private boolean anyOverlap(Region r, Rect other) {
		if (r.getRegionId().equals(Region.WORLD_ID))
			return true;
		
		Rect rect = r.getBoundingBox();
		if (other.contains(rect, Coordinates.WORLD_WIDTH, Coordinates.WORLD_HEIGHT))
			return true;
		VisibilityMap vm = VisibilityMap.fromRegionLandMap(r);
		
		int vmres = vm.getResolution();
		int m = r.getSamples();
		int min=m/2;
		
		// Идет перебор по окну проверяемой области
		if (other.getSize() > rect.getSize()) {
			// moving from rect size onto smaller region
			CartesianMap cartesianMap = vm.getMap();
			
			// Query larger than the region: walk the region's own map cells, every second row and
			// column, mapping cell (x, p) to the world point (vm.getX() + x * vmres, vm.getY() + p
			// * vmres).
			int w = vm.getMapWidth();
			int h = vm.getMapHeight();
			// начало отсчета точек данных для карты видимости
			int px = vm.getX();
			int py = vm.getY();
			// перебор с шагом 2
			for (int p = 0; p < h; p+=2) {
				final int y = py + p * vmres;
				for (int x = 0; x < w; x += 2) {
					// точка входит в проверяемый прямоугольник
					// и видна на карте
					if (other.contains(px + x * vmres, y, Coordinates.WORLD_WIDTH, Coordinates.WORLD_HEIGHT) && cartesianMap.get(x, p) > min)
						return true;
				}
			}

		} else {
			// moving from smaller map region into rect
			// grid-align x/y sample coordinates thru resolution
			int rxi = other.getX() & -vmres;
			int rxa = other.getRight();
			int ryi = other.getY() & -vmres;
			int rya = other.getBottom();
			// Query no larger than the region: walk it in world coordinates, stepping vmres, with
			// inclusive right and bottom edges. rxi and ryi round the left and top down to a
			// multiple of vmres (1000 with vmres 64 gives 960), which lines up with the grid only
			// when vmres is a power of two.
			for (int y = ryi; y <= rya; y+=vmres) {
				for (int x = rxi; x <= rxa; x+=vmres) {
					if (vm.getVisibility(x, y)>min)
						return true;
				}
			}
		}
		// No sampled point inside the query exceeded min.
		return false;
	}
	
	
	

	public G4ADatabase<Region> getRegionDatabase() {
		return regionDbase;
	}

	/**
	 * Database read by internal id; a found region gets its checksum recomputed before it is
	 * returned, and a missing one returns null.
	 */
	protected Region load(Integer regionId) throws G4ADatabaseException {
		Region r = regionDbase.load(regionId);
		if (r != null) {
			r.updateChecksum();
		}
		return r;
	}

	/**
	 * Load region by external id.
	 * @param entityId
	 * @throws G4ADatabaseException
	 */
	public Region load(EntityId entityId) throws G4ADatabaseException {
		// Looks up by the entityId and entityType pair, without the cache and without
		// updateChecksum; querySingle decides the outcome for zero or several matches.
		G4AQuery<Region> query = regionDbase.newQuery();
		query.addFilter("entityId", entityId.getEntityId());
		query.addFilter("entityType", entityId.getEntityType());
		return query.querySingle();
	}

	protected void logStats() {

		LOG.info("indexed regions:");
		for (int res = 0; res < INDEX_COUNT; ++res) {
			SpatialIndex si = indexes[res];
			LOG.info("res %d: regions=%d", res, si.size());
		}

	}

	public static int getMinResolution(Rectangle r) {
		// Takes the shorter box side, truncates it to int, rounds it down to a power of two and
		// divides by 64: sides 5000 by 3000 give 2048 >> 6 = 32, and a shorter side under 64 gives
		// 0.
		return Integer.highestOneBit((int) Math.min(r.maxX - r.minX, r.maxY - r.minY)) >> RESOLUTION_SPAN;
	}

}
