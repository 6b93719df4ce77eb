/*
 * Interface whose one method turns a name into a G4ALogger.
 */
package org.fenrenex.logging;

public interface G4ALoggerFactory {

	G4ALogger createLogger(String name);
}
