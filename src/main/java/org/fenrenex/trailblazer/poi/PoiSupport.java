/*
 * Collects the entries of PoiConstants.PRIORITIES that match a category, keyed by each priority's
 * kind type. A later priority with the same type replaces an earlier one.
 */
package org.fenrenex.trailblazer.poi;

import java.util.HashMap;
import java.util.Map;

public interface PoiSupport {
	
    static Map<String, PoiPriority> getCategoryPriorities(String category) {
        Map<String, PoiPriority> priorities = new HashMap<>();
        for (PoiPriority priority : PoiConstants.PRIORITIES) {
            if (priority.isCategory(category)) {
                priorities.put(priority.getKind().getType(), priority);
            }
        }
        return priorities;
    }

}
