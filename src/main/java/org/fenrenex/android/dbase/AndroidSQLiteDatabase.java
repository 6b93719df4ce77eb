/*
 * Runs a table's SQL against an Android SQLiteDatabase taken from the owning
 * AndroidSQLiteDatabaseFactory, filling in the query and update hooks of SqlDatabase. Queries go
 * through rawQuery with every parameter turned into a string, and each row is read column by
 * column through getCursorObject into a Long, Double, byte[], String or null. Inserts and updates
 * compile a SQLiteStatement and bind typed parameters instead, while executeStatement hands the
 * raw parameter array to execSQL. Each SQLiteException is rethrown as G4ADatabaseException.
 */
package org.fenrenex.android.dbase;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.fenrenex.database.G4ADatabaseException;
import org.fenrenex.database.impl.SqlDatabase;
import org.fenrenex.database.impl.TableDescriptor;
import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.util.Callback;

public class AndroidSQLiteDatabase<T> extends SqlDatabase<T> {

	private static final G4ALogger LOG = G4ALogger.getLogger(
			AndroidSQLiteDatabase.class, LogLevel.WARN);

	public AndroidSQLiteDatabase(AndroidSQLiteDatabaseFactory sqlFactory,
			TableDescriptor table) {
		super(sqlFactory, table);
	}

