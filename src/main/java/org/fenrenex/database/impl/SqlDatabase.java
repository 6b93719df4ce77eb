/*
 * Maps one entity type to one SQL table, whose columns, primary key, name and class come from a
 * TableDescriptor. The constructor prebuilds the insert, keyed insert, update, delete and load
 * statements, and each of them goes through the factory's toQuery. Public operations open a
 * factory transaction when none is active and then run the matching do-method. That method
 * converts field values through convertValueToDatabase and hands SQL and parameters to the
 * abstract execute or performRaw methods that subclasses implement. Rows are turned back into
 * entities by reflection, with values passed through convertValueFromDatabase and the dialect, and
 * validated when the entity implements ObjectInputValidation.
 */
package org.fenrenex.database.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputValidation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.fenrenex.database.G4ACallableTransaction;
import org.fenrenex.database.G4ADatabase;
import org.fenrenex.database.G4ADatabaseException;
import org.fenrenex.database.G4AQuery;
import org.fenrenex.database.G4ATransaction;
import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.util.Callback;

public abstract class SqlDatabase<T> implements G4ADatabase<T> {
	
	private static final G4ALogger LOG = G4ALogger.getLogger(SqlDatabase.class, LogLevel.WARN);

	/**
	 * Shared source of transactions, generated ids, query rewriting (toQuery) and the dialect; the
	 * transaction state therefore lives in the factory and not in this object.
	 */
	private final SqlDatabaseFactory factory;

	private final TableDescriptor info;

	/**
	 * Insert statement without the key column (columns 1..n-1); the database generates the key and
	 * store reads it back.
	 */
	private final String storeStat;
	
	/**
	 * Insert statement covering every column including the key, used when the caller supplies the
	 * key.
	 */
	private final String storeWithKeyStat;

	/**
	 * Binds the non-key columns in column order, then the key value for the WHERE placeholder;
	 * update() builds its parameter list in that same order.
	 */
	private final String updateStat;

	private final String deleteStat;

	private final String loadStat;
	
	/**
	 * Used for document columns and long[] fields, both written as JSON strings.
	 */
	private Gson gson;

	/**
	 * info must be set before the create calls, because they read it through getTableDescriptor(),
	 * and factory must be set because toQuery delegates to it.
	 */
	public SqlDatabase(SqlDatabaseFactory factory, TableDescriptor info) {
		this.factory = factory;
		this.info = info;
		storeStat = createStoreStat();
		storeWithKeyStat = createStoreWithKeyStat();
		updateStat = createUpdateStat();
		deleteStat = createDeleteStat();
		loadStat = createLoadStat();
		final GsonBuilder builder = new GsonBuilder();
		
		// Validates deserialized objects that implement ObjectInputValidation
		builder.registerTypeAdapterFactory(new TypeAdapterFactory() {
			
			public <X> TypeAdapter<X> create(Gson gson, TypeToken<X> type) {
			    final TypeAdapter<X> delegate = gson.getDelegateAdapter(this, type);
			    return new TypeAdapter<X>() {

			      public void write(JsonWriter out, X value) throws IOException {
			        delegate.write(out, value);
			      }

			      // validateObject throws InvalidObjectException, an IOException, so an invalid
			      // nested object fails the read instead of being returned.
			      public X read(JsonReader reader) throws IOException {
			        X result = delegate.read(reader);
			        if (result instanceof ObjectInputValidation) {
			          ((ObjectInputValidation)result).validateObject();
			        }
			        return result;
			      }
			    };
			  }			
		});
		
		gson = builder.create();
	}

	/**
	 * Skips index 0 in both loops, so column 0 is the one left for the database to fill; for
	 * columns [id, name, age] in table person this yields INSERT INTO `person` (`name`,`age`)
	 * VALUES (?,?) before toQuery.
	 */
	private String createStoreStat() {
		final TableDescriptor info = getTableDescriptor();
		final List<ColumnDescriptor> fieldInfo = info.getColumns();
		final int n = fieldInfo.size();
		StringBuilder result = new StringBuilder();
		result.append("INSERT INTO `");
		result.append(info.getName());
		result.append("` (");
		for (int i = 1; i < n; i++) {
			// The comma goes before every column except the first one emitted, which is index 1
			// here and index 0 in the keyed insert.
			if (i > 1) {
				result.append(',');
			}
			final ColumnDescriptor fi = fieldInfo.get(i);
			result.append('`');
			result.append(fi.getName());
			result.append('`');
		}
		result.append(") VALUES (");
		for (int i = 1; i < n; i++) {
			if (i > 1) {
				result.append(',');
			}
			result.append('?');
		}
		result.append(")");
		return toQuery(result);
	}
	
