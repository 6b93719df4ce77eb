/*
 * Immutable pair of category and type used as a lookup key; equals compares both strings, so
 * building/water_tower and man_made/water_tower are different kinds.
 */
package org.fenrenex.trailblazer.poi;

public class PoiKind {

	private final String category;
	private final String type;

	public PoiKind(String category, String type) {
		this.category = category;
		this.type = type;
	}

	public String getCategory() {
		return category;
	}

	public String getType() {
		return type;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		PoiKind poiKind = (PoiKind) o;

		if (!category.equals(poiKind.category))
			return false;
		return type != null ? type.equals(poiKind.type)
				: poiKind.type == null;

	}

	@Override
	public int hashCode() {
		int result = category.hashCode();
		// Mixes the two hashes with multiplier 13, using the same fields as equals.
		result = 13 * result + type.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return "PoiKind[category='" + category + '\'' + ", type='" + type
				+ "']";
	}

}
