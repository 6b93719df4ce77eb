/*
 * Tests the SQLite-backed database layer on a file in a fresh temporary folder for each test. It
 * covers table version upgrades and the refusal of older classes, id allocation across factories,
 * optimistic atomic updates with retry, the change events of the entity cache, filtered and
 * limited queries, and JNDI registration of a data source.
 */
package org.fenrenex.database;

import static org.fenrenex.database.SQLitePersonTest.sqliteFactory;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.fenrenex.database.entity.G4AEntity;
import org.fenrenex.database.entity.G4AEntityDatabase;
import org.fenrenex.database.jdbc.JdbcDatabaseFactory;
import org.fenrenex.database.test.Person;
import org.fenrenex.util.Versionable;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sqlite.SQLiteDataSource;

public class DatabaseJobsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File file;

	@Before
	public void setUp() {
		// A new file per test, so every test starts with an empty database.
		file = new File(folder.getRoot(), "jobs.db");
	}

	/**
	 * V1 and V3 hold two shapes of the same Item table, so one test can write with the old class
	 * and read with the new one.
	 */
	static class V1 {
		@Table(version = 1)
		public static class Item {
			Integer id;
			String name;
		}
	}

	static class V3 {
		@Table(version = 3)
		@G4AUpdate(version = 3, type = "sql", commands = "UPDATE `Item` SET `size` = `size` * 2")
		@G4AUpdate(version = 2, type = "sql", commands = { "ALTER TABLE `Item` ADD `size` INTEGER DEFAULT 0 NOT NULL", "UPDATE `Item` SET `size` = 7" })
		public static class Item {
			Integer id;
			String name;
			int size;
		}
	}

	@Test
	public void raisedTableVersionRunsItsUpdatesInOrder() throws Exception {
		V1.Item old = new V1.Item();
		old.name = "first";
		// Saving through the version 1 class records the table at version 1 in the file.
		sqliteFactory(file).getDatabase(V1.Item.class).save(old);

		// A fresh factory on the same file finds version 1 stored and version 3 declared, so the
		// updates run before the query.
		V3.Item upgraded = sqliteFactory(file).getDatabase(V3.Item.class).querySingle("name", "first");
		// The table starts at version 1. Version 2 adds size and sets it to 7, and version 3
		// doubles it, giving 14. That result needs the updates to run in ascending order, although
		// they are listed descending.
		assertEquals(14, upgraded.size);
		G4ADatabaseFactory older = sqliteFactory(file);
		// The file is now at version 3 and the class at 1. Asking twice on one factory checks that
		// the refusal holds on a repeated request too.
		for (int attempt = 0; attempt < 2; attempt++) {
			try {
				older.getDatabase(V1.Item.class);
				fail("a database newer than the class is refused, each time it is asked for");
			} catch (G4ADatabaseException expected) {
				assertTrue(expected.getMessage(), expected.getMessage().contains("newer"));
			}
		}
	}

	@Test
	public void nextFreeIdsAreUniqueAcrossBlocksAndFactories() throws Exception {
		// Two factories on one file draw ids for the same name, 250 each. Together they must give
		// 500 distinct values, and each factory's own ids must keep rising.
		G4ADatabase<Person> one = sqliteFactory(file).getDatabase(Person.class);
		G4ADatabase<Person> two = sqliteFactory(file).getDatabase(Person.class);
		Set<Long> ids = new HashSet<>();
		long last = -1;
		for (int i = 0; i < 250; i++) {
			long id = one.getNextFreeId("person");
			assertTrue(id > last);
			last = id;
			ids.add(id);
			ids.add(two.getNextFreeId("person"));
		}
		assertEquals(500, ids.size());
	}

	@Table(version = 1)
	public static class Account implements G4AEntity<Integer>, Versionable {
		Integer id;
		long version;
		long lastChange;
		int balance;
		/** Left null, which is stored and read back as false. */
		Boolean closed;

		public Integer getId() {
			return id;
		}

		public long getVersion() {
			return version;
		}

		public void setVersion(long version) {
			this.version = version;
		}

		public long getLastChange() {
			return lastChange;
		}

		public void setLastChange(long lastChange) {
			this.lastChange = lastChange;
		}
	}

	@Test
	public void atomicUpdateRetriesOnAVersionConflict() throws Exception {
		G4ADatabase<Account> accounts = sqliteFactory(file).getDatabase(Account.class);
		Account account = new Account();
		// save fills in the id that the updater and the loads below use.
		accounts.save(account);
		int[] attempts = { 0 };
		// On the first attempt the callback saves a concurrent copy with balance 100 and a raised
		// version, so that attempt conflicts. The second attempt starts again from the stored 100
		// and adds 5, giving 105 and two attempts in all.
		Account result = new G4AAtomicUpdater<Account>(accounts, 10, 100, false).updateAtomically(account.id, a -> {
			if (attempts[0]++ == 0) {
				Account concurrent = null;
				try {
					concurrent = accounts.load(a.id);
					concurrent.balance = 100;
					concurrent.version++;
					accounts.save(concurrent);
				} catch (G4ADatabaseException e) {
					// The lambda cannot throw the checked database exception, so it is wrapped in
					// a RuntimeException.
					throw new RuntimeException(e);
				}
			}
			a.balance += 5;
			return true;
		});
		assertEquals(2, attempts[0]);
		assertEquals(105, result.balance);
		assertEquals(105, accounts.load(account.id).balance);
		// The stored version must reflect both the concurrent save and the retried update.
		assertEquals(2, accounts.load(account.id).version);
	}

	/**
	 * Records each event as text, so event sequences can be compared as lists.
	 */
	static class Recorder implements G4AEntityDatabase.Listener<Account> {
		final List<String> events = new ArrayList<>();

		public void entityAdded(Account entity) {
			events.add("added " + entity.balance);
		}

		public void entityDeleted(Account entity) {
			events.add("deleted " + entity.id);
		}

		public void entityUpdated(Account oldEntity, Account newEntity) {
			events.add("updated " + oldEntity.balance + " " + newEntity.balance);
		}
	}

	@Test
	public void entityCacheFiresChangeEventsLocallyAndByPolling() throws Exception {
		G4ADatabaseFactory factory = sqliteFactory(file);
		// Two caches on one factory: the writer sees its own saves at once, and the reader sees
		// them only when it polls.
		G4AEntityDatabase<Integer, Account> writer = new G4AEntityDatabase<>(Account.class, factory);
		G4AEntityDatabase<Integer, Account> reader = new G4AEntityDatabase<>(Account.class, factory);
		Recorder written = new Recorder();
		Recorder read = new Recorder();
		writer.subscribe(written);
		reader.subscribe(read);

		Account account = new Account();
		account.balance = 1;
		writer.save(account);
		reader.updateAllEntities();
		assertEquals(1, reader.getSize());

		// A separately loaded copy, not the cached instance, so the writer compares the old
		// balance 1 with the new 2.
		Account copy = writer.getDatabase().load(account.id);
		// closed was never set, and it reads back as false rather than null.
		assertEquals(Boolean.FALSE, copy.closed);
		copy.balance = 2;
		writer.save(copy);
		reader.updateChangedEntities();

		// The cached instance is changed in place, so old and new are one object and the writer
		// reports "updated 3 3". The reader last saw 2, so it reports "updated 2 3".
		writer.getEntity(account.id).balance = 3;
		writer.save(writer.getEntity(account.id));
		reader.updateChangedEntities();

		// The delete goes through the stale copy, and both caches report it by the entity's id.
		writer.delete(copy);
		reader.updateChangedEntities();
		assertNull(reader.getEntity(account.id));

		assertEquals(List.of("added 1", "updated 1 2", "updated 3 3", "deleted " + account.id), written.events);
		assertEquals(List.of("added 1", "updated 1 2", "updated 2 3", "deleted " + account.id), read.events);
	}

	@Test
	public void queriesOutsideATransaction() throws Exception {
		G4ADatabase<Person> persons = sqliteFactory(file).getDatabase(Person.class);
		// Ages are 10 to 50, and only ages above 30 are male, so 40 and 50 are male.
		for (int age = 10; age <= 50; age += 10) {
			Person person = new Person("p" + age);
			person.setAge(age);
			person.setMale(age > 30);
			persons.save(person);
		}
		G4AQuery<Person> query = persons.newQuery();
		// Age above 15 and not male leaves 20 and 30. That is two matches by count, by keys and by
		// full query, and a limit of 1 cuts the result to one.
		query.addFilter("age", G4AQuery.Filter.GREATER, 15);
		query.addFilter("male", false);
		assertEquals(2, query.countMatches());
		assertEquals(2, query.queryKeys().size());
		assertEquals(2, query.query().size());
		query.setLimit(1);
		assertEquals(1, query.query().size());

		query = persons.newQuery();
		query.addFilter("name", "p40");
		// getField reads the age of the single match. increase adds 2 in the database, so 40
		// becomes 42.
		assertEquals(40, ((Number) query.getField("age")).intValue());
		query.increase("age", 2);
		assertEquals(42, persons.querySingle("name", "p40").getAge());
		// SMALLER_EQUAL with 10 matches the person aged 10.
		assertNotNull(persons.querySingle("age", G4AQuery.Filter.SMALLER_EQUAL, 10));
	}

	@Test
	public void jndiRegistrationBindsAndUnbindsADataSource() throws Exception {
		SQLiteDataSource dataSource = new SQLiteDataSource();
		dataSource.setUrl("jdbc:sqlite:" + file);
		// The lookup below shows the source bound at java:comp/env/jdbc/ plus the key. After it is
		// unregistered, the same lookup must throw NamingException.
		JdbcDatabaseFactory.registerJndiDataSource(dataSource, "trail");
		assertSame(dataSource, new InitialContext().lookup("java:comp/env/jdbc/trail"));
		JdbcDatabaseFactory.unregisterJdbcJndiKey("trail");
		try {
			new InitialContext().lookup("java:comp/env/jdbc/trail");
			fail();
		} catch (NamingException expected) {
		}
	}
}
