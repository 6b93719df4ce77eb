/*
 * Formats a log record as one line: the current millis, the level padded to six characters, the
 * thread's context info when present, the logger name in brackets, the message, then any stack
 * trace after a space.
 */
package org.fenrenex.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

public class DefaultFormatter implements LogFormatter {
	
	@Override
	public String format(G4ALogger logger, LogLevel level, String message, Throwable t) {
		LogContext context = LogContext.getCurrentContext();

		String contextInfo;
		String stackTrace = "";
		if (context == null) 
			contextInfo = "";
		else
			contextInfo = context.getInfo();

		if (t != null) {
			StringWriter sw = new StringWriter();
			PrintWriter w = new PrintWriter(sw);
			t.printStackTrace(w);
			w.close();
			stackTrace = " " + sw.toString();
		}
		
		// Null or empty context info drops that column entirely rather than leaving blank padding.
		if (contextInfo == null || contextInfo.length() == 0)
			return String.format(Locale.US, "%d %-6s [%s] %s%s", System.currentTimeMillis(), level, logger.getName(), message, stackTrace);
		else
			return String.format(Locale.US, "%d %-6s %-6s [%s] %s%s", System.currentTimeMillis(), level, contextInfo, logger.getName(), message, stackTrace);
	}
}
