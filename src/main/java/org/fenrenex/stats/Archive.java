package org.fenrenex.stats;

import java.util.Arrays;

import org.fenrenex.util.Identifiable;
import org.fenrenex.util.Versionable;

/**
 * An archive represents data points in a given range, which are equidistant.
 * I.e. single measurements are taken at time 1, 2, ... (time units).
 * <p>
 * The class supports <code>record</code> operations, adding data to the
 * current time pointer. When accumulating data, merge operations are supported
 * as well. I.e. an archive might be supplied which also records data, but in
 * different time units. The archive needs to be multiple of the time unit
 * used in this archive, so an exact correspondence can be determined.
 * <p>
 * Resizing is not supported, each archive has a fixed size.
 */
public class Archive implements Versionable, Identifiable<Long> {

	public static final long SECOND = 1000;
	public static final long MINUTE = 60 * SECOND;
	public static final long HOUR = 60 * MINUTE;
	public static final long DAY = 24 * HOUR;
	public static final long WEEK = 7 * DAY;

	public static final int TYPE_COUNTER = 0;

	public static final int TYPE_GAUGE = 1;

	/** Archive id, may be null */
	private Long id;

	/** Symbolic name for the archive */
	private String name;

	/** Version for persistence */
	private long version;

	/** Archive type */
	private int type;

	/** Every <step> milliseconds data is recorded */
	private long step;

	/** The total number of entries in the archive */
	private int size;

	/** The recorded data */
	private long[] data;

	/** First data recorded (milliseconds) */
	private long firstRecord;

	/** Last data recorded */
	private long lastRecord;

	/**
	 * Set by every accepted record and reset only by clear; it is not persisted.
	 */
	private transient boolean changed;

	public Archive(String name, int type, long step, int size) {
		this(null, name, type, step, size);
	}

	public Archive(Long id, String name, int type, long step, int size) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.step = step;
		this.size = size;
		this.firstRecord = -1;
		this.lastRecord = -1;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public long getVersion() {
		return version;
	}

	@Override
	public void setVersion(long version) {
		this.version = version;
	}

	public boolean isEmpty() {
		return firstRecord == -1;
	}

	/**
	 * Maps a timestamp to its ring slot, e.g. step=1000, size=60, ts=125000 gives 125 % 60 = slot
	 * 5.
	 */
	private int index(long ts) {
		return (int) ((ts / step) % size);
	}

	public void record(long ts, long value) {
		record(ts, value, false);
	}

	/**
	 * Ring-buffer write. Public callers cannot write before lastRecord; only mergeInto passes
	 * allowPast to fill earlier slots.
	 */
	private void record(long ts, long value, boolean allowPast) {
		if (data == null) {
			data = new long[size];
		}
		if (ts < lastRecord) {
			if (!allowPast) {
				return;
			}
			if (ts / step <= lastRecord / step - size) {
				return;
			}
		}
		int index = index(ts);
		if (firstRecord >= 0) {
			// A jump of at least size steps would overwrite every slot, so the buffer is emptied
			// and firstRecord restarts at ts.
			if (ts >= lastRecord + step * size) {
				clear();
			} else if (ts > lastRecord) {
				// Zeroes every slot after the last written one up to and including the new one, so
				// values from the previous lap cannot leak in. With size=4, last slot 2 and new
				// slot 1, slots 3, 0 and 1 are zeroed. A later ts in the same step skips this and
				// accumulates.
				int lastIndex = index(lastRecord);
				while (lastIndex != index) {
					++lastIndex;
					lastIndex = lastIndex % size;
					data[lastIndex] = 0;
				}
			}
		}
		// Counters sum all values within one step; gauges keep only the latest value.
		switch (type) {
			case TYPE_COUNTER:
				data[index] += value;
				break;
			case TYPE_GAUGE:
				data[index] = value;
				break;
		}
		lastRecord = Math.max(lastRecord, ts);
		if (firstRecord == -1 || firstRecord > ts) {
			firstRecord = ts;
		}
		changed = true;
	}

