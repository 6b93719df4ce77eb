package org.fenrenex.trailblazer.poi;

public class PoiPriority implements Comparable {

	/** The priority of this POI, the higher, the more important */
	private int priority;
	/** The corresponding POI kind */
	private PoiKind kind;
	/** The index in the {@link PoiConstants#PRIORITIES} */
	private int index;
	/**
	 * If the POI on the map computed from this priority object must have a
	 * name
	 */
	private boolean requiresName;
	/**
	 * If the POI on the map computed from this priority object must be
	 * accessible
	 */
	private boolean requiresAccess;

	/**
	 * requiresName and requiresAccess are both false.
	 */
	public PoiPriority(final int index, final PoiKind kind, final int priority) {
		this(index, kind, priority, false);
	}

	/**
	 * requiresAccess stays false.
	 */
	public PoiPriority(final int index, final PoiKind kind, final int priority,
			final boolean requiresName) {
		this.index = index;
		this.kind = kind;
		this.priority = priority;
		this.requiresName = requiresName;
	}

	public PoiPriority(final int index, final PoiKind kind, final int priority,
			final boolean requiresName, final boolean requiresAccess) {
		this.index = index;
		this.kind = kind;
		this.priority = priority;
		this.requiresName = requiresName;
		this.requiresAccess = requiresAccess;
	}

	/**
	 * @return the index in the {@link PoiConstants#PRIORITIES}
	 */
	public int getIndex() {
		return index;
	}

	public PoiKind getKind() {
		return kind;
	}

	/**
	 * @return The priority of this POI, the higher, the more important
	 */
	public int getPriority() {
		return priority;
	}

	/**
	 * @return If the POI on the map computed from this priority object must
	 *         have a name
	 */
	public boolean requiresName() {
		return requiresName;
	}

	/**
	 * @return If the POI on the map computed from this priority object must be
	 *         accessible
	 */
	public boolean requiresAccess() {
		return requiresAccess;
	}

	/**
	 * @param category
	 * @return true if the category is the same as the category of this
	 *         priority
	 */
	public boolean isCategory(final String category) {
		// Exact, case-sensitive match; a null argument gives false.
		return kind.getCategory().equals(category);
	}

	/**
	 * Orders by priority alone, ascending; index and kind are ignored, so e.g. all sport entries
	 * (32) compare as 0. Throws ClassCastException for anything but a PoiPriority. With table
	 * values between 2 and 85 the subtraction cannot overflow.
	 */
	@Override
	public int compareTo(final Object o) {
		final PoiPriority pp = (PoiPriority) o;
		return Integer.signum(getPriority() - pp.getPriority());
	}

	@Override
	public String toString() {
		return "PoiPriority[index=" + index + ", kind=" + kind + ", priority="
				+ priority + "]";
	}

}
