/*
 * Turns a Region into localized text: its name through OsmSupport, and a short description of what
 * kind of place it is. The description is read from the "regions" bundle under keys made of
 * "place_" plus a tag value or an admin level name.
 */
package org.fenrenex.trailblazer.locale;

import java.util.Locale;
import java.util.ResourceBundle;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.osm.OsmSupport;
import org.fenrenex.trailblazer.region.Region;
import org.fenrenex.trailblazer.tag.Tags;

/**
 * Localization service for Trailblazer.
 */
public class TrailblazerLocalizer {
	private static final G4ALogger LOG = G4ALogger.getLogger(TrailblazerLocalizer.class, LogLevel.INFO);

	/**
	 * Shared by all instances, so the level table is built only once, when the class loads.
	 */
	private static AdminLevels ADMIN_LEVELS = new AdminLevels();

	private ResourceBundle bundle;

	private Locale locale;

	public TrailblazerLocalizer(Locale locale) {
		this.locale = locale;
		bundle = ResourceBundle.getBundle("regions", locale, TrailblazerLocalizer.class.getClassLoader(),
				new XmlControl());
	}

	public String getName(Region region) {
		// A region without a name tag keeps its own name.
		String name = OsmSupport.getName(region, locale);
		return name != null ? name : region.getName();
	}

	/**
	 * A place tag wins over admin_level. Level 2 is always a country, and levels 3 to 11 are
	 * looked up by the region's realm; for example, admin_level 6 in france gives index 3,
	 * DEPARTMENT, and the key place_department. Any other case returns an empty string, and a
	 * missing bundle key throws MissingResourceException.
	 */
	public String getDetails(Region region) {
		Tags tags = region.getTagSet();
		LOG.info("finding details for %s", region.getName());
		String place = tags.getTagValue("place");
		if (place != null) {
			LOG.info("place != null: %s", place);
			return bundle.getString("place_" + place);
		} else {
			String strLevel = tags.getTagValue("admin_level");
			if (strLevel != null) {
				try {
					int level = Integer.parseInt(strLevel);
					if (level == 2) {
						LOG.info("level == 2, country!");
						return bundle.getString("place_country");
					} else if (level >= 3 && level <= 11) {
						String realm = region.getRealm();
						String[] levels = ADMIN_LEVELS.getLevels(realm);
						LOG.info("level: %d in %s", level, realm);
						if (levels != null) {
							String levelName = levels[level - 3];
							LOG.info("name for level: %s", levelName);
							if (levelName != null) {
								return bundle.getString("place_" + levelName);
							}
						} else {
							LOG.warn("no levels specified for country %s", realm);
						}
					}
				} catch (NumberFormatException e) {
					LOG.warn("%s is not an admin_level number for %s", strLevel, region.getRegionId());
				}
			}
		}
		return "";
	}
}
