/*
 * Formats each log call, writes it to the Android log under the handler's tag, and keeps the last
 * 1024 lines in a ring buffer that writeHistory can dump oldest first.
 */
package org.fenrenex.trailblazer.android.log;

import android.util.Log;

import java.io.IOException;
import java.io.Writer;

import org.fenrenex.logging.DefaultFormatter;
import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogFormatter;
import org.fenrenex.logging.LogHandler;
import org.fenrenex.logging.LogLevel;

public class AndroidLogHandler implements LogHandler {
	private String tag;

	private LogFormatter formatter;

	private static final int LOG_HISTORY_SIZE = 1024;

	private String[] history;

	/**
	 * Index of the slot the next line overwrites; once the buffer has wrapped, this slot also
	 * holds the oldest line.
	 */
	private int nextEntry;

	public AndroidLogHandler(String tag) {
		this.tag = tag;
		this.formatter = new DefaultFormatter();
		this.history = new String[LOG_HISTORY_SIZE];
		this.nextEntry = 0;
	}

	@Override
	public void log(G4ALogger source, LogLevel level, String message, Throwable problem) {
		String line = getFormatter().format(source, level, message, problem);
		logLine(line);
	}

	protected void logLine(String line) {
		Log.i(tag, line);
		history[nextEntry] = line;
		nextEntry = (nextEntry + 1) % LOG_HISTORY_SIZE;
	}

	public void writeHistory(Writer writer) throws IOException {
		// If the slot at nextEntry is empty, the buffer has not wrapped and the oldest line is at
		// 0. If slot 0 is empty too, nothing was logged. When the buffer is full, all 1024 lines
		// are written, starting at nextEntry and wrapping back to it.
		int start = nextEntry;
		if (history[start] == null) {
			start = 0;
		}
		if (history[start] == null) {
			return;
		}

		int i = start;
		do {
			writer.write(history[i]);
			writer.write('\n');
			i = (i + 1) % LOG_HISTORY_SIZE;
		} while (i != nextEntry);
	}

	@Override
	public LogFormatter getFormatter() {
		return formatter;
	}
}
