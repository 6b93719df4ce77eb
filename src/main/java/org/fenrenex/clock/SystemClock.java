/*
 * Wall-clock time, with all periodic tasks run on one daemon executor thread, so a slow task
 * delays the others and the thread does not keep the JVM alive.
 */
package org.fenrenex.clock;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.fenrenex.util.Stoppable;

public class SystemClock implements Clock {

	private ScheduledExecutorService executorService;
	
	public SystemClock() {
		executorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "clock-thread");
				thread.setDaemon(true);
				return thread;
			}
		});
	}
	
	@Override
	public long getNow() {
		return System.currentTimeMillis();
	}

	@Override
	public Stoppable scheduleAtFixedRate(Runnable runnable, long interval) {
		// An initial delay of 0 runs the task at once; the executor rejects a non-positive
		// interval.
		Future<?> future = executorService.scheduleAtFixedRate(runnable, 0, interval, TimeUnit.MILLISECONDS);
		// cancel(false) lets a run already in progress finish.
		return () -> future.cancel(false);
	}

	@Override
	public void shutdown() {
		// Periodic tasks stop, and later scheduling is rejected.
		executorService.shutdown();
	}

	public String toString() {
		return FORMAT.format(new Date(System.currentTimeMillis()));
	}

}
