/*
 * Extends Track so that every added waypoint is followed by a trackChanged call to all listeners
 * subscribed through EventHelper's delegate; subscribe returns the Subscription that EventHelper
 * creates.
 */
package org.fenrenex.trailblazer.geometry;

import org.fenrenex.event.EventHelper;
import org.fenrenex.event.Subscription;

public class ObservableTrack extends Track {

    public static interface Listener {
	public void trackChanged();
    }

    private EventHelper<Listener> eventHelper;

    public ObservableTrack() {
	this.eventHelper = new EventHelper<Listener>(Listener.class);
    }
    
    public Subscription subscribe(Listener listener) {
	return eventHelper.subscribe(listener);
    }

    @Override
    public void addWaypoint(Pos p) {
	super.addWaypoint(p);
	// Called after the superclass adds the point, so listeners that read the track already see the
	// new waypoint.
	eventHelper.getDelegate().trackChanged();
    }
    
    
}
