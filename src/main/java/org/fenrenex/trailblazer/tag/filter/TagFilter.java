package org.fenrenex.trailblazer.tag.filter;

import org.fenrenex.trailblazer.tag.Tagged;
import org.fenrenex.util.predicate.Predicate;

/**
 * Accepts objects whose value for the given tag key equals one of the given values.
 * 
 * 
 */
public class TagFilter implements Predicate<Tagged> {

	private String tagKey;
	private String[] tagValues;

	public TagFilter(String tagKey, String... tagValues) {
		this.tagKey = tagKey;
		this.tagValues = tagValues;
	}

	/**
	 * Matching is exact and case-sensitive. A missing key or an empty value list never matches,
	 * and null entries in the list are never matched.
	 */
	public boolean evaluate(Tagged tagged) {

		String tagValue = tagged.getTagValue(tagKey);
		if (tagValue != null) {
			for (String tv : tagValues) {
				if (tagValue.equals(tv)) {
					return true;
				}
			}
		}
		return false;
	}
}
