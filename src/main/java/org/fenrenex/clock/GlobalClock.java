/*
 * Static holder whose getNow forwards to a replaceable clock, a SystemClock by default.
 */
package org.fenrenex.clock;

public class GlobalClock {

	public static Clock clock = new SystemClock();

	public static long getNow() {
		return clock.getNow();
	}

}
