/*
 * Gives access to regions and their areas stored in an SQLite file through the G4A database layer.
 * Lookups filter on entity id, name, bounding-box columns or a non-null land map; the point lookup
 * also drops regions whose land map marks the point as mostly unseen. findSmallestRegion builds on
 * the point lookup, and batchSaveRegions splits large saves into transactions through transaction,
 * which nests the area database's transaction inside the region database's when both are open.
 */
package org.fenrenex.trailblazer.region;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.fenrenex.database.G4ADatabase;
import org.fenrenex.database.G4ADatabaseException;
import org.fenrenex.database.G4ADatabaseFactory;
import org.fenrenex.database.G4AQuery;
import org.fenrenex.database.G4ATransaction;
import org.fenrenex.database.dialect.SQLiteDialect;
import org.fenrenex.database.jdbc.JdbcDatabaseFactory;
import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.geometry.Rect;
import org.fenrenex.trailblazer.visibility.VisibilityMap;
import org.fenrenex.util.Callback;
import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteDataSource;

public class RegionStore {

    /**
     * Upper bound on regions saved inside one transaction by batchSaveRegions.
     */
    private final static int MAX_BATCH_SIZE = 500;

    private G4ALogger LOG = G4ALogger.getLogger(RegionStore.class, LogLevel.INFO);

    private G4ADatabase<Region> dbase;

    private G4ADatabase<RegionArea> areaDatabase;

    /**
     * brokenDriver switches both the driver class and the URL protocol to the SQLDroid variant;
     * otherwise the standard SQLite JDBC driver is used. Instantiating the driver class by name
     * registers it before the data source opens the file.
     */
    public RegionStore(String file, boolean brokenDriver) throws G4ADatabaseException {
        String javadriver = brokenDriver ? "org.sqldroid.SQLDroidDriver" : "org.sqlite.JDBC";
        String protocol = brokenDriver ? "sqldroid" : "sqlite";
        try {
            Class.forName(javadriver).newInstance();
            SQLiteDataSource dataSource = new SQLiteDataSource();
            dataSource.setUrl("jdbc:" + protocol + ":" + file);

            SQLiteConfig config = new SQLiteConfig();
            // SQLite busy timeout in milliseconds: a locked database is retried for up to 60
            // seconds before an operation fails.
            config.setBusyTimeout(60000);
            dataSource.setConfig(config);

            SQLiteDialect dialect = new SQLiteDialect();
            G4ADatabaseFactory factory = new JdbcDatabaseFactory(dialect, dataSource);
            this.dbase = factory.getDatabase(Region.class);
            this.areaDatabase = factory.getDatabase(RegionArea.class);
        } catch (ClassNotFoundException e) {
            throw new G4ADatabaseException(e);
        } catch (IllegalAccessException e) {
            throw new G4ADatabaseException(e);
        } catch (InstantiationException e) {
            throw new G4ADatabaseException(e);
        }
    }

    /**
     * Opens only the region database; areaDatabase stays null, and transaction checks for that.
     */
    public RegionStore(G4ADatabaseFactory factory) throws G4ADatabaseException {
        this.dbase = factory.getDatabase(Region.class);
    }

    public RegionStore(String file) throws G4ADatabaseException {
        this(file, false);
    }

    public Region load(EntityId regionId) throws G4ADatabaseException {
        G4AQuery<Region> query = dbase.newQuery();
        query.addFilter("entityId", regionId.getEntityId());
        query.addFilter("entityType", regionId.getEntityType());
        return query.querySingle();
    }

    /**
     * A spec that starts with a digit or contains a colon is parsed as an EntityId and loaded; any
     * other spec matches the name column exactly. spec must be non-empty, since charAt(0) throws
     * on an empty string.
     */
    public Collection<Region> findBySpec(String spec) throws G4ADatabaseException {
        if (Character.isDigit(spec.charAt(0)) || spec.contains(":")) {
            return Collections.singletonList(load(EntityId.parse(spec)));
        } else {
            G4AQuery<Region> query = newQuery();
            query.addFilter("name", spec);
            return query.query();

        }
    }

    public void save(Region region) throws G4ADatabaseException {
        dbase.save(region);
    }

    public G4AQuery<Region> newQuery() {
        return dbase.newQuery();
    }

    /**
     * A region counts as valid here when its landMap column is set.
     */
    public Collection<Region> findValidRegions() throws G4ADatabaseException {
        G4AQuery<Region> query = dbase.newQuery();
        query.addFilter("landMap", G4AQuery.Filter.NOT_NULL);
        return query.query();
    }

    public void processValidRegions(Callback<Region> callback) throws G4ADatabaseException {
        G4AQuery<Region> query = dbase.newQuery();
        query.addFilter("landMap", G4AQuery.Filter.NOT_NULL);
        query.query(callback);
    }

