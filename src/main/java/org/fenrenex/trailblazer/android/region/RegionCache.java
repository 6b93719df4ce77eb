/*
 * Keeps downloaded regions in a SQLite file in the given directory, together with an in-memory
 * spatial index run by the superclass. Construction opens the database and fills the index from it
 * on a separate thread. Database errors lead to resetCache, which deletes the file, opens a fresh
 * one and empties the index, and turns off database use if that also fails. Location lookups
 * decode x and y from a location code, and findSmallestRegion picks the hit with the least box
 * size. cacheRegions inserts or replaces regions in both the index and the database.
 */
package org.fenrenex.trailblazer.android.region;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.fenrenex.android.dbase.AndroidSQLiteDatabaseFactory;
import org.fenrenex.database.G4ADatabase;
import org.fenrenex.database.G4ADatabaseException;
import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.geometry.Coordinates;
import org.fenrenex.trailblazer.region.EntityId;
import org.fenrenex.trailblazer.region.Region;
import org.fenrenex.trailblazer.region.SpatialRegionStore;
import org.fenrenex.trailblazer.spatialindex.Rectangle;

public class RegionCache extends SpatialRegionStore {

    private static final G4ALogger LOG = G4ALogger.getLogger(
            RegionCache.class, LogLevel.INFO
    );

    private static final String REGION_CACHE_DBASE = "regioncache.sqlite";

    private static final int MEMORY_CACHE_SIZE = 1000;

    private File dbaseFile;

    /**
     * Replaced by every init; resetCache closes the current one before deleting its file.
     */
    private AndroidSQLiteDatabaseFactory factory;

    // false when the database could not be (re)initialized;
    // database loads and saves are then skipped and only the in-memory index is used
    private boolean dbaseEnabled;

    /**
     * An existing file that cannot be opened is thrown away through resetCache instead of failing
     * construction, so dbaseEnabled always ends up set.
     */
    public RegionCache(File dir) {
        super(MEMORY_CACHE_SIZE);
        dbaseFile = new File(dir, REGION_CACHE_DBASE);
        LOG.info("initializing RegionCache");
        try {
            init();
            dbaseEnabled = true;
        } catch (G4ADatabaseException e) {
            LOG.warn("could not initialize existing cache, resetting it", e);
            resetCache();
        }
    }

