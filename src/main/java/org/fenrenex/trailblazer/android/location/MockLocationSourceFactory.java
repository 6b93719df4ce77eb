/*
 * Returns the same MockLocationSource for every activity, so all callers share one callback list
 * fed by mockLocationUpdate.
 */
package org.fenrenex.trailblazer.android.location;

import android.app.Activity;

public class MockLocationSourceFactory extends LocationSourceFactory {

    private MockLocationSource mockLocationSource = new MockLocationSource();

    @Override
    public LocationSource getLocationSource(Activity activity) {
        return mockLocationSource;
    }

}
