/*
 * Callback that returns a result and may throw G4ADatabaseException.
 */
package org.fenrenex.database;

public interface G4ACallableTransaction<T> {

	public T call() throws G4ADatabaseException;

}