    /**
     * initDatabase runs on the calling thread, but the index load runs on its own thread, so the
     * constructor returns before the index is filled.
     */
    private void init() throws G4ADatabaseException {
        factory = new AndroidSQLiteDatabaseFactory(dbaseFile);
        initDatabase(factory);
        LOG.info("loading index from sqlite database %s", dbaseFile);
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    loadIndex(factory.getSQLiteDatabase());
                } catch (G4ADatabaseException e) {
                    LOG.warn("could not load index, resetting dbase", e);
                    // A load failure resets the cache from the loader thread itself.
                    resetCache();
                }
            }
        };
        thread.start();
    }

    private synchronized void loadIndex(SQLiteDatabase database) throws G4ADatabaseException {
        try {
            long start = System.currentTimeMillis();

            int count = 0;
            Cursor cursor = null;
            try {
                // Rows with a null landMap are left out of the index.
                cursor = database.rawQuery("SELECT id,entityId,entityType,boxLeft,boxTop,boxWidth,boxHeight,resolution FROM Region WHERE landMap IS NOT NULL", new String[0]);
                while (cursor.moveToNext()) {
                    int index = 0;
                    int rowId = cursor.getInt(index++);
                    long entityId = cursor.getLong(index++);
                    int entityType = cursor.getInt(index++);
                    int boxLeft = cursor.getInt(index++);
                    int boxTop = cursor.getInt(index++);
                    int boxWidth = cursor.getInt(index++);
                    int boxHeight = cursor.getInt(index++);
                    int resolution = cursor.getInt(index++);
                    // Rectangle takes corner coordinates, so right and bottom are left plus width
                    // and top plus height, summed as float: left 100, width 50 gives right 150.0.
                    Rectangle boundingBox = new Rectangle(boxLeft, boxTop, (float) boxLeft + boxWidth, (float) boxTop + boxHeight);
                    addRegionToIndex(rowId, boundingBox, resolution);
                    count++;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            long duration = System.currentTimeMillis() - start;
            LOG.info("indexed %d regions in %d ms", count, duration);
            if (LOG.isDebugEnabled()) {
                logStats();
            }
        } catch (SQLiteException e) {
            // Wrapping SQLiteException gives callers a single checked type, and in the loader
            // thread that triggers resetCache.
            throw new G4ADatabaseException(e);
        }
    }

    /**
     * Order matters: the factory is closed before its file is deleted, and init then creates a new
     * file. The in-memory index is cleared afterwards whether or not init worked, so stale entries
     * never outlive the database.
     */
    public void resetCache() {
        if (factory != null) {
            factory.close();
        }
        if (dbaseFile != null && dbaseFile.exists()) {
            dbaseFile.delete();
        }
        try {
            init();
            dbaseEnabled = true;
        } catch (G4ADatabaseException e) {
            LOG.warn("COULD NOT RESET CACHE, DISABLING REGION CACHING!", e);
            dbaseEnabled = false;
        }
        clearIndex();
    }

    public synchronized void removeRegions(final List<Region> regions) {
        try {
            final G4ADatabase regionDatabase = getRegionDatabase();
            // Database deletes and index removals run inside one transaction callback; any failure
            // resets the whole cache.
            regionDatabase.transaction(() -> {
                for (Region region : regions) {
                    regionDatabase.delete(region);
                    deleteRegionFromIndex(region);
                }
            });
        } catch (G4ADatabaseException e) {
            LOG.warn("resetting cache after exception", e);
            resetCache();
        }
    }

    /**
     * Never returns null: on a database error it resets the cache and answers with an empty list.
     */
    public List<Region> findSurroundingRegions(long locCode) {
        try {
            int x = Coordinates.extractX(locCode);
            int y = Coordinates.extractY(locCode);
            return findSurroundingRegions(x, y);
        } catch (G4ADatabaseException e) {
            LOG.warn("error finding surrounding regions, resetting cache");
            resetCache();
            return Collections.emptyList();
        }
    }

    /**
     * A linear scan by getBoxSize. The strict comparison keeps the first of equal sizes, so sizes
     * 400, 100, 100 choose the second region. Returns null when nothing surrounds the location.
     */
    public Region findSmallestRegion(long locCode) {
        long bestSize = Long.MAX_VALUE;
        Region smallest = null;
        List<Region> regionList = findSurroundingRegions(locCode);
        for (Region region : regionList) {
            long size = region.getBoxSize();
            if (size < bestSize) {
                smallest = region;
                bestSize = size;
            }
        }
        return smallest;
    }

    /**
     * Existence is checked through load by entity id. load answers null while the database is
     * disabled, so then every region takes the new branch and goes only into the index.
     */
    public void cacheRegions(List<Region> regionList) {
        try {
            G4ADatabase<Region> db = getRegionDatabase();
            for (Region region : regionList) {
                Region cached = load(region.getRegionId());
                if (cached == null) {
                    // new
                    Integer rowId = region.getId();
                    region.setId(null);
                    if (dbaseEnabled) {
                        db.save(region, rowId);
                    }
                    addRegionToIndex(region);
                } else {
                    // existing version: replace
                    region.setId(cached.getId());
                    deleteRegionFromIndex(cached);
                    addRegionToIndex(region);
                    if (dbaseEnabled) {
                        db.save(region);
                    }
                }
            }
        } catch (G4ADatabaseException e) {
            LOG.warn("error caching regions, resetting cache", e);
            resetCache();
        }
    }

    @Override
    public Region load(EntityId entityId) throws G4ADatabaseException {
        if (!dbaseEnabled) {
            return null;
        }
        return super.load(entityId);
    }
}
