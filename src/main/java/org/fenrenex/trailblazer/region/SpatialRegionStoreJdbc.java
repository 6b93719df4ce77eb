/*
 * Builds a region store over an SQLite database. The constructor reads every region row that has a
 * land map, indexes each by id, box and resolution without caching it, and logs the counts. Only
 * after that does it connect the region database used for later full loads and queries.
 */
package org.fenrenex.trailblazer.region;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.fenrenex.database.G4ADatabaseException;
import org.fenrenex.database.G4AQuery;
import org.fenrenex.database.dialect.SQLiteDialect;
import org.fenrenex.database.jdbc.JdbcDatabaseFactory;
import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.spatialindex.Rectangle;
import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteDataSource;

/**
 * Хранилище регионов на базе SQLite (JDBC).
 */
public class SpatialRegionStoreJdbc extends SpatialRegionStore {

	/**
	 * A useful logger reference.
	 */
	private static final G4ALogger LOG = G4ALogger.getLogger(SpatialRegionStoreJdbc.class, LogLevel.INFO);

	private static DataSource createSqliteDataSource(String file) throws G4ADatabaseException {
		try {
			// Loads the SQLite JDBC driver class by name before building the data source; a
			// failure to find or instantiate it surfaces as G4ADatabaseException.
			Class.forName("org.sqlite.JDBC").newInstance();

			SQLiteDataSource sqliteDataSource = new SQLiteDataSource();
			sqliteDataSource.setUrl("jdbc:sqlite:" + file);
			SQLiteConfig sqLiteConfig = new SQLiteConfig();
			// A locked database is waited on for up to 60000 ms before an operation fails.
			sqLiteConfig.setBusyTimeout(60000);
			sqliteDataSource.setConfig(sqLiteConfig);
			return sqliteDataSource;
		} catch (ClassNotFoundException e) {
			throw new G4ADatabaseException(e);
		} catch (IllegalAccessException e) {
			throw new G4ADatabaseException(e);
		} catch (InstantiationException e) {
			throw new G4ADatabaseException(e);
		}

	}

	public SpatialRegionStoreJdbc(String file, int cacheSize) throws G4ADatabaseException {
		this(createSqliteDataSource(file), cacheSize);
	}

	public SpatialRegionStoreJdbc(DataSource dataSource, int cacheSize) throws G4ADatabaseException {
		super(cacheSize);

		long start = System.currentTimeMillis();
		int c = 0;
		try {
			// Fetches only the columns the index needs; full records are loaded later through
			// getRegion.
			PreparedStatement st = dataSource.getConnection().prepareStatement(
					"SELECT id,boxLeft,boxTop,boxWidth,boxHeight,resolution FROM Region WHERE landMap IS NOT NULL");
			ResultSet resultSet = st.executeQuery();
			while (resultSet.next()) {
				int id = resultSet.getInt(1);

				int x = resultSet.getInt(2);
				int y = resultSet.getInt(3);
				int w = resultSet.getInt(4);
				int h = resultSet.getInt(5);

				int resolution = resultSet.getInt(6);

				// Box from (x, y) to (x + w, y + h). A row with a resolution below 256 makes
				// addRegionToIndex throw a RuntimeException, which is not wrapped here and aborts
				// construction.
				addRegionToIndex(id, new Rectangle(x, y, (float) x + w, (float) y + h), resolution);
				c++;
			}

		} catch (SQLException e) {
			throw new G4ADatabaseException(e);
		}

		long end = System.currentTimeMillis();
		long delta = end - start;
		LOG.info("indexed %d regions in %d ms", c, delta);

		logStats();

		// Set last, so region loads through getRegion or load work only once indexing has
		// finished.
		initDatabase(new JdbcDatabaseFactory(new SQLiteDialect(), dataSource));
	}

	public G4AQuery<Region> newQuery() {
		return getRegionDatabase().newQuery();
	}

}
