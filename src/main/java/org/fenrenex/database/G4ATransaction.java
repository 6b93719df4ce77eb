/*
 * Callback without a result that may throw G4ADatabaseException.
 */
package org.fenrenex.database;

public interface G4ATransaction {
	
	public void run() throws G4ADatabaseException;

}
