package org.fenrenex.clock;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.fenrenex.util.Stoppable;

/**
 * Global object that frequently needs to access time/call the system clock.
 * 
 * Can be fronted by another object for easier testing/simulation.
 *
 */
public interface Clock {

	public static final DateFormat FORMAT = new SimpleDateFormat("dd-MMM-yy HH:mm:ss SSS", Locale.US);

	public static final long SECOND = 1000L;

	public static final long MINUTE = 60L * SECOND;

	public static final long HOUR = 60L * MINUTE;

	public static final long DAY = 24L * HOUR;
	
	public static final long WEEK = 7L * DAY;
	
	/**
	 * A fixed 30-day span, not a calendar month.
	 */
	public static final long MONTH = 30L * DAY;

	/**
	 * 365 days, so leap days are ignored and DECADE is 3650 days.
	 */
	public static final long YEAR = 365L * DAY;

	public static final long DECADE = 10 * YEAR;
	
	/**
	 * Milliseconds, the same unit as the constants above.
	 */
	long getNow();

	/**
	 * The interval is in milliseconds.
	 */
	Stoppable scheduleAtFixedRate(Runnable runnable, long interval);
		
	/**
	 * Shuts down the object. Children need to shut down pending
	 * activities/tasks/timers.
	 */
	void shutdown();
	
}
