/*
 * Runs the shared person test, and a single-table save and lookup, against an in-memory HSQLDB
 * database through the JDBC factory.
 */
package org.fenrenex.database;

import static org.junit.Assert.assertNotNull;

import org.fenrenex.database.dialect.HsqldbDialect;
import org.fenrenex.database.jdbc.JdbcDatabaseFactory;
import org.fenrenex.database.test.AbstractPersonTest;
import org.fenrenex.user.User;
import org.hsqldb.jdbc.JDBCDataSource;
import org.junit.Test;

public class HsqldbPersonTest extends AbstractPersonTest {

	@Override
	protected G4ADatabaseFactory createFactory() throws G4ADatabaseException {
		JDBCDataSource dataSource = new JDBCDataSource();
		// A named in-memory database, reached by every factory made here in the same JVM. SA is
		// HSQLDB's built-in admin user.
		dataSource.setUrl("jdbc:hsqldb:mem:person");
		dataSource.setUser("SA");
		return new JdbcDatabaseFactory(new HsqldbDialect(), dataSource);
	}

	@Test
	public void storesAndQueriesPersons() throws Exception {
		runPersonTest();
	}

	@Test
	public void createsATableWithAnIndex() throws Exception {
		// Saves one user, then finds it by displayName, on a table created for the User class.
		G4ADatabase<User> users = createFactory().getDatabase(User.class);
		users.save(new User("ann", "http://a/1.png"));
		assertNotNull(users.querySingle("displayName", "ann"));
	}
}
