/*
 * Turns one log event (logger, level, message, throwable) into one string.
 */
package org.fenrenex.logging;

public interface LogFormatter {

	String format(G4ALogger logger, LogLevel level, String message, Throwable t);
}
