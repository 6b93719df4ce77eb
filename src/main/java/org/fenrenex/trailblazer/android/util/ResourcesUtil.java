package org.fenrenex.trailblazer.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.Html;

import org.fenrenex.trailblazer.R;

/**
 * Small helpers around resources.
 */
public final class ResourcesUtil {

    private ResourcesUtil() {
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The string resource with this name. Names come from region data, so a name without a
     * resource gives its text after the first '_' instead, e.g. "poi_ice_rink" gives "ice rink".
     */
    public static String getString(Resources res, String name) {
        int id = res.getIdentifier(name, "string", res.getResourcePackageName(R.string.app_name));
        return id != 0 ? res.getString(id) : name.substring(name.indexOf('_') + 1).replace('_', ' ');
    }

    /**
     * Colours the drawable's pixels in the given colour, keeping their shape.
     */
    public static void setDrawableColor(Drawable drawable, int argb) {
        drawable.setColorFilter(new PorterDuffColorFilter(argb, PorterDuff.Mode.SRC_IN));
    }

    /**
     * The formatted string resource, with its HTML markup applied.
     */
    @SuppressWarnings("deprecation")
    public static CharSequence fromHtml(Resources res, int id, Object... args) {
        return Html.fromHtml(res.getString(id, args));
    }
}
