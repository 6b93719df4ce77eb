/*
 * Keeps waypoints as world-grid positions in insertion order. write emits a short magic number and
 * a short version, then the int count, then each waypoint's x and y as ints, for 8 + 8n bytes in
 * all.
 */
package org.fenrenex.trailblazer.geometry;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Track {
    private List<Pos> waypoints = new ArrayList<Pos>();
    /**
     * Written first so a reader can reject a stream that is not a track.
     */
    private static final short MAGIC = 5522;
    private static final short VERSION = 1;
    
    public void addWaypoint(Pos p) {
	waypoints.add(p);
    }

    public void write(DataOutput stream) throws IOException {
	stream.writeShort(MAGIC);
	stream.writeShort(VERSION);
	int count = waypoints.size();
	stream.writeInt(count);
	for (int i = 0; i < count; i++) {
	    Pos p = waypoints.get(i);
	    stream.writeInt(p.getX());
	    stream.writeInt(p.getY());
	}
    }
    
	@Override
	public String toString() {
		return "Track[waypoints="+waypoints+"]";
	}
    
}
