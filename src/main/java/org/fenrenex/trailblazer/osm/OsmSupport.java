/*
 * Derives display data from OpenStreetMap tags: a region category, a priority for each category, a
 * localized name and a compact website id. determineCategory supplies the category when
 * getPriority is given none. getWebsite encodes links with two-character prefixes that toUri later
 * expands into full URIs, so both must agree on the same prefix set.
 */
package org.fenrenex.trailblazer.osm;

import java.util.Locale;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.region.Region;
import org.fenrenex.trailblazer.tag.Tagged;
import org.fenrenex.trailblazer.tag.Tags;

public class OsmSupport {

    /**
     * Priorities: an admin boundary gets 1 plus its level, an unparsable level gets 15, civil
     * boundaries 16, neighbourhoods 17, the other categories 50 and postal codes 100.
     */
    private static final int POSTAL_CODE_PRIORITY = 100;

    private static final int NEIGHBOURHOOD_PRIORITY = 17;

    private static final int CIVIL_BOUNDARY_PRIORITY = 16;

    private static final int LAST_ADMIN_LEVEL_PRIORITY = 15;

    private static final int DEFAULT_PRIORITY = 50;

    private static final int FIRST_ADMIN_LEVEL_PRIORITY = 1;

    private static final G4ALogger LOG = G4ALogger.getLogger(OsmSupport.class, LogLevel.INFO);

    /**
     * Two-character markers that getWebsite puts in front of ids and toUri strips with
     * substring(2), so each prefix must stay exactly two characters long.
     */
    public static final String HTTPS_PREFIX = "S#";

    public static final String HTTP_PREFIX = "H#";

    public static final String WIKIPEDIA_PREFIX = "W#";

    public static final String WIKIDATA_PREFIX = "D#";

    // Categories: 1 admin boundary, 2 civil boundary, 3 neighbourhood, 4 residential,
    // 5 national park, 6 leisure, 7 tourism, 8 postal code, 0 unknown.
    public static int determineCategory(Tagged feature) {
        // The first matching filter wins. A feature tagged both place=neighbourhood and
        // landuse=residential is therefore classed as a neighbourhood.
        if (OsmConstants.ADMIN_BOUNDARY_FILTER.evaluate(feature)) {
            return Region.CATEGORY_ADMIN_BOUNDARY;
        }
        if (OsmConstants.CIVIL_BOUNDARY_FILTER.evaluate(feature)) {
            return Region.CATEGORY_CIVIL_BOUNDARY;
        }
        if (OsmConstants.NEIGHBOURHOOD_FILTER.evaluate(feature)) {
            return Region.CATEGORY_NEIGHBOURHOOD;
        }
        if (OsmConstants.RESIDENTIAL_FILTER.evaluate(feature)) {
            return Region.CATEGORY_RESIDENTIAL_AREA;
        }
        if (OsmConstants.NATIONAL_PARK_FILTER.evaluate(feature)) {
            return Region.CATEGORY_NATIONAL_PARK;
        }
        if (OsmConstants.LEISURE_FILTER.evaluate(feature)) {
            return Region.CATEGORY_LEISURE_AREA;
        }
        if (OsmConstants.TOURISM_FILTER.evaluate(feature)) {
            return Region.CATEGORY_TOURISM_AREA;
        }
        if (OsmConstants.POSTAL_CODE_FILTER.evaluate(feature)) {
            return Region.CATEGORY_POSTAL_CODE;
        }
        return Region.CATEGORY_UNKNOWN;
    }

