/*
 * Wraps an SQLite file, opened through the project's JDBC database layer, as the store for Poi
 * records. load finds one record by its entity id and type columns, while save, newQuery and
 * transaction pass straight to the database. batchSavePois writes a list as a series of
 * transactions.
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

public class PoiStore {
	
	private static final int MAX_BATCH_SIZE = 1000;

	private G4ALogger LOG = G4ALogger.getLogger(PoiStore.class, LogLevel.INFO);
	
	private G4ADatabase<Poi> dbase;

	public PoiStore(String file) throws G4ADatabaseException {
		try {	
			LOG.info("opening dbase file %s", file);
			// Loads the SQLite JDBC driver class by reflection; a missing class or a failed
			// instantiation is rethrown as G4ADatabaseException.
			Class.forName("org.sqlite.JDBC").newInstance();
			SQLiteDataSource ds = new SQLiteDataSource();
			ds.setUrl("jdbc:sqlite:" + file);
			final SQLiteConfig config = new SQLiteConfig();
			// A busy timeout of 60000 (milliseconds, in SQLite's terms) makes a connection wait
			// for a lock held elsewhere instead of failing at once.
			config.setBusyTimeout(60000);
			ds.setConfig(config);
			dbase = new JdbcDatabaseFactory(new SQLiteDialect(), ds).getDatabase(Poi.class);	
		} catch (ClassNotFoundException e) {
			throw new G4ADatabaseException(e);
		} catch (IllegalAccessException e) {
			throw new G4ADatabaseException(e);
		} catch (InstantiationException e) {
			throw new G4ADatabaseException(e);
		}
	}

	public Poi load(EntityId id) throws G4ADatabaseException {
		G4AQuery<Poi> query = dbase.newQuery();
		// The filters name the entityId and entityType columns, matching the two parts of
		// EntityId.
		query.addFilter("entityId", id.getEntityId());
		query.addFilter("entityType", id.getEntityType());
		return query.querySingle();
	}

	public void save(Poi poi) throws G4ADatabaseException {
		dbase.save(poi);
	}

	public G4AQuery<Poi> newQuery() {
		return dbase.newQuery();
	}
	public void transaction(G4ATransaction t) throws G4ADatabaseException {
		dbase.transaction(t);
	}

	/**
	 * Drains the caller's list, which must therefore be modifiable: each transaction saves and
	 * removes up to MAX_BATCH_SIZE entries. For example, 2500 POIs take transactions of 1000, 1000
	 * and 500, and the list is empty on return.
	 */
	public void batchSavePois(List<Poi> pois) throws G4ADatabaseException {
		while (!pois.isEmpty()) {
			transaction(() -> {
				int n = 0;
				for (Iterator<Poi> i = pois.iterator(); i.hasNext();) {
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
