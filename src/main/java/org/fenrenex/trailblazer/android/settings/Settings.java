/*
 * Reads the user's choices from the shared preferences file named by SHARED_PREFERENCES_NAME, the
 * same file SettingsFragment edits. Each public getter goes through one of three private readers,
 * which return a fixed default when the key is missing or cannot be read, so callers never see an
 * exception. Numeric settings are stored as strings and parsed on each call. The tracking speed
 * setting is an index into TRACKING_SPEED_FACTORS, which scaleTrackingSpeed turns into a time
 * multiplier.
 */
package org.fenrenex.trailblazer.android.settings;

import android.content.Context;
import android.content.SharedPreferences;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;

/**
 * User selections from the settings.
 *
 * The settings are maintained as {@link SharedPreferences}.
 */
public class Settings {

    private static final G4ALogger LOG = G4ALogger.getLogger(Settings.class, LogLevel.INFO);

    private static final String SETTING_TRACKING_SPEED = "pref_tracking_speed";

    private static final String SETTING_MIN_GPS_ACCURACY = "pref_min_gps_accuracy";

    private static final String SETTING_TRACK_ON_APP_LAUNCH = "pref_track_on_app_launch";

    static final String SETTING_UNIT_SYSTEM = "pref_unit_system";

    private static final String SETTING_SCREEN_ON = "pref_screen_on";

    private static final String SETTING_SHOW_MEDALS = "pref_show_medals";

    private static final String SETTING_SHOW_GRID = "pref_show_grid";

    static final String SETTING_AUTO_BACKUP = "pref_auto_backup";

    private static final String SETTING_POI_SOUND = "pref_poi_sound";

    private static final String SETTING_POI_VIBRO = "pref_poi_vibro";

    private static final String SETTING_SHOW_LOC_QUALITY = "pref_show_loc_quality";

    private static final int DEFAULT_MINIMUM_GPS_ACCURACY = 50;

    public static final String SHARED_PREFERENCES_NAME = "settings";

    public static final int TRACKING_SPEED_SCALE = 100;

    // each factor is relative to TRACKING_SPEED_SCALE; the setting selects the array index
    public static final int[] TRACKING_SPEED_FACTORS = { 500, 400, 300, 200, 150, 100, 75, 50, 30, 25, 20 };

    // the middle entry has a factor of 100, in other words - no scaling
    private static final int DEFAULT_TRACKING_SPEED = TRACKING_SPEED_FACTORS.length / 2;

    private SharedPreferences prefs;

    public Settings(Context context) {
        prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
    }

    /**
     * Numeric settings are stored as strings, so the value is parsed here. A missing key gives the
     * default, and a non-numeric string or a value stored under another type is logged and also
     * gives the default.
     */
    private int getIntSetting(String name, int defaultValue) {
        try {
            String v = prefs.getString(name, null);
            if (v == null) {
                return defaultValue;
            }
            return Integer.parseInt(v);
        } catch (Exception e) {
            LOG.warn("could not read setting %s: %s", name, e.getMessage());
            return defaultValue;
        }
    }

    private String getStringSetting(String name, String defaultValue) {
        try {
            return prefs.getString(name, defaultValue);
        } catch (Exception e) {
            LOG.warn("could not read setting %s: %s", name, e.getMessage());
            return defaultValue;
        }
    }

    /**
     * Uses the same fallback as the other readers: a value stored under another type is logged and
     * the default is returned.
     */
    private boolean getBoolSetting(String name, boolean defaultValue) {
        try {
            return prefs.getBoolean(name, defaultValue);
        } catch (Exception e) {
            LOG.warn("could not read setting %s: %s", name, e.getMessage());
            return defaultValue;
        }
    }

    /**
     * The setting index picks a factor that is divided by TRACKING_SPEED_SCALE. With index 0, a
     * time of 10000 ms becomes 10000 * 500 / 100 = 50000 ms; the default index 5 leaves it at
     * 10000 ms, and index 10 gives 2000 ms. Multiplying before dividing keeps factors below 100,
     * such as 75, from being lost to integer division.
     */
    public long scaleTrackingSpeed(long timeMillis) {
        int factor = getIntSetting(SETTING_TRACKING_SPEED, DEFAULT_TRACKING_SPEED);
        return timeMillis * TRACKING_SPEED_FACTORS[factor] / TRACKING_SPEED_SCALE;
    }

    public int getTrackingSpeed() {
        return getIntSetting(SETTING_TRACKING_SPEED, DEFAULT_TRACKING_SPEED);
    }

    public int getMinGpsAccuracy() {
        return getIntSetting(SETTING_MIN_GPS_ACCURACY, DEFAULT_MINIMUM_GPS_ACCURACY);
    }

    public boolean startTrackingOnAppLaunch() {
        return getBoolSetting(SETTING_TRACK_ON_APP_LAUNCH, true);
    }

    /**
     * The preference holds a boolean where true means metric; when the key is absent, the locale
     * decides.
     */
    public UnitSystem getUnitSystem() {
        boolean metric = getBoolSetting(SETTING_UNIT_SYSTEM, UnitSystem.isMetricDefault());
        return metric ? UnitSystem.METRIC : UnitSystem.IMPERIAL;
    }

    public boolean isScreenOn() {
        return getBoolSetting(SETTING_SCREEN_ON, true);
    }

    public boolean isShowMedals() {
        return getBoolSetting(SETTING_SHOW_MEDALS, true);
    }

    public boolean isShowGrid() {
        return getBoolSetting(SETTING_SHOW_GRID, true);
    }

    public boolean isAutoBackupEnabled() {
        return getBoolSetting(SETTING_AUTO_BACKUP, true);
    }

    public boolean isPoiSoundEnabled() {
        return getBoolSetting(SETTING_POI_SOUND, true);
    }

    public boolean isPoiVibroEnabled() {
        return getBoolSetting(SETTING_POI_VIBRO, true);
    }

    public boolean showLocationQuality() {
        return getBoolSetting(SETTING_SHOW_LOC_QUALITY, false);
    }
}