	/**
	 * Casts back to the factory type the constructor requires; that factory holds one
	 * SQLiteDatabase field, so every table object it creates works on the same handle, and no
	 * method here closes it.
	 */
	private SQLiteDatabase getSQLiteDatabase() {
		AndroidSQLiteDatabaseFactory factory = (AndroidSQLiteDatabaseFactory) getSqlFactory();
		return factory.getSQLiteDatabase();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected <V> List<V> performRawValueQuery(String sql, List<Object> params)
			throws G4ADatabaseException {
		try {
			Cursor cursor = getSQLiteDatabase().rawQuery(sql,
					toStringArray(params));
			List<V> result = new ArrayList<V>();
			// Only column 0 of each row is read, so extra selected columns are ignored, and a
			// query with no rows gives an empty list.
			while (cursor.moveToNext()) {
				Object fieldValue = getCursorObject(cursor, 0);
				result.add((V) fieldValue);
			}
			cursor.close();
			return result;
		} catch (SQLiteException e) {
			throw new G4ADatabaseException(e);
		}
	}

	@Override
	protected List<Map<String, Object>> performRawQuery(String sql,
			List<Object> params) throws G4ADatabaseException {
		try {
			LOG.info("performRawQuery %s, %s", sql, params);
			Cursor cursor = getSQLiteDatabase().rawQuery(sql,
					toStringArray(params));
			int length = cursor.getColumnCount();
			List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
			while (cursor.moveToNext()) {
				// Sized so the default 0.75 load factor never forces a rehash: 3 columns ask for
				// capacity 6, which HashMap rounds to 8 with a threshold of 6, above the 3
				// entries.
				Map<String, Object> map = new HashMap<String, Object>(length * 2);
				for (int index = 0; index < length; index += 1) {
					Object fieldValue = getCursorObject(cursor, index);
					String fieldName = cursor.getColumnName(index);
					LOG.info("  result: %s=%s", fieldName, fieldValue);
					map.put(fieldName, fieldValue);
				}
				result.add(map);
			}
			cursor.close();
			return result;
		} catch (SQLiteException e) {
			throw new G4ADatabaseException(e);
		}
	}

	@Override
	protected void performRawQuery(String sql, List<Object> params,
			Callback<Map<String, Object>> callback) throws G4ADatabaseException {
		try {
			LOG.info("performRawQuery %s, %s", sql, params);
			Cursor cursor = getSQLiteDatabase().rawQuery(sql,
					toStringArray(params));
			int length = cursor.getColumnCount();
			while (cursor.moveToNext()) {
				Map<String, Object> map = new HashMap<String, Object>(length * 2);
				for (int index = 0; index < length; index += 1) {
					Object fieldValue = getCursorObject(cursor, index);
					String fieldName = cursor.getColumnName(index);
					LOG.info("  result: %s=%s", fieldName, fieldValue);
					map.put(fieldName, fieldValue);
				}
				// The first callback failure closes the cursor and ends the iteration, and rows
				// after it are not delivered.
				try {
					callback.callback(map);
				} catch (Exception e) {
					cursor.close();
					throw new G4ADatabaseException(e);
				}
			}
			cursor.close();
		} catch (SQLiteException e) {
			throw new G4ADatabaseException(e);
		}
	}

	private Object getCursorObject(Cursor cursor, int index)
			throws G4ADatabaseException {
		Object fieldValue;
		// Chooses by the stored type of this cell, not the declared column type, so under SQLite's
		// dynamic typing one column can give a Long in one row and a String in another.
		switch (cursor.getType(index)) {
		case Cursor.FIELD_TYPE_NULL:
			fieldValue = null;
			break;
		case Cursor.FIELD_TYPE_INTEGER:
			fieldValue = cursor.getLong(index);
			break;
		case Cursor.FIELD_TYPE_FLOAT:
			fieldValue = cursor.getDouble(index);
			break;
		case Cursor.FIELD_TYPE_BLOB:
			fieldValue = cursor.getBlob(index);
			break;
		case Cursor.FIELD_TYPE_STRING:
			fieldValue = cursor.getString(index);
			break;
		default:
			throw new G4ADatabaseException(
					"unknown field type " + cursor.getType(index));
		}
		return fieldValue;
	}

	@Override
	protected Object executeInsertAndReturnKey(String sql, List<Object> params)
			throws G4ADatabaseException {
		try {
			SQLiteStatement statement = getSQLiteDatabase().compileStatement(
					sql);
			bindParams(statement, params);
			// executeInsert returns the row id of the new row, boxed here as a Long, or -1 when no
			// row was inserted.
			long id = statement.executeInsert();
			statement.close();
			return id;
		} catch (SQLiteException e) {
			throw new G4ADatabaseException(e);
		}
	}

	@Override
	protected void executeStatement(String sql, List<Object> params)
			throws G4ADatabaseException {
		try {
			// The parameters reach execSQL unchanged, without the convertValueToDatabase step used
			// by the bound and rawQuery paths.
			getSQLiteDatabase().execSQL(sql, params.toArray());
		} catch (SQLiteException e) {
			throw new G4ADatabaseException(e);
		}
	}

	@Override
	protected int executeUpdate(String sql, List<Object> params)
			throws G4ADatabaseException {
		try {
			SQLiteStatement statement = getSQLiteDatabase().compileStatement(
					sql);
			bindParams(statement, params);
			// The result is the number of rows changed or deleted by the statement.
			int result = statement.executeUpdateDelete();
			LOG.debug("executing %s/%s => %d", statement, params, result);
			statement.close();
			return result;
		} catch (SQLiteException e) {
			throw new G4ADatabaseException(e);
		}
	}

	@Override
	protected void executeInsert(String sql, List<Object> params)
			throws G4ADatabaseException {
		// Shares the compiled-statement path and discards the generated key.
		executeInsertAndReturnKey(sql, params);
	}

	@Override
	protected void executeDelete(String sql, List<Object> params)
			throws G4ADatabaseException {
		// Deletes reuse the update path because executeUpdateDelete also counts deleted rows; the
		// count is dropped.
		executeUpdate(sql, params);
	}

	private void bindParams(SQLiteStatement statement, List<Object> params) {
		// SQLite parameter positions start at 1, so list index 0 fills the first placeholder, e.g.
		// ["x", 5L] binds position 1 to "x" and position 2 to 5.
		for (int i = 0; i < params.size(); i += 1) {
			bindParam(statement, i + 1, params.get(i));
		}
	}

	private void bindParam(SQLiteStatement statement, int position,
			Object objectValue) {
		// The conversion runs before the type tests, so they see the database form of the value;
		// anything that is not Long, Double or byte[] after it is bound as its toString() text.
		objectValue = convertValueToDatabase(objectValue);
		if (objectValue == null) {
			statement.bindNull(position);
		} else if (objectValue instanceof Long) {
			statement.bindLong(position, ((Long) objectValue).longValue());
		} else if (objectValue instanceof Double) {
			statement.bindDouble(position, ((Double) objectValue).doubleValue());
		} else if (objectValue instanceof byte[]) {
			statement.bindBlob(position, (byte[]) objectValue);
		} else {
			statement.bindString(position, objectValue.toString());
		}
	}

	private String[] toStringArray(List<Object> params) {
		String[] result = new String[params.size()];
		for (int i = 0; i < result.length; i += 1) {
			// A null parameter stays a null array element, which rawQuery binds as SQL NULL rather
			// than the text "null"; every other value becomes its converted toString() text.
			if (params.get(i) != null) {
				result[i] = convertValueToDatabase(params.get(i)).toString();
			}
		}
		return result;
	}
}
