/*
 * Updates a stored versioned object with optimistic locking: it loads the object, applies the
 * operation, raises the version and writes the object back with a filter on the version that was
 * read. After a failed write it waits and retries, each wait one step longer, until the wait would
 * pass the maximum. A missing object is created first when so configured.
 */
package org.fenrenex.database;

import org.fenrenex.util.Operation;
import org.fenrenex.util.Versionable;

public class G4AAtomicUpdater<T extends Versionable> {

	private G4ADatabase<T> database;

	private long maxDelay;

	private long delayIncrease;

	private boolean createNonExisting;

	private boolean timeout;

	public G4AAtomicUpdater(G4ADatabase<T> database, long delayIncrease,
			long maxDelay, boolean createNonExisting) {
		this.database = database;
		this.delayIncrease = delayIncrease;
		this.maxDelay = maxDelay;
		this.createNonExisting = createNonExisting;
	}

	/**
	 * Returns the object once written, or null when the operation declines or the retries run out;
	 * with step 100 and maximum 300 it tries three times, waiting 100, 200 and 300 ms after each
	 * failure.
	 */
	public T updateAtomically(Object id, Operation<T> operation)
			throws G4ADatabaseException {
		timeout = false;
		long delay = delayIncrease;
		G4ADatabaseException exception = null;
		do {
			T object = database.load(id);
			if (object == null) {
				if (createNonExisting) {
					if (exception != null) {
						throw exception;
					}
					try {
						object = createObject(id);
					} catch (G4ADatabaseException e) {
						exception = e;
						continue;
					}
				} else {
					throw new G4ADatabaseException("Object not found: " + id);
				}
			}

			long version = object.getVersion();

			if (!operation.perform(object)) {
				return null;
			}

			object.setVersion(version + 1);
			G4AQuery<T> query = database.newQuery();
			query.addFilter("version", version);
			if (query.update(object)) {
				return object;
			}

			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			delay += delayIncrease;
		} while (delay <= maxDelay);

		timeout = true;
		return null;
	}

	private boolean isTimeout() {
		return timeout;
	}

	private T createObject(Object id) throws G4ADatabaseException {
		System.err.println("creating " + database.getTableDescriptor());
		T object = createObject();
		database.save(object, id);
		System.err.println("created: " + object + ", id: " + id);
		return object;
	}

	@SuppressWarnings("unchecked")
	protected T createObject() {
		try {
			return (T) database.getTableDescriptor().getCls().newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

}
