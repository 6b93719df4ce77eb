/*
 * Checks that the simulated clock runs scheduled tasks only when time is skipped past them, and
 * that the system clock runs them by itself until they are stopped. Each test also checks
 * GlobalClock.getNow.
 */
package org.fenrenex.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.fenrenex.util.Stoppable;
import org.junit.Test;

public class ClockTest {

	@Test
	public void simulationClockRunsTasksWhenTimeIsSkippedPastThem() {
		SimulationClock clock = new SimulationClock();
		clock.setNow(1000);
		AtomicInteger runs = new AtomicInteger();
		Stoppable task = clock.scheduleAtFixedRate(runs::incrementAndGet, Clock.MINUTE);

		// Half of the one-minute period gives no run yet; the second half reaches the first due
		// time.
		clock.skip(30 * Clock.SECOND);
		assertEquals(0, runs.get());
		clock.skip(30 * Clock.SECOND);
		assertEquals(1, runs.get());
		task.stop();
		clock.skip(Clock.HOUR);
		assertEquals(1, runs.get());

		Stoppable[] selfStopping = new Stoppable[1];
		// The task stops itself from inside its own run, and the skip that follows must still
		// complete.
		selfStopping[0] = clock.scheduleAtFixedRate(() -> selfStopping[0].stop(), Clock.MINUTE);
		clock.skip(Clock.MINUTE);

		// GlobalClock.clock is a shared static, so the old value is restored in finally and other
		// tests keep the clock they had.
		Clock saved = GlobalClock.clock;
		GlobalClock.clock = clock;
		try {
			// The skips add up to 30 s + 30 s + 1 h + 1 min after the start at 1000, which gives
			// 1000 + 1 h + 2 min.
			assertEquals(1000 + Clock.HOUR + 2 * Clock.MINUTE, GlobalClock.getNow());
		} finally {
			GlobalClock.clock = saved;
		}
	}

	@Test
	public void systemClockRunsAtFixedRateUntilStopped() throws Exception {
		SystemClock clock = new SystemClock();
		CountDownLatch three = new CountDownLatch(3);
		AtomicInteger runs = new AtomicInteger();
		Stoppable task = clock.scheduleAtFixedRate(() -> {
			runs.incrementAndGet();
			three.countDown();
		}, 10);
		assertTrue(three.await(5, TimeUnit.SECONDS));
		task.stop();
		// This wait lets a run already under way when stop was called finish before the count is
		// taken. The longer wait after it must then show no further runs.
		Thread.sleep(50);
		int stopped = runs.get();
		Thread.sleep(100);
		assertEquals(stopped, runs.get());
		clock.shutdown();
		// After shutdown, the global time must still be within a second of the system time.
		assertTrue(Math.abs(System.currentTimeMillis() - GlobalClock.getNow()) < 1000);
	}
}