	/**
	 * Returns 0 when empty or when ts falls outside the last size steps ending at lastRecord. For
	 * example, step=1000, size=60 and lastRecord=125000 cover steps 66 to 125 only.
	 */
	public long get(long ts) {
		if (firstRecord == -1) {
			return 0;
		}
		ts /= step;
		long last = lastRecord / step;
		long lastFirstPoint = last - size + 1;
		long first = Math.max(lastFirstPoint, firstRecord / step);
		if (ts <= last && ts >= first) {
			int index = (int) (ts % size);
			return data[index];
		}
		return 0;
	}

	public long getLastRecordedTimestamp() {
		return lastRecord;
	}

	public long getLastRecordedValue() {
		return firstRecord == -1 ? 0 : data[index(lastRecord)];
	}

	/**
	 * Folds this archive into a coarser one with the same type. For example, step=1000 and
	 * merged.step=60000 gives 60 points per merged entry. Counters are summed and gauges are
	 * averaged over those points.
	 */
	public void mergeInto(Archive merged) {
		if (merged.type != type) {
			throw new RuntimeException("type mismatch: " + merged.type + " != " + type);
		}
		if (merged.step % step != 0) {
			throw new RuntimeException(
					"step " + merged.step + " not an exact multiple of merged step " + step);
		}
		if (firstRecord == -1) {
			return;
		}
		// Start of the retained window, moved up to the step boundary of firstRecord when less
		// data was recorded, then down to the merged step's boundary, so each merged entry holds
		// the points of its own coarse step.
		long start = lastRecord - (long) size * step + 1;
		if (firstRecord > start) {
			start = firstRecord - firstRecord % step;
		}
		start -= start % merged.step;
		int mergedPoints = (int) (merged.step / step);

		for (long i = start; i <= lastRecord; i += merged.step) {
			long buffer = 0;
			for (int j = 0; j < merged.step; j += step) {
				buffer += get(i + j);
			}
			switch (type) {
				case TYPE_COUNTER:
					break;
				case TYPE_GAUGE:
					buffer /= mergedPoints;
					break;
				default:
					throw new RuntimeException(Integer.toString(type));
			}
			// allowPast lets earlier merged buckets be written after later ones already exist in
			// merged.
			merged.record(i, buffer, true);
		}
	}

	/**
	 * No-op on an empty archive. Otherwise it also resets changed.
	 */
	public void clear() {
		if (firstRecord >= 0) {
			Arrays.fill(data, 0);
			firstRecord = -1;
			lastRecord = -1;
			changed = false;
		}
	}

	public boolean isChanged() {
		return changed;
	}

	/**
	 * Name, version and changed do not take part in equality or hashing.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Archive archive = (Archive) o;

		if (type != archive.type) return false;
		if (step != archive.step) return false;
		if (size != archive.size) return false;
		if (firstRecord != archive.firstRecord) return false;
		if (lastRecord != archive.lastRecord) return false;
		if (id != null ? !id.equals(archive.id) : archive.id != null) return false;
		return Arrays.equals(data, archive.data);

	}

	@Override
	public int hashCode() {
		int result = id != null ? id.hashCode() : 0;
		result = 31 * result + type;
		result = 31 * result + (int) (step ^ (step >>> 32));
		result = 31 * result + size;
		result = 31 * result + (data != null ? Arrays.hashCode(data) : 0);
		result = 31 * result + (int) (firstRecord ^ (firstRecord >>> 32));
		result = 31 * result + (int) (lastRecord ^ (lastRecord >>> 32));
		return result;
	}

	@Override
	public String toString() {
		return "Archive[" + "id=" + id + ", type=" + type + ", step=" + step + ", size=" + size
				+ ", data=" + Arrays.toString(data) + ", firstRecord=" + firstRecord
				+ ", lastRecord=" + lastRecord + ']';
	}
}