	private String createStoreWithKeyStat() {
		final TableDescriptor info = getTableDescriptor();
		final List<ColumnDescriptor> fieldInfo = info.getColumns();
		final int n = fieldInfo.size();
		StringBuilder result = new StringBuilder();
		result.append("INSERT INTO `");
		result.append(info.getName());
		result.append("` (");
		for (int i = 0; i < n; i++) {
			if (i > 0) {
				result.append(',');
			}
			final ColumnDescriptor fi = fieldInfo.get(i);
			result.append('`');
			result.append(fi.getName());
			result.append('`');
		}
		result.append(") VALUES (");
		for (int i = 0; i < n; i++) {
			if (i > 0) {
				result.append(',');
			}
			result.append('?');
		}
		result.append(")");
		return toQuery(result);
	}

	/**
	 * For columns [id, name, age] this yields UPDATE `person` SET `name`=?,`age`=? WHERE `id`=?.
	 */
	private String createUpdateStat() {
		final TableDescriptor info = getTableDescriptor();
		final List<ColumnDescriptor> fieldInfo = info.getColumns();
		final int n = fieldInfo.size();
		StringBuilder result = new StringBuilder();
		result.append("UPDATE `");
		result.append(info.getName());
		result.append("` SET ");
		for (int i = 1; i < n; i++) {
			if (i > 1) {
				result.append(',');
			}
			final ColumnDescriptor fi = fieldInfo.get(i);
			result.append('`');
			result.append(fi.getName());
			result.append("`=?");
		}
		result.append(" WHERE `");
		result.append(info.getPrimaryKey().getName());
		result.append("`=?");
		return toQuery(result);
	}

	private String createDeleteStat() {
		final TableDescriptor info = getTableDescriptor();
		StringBuilder result = new StringBuilder();
		result.append("DELETE FROM `");
		result.append(info.getName());
		result.append("` WHERE `");
		result.append(info.getPrimaryKey().getName());
		result.append("`=?");
		return toQuery(result);
	}

	private String createLoadStat() {
		final TableDescriptor info = getTableDescriptor();
		StringBuilder result = new StringBuilder();
		result.append("SELECT * FROM `");
		result.append(info.getName());
		result.append("` WHERE `");
		result.append(info.getPrimaryKey().getName());
		result.append("`=?");
		return toQuery(result);
	}

	public TableDescriptor getTableDescriptor() {
		return info;
	}

	protected SqlDatabaseFactory getSqlFactory() {
		return factory;
	}
	
	public long getNextFreeId(String table) throws G4ADatabaseException {
		return factory.getNextFreeId(table);
	}
	
	/**
	 * Narrows the factory's long id to an int. For example, 2147483648 throws a RuntimeException,
	 * while 42 is logged to stderr and returned.
	 */
	@Override
	public int getNextFreeIdInt(String table) 
			throws G4ADatabaseException {
		long id = getNextFreeId(table);
		if (id > Integer.MAX_VALUE) {
			throw new RuntimeException("id space exhausted: " + id);
		}
		System.err.println("next free id in " + table + ": " + id);
		return (int) id;
	}

	public G4AQuery<T> newQuery() {
		return new SqlQuery<T>(this);
	}

	// ------------------ Low Level ------------------------
	
	protected List<T> queryForEntities(String query, List<Object> parameter) 
			throws G4ADatabaseException {
		List<Map<String, Object>> resultSet = query(query, parameter);
		List<T> result = new ArrayList<T>();
		for (Map<String, Object> row : resultSet) {
			result.add(entityFromRow(row));
		}
		return result;
	}

