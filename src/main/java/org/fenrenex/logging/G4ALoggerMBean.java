/*
 * MBean-style interface that reads and sets a log level as a string.
 */
package org.fenrenex.logging;

public interface G4ALoggerMBean {

	String getLogLevel();

	void setLogLevel(String level);
}
