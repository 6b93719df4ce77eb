/*
 * add and contains walk the same probe path: universalHash of the value, then universalHash2 of
 * the current slot plus the probe count, stopping at the first -1 slot or at a match. add doubles
 * the array once more than 60% of the slots are used and reinserts everything. The iterator scans
 * the array directly, skipping empty slots.
 */
package org.fenrenex.collection;

import java.util.Iterator;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;

/**
 * Open-addressing hash set of long values; -1 marks an empty slot.
 *
 */
public class LongSet implements Iterable<Long> {

	private static final int DEFAULT_INITIAL_SIZE = 256;

	private static final int MAX_FILL_PERCENTAGE = 60;
	
	private static final int MAX_TRIES = 100000;

	private static final G4ALogger LOG = G4ALogger.getLogger(LongSet.class, LogLevel.WARN);

	private long[] entries;

	private int count;
	
	private int limit;
	
	public LongSet() {
		this(DEFAULT_INITIAL_SIZE);
	}

	public LongSet(int initialSize) {
		entries = new long[initialSize];
		clearKeys();
		// 256 slots give a limit of 153, so the 154th distinct value triggers a resize.
		limit = initialSize * MAX_FILL_PERCENTAGE / 100;
	}

	public int size() {
		return count;
	}
	
	public void clearKeys() {
		for (int i=0; i<entries.length; ++i) {
			entries[i] = -1L;
		}
	}

	int rehash(int k, int n) {
		return Math.abs(CollectionUtil.universalHash2(k+n)) % entries.length;
	}

	int hash(long id) {
		return Math.abs(CollectionUtil.universalHash(id)) % entries.length;
	}

	public synchronized void add(long key) {
		LOG.info("add entry: %d", key);
		int i = hash(key);
		int tries = 0;
		do {
			long stored = entries[i];
			if (stored == -1L) {
				entries[i] = key;
				count++;
				if (count > limit) resize();
				return;
			} else if (stored == key) {
				// A duplicate leaves the set unchanged.
				return;
			}
			i = rehash(i, tries);
			LOG.info("add size=%d, hash=%d, tries=%d", entries.length, i, tries);
		} while (++tries<=MAX_TRIES);
		throw new RuntimeException("too many collisions");
	}

	public synchronized boolean contains(long key) {
		LOG.info("contains entry: %d", key);
		int i = hash(key);
		int tries = 0;
		do {
			long stored = entries[i];
			if (stored == -1L) {
				// Reaching an empty slot proves absence, as add would have placed the value there.
				return false;
			} else if (stored == key) {
				return true;
			}
			i = rehash(i, tries);
		} while (++tries<=MAX_TRIES);
		throw new RuntimeException("too many tries, hash="+i);
	}

	private void resize() {
		long[] oldEntries = entries;
		// Logs the size before doubling.
		LOG.info("resizing LongSet to %d entries, count=%d, limit=%d", entries.length, count, limit);
		int newSize = entries.length * 2;
		entries = new long[newSize];
		clearKeys();
		// Long arithmetic keeps newSize*60 from overflowing int.
		limit = (int)(newSize * (long)MAX_FILL_PERCENTAGE / 100L);
		count = 0;
		for (int i=0; i<oldEntries.length; ++i) {
			long entry = oldEntries[i];
			if (entry != -1L) {
				add(entry);
			}
		}
	}

	@Override
	public Iterator<Long> iterator() {
		return new Iterator<Long>() {
			
			private int index;

			@Override
			public boolean hasNext() {
				// Advances past empty slots; next relies on this call to place index on an entry,
				// so call hasNext before each next.
				while (index < entries.length && entries[index] == -1L)
					index++;
				return (index < entries.length);
			}
			
			@Override
			public Long next() {
				return entries[index++];
			}
		};
	}

}