	protected void queryForEntities(String query, List<Object> parameter,
			final Callback<T> consumer) throws G4ADatabaseException {
		query(query, parameter, row -> consumer.callback(entityFromRow(row)));
	}

	/**
	 * Returns null for no rows and throws when more than one row matches, so callers can tell
	 * "missing" apart from "ambiguous".
	 */
	protected T queryForEntity(String query, List<Object> parameter)
			throws G4ADatabaseException {
		List<Map<String, Object>> resultSet = query(query, parameter);
		if (resultSet.isEmpty()) {
			return null;
		} else if (resultSet.size() > 1) {
			throw new G4ADatabaseException("expected single result, got " + resultSet);
		} else {
			return entityFromRow(resultSet.get(0));
		}
	}
	
	protected <V> List<V> queryForValues(String query, List<Object> parameter)
			throws G4ADatabaseException {
		// The query is rewritten by the factory before it runs, and it is wrapped in its own
		// transaction only when none is active, so it joins an enclosing transaction when there is
		// one.
		final String sqlQuery = toQuery(query);
		if (!inTransaction()) {
			return transaction(() -> performRawValueQuery(sqlQuery, parameter));
		}
		return performRawValueQuery(sqlQuery, parameter);
	}

    public Object queryForValue(String query, List<Object> parameter)
            throws G4ADatabaseException {
		List<Object> value = queryForValues(query, parameter);
		if (value.isEmpty()) {
			return null;
		} else if (value.size() > 1) {
			throw new G4ADatabaseException(
					String.format("expected a single result, got %d: %s", value.size(), value));
		} else {
			return value.get(0);
		}
	}
	
	/**
	 * The entity class needs a no-argument constructor that newInstance can reach. Validation runs
	 * only after every column has been assigned, so validateObject sees the complete entity.
	 */
	private T entityFromRow(Map<String, Object> resultRow) 
			throws G4ADatabaseException {
		try {
			T entity = (T) info.getCls().newInstance();
			assignFromRow(entity, resultRow);
			if (entity instanceof ObjectInputValidation) {
				try {
					((ObjectInputValidation)entity).validateObject();
				} catch (InvalidObjectException e) {
					throw new G4ADatabaseException(e);
				}
			}
			return entity;
		} catch (InstantiationException e) {
			throw new G4ADatabaseException(e);
		} catch (IllegalAccessException e) {
			throw new G4ADatabaseException(e);
		}
	}

	private void assignFromRow(T entity, Map<String, Object> resultRow) {
		final List<ColumnDescriptor> fieldInfo = getTableDescriptor().getColumns();
		final int len = fieldInfo.size();
		for (int i = 0; i < len; i++) {
			final ColumnDescriptor field = fieldInfo.get(i);
			// A column that is absent from the row reads as null. For boolean fields this becomes
			// FALSE, and for other types the field receives the dialect's conversion of null.
			final Object value = resultRow.get(field.getName());
			final Object convertedValue = convertValueFromDatabase(field, value);
			LOG.info("value of %s: %s", field.getName(), convertedValue);
			setValue(entity, field, convertedValue);
		}
	}
	

	protected List<Map<String, Object>> query(String query, List<Object> parameter)
			throws G4ADatabaseException {
		final String sqlQuery = toQuery(query);
		LOG.info("QUERY: %s", sqlQuery);
		// Same rule as queryForValues: run directly inside an active transaction, otherwise in a
		// new one.
		if (!inTransaction()) {
			return transaction(() -> performRawQuery(sqlQuery, parameter));
		} 
		return performRawQuery(sqlQuery, parameter);
	}

	protected void query(String query, List<Object> parameter,
			final Callback<Map<String, Object>> consumer)
			throws G4ADatabaseException {
		final String sqlQuery = toQuery(query);
		if (!inTransaction()) {
			transaction(() -> performRawQuery(sqlQuery, parameter, consumer));
		} else {
			performRawQuery(sqlQuery, parameter, consumer);
		}
	}
	
    /**
     * Builds a one-filter query through newQuery, so the result follows querySingle's rules for
     * zero or several matches.
     */
    public T querySingle(String colName, G4AQuery.Filter filter, Object value)
            throws G4ADatabaseException {
		G4AQuery<T> query = newQuery();
		query.addFilter(colName, filter, value);
		return query.querySingle();
	}

