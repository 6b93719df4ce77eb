/*
 * Runs the shared person test under Robolectric against the Android SQLite factory, keeping the
 * database file in a temporary folder.
 */
package org.fenrenex.android.dbase;

import java.io.File;

import org.fenrenex.database.G4ADatabaseException;
import org.fenrenex.database.G4ADatabaseFactory;
import org.fenrenex.database.test.AbstractPersonTest;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidSQLitePersonTest extends AbstractPersonTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Override
	protected G4ADatabaseFactory createFactory() throws G4ADatabaseException {
		// The rule gives each test a new folder, so every run opens a file with no tables yet.
		return new AndroidSQLiteDatabaseFactory(new File(folder.getRoot(), "person.db"));
	}

	@Test
	public void storesAndQueriesPersons() throws Exception {
		runPersonTest();
	}
}
