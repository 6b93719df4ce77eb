package org.fenrenex.database;

/**
 * Owns database connections and hands out per-class G4ADatabase instances; close releases them.
 */
public interface G4ADatabaseFactory {

	void close();
	
	/**
	 * Runs the callback transaction within a database transaction.
	 */
	void transaction(G4ATransaction transaction) throws G4ADatabaseException;

	/**
	 * Like {@link #transaction(G4ATransaction)} but returns a result value.
	 */
	<V> V transaction(G4ACallableTransaction<V> callableTransaction)
			throws G4ADatabaseException;

	/**
	 * Returns a {@link G4ADatabase} for accessing the table of the
	 * given class.
	 */
	<T> G4ADatabase<T> getDatabase(Class<T> cls) throws G4ADatabaseException;

	/**
	 * Register a version manager for a data class.
	 */
	void registerVersionManager(Class<?> cls, G4AVersionManager versionManager);

	/**
	 * This method is called by the default version manager's
	 * {@link G4AVersionManager#createTable(G4ADatabaseFactory, Class)} method.
	 */
	void defaultCreateTable(Class<?> cls) throws G4ADatabaseException;

	/**
	 * This method is called by the default version manager's
	 * {@link G4AVersionManager#upgradeTable(G4ADatabaseFactory, Class, int)} method.
	 */
	void defaultUpgradeTable(G4ADatabaseFactory databaseFactory, Class<?> cls,
			int newVersion) throws G4ADatabaseException;

}