    public T querySingle(String colName, Object value) throws G4ADatabaseException {
		return querySingle(colName, G4AQuery.Filter.EQUALS, value);
	}

	protected abstract List<Map<String, Object>> performRawQuery(String query,
			List<Object> parameter) throws G4ADatabaseException;

	protected abstract void performRawQuery(String query,
			List<Object> parameter, Callback<Map<String, Object>> consumer)
			throws G4ADatabaseException;

	protected abstract <V> List<V> performRawValueQuery(String query,
			List<Object> parameter) throws G4ADatabaseException;

	protected abstract void executeStatement(String statement,
			List<Object> values) throws G4ADatabaseException;

	protected abstract void executeInsert(String statement,
			List<Object> values) throws G4ADatabaseException;
	
	protected abstract Object executeInsertAndReturnKey(String statement,
			List<Object> values) throws G4ADatabaseException;

	protected abstract int executeUpdate(String statement,
			List<Object> values) throws G4ADatabaseException;

	protected abstract void executeDelete(String statement,
			List<Object> values) throws G4ADatabaseException;
	
    private String toQuery(StringBuilder query) {
		return factory.toQuery(query);
	}
	
	private String toQuery(String query) {
		return factory.toQuery(query);
	}
	
	// -------- Public Methods -------------------------------
	
	public T load(Object key) throws G4ADatabaseException {
		List<T> result = queryForEntities(loadStat, Collections.singletonList(key));
		if (result.isEmpty()) {
			return null;
		} else if (result.size() > 1) {
			throw new G4ADatabaseException("expected single result, got " + result);
		} else {
			return result.get(0);
		}
	}
	
	public void save(final T value) throws G4ADatabaseException {
		// Re-enters itself inside a new transaction; the inner call takes the else branch once the
		// factory reports an open transaction. The same pattern is used by the other public write
		// methods.
		if (!inTransaction()) {
			transaction(() -> save(value));
		} else {
			doSave(value);
		}
	}
	
	public void save(final T value, final Object key) throws G4ADatabaseException {
		if (!inTransaction()) {
			transaction(() -> save(value, key));
		} else {
			doSave(value, key);
		}
	}

	public void delete(final T value) throws G4ADatabaseException {
		if (!inTransaction()) {
			transaction(() -> delete(value));
		} else {
			doDelete(value);
		}
	}

	public void deleteByKey(final Object key) throws G4ADatabaseException {
		if (!inTransaction()) {
			transaction(() -> deleteByKey(key));
		} else {
			doDeleteByKey(key);
		}
	}
	
	public void increaseField(final String condition, final List<Object> parameters, final String fieldName, final Number increment) 
			throws G4ADatabaseException {
		if (!inTransaction()) {
			transaction(() -> increaseField(condition, parameters, fieldName, increment));
		} else {
			doIncreaseField(condition, parameters, fieldName, increment);
		}
	}

	protected void update(T value) throws G4ADatabaseException {
		LOG.info("update %s", value);
		final List<Object> values = getNonIdFieldValues(value);
		// The key is appended last to fill the WHERE placeholder after the SET values. It is taken
		// raw from the entity, without convertValueToDatabase.
		values.add(getTableDescriptor().getPrimaryKey().get(value));
		final int count = executeUpdate(updateStat, values);
		// Only a negative count counts as failure; zero rows updated passes without error.
		if (count < 0) {
			throw new G4ADatabaseException("updated of " + value + " failed: " + count);
		}
	}

	public boolean updateEntity(final String condition, final int count, final T value, final List<Object> parameters)
			throws G4ADatabaseException {
		if (!inTransaction()) {
			// A one-element array carries the lambda's result out, since locals captured by a
			// lambda must be effectively final.
			final boolean[] result = new boolean[1];
			transaction(() -> result[0] = updateEntity(condition, count, value, parameters));
			return result[0];
		}
		return doUpdateEntity(condition, count, value, parameters);
	}

