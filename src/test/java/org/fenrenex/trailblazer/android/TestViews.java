package org.fenrenex.trailblazer.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;

import java.lang.reflect.Field;

import org.fenrenex.trailblazer.R;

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

    /** Draws the view of this type that the map fragment made, as the screen would. */
    public static Bitmap draw(MainActivity activity, Class<? extends View> type) {
        View view = find(activity.findViewById(R.id.root), type);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The map that the map fragment shows. */
    public static GoogleMap map(MainActivity activity) throws Exception {
        Field field = activity.getMapFragment().getClass().getDeclaredField("map");
        field.setAccessible(true);
        return (GoogleMap) field.get(activity.getMapFragment());
    }
}
