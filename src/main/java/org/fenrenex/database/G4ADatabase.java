package org.fenrenex.database;

import org.fenrenex.database.impl.TableDescriptor;

/**
 * Typed access to the table of one data class.
 */
public interface G4ADatabase<T> {

	void save(T object) throws G4ADatabaseException;

	/**
	 * Stores the object under the key given by the caller.
	 */
	void save(T object, Object key) throws G4ADatabaseException;

	/**
	 * G4AAtomicUpdater treats a null result as a missing row.
	 */
	T load(Object key) throws G4ADatabaseException;

	void delete(T object) throws G4ADatabaseException;

	void deleteByKey(Object key) throws G4ADatabaseException;

	G4AQuery<T> newQuery();

	T querySingle(String field, G4AQuery.Filter filter, Object value)
			throws G4ADatabaseException;
	
	T querySingle(String key, Object value) throws G4ADatabaseException;

	/**
	 * The descriptor's class is what G4AAtomicUpdater instantiates reflectively.
	 */
	TableDescriptor getTableDescriptor();

	boolean copy(T source, T copy);

	/**
	 * Returns the next free id for the table that is backed by this database.
	 * @param keyId the key column
	 */
	long getNextFreeId(String keyId) throws G4ADatabaseException;

	/**
	 * Returns the next free id as an int value for the table that is backed by this database.
	 * @param keyId the key column
	 */
	int getNextFreeIdInt(String keyId) throws G4ADatabaseException;

	/** 
	 * Runs the callback transaction within a database transaction.
	 */
	void transaction(G4ATransaction transaction) throws G4ADatabaseException;

	/**
	 * Like {@link #transaction(G4ATransaction)} but returns a result
	 * value.
	 */
	<V> V transaction(G4ACallableTransaction<V> callableTransaction)
			throws G4ADatabaseException;

}
