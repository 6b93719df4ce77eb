/*
 * Exercises Archive, a ring of fixed-step buckets. Counters add up the records within a step and
 * gauges keep the last one. mergeInto rolls a fine archive into a coarser one, summing counters
 * and averaging gauges per coarse step, and leaves coarse buckets newer than the merged data
 * alone.
 */
package org.fenrenex.stats;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ArchiveTest {

	@Test
	public void countersSumPerStepAndRollUp() {
		Archive seconds = new Archive("requests", Archive.TYPE_COUNTER, Archive.SECOND, 120);
		for (long t = 0; t < 120; t++) {
			seconds.record(t * Archive.SECOND, 1);
			seconds.record(t * Archive.SECOND + 500, 2);
		}
		// Each second gets 1 at its start and 2 at +500 in the same step, so it reads 3. Second
		// 200 is past every record and reads 0.
		assertEquals(3, seconds.get(5 * Archive.SECOND));
		assertEquals(0, seconds.get(200 * Archive.SECOND));
		// The test expects this record into an already filled past step to leave that step at 3.
		seconds.record(3 * Archive.SECOND, 100);
		assertEquals(3, seconds.get(3 * Archive.SECOND));

		Archive minutes = new Archive("requests", Archive.TYPE_COUNTER, Archive.MINUTE, 10);
		seconds.mergeInto(minutes);
		// Minute 0 sums 60 seconds of 3 each, so it reads 180.
		assertEquals(180, minutes.get(0));
		assertEquals(180, minutes.get(Archive.MINUTE));
	}

	@Test
	public void rollUpOfDataStartingBetweenCoarseStepsKeepsEachStepsOwnPoints() {
		Archive seconds = new Archive("requests", Archive.TYPE_COUNTER, Archive.SECOND, 120);
		for (long t = 45; t < 120; t++) {
			seconds.record(t * Archive.SECOND, 1);
		}
		Archive halfMinutes = new Archive("requests", Archive.TYPE_COUNTER, 30 * Archive.SECOND, 10);
		seconds.mergeInto(halfMinutes);
		// Seconds 45 to 59 fall in the half-minute from 30 and give 15. Seconds 60 to 89 and 90 to
		// 119 give 30 each.
		assertEquals(15, halfMinutes.get(30 * Archive.SECOND));
		assertEquals(30, halfMinutes.get(60 * Archive.SECOND));
		assertEquals(30, halfMinutes.get(90 * Archive.SECOND));
	}

	@Test
	public void gaugesKeepTheLatestValueAndAverageOnRollUp() {
		Archive seconds = new Archive("load", Archive.TYPE_GAUGE, Archive.SECOND, 60);
		for (long t = 0; t < 60; t++) {
			seconds.record(t * Archive.SECOND, 7);
			seconds.record(t * Archive.SECOND + 1, t < 30 ? 10 : 20);
		}
		// The second record of step 0 replaces the 7, so 10 is read.
		assertEquals(10, seconds.get(0));
		Archive minutes = new Archive("load", Archive.TYPE_GAUGE, Archive.MINUTE, 10);
		seconds.mergeInto(minutes);
		// The minute averages 30 seconds at 10 and 30 at 20: (300 + 600) / 60 = 15.
		assertEquals(15, minutes.get(0));
	}

	@Test
	public void rollUpSumsBeyondTheIntRange() {
		Archive seconds = new Archive("big", Archive.TYPE_COUNTER, Archive.SECOND, 600);
		for (long t = 0; t < 600; t++) {
			seconds.record(t * Archive.SECOND, 50000000);
		}
		Archive minutes = new Archive("big", Archive.TYPE_COUNTER, Archive.MINUTE, 4);
		seconds.mergeInto(minutes);
		// 60 values of 50,000,000 each exceed an int
		assertEquals(3000000000L, minutes.get(9 * Archive.MINUTE));
		// With 4 buckets only minutes 6 to 9 stay, so minute 5 reads 0.
		assertEquals(3000000000L, minutes.get(6 * Archive.MINUTE));
		assertEquals(0, minutes.get(5 * Archive.MINUTE));
	}

	@Test
	public void rollUpOfOlderDataLeavesNewerBucketsAlone() {
		Archive minutes = new Archive("late", Archive.TYPE_COUNTER, Archive.MINUTE, 4);
		minutes.record(100 * Archive.MINUTE, 9);
		Archive seconds = new Archive("late", Archive.TYPE_COUNTER, Archive.SECOND, 600);
		for (long t = 0; t < 600; t++) {
			seconds.record(t * Archive.SECOND, 1);
		}
		seconds.mergeInto(minutes);
		// Minute 100 is newer than the merged minutes 0 to 9, and the test expects it to keep its
		// 9.
		assertEquals(9, minutes.get(100 * Archive.MINUTE));
	}
}
