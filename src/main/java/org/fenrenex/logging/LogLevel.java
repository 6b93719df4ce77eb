package org.fenrenex.logging;

public enum LogLevel {
	DEBUG, TRACE, INFO, CONFIG, WARN, ERROR, FATAL
}
