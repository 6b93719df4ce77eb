/*
 * Severity levels in ascending order; loggers compare them by declaration order.
 */
package org.fenrenex.logging;

public enum LogLevel {
	TRACE, DEBUG, INFO, CONFIG, WARN, ERROR, FATAL
}
