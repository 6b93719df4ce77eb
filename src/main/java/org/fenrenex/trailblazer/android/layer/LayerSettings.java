/*
 * Holds the map display options as plain fields. The constructor loads the map type and four layer
 * flags from the private "settings" preferences, save writes the same five back, and fireChanged
 * notifies subscribers. Setters only change fields, so callers set values, then save, then fire,
 * as LayerDialog does. The uncharted-POI flag and the edit mode are never read from or written to
 * preferences, so each new instance starts with false and EDIT_OFF.
 */
package org.fenrenex.trailblazer.android.layer;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.GoogleMap;

import org.fenrenex.event.EventHelper;
import org.fenrenex.event.Subscription;

public class LayerSettings {

    /**
     * Preference file name and keys. The constructor and save must use the same strings, or saved
     * values are not found and the defaults apply.
     */
    private String PREFS = "settings";

    private String PREF_MAP_TYPE = "layers.mapType";

    private String PREF_ACHIEVEMENTS = "layers.achievements";

    private String PREF_UNCOVERED_POI = "layers.uncoveredPoi";

    private String PREF_ACCEPTED_POI = "layers.acceptedPoi";

    private String PREF_REJECTED_POI = "layers.rejectedPoi";

    /**
     * Number of edit modes; the modes themselves are the values 0 to 2 below.
     */
    public static final int EDIT_MODES = 3;

    public static final int EDIT_OFF = 0;

    public static final int EDIT_INACCESSIBLE = 1;

    public static final int EDIT_UNDISCOVER = 2;

    /**
     * Called only through fireChanged; nothing is sent when the individual setters run.
     */
    public interface Listener {

        void layerSettingsChanged();

    }

    private EventHelper<Listener> eventHelper = new EventHelper<Listener>(Listener.class);

    private int mapType;

    private boolean showAchievements;

    private boolean showUncoveredPoi;

    private boolean showAcceptedPoi;

    private boolean showRejectedPoi;

    private transient boolean showUnchartedPoi;

    private transient int editMode;

    /**
     * Defaults when a key is absent: normal map, achievements, uncovered and accepted points
     * shown, rejected points hidden.
     */
    public LayerSettings(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.mapType = settings.getInt(PREF_MAP_TYPE, GoogleMap.MAP_TYPE_NORMAL);
        this.showAchievements = settings.getBoolean(PREF_ACHIEVEMENTS, true);
        this.showUncoveredPoi = settings.getBoolean(PREF_UNCOVERED_POI, true);
        this.showAcceptedPoi = settings.getBoolean(PREF_ACCEPTED_POI, true);
        this.showRejectedPoi = settings.getBoolean(PREF_REJECTED_POI, false);
    }

    public Subscription subscribe(Listener listener) {
        return eventHelper.subscribe(listener);
    }

    public void save(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(PREF_MAP_TYPE, mapType);
        editor.putBoolean(PREF_ACHIEVEMENTS, showAchievements);
        editor.putBoolean(PREF_UNCOVERED_POI, showUncoveredPoi);
        editor.putBoolean(PREF_ACCEPTED_POI, showAcceptedPoi);
        editor.putBoolean(PREF_REJECTED_POI, showRejectedPoi);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // this call does not block.
        editor.apply();
    }

    /**
     * Calls layerSettingsChanged on the delegate of the EventHelper that subscribe registers
     * listeners with.
     */
    public void fireChanged() {
        eventHelper.getDelegate().layerSettingsChanged();
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public boolean isShowAchievements() {
        return showAchievements;
    }

    public void setShowAchievements(boolean showAchievements) {
        this.showAchievements = showAchievements;
    }

    public boolean isShowUncoveredPoi() {
        return showUncoveredPoi;
    }

    public void setShowUncoveredPoi(boolean showUncoveredPoi) {
        this.showUncoveredPoi = showUncoveredPoi;
    }

    public boolean isShowAcceptedPoi() {
        return showAcceptedPoi;
    }

    public void setShowAcceptedPoi(boolean showAcceptedPoi) {
        this.showAcceptedPoi = showAcceptedPoi;
    }

    public boolean isShowRejectedPoi() {
        return showRejectedPoi;
    }

    public void setShowRejectedPoi(boolean showRejectedPoi) {
        this.showRejectedPoi = showRejectedPoi;
    }

    public boolean isShowUnchartedPoi() {
        return showUnchartedPoi;
    }

    public void setShowUnchartedPoi(boolean showUnchartedPoi) {
        this.showUnchartedPoi = showUnchartedPoi;
    }

    public int getEditMode() {
        return editMode;
    }

    public void setEditMode(int editMode) {
        this.editMode = editMode;
    }
}