    public static int getPriority(Tagged feature, int category) {
        int priority;
        // A category of zero or less counts as not yet known and is worked out from the tags.
        if (category <= 0) {
            category = determineCategory(feature);
        }
        switch (category) {
        case Region.CATEGORY_ADMIN_BOUNDARY:
            String levelValue = feature.getTagValue(OsmConstants.KEY_ADMIN_LEVEL);
            try {
                // Parsed as a float, so "8" gives priority 9, while "4.5" is cut to 4 and gives 5.
                final float level = Float.parseFloat(levelValue);
                priority = FIRST_ADMIN_LEVEL_PRIORITY + (int) level;
            } catch (NumberFormatException | NullPointerException e) {
                LOG.warn("value is not a number: %s", levelValue);
                // A missing or non-numeric level falls back to 15, just below the civil boundary
                // priority of 16.
                priority = LAST_ADMIN_LEVEL_PRIORITY;
            }
            break;
        case Region.CATEGORY_CIVIL_BOUNDARY:
            priority = CIVIL_BOUNDARY_PRIORITY;
            break;
        case Region.CATEGORY_NEIGHBOURHOOD:
            priority = NEIGHBOURHOOD_PRIORITY;
            break;
        case Region.CATEGORY_POSTAL_CODE:
            priority = POSTAL_CODE_PRIORITY;
            break;
        case -1:
        case Region.CATEGORY_UNKNOWN:
        case Region.CATEGORY_RESIDENTIAL_AREA:
        case Region.CATEGORY_NATIONAL_PARK:
        case Region.CATEGORY_LEISURE_AREA:
        case Region.CATEGORY_TOURISM_AREA:
            priority = DEFAULT_PRIORITY;
            break;
        default:
            throw new RuntimeException("unknown category: " + category);
        }
        return priority;
    }

    public static String getName(Tagged feature, Locale locale) {
        // Fallback order is the locale's language tag (name:de for German), then int_name, then
        // name:en, then name. The result is null when none of these is present.
        String result = feature.getTagValue(OsmConstants.KEY_NAME + ":" + locale.getLanguage());
        if (result == null) {
            result = feature.getTagValue(OsmConstants.KEY_INT_NAME);
        }
        if (result == null) {
            result = feature.getTagValue(OsmConstants.KEY_NAME_EN);
        }
        if (result == null) {
            result = feature.getTagValue(OsmConstants.KEY_NAME);
        }
        return result;
    }

    public static String getWebsite(Tags tags, boolean preferMobile) {
        String website = null;
        // A mobile value is returned as found, without a prefix.
        if (preferMobile) {
            website = tags.getTagValue(OsmConstants.KEY_MOBILE);
        }
        if (website == null) {
            website = tags.getTagValue(OsmConstants.KEY_WEBSITE);
            if (website != null) {
                if (website.startsWith("https://")) {
                    website = HTTPS_PREFIX + website.substring("https://".length());
                } else if (website.startsWith("http://")) {
                    website = HTTP_PREFIX + website.substring("http://".length());
                }
            }
        }
        // Wikipedia, then Wikidata, are used only when no website was found.
        if (website == null) {
            String wikipedia = tags.getTagValue(OsmConstants.KEY_WIKIPEDIA);
            if (wikipedia != null) {
                website = WIKIPEDIA_PREFIX + wikipedia;
            }
        }
        if (website == null) {
            String wikidata = tags.getTagValue(OsmConstants.KEY_WIKIDATA);
            if (wikidata != null) {
                website = WIKIDATA_PREFIX + wikidata;
            }
        }
        return website;
    }

    /**
     * Reverses getWebsite's encoding. An id without a known prefix is returned unchanged.
     */
    public static String toUri(String id) {
        if (id.startsWith(HTTPS_PREFIX)) {
            return "https://" + id.substring(2);
        }
        if (id.startsWith(HTTP_PREFIX)) {
            return "http://" + id.substring(2);
        }
        if (id.startsWith(WIKIPEDIA_PREFIX)) {
            String wikiPage = id.substring(2);
            // For a page named lang:title, W#de:Berlin gives host de.wikipedia.org and path
            // /wiki/de:Berlin, keeping the language in the page name. Without a colon, the page
            // name is appended directly to wikipedia.org.
            int i = wikiPage.indexOf(':');
            if (i >= 0) {
                String lang = wikiPage.substring(0, i);
                return "https://" + lang + ".wikipedia.org/wiki/" + lang + ":" + wikiPage.substring(i + 1);
            } else {
                return "https://wikipedia.org/" + wikiPage;
            }
        }
        if (id.startsWith(WIKIDATA_PREFIX)) {
            return "https://www.wikidata.org/wiki/" + id.substring(2);
        }
        return id;
    }

}
