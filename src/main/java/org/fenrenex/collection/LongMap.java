/*
 * Maps long keys to objects by open addressing in flat arrays, where a null value marks an empty
 * slot, so null values are rejected. The first slot comes from universalHash of the key; each
 * collision moves to a slot derived from universalHash2 of the current slot plus the probe count.
 * Tables double above 50% fill, and the static counters pool get statistics across every instance.
 */
package org.fenrenex.collection;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;

public class LongMap<T> {

	private static final int DEFAULT_INITIAL_SIZE = 32;

	private static final int MAX_FILL_PERCENTAGE = 50;
	
	private static final int MAX_TRIES = 100000;

	private static final G4ALogger LOG = G4ALogger.getLogger(LongMap.class, LogLevel.INFO);

	/**
	 * Shared by all instances, each of which updates it under its own lock.
	 */
	public static long totalSearches;

	public static long totalTries;

	private long[] keys;

	private T[] values;

	private int count;
	
	private int limit;
	
	public LongMap() {
		this(DEFAULT_INITIAL_SIZE);
	}

	@SuppressWarnings("unchecked")
	public LongMap(int initialSize) {
		keys = new long[initialSize];
		values = (T[]) new Object[initialSize];
		// initialSize must be positive, as a zero length makes the modulo in hash throw; 32 gives
		// a limit of 16, so the 17th key doubles the table.
		limit = initialSize * MAX_FILL_PERCENTAGE / 100;
	}

	public int size() {
		return count;
	}
	
	public void clear() {
		count = 0;
		for (int i=0; i<keys.length; ++i) {
			keys[i] = 0;
			values[i] = null;
		}
	}

	int rehash(int k, int n) {
		return Math.abs(CollectionUtil.universalHash2(k+n)) % keys.length;
	}

	int hash(long id) {
		return Math.abs(CollectionUtil.universalHash(id)) % keys.length;
	}

	public synchronized T put(long key, T value) {
		if (value == null) throw new IllegalArgumentException("null value not allowed");
		int i = hash(key);
		int tries = 0;
		do {
			T storedValue = values[i];
			if (storedValue == null) {
				keys[i] = key;
				values[i] = value;
				count++;
				if (count > limit) {
					resize();
				}
				// Returns null for a new key and the replaced value otherwise.
				return null;
			} else if (keys[i] == key) {
				values[i] = value;
				return storedValue;
			}
			i = rehash(i, tries);
			if (++tries > 25000) {
				LOG.warn("PUT %d, size: %d, limit: %d, count: %d, key: %d, hash: %d", tries, values.length, limit, count, key, i);
			}
		} while (tries<=MAX_TRIES);
		throw new RuntimeException("max tries exceeded: "+tries);
	}

	@SuppressWarnings("unchecked")
	private void resize() {
		T[] oldValues = values;
		long[] oldKeys = keys;
		int newSize = values.length * 2;
		values = (T[])new Object[newSize];
		keys = new long[newSize];
		// Computed in long so that newSize*50 cannot overflow int for large tables.
		limit = (int)(newSize * (long)MAX_FILL_PERCENTAGE / 100L);
		count = 0;
		for (int i=0; i<oldKeys.length; ++i) {
			T value = oldValues[i];
			// A non-null value identifies an occupied slot, so key 0 is an ordinary stored key.
			if (value != null) {
				put(oldKeys[i], value);
			}
		}
	}

	public synchronized T get(long key) {
		int i = hash(key);
		totalSearches++;
		int tries = 0;
		do {
			T v = values[i];
			// A null slot ends the search, since put fills the first empty slot on the same probe
			// path.
			if (v == null) {
				return null;
			} else if (keys[i] == key) {
				return v;
			}
			i = rehash(i, tries);
			tries++;
			totalTries++;
			if (tries > 25000) {
				LOG.warn("GET size: %d, limit: %d, count: %d, key: %d, hash: %d", values.length, limit, count, key, i);
			}
		} while (tries<=MAX_TRIES);
		throw new RuntimeException("max tries exceeded: "+tries);
	}

	public synchronized int getTableSize() {
		return keys.length;
	}

	public synchronized T getValueAtIndex(int index) {
		return values[index];
	}

	public synchronized boolean isEntryAtIndex(int index) {
		return values[index] != null;
	}

	public synchronized long getKeyAtIndex(int index) {
		return keys[index];
	}

	static long rehash(long h, int n) {
		return h + n;
	}

}
