/*
 * Keeps the current position and tells listeners when it changes and when it enters a new sector.
 * Real location fixes arrive through setMyPosition and the map centre through setMapCenter. The
 * debug move mode flag, flipped by toggleMoveMode, decides which of the two is used; the other is
 * ignored. setPosition drops repeats, derives sectors from the active region's resolution, stores
 * the position and then fires the events.
 */
package org.fenrenex.trailblazer.android.location;

import org.fenrenex.event.EventHelper;
import org.fenrenex.event.Subscription;
import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.android.region.RegionTracker;
import org.fenrenex.trailblazer.geometry.Coordinates;
import org.fenrenex.trailblazer.geometry.Pos;
import org.fenrenex.trailblazer.region.Region;

public class PositionTracker {

    public interface Listener {

        void myPositionChanged(Pos loc);

        /** Position changed to different sector */
        void mySectorChanged(Pos loc);

    }

    private EventHelper<Listener> eventHelper;

    private G4ALogger LOG = G4ALogger.getLogger(PositionTracker.class, LogLevel.INFO);

    private RegionTracker regionTracker;

    private Pos myPosition;

    private boolean debugMoveMode;

    public PositionTracker(RegionTracker regionTracker) {
        this.regionTracker = regionTracker;
        this.eventHelper = new EventHelper<>(Listener.class);
    }

    public Subscription subscribe(Listener l) {
        return eventHelper.subscribe(l);
    }

    public void setMyPosition(Pos myLoc) {
        if (!debugMoveMode) {
            setPosition(myLoc);
        }
    }

    public void setMapCenter(Pos loc) {
        if (debugMoveMode) {
            setPosition(loc);
        }
    }

    private void setPosition(Pos newPosition) {
        LOG.info("setPosition %s, current=%s, equal=%b", newPosition, myPosition, newPosition.equals(myPosition));

        if(!newPosition.equals(myPosition)) {
            // default sector size when no region is active
            int resolution = Coordinates.SECTOR_SIZE;
            Region region = regionTracker.getActiveRegion();
            if (region != null) {
                resolution = region.getResolution();
            }
            // The first position always counts as a sector change. Sectors come from integer
            // division: with resolution 100, (250, 90) is sector (2, 0), (299, 10) stays there and
            // (300, 10) moves to (3, 0). Division truncates toward zero, so x = -50 and x = 50
            // share sector 0, and a resolution of 0 throws ArithmeticException.
            boolean sectorChanged = true;
            if(this.myPosition != null) {
                int sectorX = myPosition.getX() / resolution;
                int sectorY = myPosition.getY() / resolution;
                int newSectorX = newPosition.getX() / resolution;
                int newSectorY = newPosition.getY() / resolution;
                if(newSectorX == sectorX && newSectorY == sectorY) {
                    sectorChanged = false;
                }
            }

            LOG.debug("oldPos: %s, newPos: %s, moved: %b", this.myPosition, newPosition, sectorChanged);

            // The position is stored before the events fire, so listeners calling getMyPosition
            // see the new value. myPositionChanged always precedes mySectorChanged.
            this.myPosition = newPosition;
            LOG.info("firing myPositionChanged!");
            eventHelper.getDelegate().myPositionChanged(newPosition);

            if (sectorChanged) {
                eventHelper.getDelegate().mySectorChanged(newPosition);
            }
        }
    }

    public Pos getMyPosition() {
        return myPosition;
    }

    public void toggleMoveMode() {
        debugMoveMode = !debugMoveMode;
    }

    public boolean isDebugMoveMode() {
        return debugMoveMode;
    }

}
