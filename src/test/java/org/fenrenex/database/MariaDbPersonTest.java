/*
 * Runs the shared person test against a MariaDB server. Connection settings come from system
 * properties with local defaults, and the test's tables are dropped first so each run starts
 * empty.
 */
package org.fenrenex.database;

import java.sql.Connection;

import org.fenrenex.database.dialect.MysqlDialect;
import org.fenrenex.database.jdbc.JdbcDatabaseFactory;
import org.fenrenex.database.test.AbstractPersonTest;
import org.junit.Test;
import org.mariadb.jdbc.MariaDbDataSource;

/**
 * Runs against a MariaDB server; .ci/run starts one and creates this database and user. The
 * settings trailblazer.mariadb.url, .user and .password point the test elsewhere.
 */
public class MariaDbPersonTest extends AbstractPersonTest {

	@Override
	protected G4ADatabaseFactory createFactory() throws G4ADatabaseException {
		try {
			// Each property falls back to its local default when it is not set.
			MariaDbDataSource dataSource = new MariaDbDataSource(System.getProperty("trailblazer.mariadb.url", "jdbc:mariadb://localhost:3306/trailblazer_test"));
			dataSource.setUser(System.getProperty("trailblazer.mariadb.user", "trailblazer"));
			dataSource.setPassword(System.getProperty("trailblazer.mariadb.password", "trailblazer"));
			// try-with-resources closes the connection used for the drop before the factory opens
			// its own.
			try (Connection connection = dataSource.getConnection()) {
				// Removes Person and the tables named TableMetaInfo and Sequence, so rows and
				// recorded table versions from an earlier run are gone.
				connection.createStatement().execute("DROP TABLE IF EXISTS Person, TableMetaInfo, Sequence");
			}
			return new JdbcDatabaseFactory(new MysqlDialect(true), dataSource);
		} catch (java.sql.SQLException e) {
			throw new G4ADatabaseException(e);
		}
	}

	@Test
	public void storesAndQueriesPersons() throws Exception {
		runPersonTest();
	}
}
