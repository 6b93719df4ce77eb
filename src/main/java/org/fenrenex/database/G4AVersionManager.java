/*
 * Default version manager that passes table creation and upgrades on to the factory's default
 * methods; subclasses can override either step.
 */
package org.fenrenex.database;

public class G4AVersionManager {

	public void createTable(G4ADatabaseFactory factory, Class<?> dataClass) throws G4ADatabaseException {
		factory.defaultCreateTable(dataClass);
	}

	public void upgradeTable(G4ADatabaseFactory factory, Class<?> dataClass, int newVersion) throws G4ADatabaseException {
		factory.defaultUpgradeTable(factory, dataClass, newVersion);
	}
	
}
