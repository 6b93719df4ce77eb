/*
 * Checks the logger's line format and its level filtering. The process-wide default handler is
 * swapped for one that writes to a byte buffer and is restored after each test.
 */
package org.fenrenex.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

public class G4ALoggerTest {

	/**
	 * JUnit makes a new instance for each test, so this captures the handler in place just before
	 * that test.
	 */
	private final LogHandler original = G4ALogger.getDefaultHandler();

	@After
	public void restore() {
		G4ALogger.setDefaultHandler(original);
	}

	@Test
	public void writesFormattedLinesAtOrAboveItsLevel() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// An autoflushing print stream, so the buffer holds each line as soon as it is logged.
		G4ALogger.setDefaultHandler(new PrintStreamLogHandler(new PrintStream(bytes, true), new DefaultFormatter(), true));
		G4ALogger log = G4ALogger.getLogger(G4ALoggerTest.class, LogLevel.INFO);

		log.info("count %d", 42);
		log.warn("failed", new IllegalStateException("boom"));
		log.setLevel(LogLevel.WARN);
		// With the level raised to WARN, the info call writes nothing.
		log.info("dropped");

		String[] lines = bytes.toString().split("\n");
		// Each line must be a number, the level padded with spaces to seven characters, the simple
		// class name in brackets, then the message. A throwable adds its class and message on the
		// same line.
		assertTrue(lines[0], lines[0].matches("\\d+ INFO   \\[G4ALoggerTest\\] count 42"));
		assertTrue(lines[1], lines[1].matches("\\d+ WARN   \\[G4ALoggerTest\\] failed java.lang.IllegalStateException: boom"));
		assertTrue(bytes.toString(), !bytes.toString().contains("dropped"));
		assertEquals("WARN", log.getLogLevel());
	}

	@Test
	public void traceLevelShowsDebugAndDebugLevelHidesTrace() {
		G4ALogger log = G4ALogger.getLogger(G4ALoggerTest.class, LogLevel.TRACE);
		// TRACE enables debug as well, and switching to DEBUG turns trace off, so TRACE is the
		// lowest of these levels.
		assertTrue(log.isDebugEnabled());
		log.setLevel(LogLevel.DEBUG);
		assertTrue(!log.isEnabled(LogLevel.TRACE));
	}
}
