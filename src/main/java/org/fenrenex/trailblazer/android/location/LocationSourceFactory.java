/*
 * Static getInstance delegates to the replaceable defaultLocationSourceFactory, which is fused by
 * default; assigning another factory changes what later getInstance calls return.
 */
package org.fenrenex.trailblazer.android.location;

import android.app.Activity;

public abstract class LocationSourceFactory {

    public static LocationSourceFactory defaultLocationSourceFactory = new FusedLocationSourceFactory();

    public static LocationSource getInstance(Activity activity) {
        return defaultLocationSourceFactory.getLocationSource(activity);
    }

    public abstract LocationSource getLocationSource(Activity activity);

}
