package org.fenrenex.logging;

import java.io.PrintStream;

/**
 * Writes one formatted line per message to a print stream.
 */
public class PrintStreamLogHandler implements LogHandler {

	private final PrintStream out;

	private final LogFormatter formatter;

	private final boolean flush;

	/**
	 * @param flush flush the stream after every line
	 */
	public PrintStreamLogHandler(PrintStream out, LogFormatter formatter, boolean flush) {
		this.out = out;
		this.formatter = formatter;
		this.flush = flush;
	}

	@Override
	public void log(G4ALogger source, LogLevel level, String message, Throwable problem) {
		out.println(formatter.format(source, level, message, problem));
		if (flush)
			out.flush();
	}

	@Override
	public LogFormatter getFormatter() {
		return formatter;
	}
}
