/*
 * Robolectric tests that settings, the tutorial step and the version check act on the running app.
 * settings opens SettingsActivity from the intent the settings button starts and returns its
 * PreferenceFragment. autoBackupAlarms counts scheduled alarms whose PendingIntent carries the
 * auto-backup action. updateOffered starts the app again, waits until its version check has run on
 * the AsyncTask serial executor, and returns the update dialog shown for that activity. The
 * version test uses it to check which versions are offered and that a hidden dialog stays hidden.
 */
package org.fenrenex.trailblazer.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.fenrenex.trailblazer.R;
import org.fenrenex.trailblazer.android.settings.SettingsActivity;
import org.fenrenex.trailblazer.region.EntityId;
import org.fenrenex.trailblazer.server.LocalServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTutorialVersionTest {

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Opens the settings screen from the main screen and returns its preferences. */
    static PreferenceFragment settings(MainActivity main) {
        main.findViewById(R.id.settingsButton).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The preference fragment is looked up under android.R.id.content.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static int autoBackupAlarms() {
        AlarmManager alarms = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        // Alarms without a PendingIntent are skipped. The count shows whether toggling the
        // preference schedules exactly one alarm rather than adding a second.
        return (int) shadowOf(alarms).getScheduledAlarms().stream()
                .filter(a -> a.operation != null && shadowOf(a.operation).getSavedIntent().getAction().equals("trailblazer.AUTO_BACKUP")).count();
    }

    @Test
    public void settingsTakeEffectWhereTheAppReadsThem() {
        MainActivity main = AppHost.startWithLocation().get();
        PreferenceFragment settings = settings(main);
        CheckBoxPreference metric = (CheckBoxPreference) settings.findPreference("pref_unit_system");
        // from the locale, en-US here
        assertFalse(metric.isChecked());
        // In the imperial system, 500 m is 0.31 mi and is shown as "0.3 mi". After
        // setChecked(true), the same settings object must format "500 m" at once.
        assertEquals("0.3 mi", TrailblazerState.getInstance().getSettings().getUnitSystem().formatLengthShort(main, 500));
        metric.setChecked(true);
        assertEquals("500 m", TrailblazerState.getInstance().getSettings().getUnitSystem().formatLengthShort(main, 500));

        // Starting the app schedules one backup alarm. Unchecking cancels it, and checking again
        // schedules exactly one.
        assertEquals(1, autoBackupAlarms());
        CheckBoxPreference autoBackup = (CheckBoxPreference) settings.findPreference("pref_auto_backup");
        autoBackup.setChecked(false);
        assertEquals(0, autoBackupAlarms());
        autoBackup.setChecked(true);
        assertEquals(1, autoBackupAlarms());
    }

    @Test
    public void theTutorialFollowsTheUserAndCanBeRestarted() throws Exception {
        MainActivity main = AppHost.startWithLocation().get();
        SharedPreferences startup = main.getSharedPreferences("startup", Context.MODE_PRIVATE);
        View tutorial = main.findViewById(R.id.tutorialView);
        // The step is stored as the int "tutorial" in the "startup" preferences. This first fix
        // moves it to 1.
        AppHost.fix(13.4, 52.5, 5f);
        // the tracker already runs: the next step is to pick an area
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        assertEquals(1, startup.getInt("tutorial", -1));

        // With a region active, a second, slightly moved fix advances the step to 2.
        MainActivity.setActiveRegion(main, LocalServer.getRegion(EntityId.parse("r:400")));
        AppHost.fix(13.4001, 52.5, 5f);
        assertEquals(2, startup.getInt("tutorial", -1));

        // The restart preference's listener is called directly with a null preference, and it
        // resets the step to 0.
        settings(main).findPreference(main.getString(R.string.pref_tutorial_restart)).getOnPreferenceClickListener().onPreferenceClick(null);
        assertEquals(0, startup.getInt("tutorial", -1));
    }

    /** Starts the app again and lets its version check finish; returns the update dialog, or null. */
    private static Dialog updateOffered() throws InterruptedException {
        // held: the check drops its answer once the activity is gone
        MainActivity main = AppHost.startApp().get();
        // the check is an AsyncTask: once a later task of its executor ran, its answer is in
        CountDownLatch checked = new CountDownLatch(1);
        // The serial executor runs tasks in order, so once this task counts down, the version
        // check's background work is done. The await result is ignored, so after 10 s the test
        // carries on anyway.
        AsyncTask.SERIAL_EXECUTOR.execute(checked::countDown);
        checked.await(10, TimeUnit.SECONDS);
        // The idle lets the check's result reach the main thread, which may show the dialog.
        AppHost.idle(Duration.ofMillis(100));
        // Dialogs from earlier starts stay in getShownDialogs, so a match must be showing, owned
        // by this start's activity and titled "Update available".
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.isShowing() && dialog.getOwnerActivity() == main
                && ((TextView) dialog.findViewById(R.id.dialogTitle)).getText().toString().equals("Update available")).findFirst().orElse(null);
    }

    @Test
    public void theVersionCheckOffersOnlyANewerVersion() throws Exception {
        LocalServer.start();
        try {
            // No dialog is expected for 1.1.6, and one is expected later for 1.1.7.
            LocalServer.setAppVersion("1.1.6");
            AppHost.startWithLocation();
            assertNull(updateOffered());
            // an empty answer neither shows anything nor crashes
            LocalServer.setAppVersion(null);
            assertNull(updateOffered());
            assertFalse(new File(context().getFilesDir(), "app-crash.report").exists());
        } finally {
            // The version is set to 1.1.7 in finally, so it changes even when an assertion above
            // fails.
            LocalServer.setAppVersion("1.1.7");
        }

        Dialog dialog = updateOffered();
        // Checking the hide box before a button records the choice, so the next start offers
        // nothing.
        dialog.findViewById(R.id.dialogHideBox).performClick();
        dialog.findViewById(R.id.dialogNegativeButton).performClick();
        // remembered: not asked again
        assertNull(updateOffered());

        // the same for an accepted update
        context().getSharedPreferences("dialog", Context.MODE_PRIVATE).edit().clear().commit();
        dialog = updateOffered();
        dialog.findViewById(R.id.dialogHideBox).performClick();
        dialog.findViewById(R.id.dialogPositiveButton).performClick();
        assertNull(updateOffered());
    }
}
