/*
 * RegionData wraps a Region with a lazily decoded Tags view and a lazily computed priority.
 * OsmSupport derives the priority from the tags and the region category, and resolves the
 * localized name. Its tag cache is separate from Region's own tag set, so the same bytes are
 * decoded again here.
 */
package org.fenrenex.trailblazer.region;

import java.util.Locale;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.osm.OsmSupport;
import org.fenrenex.trailblazer.tag.Tagged;
import org.fenrenex.trailblazer.tag.Tags;

public class RegionData implements Tagged {

    private static final G4ALogger LOG = G4ALogger.getLogger(RegionData.class, LogLevel.INFO);

    private Region region;

    private Tags tags;

    /**
     * -1 marks a priority that has not been computed; if OsmSupport itself returns -1, it is
     * recomputed on every call.
     */
    private int priority;

    public RegionData(final Region region) {
        this.region = region;
        // computed lazily in getPriority
        this.priority = -1;
    }

    public Region getRegion() {
        return region;
    }

    /**
     * Decodes the region's current tag bytes once; later changes to the region's tags are not
     * seen.
     */
    public Tags getTags() {
        if (tags == null) {
            tags = new Tags(region.getTags());
        }
        return tags;
    }

    @Override
    public String getTagValue(final String tag) {
        return getTags().get(tag);
    }

    public int getPriority() {
        if (this.priority == -1) {
            this.priority = OsmSupport.getPriority(this, region.getCategory());
        }
        // Logs on every call, not only when the priority is computed.
        LOG.debug("priority of %s = %d", region.getName(), priority);
        return priority;
    }

    public String getName(final Locale locale) {
        return OsmSupport.getName(this, locale);
    }

    @Override
    public String toString() {
        // Shows tags as null until getTags has run, and priority as -1 until getPriority has run.
        return "RegionData[" +
                "region=" + region.getName() +
                ", tags=" + tags +
                ", priority=" + priority +
                ']';
    }
}
