/*
 * Runs the shared person test on a SQLite file, and supplies the SQLite factory helper that other
 * tests in the package import.
 */
package org.fenrenex.database;

import java.io.File;

import org.fenrenex.database.dialect.SQLiteDialect;
import org.fenrenex.database.jdbc.JdbcDatabaseFactory;
import org.fenrenex.database.test.AbstractPersonTest;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sqlite.SQLiteDataSource;

public class SQLitePersonTest extends AbstractPersonTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Each call builds a new data source and factory on the given file, so separate calls on one
	 * file share the stored data.
	 */
	static JdbcDatabaseFactory sqliteFactory(File file) throws G4ADatabaseException {
		SQLiteDataSource dataSource = new SQLiteDataSource();
		dataSource.setUrl("jdbc:sqlite:" + file);
		return new JdbcDatabaseFactory(new SQLiteDialect(), dataSource);
	}

	@Override
	protected G4ADatabaseFactory createFactory() throws G4ADatabaseException {
		// A file in the rule's per-test folder, so each run starts without tables.
		return sqliteFactory(new File(folder.getRoot(), "person.db"));
	}

	@Test
	public void storesAndQueriesPersons() throws Exception {
		runPersonTest();
	}
}