	private boolean doUpdateEntity(final String condition, final int count, final T value, final List<Object> parameters) 
			throws G4ADatabaseException {
		final List<Object> values = getNonIdFieldValues(value);
		// Parameter order is the SET values, then the key, then the caller's condition parameters,
		// which matches the SQL built below.
		values.add(getPrimaryKey(value));
		values.addAll(parameters);
		// The condition is appended after the key's WHERE clause, so it can only narrow the
		// update. The method returns true only when exactly one row changed.
		final String query = updateStat + " AND " + toQuery(condition);
		return executeUpdate(query, values) == 1;
	}

	private Object getPrimaryKey(T value) {
		return getTableDescriptor().getPrimaryKey().get(value);
	}

	private void doSave(T value) throws G4ADatabaseException {
		if (info.isProjection()) {
			throw new G4ADatabaseException("saving of projections not implemented yet");
		}
		// A null key means the entity is new: it is inserted and the key is generated. Any other
		// key value updates the existing row.
		if (getPrimaryKey(value) == null) {
			store(value);
		} else {
			update(value);
		}
	}
	
	private void doSave(T value, final Object key) throws G4ADatabaseException {
		if (info.isProjection()) {
			throw new G4ADatabaseException("saving of projections not implemented yet");
		}
		final TableDescriptor info = getTableDescriptor();
		final ColumnDescriptor keyField = info.getPrimaryKey();
		// The given key is used only when the entity has none. If the entity already has a key,
		// the row is updated and the key argument is ignored.
		if (keyField.get(value) == null) {
			setValue(value, keyField, key);
			storeWithKey(value);
		} else {
			update(value);
		}
	}

	/**
	 * All columns, key included, are bound in descriptor order to match storeWithKeyStat. The key
	 * is already on the entity, so nothing is read back.
	 */
	private void storeWithKey(T value) throws G4ADatabaseException {
		if (info.isProjection()) {
			throw new G4ADatabaseException("insertion of projections not implemented");
		}
		final List<Object> values = getAllFieldValues(value);
		executeInsert(storeWithKeyStat, values);
		// nothing to assign back in this case
	}

	protected void store(T value) throws G4ADatabaseException {
		if (info.isProjection()) {
			throw new G4ADatabaseException("storing of projections not implemented");
		}
		LOG.info("store %s", value);
		// Key values are excluded here so that the list matches the placeholders of storeStat one
		// to one.
		final List<Object> values = getNonIdFieldValues(value);
		final Object keyValue = executeInsertAndReturnKey(storeStat, values);
		final ColumnDescriptor keyField = getTableDescriptor().getPrimaryKey();
		// A generated key comes in the driver's number type (Long, Integer or BigInteger) and is
		// converted to the key field's type, e.g. 42L becomes 42 for an Integer key. The value then
		// goes through the dialect conversion in setValue.
		setValue(value, keyField, !(keyValue instanceof Number) ? keyValue : keyField.getField().getType() == Integer.class
				? (Object) ((Number) keyValue).intValue() : (Object) ((Number) keyValue).longValue());
	}

	private void setValue(T value, ColumnDescriptor field, Object keyValue) {
		// Every value written into an entity passes through the dialect first, including generated
		// keys and values copied between entities.
		field.set(value, factory.getDialect().convertFromDatabase(field, keyValue));
	}

	/**
	 * With fieldName hits the SQL reads SET `hits`=`hits`+? WHERE followed by the condition. The
	 * increment is bound first, before the condition's parameters, to match the placeholder order.
	 * fieldName and condition are inserted into the SQL as given.
	 */
	private void doIncreaseField(final String condition, final List<Object> parameters, final String fieldName, final Number increment) 
			throws G4ADatabaseException {
		StringBuilder query = new StringBuilder();
		query.append("UPDATE `");
		query.append(getTableDescriptor().getName());
		query.append("` SET `");
		query.append(fieldName);
		query.append("`=`");
		query.append(fieldName);
		query.append("`+? WHERE ");
		query.append(condition);
		final List<Object> values = new ArrayList<Object>();
		values.add(increment);
		values.addAll(parameters);
		executeUpdate(toQuery(query.toString()), values);
	}

	private void doDelete(T value) throws G4ADatabaseException {
		// Deletes by the entity's current key through the same statement that doDeleteByKey uses.
		executeDelete(deleteStat, Collections
				.singletonList(getPrimaryKey(value)));
	}

