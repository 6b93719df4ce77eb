/*
 * Manual clock for tests and simulations: time moves only through setNow or skip, and each move
 * runs, on the caller's thread, every scheduled task that is now due. The Stoppable returned by
 * scheduleAtFixedRate removes its task from the shared task list.
 */
package org.fenrenex.clock;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.fenrenex.util.Stoppable;

/**
 * For simulations and tests
 * 
 * 
 */
public class SimulationClock implements Clock {

	public static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	private long now;

	private List<Task> tasks = new ArrayList<>();

	public long getNow() {
		return now;
	}

	private class Task {

		private Runnable command;

		private long interval;

		/**
		 * Starts at 0, so a new task fires on the first time change that moves now past its
		 * interval.
		 */
		private long lastExecution;

		public Task(Runnable command, long interval) {
			this.command = command;
			this.interval = interval;
		}

		public void run() {
			lastExecution = getNow();
			command.run();
		}

		public boolean isDue() {
			// The test is strict: with interval 1000 and lastExecution 0, setNow(1000) skips the
			// task and setNow(1001) runs it; a long skip runs it only once.
			return (lastExecution + interval) < getNow();
		}

	}

	@Override
	public Stoppable scheduleAtFixedRate(Runnable runnable, long interval) {
		Task task = new Task(runnable, interval);
		tasks.add(task);
		return new Stoppable() {
			@Override
			public void stop() {
				tasks.remove(task);
			}
		};
	}

	/**
	 * Sets the time of the simulator.
	 * 
	 * @param now
	 *            New internal simulation time in milliseconds
	 */
	public void setNow(long now) {
		this.now = now;
		runDueTasks();
	}

	public void setNow(String time) {
		try {
			this.setNow(FORMAT.parse(time).getTime());
		} catch (ParseException e) {
			// Parse errors surface unchecked.
			throw new RuntimeException(e);
		}
	}

	private void runDueTasks() {
		// Loops over a copy so a task may stop itself during the pass.
		for (Task task : new ArrayList<>(tasks)) {
			if (task.isDue()) {
				task.run();
			}
		}
	}

	/**
	 * Skips ahead by a certain time
	 * 
	 * @param skipTime
	 *            Time in milliseconds to move the simulation forward
	 */
	public void skip(long skipTime) {
		now += skipTime;
		runDueTasks();
	}

	public String toString() {
		return FORMAT.format(new Date(System.currentTimeMillis()));
	}

	@Override
	public void shutdown() {
	}

}
