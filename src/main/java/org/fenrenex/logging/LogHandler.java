package org.fenrenex.logging;

/**
 * The sink a logger writes to.
 */
public interface LogHandler {

	void log(G4ALogger source, LogLevel level, String message, Throwable problem);

	LogFormatter getFormatter();
}
