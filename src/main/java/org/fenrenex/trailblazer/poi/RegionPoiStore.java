/*
 * Opens an SQLite file through the project's JDBC database layer as the store for RegionPoi rows.
 * load looks up one row by region entity id and type, and save, newQuery and transaction pass
 * straight to the database. batchSaveRegionPois writes a list in transactions of at most
 * MAX_BATCH_SIZE rows.
 */
package org.fenrenex.trailblazer.poi;

import java.util.Iterator;
import java.util.List;

import org.fenrenex.database.G4ADatabase;
import org.fenrenex.database.G4ADatabaseException;
import org.fenrenex.database.G4AQuery;
import org.fenrenex.database.G4ATransaction;
import org.fenrenex.database.dialect.SQLiteDialect;
import org.fenrenex.database.jdbc.JdbcDatabaseFactory;
import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.region.EntityId;
import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteDataSource;

public class RegionPoiStore {
	
	private static final int MAX_BATCH_SIZE = 50;

	private G4ALogger LOG = G4ALogger.getLogger(RegionPoiStore.class, LogLevel.INFO);
	
	private G4ADatabase<RegionPoi> dbase;

	public RegionPoiStore(String file) throws G4ADatabaseException {
		this(file, false);
	}
	
	public RegionPoiStore(String file, boolean create) throws G4ADatabaseException {
		try {	
			LOG.info("opening dbase file %s", file);
			// Driver loading works as in PoiStore: each reflection failure is rethrown as
			// G4ADatabaseException.
			Class.forName("org.sqlite.JDBC").newInstance();
			SQLiteDataSource ds = new SQLiteDataSource();
			ds.setUrl("jdbc:sqlite:" + file);
			final SQLiteConfig config = new SQLiteConfig();
			config.setBusyTimeout(60000);
			ds.setConfig(config);
			dbase = new JdbcDatabaseFactory(new SQLiteDialect(), ds).getDatabase(RegionPoi.class);	
		} catch (ClassNotFoundException e) {
			throw new G4ADatabaseException(e);
		} catch (IllegalAccessException e) {
			throw new G4ADatabaseException(e);
		} catch (InstantiationException e) {
			throw new G4ADatabaseException(e);
		}
	}

	public RegionPoi load(EntityId id) throws G4ADatabaseException {
		G4AQuery<RegionPoi> query = dbase.newQuery();
		// The column names match the fields RegionPoi copies from the region's EntityId when it is
		// constructed.
		query.addFilter("regionEntityId", id.getEntityId());
		query.addFilter("regionEntityType", id.getEntityType());
		return query.querySingle();
	}

	public void save(RegionPoi poi) throws G4ADatabaseException {
		dbase.save(poi);
	}

	public G4AQuery<RegionPoi> newQuery() {
		return dbase.newQuery();
	}
	public void transaction(G4ATransaction t) throws G4ADatabaseException {
		dbase.transaction(t);
	}

	/**
	 * Empties the passed list, which must be modifiable, in chunks of up to MAX_BATCH_SIZE. For
	 * example, 120 rows are written in transactions of 50, 50 and 20, and the list is empty on
	 * return.
	 */
	public void batchSaveRegionPois(List<RegionPoi> pois) throws G4ADatabaseException {
		LOG.info("writing %d regionPoi objects", pois.size());
		while (!pois.isEmpty()) {
			transaction(() -> {
				int n = 0;
				for (Iterator<RegionPoi> i = pois.iterator(); i.hasNext();) {
					save(i.next());
					i.remove();
					n++;
					if (n >= MAX_BATCH_SIZE) {
						break;
					}
				}
			});
		}
	}

}
