/*
 * Holds a visibility flag and four long values as plain mutable fields with getters and setters,
 * with no checks, defaults beyond Java's zero and false, or synchronization.
 */
package org.fenrenex.trailblazer.android.debug;

public class TrackerInfo {
    /**
     * False until setShowing is called with true.
     */
    private boolean showing;

    /**
     * The code here sets no unit for this or the three timestamp-like fields that follow.
     */
    private long interval;

    private long lastLocUpdate;

    private long lastWorldChange;

    private long lastTrackerInfo;

    public boolean isShowing() {
        return showing;
    }

    public void setShowing(boolean showing) {
        this.showing = showing;
    }

    public long getInterval() {
        return interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public long getLastLocUpdate() {
        return lastLocUpdate;
    }

    public void setLastLocUpdate(long lastLocUpdate) {
        this.lastLocUpdate = lastLocUpdate;
    }

    public long getLastWorldChange() {
        return lastWorldChange;
    }

    public void setLastWorldChange(long lastWorldChange) {
        this.lastWorldChange = lastWorldChange;
    }

    public long getLastTrackerInfo() {
        return lastTrackerInfo;
    }

    public void setLastTrackerInfo(long lastTrackerInfo) {
        this.lastTrackerInfo = lastTrackerInfo;
    }
}
