package org.fenrenex.database;

import org.fenrenex.database.dialect.HsqldbDialect;
import org.fenrenex.database.jdbc.JdbcDatabaseFactory;
import org.fenrenex.database.test.AbstractPersonTest;
import org.hsqldb.jdbc.JDBCDataSource;
import org.junit.Test;

public class HsqldbPersonTest extends AbstractPersonTest {

	@Override
	protected G4ADatabaseFactory createFactory() throws G4ADatabaseException {
		JDBCDataSource dataSource = new JDBCDataSource();
		dataSource.setUrl("jdbc:hsqldb:mem:person");
		dataSource.setUser("SA");
		return new JdbcDatabaseFactory(new HsqldbDialect(), dataSource);
	}

	@Test
	public void storesAndQueriesPersons() throws Exception {
		runPersonTest();
	}
}