	private void doDeleteByKey(Object key) throws G4ADatabaseException {
		executeDelete(deleteStat, Collections.singletonList(key));
	}

	private List<Object> getNonIdFieldValues(T value) {
		return getFieldValues(value, false);
	}

	private List<Object> getAllFieldValues(T value) {
		return getFieldValues(value, true);

	}

	private List<Object> getFieldValues(T value, boolean withId) {
		List<Object> results = new ArrayList<Object>();
		final TableDescriptor info = getTableDescriptor();
		final List<ColumnDescriptor> fieldInfo = info.getColumns();
		final int n = fieldInfo.size();
		// With withId set to false the loop starts at index 1, dropping the key column; this
		// matches the column lists of storeStat and updateStat.
		for (int i = withId ? 0 : 1; i < n; i++) {
			final ColumnDescriptor column = fieldInfo.get(i);
			results.add(convertValueToDatabase(column, column.get(value)));
		}
		return results;
	}

	/**
	 * Booleans become "T" or "F", and null counts as "F". Document and long[] columns become JSON.
	 * UUIDs become their string form. Other values pass through unchanged.
	 */
	private Object convertValueToDatabase(ColumnDescriptor column, Object value) {
		Class<?> iClass = column.getType();
		if (iClass == boolean.class || iClass == Boolean.class) {
			value = Boolean.TRUE.equals(value) ? "T" : "F";
		} else if (column.isDocument() || iClass == long[].class) {
			value = gson.toJson(value);
		} else if (iClass == UUID.class) {
			value = value.toString();
		}
		return value;
	}
	/**
	 * Chooses the conversion from the value's runtime class instead of a column, for parameters
	 * that have no column descriptor. Document columns therefore get no JSON conversion here.
	 */
	protected Object convertValueToDatabase(Object value) {
		if (value instanceof Boolean) {
			value = value.equals(Boolean.TRUE) ? "T" : "F";
		} else if (value instanceof long[]) {
			value = gson.toJson(value);
		} else if (value instanceof UUID) {
			value = value.toString();
		}
		return value;
	}
	/**
	 * Reverses convertValueToDatabase using the field's declared type. For booleans, "T" or "1"
	 * gives TRUE, null, "F" or "0" gives FALSE, and anything else throws. JSON is parsed with the
	 * field's generic type, so a List<Long> field keeps its element type. A document or UUID value
	 * must arrive as a String.
	 */
	private Object convertValueFromDatabase(ColumnDescriptor column, Object value) {
		final Field field = column.getField();
		Class<?> iClass = field.getType();
		if (iClass == boolean.class || iClass == Boolean.class) {
			if ("T".equals(value) || "1".equals(value)) {
				value = Boolean.TRUE;
			} else if (value == null || "F".equals(value)|| "0".equals(value)) {
				value = Boolean.FALSE;
			} else {
				throw new RuntimeException("Expected either 'T' or 'F', but got " + value);
			}
		} else if (column.isDocument() || iClass == long[].class) {
			value = gson.fromJson((String)value, field.getGenericType());
		} else if (iClass == UUID.class) {
			value = UUID.fromString((String)value);
		}
		return value;
	}
	// -------- Transaction Handling ------------------------

	public boolean inTransaction() {
		return getSqlFactory().inTransaction();
	}

	@Override
	public void transaction(G4ATransaction method)
			throws G4ADatabaseException {
		getSqlFactory().transaction(method);
	}

	@Override
	public <V> V transaction(G4ACallableTransaction<V> method)
			throws G4ADatabaseException {
		return getSqlFactory().transaction(method);
	}

	/**
	 * Compares each column with Objects.equals and writes only the columns that differ, through
	 * setValue and so through the dialect. Returns true if at least one column changed.
	 */
	public boolean copy(T source, T dest) {
		boolean changed = false;
		for (ColumnDescriptor column : getTableDescriptor().getColumns()) {
			Object value = column.get(source);
			if (!Objects.equals(value, column.get(dest))) {
				setValue(dest, column, value);
				changed = true;
			}
		}
		return changed;
	}

}
