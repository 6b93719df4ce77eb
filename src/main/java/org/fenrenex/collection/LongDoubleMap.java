/*
 * Maps long keys to double values by open addressing over a two-level array of blocks. put and get
 * share one probe path: the key modulo capacity, then, on each collision, id becomes hash(id) and
 * is taken modulo capacity again. A key of -1 marks an empty slot. Above 60% fill put doubles the
 * table and reinserts, and both synchronized operations feed the statistics counters.
 */
package org.fenrenex.collection;

import java.lang.reflect.Array;
import java.util.Locale;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;

/**
 * Open-addressing map from long keys to double values, stored in blocks.
 * Keeps lookup and store statistics.
 *
 */
public class LongDoubleMap {
	
	private static final int MAX_BLOCK_SIZE = 0x4000000;
	
	private static final int DEFAULT_INITIAL_CAPACITY = 32;

	private static final int MAX_FILL_PERCENTAGE = 60;

	private static final G4ALogger LOG = G4ALogger.getLogger(LongDoubleMap.class, LogLevel.INFO);
	
	private long[][] keys;

	private double[][] values;
	
	private long capacity;

	private long count;
	
	/**
	 * The limit is 60% of capacity, rounded down: 19 for 32 slots, so the 20th new key doubles the
	 * table.
	 */
	private long limit;

	private long lookups;
	
	private long lookupFailures;
	
	private long lookupAttempts;
	
	private long newStores;
	
	private long existingStores;

	private long storeAttempts;

	public LongDoubleMap() {
		this(DEFAULT_INITIAL_CAPACITY);
	}

	public LongDoubleMap(int initialCapacity) {
		// Starts as a single block; initialCapacity must be positive, since a zero capacity makes
		// the modulo in put and get throw ArithmeticException.
		keys = (long[][]) Array.newInstance(Long.TYPE, 1, initialCapacity);
		values = (double[][]) Array.newInstance(Double.TYPE, 1, initialCapacity);
		capacity = initialCapacity;
		clearKeys();
		limit = initialCapacity * MAX_FILL_PERCENTAGE / 100;
	}

	public long size() {
		return count;
	}

	public void clearKeys() {
		for (int i=0; i<keys.length; ++i) {
			for (int j=0; j<keys[i].length; ++j) {
				keys[i][j] = -1;
			}
		}
	}

	static long hash(long x) {
		return (x*3 + 5) % 1000000005721L;
	}

	private long getKey(long index) {
		int block = (int)(index / keys[0].length);
		int offset = (int)(index % keys[0].length);
		return keys[block][offset];
	}

	private void setKey(long index, long key) {
		int block = (int)(index / keys[0].length);
		int offset = (int)(index % keys[0].length);
		keys[block][offset] = key;
	}

	private double getValue(long index) {
		int block = (int)(index / keys[0].length);
		int offset = (int)(index % keys[0].length);
		return values[block][offset];
	}

	private void setValue(long index, double value) {
		int block = (int)(index / keys[0].length);
		int offset = (int)(index % keys[0].length);
		values[block][offset] = value;
	}

	public synchronized void put(long key, double value) {
		int tries = 0;
		long id = key;
		boolean newStore = false;
		do {
			storeAttempts++;
			// For key 40 and capacity 32 the first slot is 8; if another key holds it, the next id
			// is hash(40)=125, giving slot 29; Math.abs brings a negative remainder such as -8
			// back into range.
			long index = Math.abs(id % capacity);
			long validKey = getKey(index);
			if (validKey == -1) {
		        setKey(index, key);
		        setValue(index, value);
		        count++;
		        // The key and value are written before the rebuild, so resize carries them into
		        // the new table.
		        if (count > limit) resize();
				newStore = true;
				break;
			} else if (validKey == key) {
		        setValue(index, value);
                existingStores++;
				return;
			} else {
				id = hash(id);
			}
			tries++;
		} while (tries<=1000);
		if (newStore) {
	        newStores++;
		} else {
			// Reached after 1001 probes that found neither a free nor a matching slot; the message
			// shows the last probe id.
			throw new RuntimeException("too many collisions: "+id);
		}
	}

	private void resize() {
		double[][] oldValues = values;
		long[][] oldKeys = keys;
		capacity *= 2;
		// The block count rounds up: capacity 64 gives one 64-slot block, while twice
		// MAX_BLOCK_SIZE gives two full blocks.
		int numBlocks = (int)((capacity-1) / MAX_BLOCK_SIZE) + 1;
		int blockSize = Math.min((int)capacity, MAX_BLOCK_SIZE);
		values = (double[][]) Array.newInstance(double.class, numBlocks, blockSize);
		keys = (long[][]) Array.newInstance(long.class, numBlocks, blockSize);
		clearKeys();
		limit = capacity * MAX_FILL_PERCENTAGE / 100;
		// Reinsertion goes through put, which recounts the entries and also adds these moves to
		// the store statistics; it does not resize again, since the old count, limit+1, stays
		// within the new limit.
		count = 0;
		for (int i=0; i<oldKeys.length; ++i) {
			for (int j=0; j<oldKeys[i].length; ++j) {
				long key = oldKeys[i][j];
				if (key != -1) {
					double value = oldValues[i][j];
					put(key, value);
				}
			}
		}
	}

	public synchronized double get(long key) {
		int tries = 0;
		long id = key;
		do {
			lookupAttempts++;
			long index = Math.abs(id % capacity);
			long validKey = getKey(index);
			// An empty slot ends the search, so NaN means absent and a stored NaN looks the same.
			if (validKey == -1) {
				lookupFailures++;
				return Double.NaN;
			} else if (validKey == key) {
				lookups++;
				return getValue(index);
			}
			id = hash(id);
			if (tries > 500) {
				// Printed from the 502nd probe on; as in put, the loop stops after 1001 probes.
				System.err.println("index "+index);
			}
		} while (++tries<=1000);
		throw new RuntimeException("too many attempts, giving up.");
	}

	/**
	 * @return the lookups
	 */
	public long getLookups() {
		return lookups;
	}

	/**
	 * @return the lookupFailures
	 */
	public long getLookupFailures() {
		return lookupFailures;
	}

	/**
	 * @return the lookupAttempts
	 */
	public long getLookupAttempts() {
		return lookupAttempts;
	}

	/**
	 * @return the newStores
	 */
	public long getNewStores() {
		return newStores;
	}

	/**
	 * @return the existingStores
	 */
	public long getExistingStores() {
		return existingStores;
	}

	/**
	 * @return the storeAttempts
	 */
	public long getStoreAttempts() {
		return storeAttempts;
	}

	public String statsToString() {
		return String.format(Locale.US, "lookups: %d/%d - %d attempts. stores: %d/%d - %d", lookups, lookupFailures, lookupAttempts, newStores, existingStores, storeAttempts);
	}

}
