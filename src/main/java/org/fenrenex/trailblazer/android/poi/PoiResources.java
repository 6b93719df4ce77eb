package org.fenrenex.trailblazer.android.poi;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.poi.PoiKind;

/**
 * This class is used to access the drawables to show POIs. The drawable for a POI kind is looked up
 * by its type, then by its category and finally the general tourism drawable is used. Looked up
 * resource ids are cached per size.
 */
public class PoiResources {

    /** The log */
    private static final G4ALogger LOG = G4ALogger.getLogger(PoiResources.class, LogLevel.INFO);

    /** The available image sizes in pixels. */
    private static final int[] SIZES = new int[] {
            72,
            160,
            320
    };

    /** The application package. */
    private String pkg;

    /** The resources. */
    private Resources res;

    /** Ids of drawable resources, indexed by size index and POI kind. */
    private Map<PoiKind, Integer>[] poiResIds;

    public PoiResources(Context context) {
        this.pkg = context.getApplicationContext().getPackageName();
        this.res = context.getResources();

        // Java cannot create an array of a generic type, so a raw Map array is created and filled
        // here.
        poiResIds = new Map[SIZES.length];
        for (int s = 0; s < SIZES.length; ++s) {
            poiResIds[s] = new HashMap<PoiKind, Integer>();
        }
    }

    /**
     * Returns a drawable for the given POI kind in the smallest available size that is at least
     * the larger of the given width and height, or the largest available size.
     *
     * @param poiKind The POI kind to retrieve the drawable for. If no drawable exists for its
     *        type, the drawable of its category is used, and if that does not exist either, the
     *        tourism drawable.
     *
     * @param width The width for display in number of pixels.
     *
     * @param height The height for display in number of pixels.
     *
     * @return The drawable. Throws a RuntimeException if not even the tourism drawable is found.
     */
    public Drawable getDrawable(PoiKind poiKind, int width, int height) {
        LOG.debug("retrieving drawable for %s", poiKind);

        int sz = determineSize(width, height);
        int size = SIZES[sz];
        // the index for an image id search is just the size index
        int imageResId;
        // Cached ids are kept per size index. A kind maps to whichever id its fallback chain
        // resolved, so the lookups and warnings happen only once per kind and size. A failed
        // lookup throws and caches nothing.
        Map<PoiKind, Integer> map = poiResIds[sz];
        Integer resId = map.get(poiKind);
        if (resId == null) {
            // first try the type image
            String imageResName = "poi_" + poiKind.getType() + "_" + size;
            imageResId = res.getIdentifier(imageResName, "drawable", pkg);
            // getIdentifier returns 0 when no resource with that name exists.
            if (imageResId == 0) {
                // not found, try category
                LOG.warn("no such drawable: %s", imageResName);
                imageResName = "poi_" + poiKind.getCategory() + "_" + size;
                imageResId = res.getIdentifier(imageResName, "drawable", pkg);

                // still not found, try the last resort
                if (imageResId == 0) {
                    LOG.warn("no such drawable: %s", imageResName);
                    imageResName = "poi_tourism_" + size;
                    imageResId = res.getIdentifier(imageResName, "drawable", pkg);
                    if (imageResId == 0) {
                        // at least the default tourism images should be found
                        throw new RuntimeException("image not found: " + imageResName);
                    }
                }
            }
            map.put(poiKind, imageResId);
        } else {
            imageResId = resId.intValue();
        }
        return res.getDrawable(imageResId);
    }

    /**
     * Returns the index of the first size at least as large as the larger dimension, relying on
     * SIZES being ascending. For 100x50 this is index 1 (160) and for 72 it is index 0. Anything
     * above 320 gets the last index, and zero or negative input gets index 0.
     */
    private int determineSize(int width, int height) {
        int size = Math.max(width, height);

        // find the lowest size index that is higher or equal the desired size
        int sz = 0;
        while (sz < SIZES.length - 1) {
            if (SIZES[sz] >= size) {
                break;
            }
            ++sz;
        }
        return sz;
    }
}
