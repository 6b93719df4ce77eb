package org.fenrenex.logging;

/**
 * An optional per-thread tag (a user or request id) printed in log lines.
 */
public class LogContext {

	private static final ThreadLocal<LogContext> CURRENT = new ThreadLocal<>();

	private final String info;

	public LogContext(String info) {
		this.info = info;
	}

	public static LogContext getCurrentContext() {
		return CURRENT.get();
	}

	public static void setCurrentContext(LogContext context) {
		CURRENT.set(context);
	}

	public String getInfo() {
		return info;
	}
}
