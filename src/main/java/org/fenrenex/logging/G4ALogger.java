/*
 * Named logger that filters messages by level and passes the rest to a LogHandler. Loggers come
 * from the static getLogger methods, which use an installed G4ALoggerFactory when one is set. A
 * logger with no handler of its own falls back to the shared default handler, looked up at each
 * log call, so setDefaultHandler affects existing loggers. The central logger is only stored and
 * returned here.
 */
package org.fenrenex.logging;

public class G4ALogger implements G4ALoggerMBean {

	private static G4ALogger centralLogger;
	
	private static G4ALoggerFactory factory;
	
	/**
	 * Writes to System.err using DefaultFormatter until replaced.
	 */
	private static LogHandler defaultHandler = new PrintStreamLogHandler(System.err, new DefaultFormatter(), false);
	
	private LogLevel level;
	
	private LogHandler handler;
	
	private String name;
	
	public static void setFactory(G4ALoggerFactory factory) {
		G4ALogger.factory = factory;
	}

	public static void setDefaultHandler(LogHandler handler) {
		defaultHandler = handler;
	}

	public static LogHandler getDefaultHandler() {
		return defaultHandler;
	}
	
	public static G4ALogger getCentralLogger() {
		return centralLogger;
	}
	
	public static void setCentralLogger(G4ALogger logger) {
		centralLogger = logger;
	}
	
	public static G4ALogger getLogger(String name, LogLevel level) {
		G4ALogger logger;
		// The requested level is applied to factory-made loggers too. The one-argument getLogger
		// leaves the factory's level as it is.
		if (factory == null)
			logger = new G4ALogger(name);
		else
			logger = factory.createLogger(name);
		logger.setLevel(level);
		return logger;
	}
	
	public static G4ALogger getLogger(String name) {
		if (factory == null)
			return new G4ALogger(name);
		else
			return factory.createLogger(name);
	}
	

	public static G4ALogger getLogger(String name, String suffix) {
		// Always builds a G4ALogger directly, bypassing any factory, with a name such as
		// "BackgroundIOManager/io".
		return new G4ALogger(name + "/" + suffix);
	}
	
	public static G4ALogger getLogger(Class<?> clazz, String suffix) {
		return getLogger(clazz.getSimpleName(), suffix);
	}
	
	public static G4ALogger getLogger(Class<?> clazz) {
		return getLogger(clazz.getSimpleName());
	}
	
	public static G4ALogger getLogger(Class<?> clazz, LogLevel level) {
		return getLogger(clazz.getSimpleName(), level);
	}
	
	public G4ALogger(String name) {
		setName(name);
		// New loggers pass only WARN and above until setLevel is called.
		level = LogLevel.WARN;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public G4ALogger setHandler(LogHandler handler) {
		this.handler = handler;
		return this;
	}
	
	public LogHandler getLogHandler() {
		return handler == null ? defaultHandler : handler;
	}
	
	public boolean isEnabled(LogLevel level) {
		// Relies on LogLevel declaration order: with this.level set to INFO, DEBUG is rejected
		// while WARN and ERROR pass.
		return level.compareTo(this.level) >= 0;
	}
	
	public boolean isDebugEnabled() {
		return isEnabled(LogLevel.DEBUG);
	}
	
	public boolean isInfoEnabled() {
		return isEnabled(LogLevel.INFO);
	}
	
	public void setLevel(LogLevel level) {
		this.level = level;
	}
	
	public LogLevel getLevel() {
		return level;
	}
	
	@Override
	public String getLogLevel() {
		return level.name();
	}
	
	@Override
	public void setLogLevel(String level) {
		// An unknown name throws IllegalArgumentException from valueOf and leaves the level
		// unchanged.
		this.level = LogLevel.valueOf(level);
	}
	
	public void log(LogLevel level, String message) {
		// The cast selects the Throwable overload instead of the varargs one.
		log(level, message, (Throwable)null);
	}

	public void log(LogLevel level, String message, Object... args) {
		// Checked before String.format so disabled messages cost no formatting.
		if (!isEnabled(level))
			return;
		
		// Re-enters the path without a Throwable, which checks the level again.
		log(level, String.format(message, args));
	}
	
	public void log(LogLevel level, String message, Throwable t) {
		if (!isEnabled(level))
			return;
		
		LogHandler h = handler == null ? defaultHandler : handler;
		h.log(this, level, message, t);
	}

	public void trace(String message) {
		log(LogLevel.TRACE, message);
	}
	
	public void trace(String message, Object... args) {
		if (!isEnabled(LogLevel.TRACE))
			return;

		log(LogLevel.TRACE, String.format(message, args));
	}
	
	public void debug(String message) {
		log(LogLevel.DEBUG, message);
	}
	
	public void debug(String message, Object... args) {
		if (!isEnabled(LogLevel.DEBUG))
			return;

		log(LogLevel.DEBUG, String.format(message, args));
	}
	
	public void info(String message) {
		log(LogLevel.INFO, message);
	}

	public void info(String message, Object... args) {
		if (!isEnabled(LogLevel.INFO))
			return;

		log(LogLevel.INFO, String.format(message, args));
	}
	
	public void info(String message, Throwable t) {
		log(LogLevel.INFO, message, t);
	}
	
	public void warn(String message) {
		log(LogLevel.WARN, message);
	}

	public void warn(String message, Object... args) {
		if (!isEnabled(LogLevel.WARN))
			return;

		log(LogLevel.WARN, String.format(message, args));
	}
	
	public void warn(String message, Throwable t) {
		log(LogLevel.WARN, message, t);
	}
	
	public void err(String message, Throwable t) {
		// ERROR is the highest level these shortcuts emit. FATAL has no shortcut and needs
		// log(LogLevel.FATAL, ...).
		log(LogLevel.ERROR, message, t);
	}

	public void err(String message) {
		log(LogLevel.ERROR, message);
	}
}
