/*
 * Wraps QueueGate in LoggingPredicateGate and checks the gate's static list of blocked threads. A
 * thread waiting in expect is listed and shown by printBlockedThreads. It is removed once expect
 * returns, and also when the delegate throws.
 */
package org.fenrenex.util.concurrent.predicategate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.util.predicate.Predicate;
import org.junit.Test;

public class LoggingPredicateGateTest {

	/** The test's own delegate: hands offered values over a synchronous queue. */
	static class QueueGate implements PredicateGate<Integer> {
		/**
		 * put blocks until a take receives the value, so each offer returns only after an expect
		 * has taken it.
		 */
		final SynchronousQueue<Integer> queue = new SynchronousQueue<>();

		public Integer expect() {
			return expect(v -> true);
		}

		public Integer expect(Predicate<Integer> predicate) {
			return expect(predicate, null);
		}

		/**
		 * Takes values one by one and drops those the predicate rejects; tag is unused.
		 */
		public Integer expect(Predicate<Integer> predicate, Throwable tag) {
			try {
				while (true) {
					Integer value = queue.take();
					if (predicate.evaluate(value))
						return value;
				}
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}

		public void offer(Integer value) {
			offer(value, null);
		}

		public void offer(Integer value, Throwable throwable) {
			try {
				queue.put(value);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	public void passesOfferedValuesToTheWaitingExpect() throws Exception {
		LoggingPredicateGate<Integer> gate = LoggingPredicateGate.create(new QueueGate(), G4ALogger.getLogger("gate"), "test");
		Future<Integer> even = Executors.newSingleThreadExecutor().submit(() -> gate.expect(v -> v % 2 == 0));
		// Waits until the background thread is listed as blocked, so the offers below reach a
		// waiting expect.
		while (LoggingPredicateGate.getBlockedThreads().isEmpty())
			Thread.sleep(5);
		assertTrue(LoggingPredicateGate.printBlockedThreads(), LoggingPredicateGate.printBlockedThreads().contains("expects"));
		// 3 is taken and discarded as odd. 4 satisfies the predicate and becomes the future's
		// result.
		gate.offer(3);
		gate.offer(4);
		assertEquals(4, (int) even.get(5, TimeUnit.SECONDS));
		// Once expect has returned, its thread is no longer listed.
		assertTrue(LoggingPredicateGate.getBlockedThreads().isEmpty());
	}

	@Test
	public void aThrowingDelegateLeavesNoBlockedThreadListed() {
		LoggingPredicateGate<Integer> gate = LoggingPredicateGate.create(new QueueGate(), G4ALogger.getLogger("gate"), "test");
		for (Runnable interrupted : new Runnable[] { gate::expect, () -> gate.offer(1) }) {
			// With the interrupt flag set, take or put throws InterruptedException at once, which
			// clears the flag. That is why the flag is set again before each call.
			Thread.currentThread().interrupt();
			try {
				interrupted.run();
			} catch (RuntimeException expected) {
			}
			assertTrue(LoggingPredicateGate.printBlockedThreads(), LoggingPredicateGate.getBlockedThreads().isEmpty());
		}
	}
}
