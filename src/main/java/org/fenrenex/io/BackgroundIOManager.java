/*
 * Runs load and save jobs on one scheduler thread, named by the constructor argument, so they
 * execute one at a time. Saves are coalesced: while a scheduled save has not started, further save
 * requests return its future instead of queuing another. SaveTask holds saveLock for the whole
 * save and clears lastSaveTask when done, which lets the next request schedule a fresh task.
 */
package org.fenrenex.io;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;

/**
 * Simple utility class that helps manage background IO tasks. It is suitable
 * for setups with a single indeterminate saving process in the background.
 *
 */
public class BackgroundIOManager {

	private G4ALogger LOG = G4ALogger.getLogger(BackgroundIOManager.class, LogLevel.INFO);

	private ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);

	private SaveTask lastSaveTask;
	
	private Future<Void> lastSaveFuture;

	private ReentrantLock saveLock;
	
	public BackgroundIOManager(String name) {
		scheduler.setThreadFactory((Runnable r) -> new Thread(r, name));
		saveLock = new ReentrantLock();
	}
	
	public Future<Void> loadInBackground(Loadable loadable) {
		return scheduler.submit(() -> {
			try {
				loadable.load();
				return null;
			} catch (IOException e) {
				LOG.warn("LOAD FAILED", e);
				// Rethrowing makes the future's get() throw an ExecutionException wrapping this
				// IOException.
				throw e;
			}
		});
	}
	
	public Future<Void> saveInBackground(Savable savable, final long delay) {
		if (lastSaveTask != null) {
			// If the task is mid-save, this blocks until the save finishes. It then finds
			// lastSaveTask cleared and schedules a new one.
			saveLock.lock();
			try {
				if (lastSaveTask != null && !lastSaveTask.isRunning())
					// last task is still pending
					return lastSaveFuture;
			} finally {
				saveLock.unlock();
			}
		}
		
		// construct task
		lastSaveTask = new SaveTask(savable);
		lastSaveFuture = scheduler.schedule(lastSaveTask, delay, TimeUnit.MILLISECONDS);
		return lastSaveFuture;
	}
	
	public void shutdown() {
		scheduler.shutdown();
	}
	
	private class SaveTask implements Callable<Void> {

	    private Savable savable;
	    
	    private boolean running;
	    
		public SaveTask(Savable savable) {
			this.savable = savable;
		}

		public boolean isRunning() {
			return running;
		}
		
		@Override
		public Void call() throws Exception {
			saveLock.lock();
			running = true;
			try {
				savable.save();
			} finally {
				// Cleared even when save() throws, so a failed save never blocks later requests.
				lastSaveTask = null;
				running = false;
				saveLock.unlock();
			}
			return null;
		}
	}
}