    /**
     * With both databases open, the caller's work runs inside an area transaction that itself runs
     * inside a region transaction.
     */
    public void transaction(G4ATransaction transaction) throws G4ADatabaseException {
        if (areaDatabase == null) {
            dbase.transaction(transaction);
        } else {
            dbase.transaction(() -> areaDatabase.transaction(transaction));
        }
    }

    public void deleteById(int regionKey) throws G4ADatabaseException {
        dbase.deleteByKey(regionKey);
    }

    public void delete(Region region) throws G4ADatabaseException {
        dbase.delete(region);
    }

    public Collection<RegionArea> getAreas(EntityId regionId) throws G4ADatabaseException {
        G4AQuery<RegionArea> query = areaDatabase.newQuery();
        query.addFilter("regionEntityId", regionId.getEntityId());
        query.addFilter("regionEntityType", regionId.getEntityType());
        return query.query();
    }

    public void saveArea(RegionArea area) throws G4ADatabaseException {
        areaDatabase.save(area);
    }

    /**
     * The box filters are inclusive, so a point on a box edge matches. A region is then kept only
     * when the land-map visibility at the point is above half its sample count: with 10 samples,
     * visibility 5 is dropped and 6 kept.
     */
    public List<Region> findSurroundingRegions(int x, int y) throws G4ADatabaseException {
        G4AQuery<Region> query = newQuery();
        query.addFilter("boxLeft", G4AQuery.Filter.SMALLER_EQUAL, x);
        query.addFilter("boxTop", G4AQuery.Filter.SMALLER_EQUAL, y);
        query.addFilter("boxRight", G4AQuery.Filter.GREATER_EQUAL, x);
        query.addFilter("boxBottom", G4AQuery.Filter.GREATER_EQUAL, y);
        query.addFilter("landMap", G4AQuery.Filter.NOT_NULL);
        LOG.info("finding region surrounding %d,%d, query=%s", x, y, query);
        // Copies into an ArrayList so the iterator below can remove entries.
        List<Region> result = new ArrayList<Region>(query.query());
        Iterator<Region> iterator = result.iterator();
        while (iterator.hasNext()) {
            Region region = iterator.next();
            VisibilityMap v = VisibilityMap.fromRegionLandMap(region);
            int pv = v.getVisibility(x, y);
            if (pv <= region.getSamples() / 2) {
                // Luogo probabilmente nel mezzo al mare
                iterator.remove();
            }
        }
        return result;
    }

    /**
     * Returns every region with a land map whose box overlaps the viewport, edges included, with
     * no visibility filtering.
     */
    public List<Region> findSurroundingRegions(Rect viewport) throws G4ADatabaseException {
        G4AQuery<Region> query = newQuery();
        LOG.info("finding region surrounding %s", viewport);
        query.addFilter("landMap", G4AQuery.Filter.NOT_NULL);
        query.addFilter("boxLeft", G4AQuery.Filter.SMALLER_EQUAL, viewport.getRight());
        query.addFilter("boxTop", G4AQuery.Filter.SMALLER_EQUAL, viewport.getBottom());
        query.addFilter("boxRight", G4AQuery.Filter.GREATER_EQUAL, viewport.getX());
        query.addFilter("boxBottom", G4AQuery.Filter.GREATER_EQUAL, viewport.getY());
        return new ArrayList<Region>(query.query());
    }

    /**
     * Uses strict less-than, so among equal box sizes the first region returned by the lookup
     * wins; returns null when no region survives the point lookup.
     */
    public Region findSmallestRegion(int x, int y) throws G4ADatabaseException {
        Region best = null;
        long bestSize = Long.MAX_VALUE;
        for (Region region : findSurroundingRegions(x, y)) {
            long size = region.getBoxSize();
            if (size < bestSize) {
                best = region;
                bestSize = size;
            }
        }
        return best;
    }

    /**
     * Deletes the region's areas one by one through the area database.
     */
    public void deleteAreas(EntityId regionId) throws G4ADatabaseException {
        for (RegionArea ra : getAreas(regionId)) {
            areaDatabase.delete(ra);
        }
    }

    /**
     * Consumes the list: each pass saves up to 500 regions in one transaction and removes them, so
     * the list must be mutable and is empty on return. An empty list runs no transaction.
     */
    public void batchSaveRegions(List<Region> regions) throws G4ADatabaseException {
        while (!regions.isEmpty()) {
            transaction(() -> {
                Iterator<Region> iterator = regions.iterator();
                int i = 0;
                // hasNext is tested before i++, and i runs from 0 to 499 before the bound stops
                // the loop, so a pass saves at most MAX_BATCH_SIZE regions.
                while (iterator.hasNext() && i++ < MAX_BATCH_SIZE) {
                    Region region = iterator.next();
                    save(region);
                    iterator.remove();
                }
            });
        }
    }

}
