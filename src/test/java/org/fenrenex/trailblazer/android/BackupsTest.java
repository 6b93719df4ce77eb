/*
 * Tests backups end to end. Manual backups are named, made, restored and deleted from
 * ManageBackupActivity. Backups are imported and exported through a sign-in screen and a document
 * picker, whose results the tests answer by hand. The daily alarm makes automatic backups and
 * thins out old ones, and a system restore runs through the backup agent. The tests walk between
 * backups so that a restore shows in which sectors are visible. Backups live in trailblazer-backup
 * under the app's files dir, and Documents serves picked files from a temp folder.
 */
package org.fenrenex.trailblazer.android;

import static org.junit.Assert.assertArrayEquals;
import static org.fenrenex.trailblazer.android.AppHost.X;
import static org.fenrenex.trailblazer.android.AppHost.Y;
import static org.fenrenex.trailblazer.android.AppHost.walkTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceScreen;
import android.provider.OpenableColumns;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.fenrenex.trailblazer.R;
import org.fenrenex.trailblazer.android.backup.BackupWorker;
import org.fenrenex.trailblazer.android.backup.ManageBackupActivity;
import org.fenrenex.trailblazer.android.backup.TrailblazerBackupAgent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BackupsTest {

    /** The documents that the system's document picker offers: files of a folder. */
    public static class Documents extends ContentProvider {

        /**
         * The folder whose files the provider serves. A test sets it before registering the
         * provider, because openFile resolves names against it.
         */
        static File dir;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
            cursor.addRow(new Object[] { uri.getLastPathSegment() });
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the folder's file of that name in the caller's mode, so an export writes
            // straight into the folder.
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * The app's shared state, where the tests read the world map.
     */
    private static TrailblazerState state() {
        return TrailblazerState.getInstance();
    }

    /** Starts the app, the user having declined updates for good (the dialogs here are the backup screen's). */
    private static MainActivity start() {
        // The choice is committed before startup, so the app reads it when it decides whether to
        // show the update dialog.
        RuntimeEnvironment.getApplication().getSharedPreferences("dialog", Context.MODE_PRIVATE).edit()
                .putInt("version.hidden", DialogInterface.BUTTON_NEGATIVE).commit();
        return AppHost.startWithLocation().get();
    }

    private static File backups() {
        // The folder where the app keeps its backups.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "trailblazer-backup");
    }

    /** Opens Manage backups from the settings screen. */
    private static ManageBackupActivity manageBackups(MainActivity main) {
        // The settings screen's last preference carries the intent that opens Manage backups.
        PreferenceScreen screen = SettingsTutorialVersionTest.settings(main).getPreferenceScreen();
        Intent intent = screen.getPreference(screen.getPreferenceCount() - 1).getIntent();
        return Robolectric.buildActivity(ManageBackupActivity.class, intent).setup().get();
    }

    private static ListView list(ManageBackupActivity manage) {
        return manage.findViewById(R.id.backupList);
    }

    /** Taps the backup at the top of the list and the given button of the dialog that asks what to do. */
    private static void tapBackup(ManageBackupActivity manage, int button) {
        // Position 0 is the top row of the list.
        list(manage).performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    /** The message of the dialog that shows last. */
    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogMessage)).getText().toString();
    }

    /** Answers the activity that the screen started last, as the sign-in screen or a picker would. */
    private static void answer(Activity activity, int result, Intent data) {
        // Runs the looper so that the screen's pending start for a result has happened before it
        // is read.
        AppHost.idle(Duration.ZERO);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // With null data, the started intent itself goes back as the result data.
        shadowOf(activity).receiveResult(started, result, data == null ? started : data);
        AppHost.idle(Duration.ZERO);
    }

    @Test
    public void backupsAreNamedMadeListedRestoredAndDeleted() throws Exception {
        MainActivity main = start();
        walkTo(X, Y);
        ManageBackupActivity manage = manageBackups(main);

        manage.findViewById(R.id.backupButton).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("my walk");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(Duration.ZERO);
        // The test expects "my walk" to be refused with the no-name message, and "walk-1" to be
        // accepted next.
        assertEquals(main.getString(R.string.manage_backup_no_name), message());
        manage.findViewById(R.id.backupButton).performClick();
        ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("walk-1");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(Duration.ZERO);
        // The backup is made by a started service. The list fills from another thread, hence the
        // wait.
        AppHost.runServices();
        AppHost.waitFor(() -> list(manage).getCount() == 1);

        // The walk after the backup makes the sector at X + 4096 visible now but not in the
        // backup.
        walkTo(X + 4096, Y);
        // The positive button asks to restore, and the next click confirms it.
        tapBackup(manage, R.id.dialogPositiveButton);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositiveButton).performClick();
        AppHost.idle(Duration.ofSeconds(1));
        // the app shows the restored world
        assertTrue(state().getWorldMap().isVisible(X, Y));
        assertFalse(state().getWorldMap().isVisible(X + 4096, Y));

        // The negative button asks to delete, and the click after it confirms.
        tapBackup(manage, R.id.dialogNegativeButton);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositiveButton).performClick();
        assertFalse(new File(backups(), "walk-1").exists());
        AppHost.waitFor(() -> list(manage).getCount() == 0);
    }

    @Test
    public void backupsAreImportedAndExportedThroughThePicker() throws Exception {
        // The folder is set before the provider is registered under the documents.test authority
        // that the URIs below use.
        Documents.dir = Files.createTempDirectory("documents").toFile();
        byte[] data = "a backup".getBytes();
        Files.write(new File(Documents.dir, "old.zip").toPath(), data);
        Robolectric.setupContentProvider(Documents.class, "documents.test");
        MainActivity main = start();
        ManageBackupActivity manage = manageBackups(main);

        // a sign-in that gives no account
        manage.findViewById(R.id.importButton).performClick();
        // An OK result with an intent that holds no account fails the sign-in with status 12501.
        answer(manage, Activity.RESULT_OK, new Intent());
        assertEquals(main.getString(R.string.manage_backup_import_error_message, "12501: sign in cancelled"), message());

        manage.findViewById(R.id.importButton).performClick();
        // The sign-in succeeds with the returned intent, then the picker is cancelled.
        answer(manage, Activity.RESULT_OK, null);
        answer(manage, Activity.RESULT_CANCELED, null);
        assertEquals(main.getString(R.string.manage_backup_import_error_message, "no file selected"), message());

        // before the first backup
        manage.findViewById(R.id.importButton).performClick();
        answer(manage, Activity.RESULT_OK, null);
        // The picker returns a document that Documents serves from old.zip. The app copies it into
        // the backups folder under its display name.
        answer(manage, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://documents.test/old.zip")));
        assertEquals("old.zip was imported.", message());
        assertArrayEquals(data, Files.readAllBytes(new File(backups(), "old.zip").toPath()));

        // the screen is recreated, as on rotation, while the picker is open
        ActivityController<ManageBackupActivity> exporting = Robolectric.buildActivity(ManageBackupActivity.class, manage.getIntent()).setup();
        // The neutral button exports the top backup. The sign-in is answered, then the picker's
        // request code is read.
        tapBackup(exporting.get(), R.id.dialogNeutralButton);
        answer(exporting.get(), Activity.RESULT_OK, null);
        int picker = shadowOf(exporting.get()).getNextStartedActivityForResult().requestCode;
        // The picker's result goes to the recreated activity, which must still know which backup
        // it exports.
        shadowOf(exporting.recreate().get()).callOnActivityResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://documents.test/copy.zip")));
        AppHost.idle(Duration.ZERO);
        assertEquals("Backup old.zip was exported.", message());
        assertArrayEquals(data, Files.readAllBytes(new File(Documents.dir, "copy.zip").toPath()));
    }

    /** Makes an automatic backup file of the given age in days. */
    private static void autoBackup(int days) throws Exception {
        // The long factor keeps the product in long: 100 days is 8,640,000,000 ms, beyond an int.
        long time = System.currentTimeMillis() - days * 86400000L;
        // Automatic backups are named by their day, so the names sort by date.
        File file = new File(backups(), "*auto*-" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(time)));
        Files.write(file.toPath(), new byte[1]);
        // The file's modified time is also set to the backup's age.
        assertTrue(file.setLastModified(time));
    }

    @Test
    public void theDailyAlarmBacksUpChangesAndThinsOutOldAutomaticBackups() throws Exception {
        MainActivity main = start();
        walkTo(X, Y);
        backups().mkdirs();
        // Eight ages, from three days to a hundred.
        for (int days : new int[] { 3, 6, 10, 20, 40, 50, 70, 100 }) {
            autoBackup(days);
        }

        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        // The daily alarm is the scheduled one whose PendingIntent starts a service. Its saved
        // intent is started here by hand.
        Intent alarm = shadowOf(alarms).getScheduledAlarms().stream().filter(a -> a.operation != null && a.operation.isService())
                .map(a -> shadowOf(a.operation).getSavedIntent()).findFirst().get();
        main.startService(alarm);
        // AppHost.runServices delivers the intent, as it does every started service, before the
        // folder is listed.
        AppHost.runServices();

        String[] kept = backups().list();
        Arrays.sort(kept);
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // today's, and the newest before a day, one and two weeks and one and two months ago
        assertEquals(6, kept.length);
        // Today's name sorts last.
        assertEquals("*auto*-" + today, kept[kept.length - 1]);
    }

    @Test
    public void theBackupForATimeIsTheNewestNotLaterThanIt() throws Exception {
        backups().mkdirs();
        autoBackup(0);
        autoBackup(1);
        // Backup is a nested class of BackupWorker, built here through its File constructor by
        // reflection.
        Constructor<?> backup = Class.forName(BackupWorker.class.getName() + "$Backup").getDeclaredConstructor(File.class);
        backup.setAccessible(true);
        // The TreeSet orders by Backup's own comparison. The test takes its first element as the
        // newest.
        Set<Object> sorted = new TreeSet<>();
        for (File file : backups().listFiles()) {
            sorted.add(backup.newInstance(file));
        }
        // the cleanup runs in the same millisecond as the backup it has just made
        Long now = ReflectionHelpers.getField(sorted.iterator().next(), "date");
        // The test expects removeClosest to take today's backup out of the set, the newest not
        // later than now.
        ReflectionHelpers.callInstanceMethod(new BackupWorker(RuntimeEnvironment.getApplication()), "removeClosest",
                ReflectionHelpers.ClassParameter.from(Set.class, sorted), ReflectionHelpers.ClassParameter.from(long.class, now));
        // the one-day-old backup is left to delete
        assertEquals(1, sorted.size());
        // The one-day-old backup that remains is older than now.
        assertTrue((Long) ReflectionHelpers.getField(sorted.iterator().next(), "date") < now);
    }

    @Test
    public void afterASystemRestoreTheAppShowsTheRestoredFiles() throws Exception {
        MainActivity main = start();
        walkTo(X, Y);
        // the system restores a world from before the walk
        assertTrue(new File(main.getFilesDir(), "world.dat").delete());
        // The agent is attached to the application through its attach method, then created, before
        // the restore finishes.
        TrailblazerBackupAgent agent = new TrailblazerBackupAgent();
        ReflectionHelpers.callInstanceMethod(agent, "attach", ReflectionHelpers.ClassParameter.from(Context.class, main.getApplication()));
        agent.onCreate();
        // With world.dat deleted, the app reopens its files after the restore and the walked
        // sector is fogged again.
        agent.onRestoreFinished();
        AppHost.idle(Duration.ofSeconds(1));
        assertFalse(state().getWorldMap().isVisible(X, Y));
    }
}
