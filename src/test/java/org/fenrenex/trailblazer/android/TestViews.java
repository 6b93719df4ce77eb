package org.fenrenex.trailblazer.android;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;

import java.lang.reflect.Field;

/**
 * Finds the views that the map fragment makes in code.
 */
public class TestViews {

    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The map that the map fragment shows. */
    public static GoogleMap map(MainActivity activity) throws Exception {
        Field field = activity.getMapFragment().getClass().getDeclaredField("map");
        field.setAccessible(true);
        return (GoogleMap) field.get(activity.getMapFragment());
    }
}
