/*
 * Shows the preference screen and binds it to the same shared preferences file that Settings
 * reads. On creation it seeds the unit system from the locale if no value exists, and it wires up
 * the tutorial-restart entry. While resumed it listens for preference changes and asks
 * BackupWorker to re-check auto backup when that switch changes.
 */
package org.fenrenex.trailblazer.android.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.R;
import org.fenrenex.trailblazer.android.backup.BackupWorker;
import org.fenrenex.trailblazer.android.tutorial.TutorialView;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final static G4ALogger LOG = G4ALogger.getLogger(SettingsFragment.class, LogLevel.INFO);

    private SharedPreferences.OnSharedPreferenceChangeListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PreferenceManager manager = getPreferenceManager();
        // This must be set before the preferences are loaded from XML; otherwise they would be
        // bound to the default preferences file instead of the one Settings reads.
        manager.setSharedPreferencesName(Settings.SHARED_PREFERENCES_NAME);

        SharedPreferences prefs = manager.getSharedPreferences();
        if (!prefs.contains(Settings.SETTING_UNIT_SYSTEM)) {
            // Initialize default units
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(Settings.SETTING_UNIT_SYSTEM, UnitSystem.isMetricDefault());
            edit.apply();
        }

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);

        Preference restart = findPreference(getString(R.string.pref_tutorial_restart));
        restart.setOnPreferenceClickListener(pref -> {
                    // Resets the stored tutorial state to 0 and closes the hosting activity;
                    // returning true marks the click as handled.
                    TutorialView.setState(getActivity(), 0);
                    getActivity().finish();
                    return true;
                }
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here is paired with removal in onPause, so changes are only handled while
        // the fragment is resumed.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (key.equals(Settings.SETTING_AUTO_BACKUP)) {
            LOG.info("auto backup setting changed, checking alarm status");
            new BackupWorker(getActivity()).checkAutoBackup();
        }
    }

}
