/*
 * Opens one Android SQLite file and serves as the SqlDatabaseFactory for it, so every table object
 * it creates runs through the same SQLiteDatabase handle. The constructor opens the file before
 * calling init(), and that handle then backs executeSql, both transaction forms and close.
 * Transactions map onto the platform's begin, set-successful and end calls, and a call made while
 * one is open joins it instead of starting another.
 */
package org.fenrenex.android.dbase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;

import org.fenrenex.database.G4ACallableTransaction;
import org.fenrenex.database.G4ADatabase;
import org.fenrenex.database.G4ADatabaseException;
import org.fenrenex.database.G4ATransaction;
import org.fenrenex.database.dialect.SQLiteDialect;
import org.fenrenex.database.impl.SqlDatabaseFactory;
import org.fenrenex.database.impl.TableDescriptor;
import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;

public class AndroidSQLiteDatabaseFactory extends SqlDatabaseFactory {

	private static final G4ALogger LOG = G4ALogger.getLogger(
			AndroidSQLiteDatabaseFactory.class, LogLevel.INFO);

	private SQLiteDatabase database;

	public AndroidSQLiteDatabaseFactory(Context context, String name,
			boolean cached) throws G4ADatabaseException {
		// A cached database lives in the app cache directory as the name plus ".sqlite", e.g.
		// "notes" gives cacheDir/notes.sqlite; otherwise the platform's database path for the bare
		// name is used.
		this(cached ? new File(context.getCacheDir(), name + ".sqlite")
				: context.getDatabasePath(name));
	}

	public AndroidSQLiteDatabaseFactory(File file) throws G4ADatabaseException {
		super(new SQLiteDialect());
		try {
			// Creates any missing parent directories so a fresh folder can hold the file; the
			// return value of mkdirs is not checked.
			file.getParentFile().mkdirs();
			LOG.info("opening database %s", file);
			database = SQLiteDatabase.openOrCreateDatabase(file, null);
		} catch (SQLiteException e) {
			throw new G4ADatabaseException(e);
		}
		// init() runs only after the handle is assigned, so any SQL it issues through executeSql
		// finds an open database.
		init();
	}

	public SQLiteDatabase getSQLiteDatabase() {
		return database;
	}

	@Override
	protected G4ADatabase createDatabaseObject(TableDescriptor table) {
		return new AndroidSQLiteDatabase<Object>(this, table);
	}

	@Override
	protected void executeSql(String sql) throws G4ADatabaseException {
		database.execSQL(sql);
	}

	@Override
	public void transaction(G4ATransaction transaction)
			throws G4ADatabaseException {
		// Nesting is detected from the handle's own state, so the inner body gets no begin or end
		// of its own and commits or rolls back with the outer one.
		if (inTransaction()) {
			// nested call: run inside the enclosing transaction
			transaction.run();
			return;
		}
		// Any Throwable from the body skips setTransactionSuccessful, so endTransaction in finally
		// rolls the work back before the wrapped exception leaves.
		database.beginTransaction();
		try {
			transaction.run();
			database.setTransactionSuccessful();
		} catch (Throwable t) {
			throw new G4ADatabaseException(t);
		} finally {
			database.endTransaction();
		}
	}

	@Override
	public <V> V transaction(G4ACallableTransaction<V> transaction)
			throws G4ADatabaseException {
		if (inTransaction()) {
			// nested call: run inside the enclosing transaction
			return transaction.call();
		}
		database.beginTransaction();
		V result;
		try {
			result = transaction.call();
			database.setTransactionSuccessful();
		} catch (Throwable t) {
			throw new G4ADatabaseException(t);
		} finally {
			database.endTransaction();
		}
		// The result is returned only after endTransaction has committed.
		return result;
	}

	@Override
	public boolean inTransaction() {
		return database.inTransaction();
	}

	@Override
	public void close() {
		database.close();
	}

}
