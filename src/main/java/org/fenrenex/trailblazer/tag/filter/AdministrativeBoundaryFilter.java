/*
 * Accepts tagged objects that have a boundary tag of any value and an admin_level tag whose number
 * lies within the bounds given at construction. The level is parsed as a float; a value that does
 * not parse is logged as a warning and rejected.
 */
package org.fenrenex.trailblazer.tag.filter;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.tag.Tagged;
import org.fenrenex.util.predicate.Predicate;

/**
 * Filter administrative boundaries.
 * 
 * 
 */
public class AdministrativeBoundaryFilter implements Predicate<Tagged> {
	private static final G4ALogger LOG = G4ALogger.getLogger(AdministrativeBoundaryFilter.class, LogLevel.WARN);

	private int minAdminLevel;
	private int maxAdminLevel;

	public AdministrativeBoundaryFilter(int minAdminLevel, int maxAdminLevel) {
		this.minAdminLevel = minAdminLevel;
		this.maxAdminLevel = maxAdminLevel;
	}

	public boolean evaluate(Tagged tagged) {
		if( tagged.getTagValue("boundary")!=null ) {
			String value = tagged.getTagValue("admin_level");
			if( value!=null ) {
				try {
					float admin_level = Float.parseFloat(value);
					// Both bounds are inclusive: with bounds 2 and 4, "2.0" and "4" pass but "4.5"
					// does not.
					if( admin_level >= minAdminLevel && admin_level <= maxAdminLevel ) {
						return true;
					}
				} catch (NumberFormatException e) {
					LOG.warn("value of %s not a number: %s", "admin_level", value);
				}
			}
		}

		return false;
	}

}
