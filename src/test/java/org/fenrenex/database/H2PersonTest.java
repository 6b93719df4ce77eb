/*
 * Runs the shared person test, and a single-table save and lookup, against an in-memory H2
 * database through the JDBC factory.
 */
package org.fenrenex.database;

import static org.junit.Assert.assertNotNull;

import org.fenrenex.database.dialect.H2Dialect;
import org.fenrenex.database.jdbc.JdbcDatabaseFactory;
import org.fenrenex.database.test.AbstractPersonTest;
import org.fenrenex.user.User;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;

public class H2PersonTest extends AbstractPersonTest {

	@Override
	protected G4ADatabaseFactory createFactory() throws G4ADatabaseException {
		JdbcDataSource dataSource = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes.
		// Factories made later in the same JVM, such as the one in the index test, therefore reach
		// the same data.
		dataSource.setURL("jdbc:h2:mem:person;DB_CLOSE_DELAY=-1");
		return new JdbcDatabaseFactory(new H2Dialect(), dataSource);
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
