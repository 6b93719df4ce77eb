/*
 * Creates, restores, schedules and prunes backups of the app's data files, which are kept in a
 * subfolder of the files directory. backup zips the listed data files into a named archive,
 * writing to a temporary file first. restore unpacks such an archive, or hands off to restoreDir
 * when the backup is a directory of gzip copies. Auto-backup runs from a daily inexact alarm that
 * sends a pending intent to the location service. autoBackup then writes a date-named archive if
 * the data changed since the newest auto archive, and prunes the others down to a few snapshots
 * spread over time.
 */
package org.fenrenex.trailblazer.android.backup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.fenrenex.io.IOUtil;
import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.android.TrailblazerState;
import org.fenrenex.trailblazer.android.service.LocationService;
import org.fenrenex.trailblazer.android.settings.Settings;

/**
 * This class covers the process of backing up the world and related data files. Backups
 * are compressed into zip files that are then stored in 'trailblazer-backup' subfolder
 * in the app's files folder.
 */
public class BackupWorker {


    private static final G4ALogger LOG = G4ALogger.getLogger(BackupWorker.class, LogLevel.INFO);

    private static final String PKG = "trailblazer";

    // The actual files required for backup.
    public static final String[] BACKUP_FILES = new String[]{
            TrailblazerState.WORLD_FILE,
            TrailblazerState.ACCESSIBILITY_FILE,
            TrailblazerState.ACHIEVEMENTS_FILE,
            TrailblazerState.POI_STATE_FILE
    };

    /**
     * A subdirectory where the backups should go.
     */
    public static final String BACKUP_DIR = "trailblazer-backup";

    /**
     * The intent action to perform an auto-backup.
     */
    public static final String ACTION_AUTO_BACKUP = PKG + '.' + "AUTO_BACKUP";

    /**
     * Request code of the auto-backup pending intent.
     */
    public static final int AUTO_BACKUP_REQUEST_CODE = 1042;

    /**
     * List view of BACKUP_FILES that restore uses as the set of entry names it will extract.
     */
    private static final List<String> BACKUP_FILE_LIST = Arrays.asList(BACKUP_FILES);

    /**
     * Prefix for auto-backup backup files. These are deleted automatically.
     */
    private static final String AUTO_BACKUP_PREFIX = "*auto*-";

    /**
     * Format of the auto-backup files.
     */
    private static final DateFormat AUTO_BACKUP_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Supplies the files directory, system services and settings to every instance method.
     */
    private Context context;

    public BackupWorker(Context context) {
        this.context = context;
    }

    /**
     * Backs nothing up directly: it starts the location service with the backup action and passes
     * the archive name as an extra.
     */
    public static void startBackup(Context context, String name) {
        Intent intent = new Intent(LocationService.ACTION_BACKUP, null, context, LocationService.class);
        intent.putExtra(LocationService.PARAM_BACKUP, name);
        LOG.info("sending BACKUP intent: %s", name);
        context.startService(intent);
    }

    /**
     * Brings the alarm in line with the setting: it is started only when enabled and not yet
     * registered, and torn down when disabled, so repeated calls change nothing.
     */
    public void checkAutoBackup() {
        Settings settings = new Settings(context);

        LOG.info("making sure the auto-backup daemon is enabled");
        if (settings.isAutoBackupEnabled()) {
            if (!isAutoBackupRunning()) {
                startAutoBackup();
            }
        } else {
            stopAutoBackup();
        }
    }

    /**
     * Each call yields a PendingIntent with the same component, action and request code, so start,
     * stop and isAutoBackupRunning all refer to one registration.
     */
    private PendingIntent createAutoBackupIntent() {
        Intent intent = new Intent(context, LocationService.class);
        intent.setAction(ACTION_AUTO_BACKUP);

        return PendingIntent.getService(
                context,
                AUTO_BACKUP_REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public void startAutoBackup() {
        LOG.info("starting auto-backup daemon");
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (alarmMgr != null) {
            // A trigger time of 0 is already past, so the first alarm fires as soon as possible
            // and then roughly daily; ELAPSED_REALTIME alarms do not wake the device, so delivery
            // can wait until it is awake.
            alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 0L, AlarmManager.INTERVAL_DAY, createAutoBackupIntent());
        }
    }

    public void stopAutoBackup() {
        LOG.info("stopping auto-backup daemon");
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (alarmMgr != null) {
            PendingIntent intent = createAutoBackupIntent();
            alarmMgr.cancel(intent);
            // isAutoBackupRunning looks for the PendingIntent, so it goes too
            intent.cancel();
        }
    }

    /**
     * Reports whether the PendingIntent exists, not whether an alarm is set: with FLAG_NO_CREATE
     * the lookup returns null instead of creating one, and it only hits when the intent matches
     * createAutoBackupIntent's.
     */
    public boolean isAutoBackupRunning() {
        Intent intent = new Intent(context, LocationService.class);
        intent.setAction(ACTION_AUTO_BACKUP);

        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE;
        PendingIntent pi = PendingIntent.getService(context, AUTO_BACKUP_REQUEST_CODE, intent, flags);

        return pi != null;
    }

    public void backup(String backup) {
        LOG.info("backing up to %s", backup);
        File files = context.getFilesDir();
        File backupDir = new File(files, BACKUP_DIR);

        if (backupDir.mkdirs()) {
           LOG.info("created backup dir: %s", backupDir);
        }

        File backupWipFile = new File(backupDir, '~' +  backup);
        File backupFile = new File(backupDir, backup);

        // A leftover "~" file from an interrupted run and any earlier backup of the same name are
        // both removed, so a rerun overwrites; deleteBackup also removes directory-style backups.
        if (backupWipFile.exists()) {
            deleteBackup(backupWipFile);
        }

        if (backupFile.exists()) {
            deleteBackup(backupFile);
        }

        try {
            // write to a temporary file first, then rename it into place
            FileOutputStream fos = new FileOutputStream(backupWipFile);
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));

            // copy every single file to the target
            for (String file : BACKUP_FILES) {
                File fromFile = new File(files, file);
                // Data files that don't exist yet are skipped, so an archive can hold fewer than
                // four entries.
                if (fromFile.exists()) {
                    FileInputStream fis = new FileInputStream(fromFile);
                    // Entries are named by bare file name, which is exactly what restore checks
                    // against.
                    zos.putNextEntry(new ZipEntry(file));
                    // copy the actual contents ...
                    IOUtil.copy(fis, zos);
                    zos.closeEntry();
                    fis.close();
                }
            }

            zos.close();
            // The archive takes the requested name only after the zip is closed; an interrupted
            // run leaves just the "~" file.
            backupWipFile.renameTo(backupFile);
        } catch (IOException e) {
            // Failures reach the caller as unchecked exceptions, whereas restore only logs them.
            throw new RuntimeException(e);
        }
    }

    public void restore(String restore) {
        LOG.info("restoring from file %s", restore);
        File files = context.getFilesDir();
        File restoreFile = new File(new File(files, BACKUP_DIR), restore);

        // A directory backup holds gzip copies of each file and goes through restoreDir; anything
        // else is read as a zip archive.
        if (restoreFile.isDirectory()) {
            restoreDir(restore);
        } else {
            try {
                ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(restoreFile)));

                ZipEntry entry;
                while (( entry = zis.getNextEntry() ) != null) {
                    String filename = entry.getName();

                    // make sure we don't fool around with out-of-tree paths
                    if (BACKUP_FILE_LIST.contains(filename)) {
                        File toFile = new File(files, filename);

                        // Canonical paths resolve ".." and links, so a target outside the files
                        // directory is rejected even though its name passed the list check.
                        String path = toFile.getCanonicalPath();
                        if (!path.startsWith(files.getCanonicalPath())) {
                            throw new SecurityException("mangled path: " + path);
                        }

                        LOG.info("restoring %s", toFile);
                        OutputStream fos = new FileOutputStream(toFile);
                        // Reading from the zip stream stops at the end of the current entry, so
                        // only this entry's bytes overwrite the live file.
                        IOUtil.copy(zis, fos);
                        fos.close();
                    } else {
                        LOG.warn("skipping: %s (%d)", filename, Arrays.binarySearch(BACKUP_FILES, filename));
                    }
                    zis.closeEntry();
                }

                zis.close();

                LOG.info("copying backup succeeded, reopening world");

            } catch (IOException e) {
                // Errors are logged, not thrown, and entries copied before the failure stay in
                // place.
                LOG.warn("restoring backup failed", e);
            }
        }
    }

    public void restoreDir(String restore) {
        LOG.info("restoring from dir %s", restore);
        File files = context.getFilesDir();
        File restoreDir = new File(new File(context.getFilesDir(), BACKUP_DIR), restore);

        try {
            // copy every single file to the target
            for (String file : BACKUP_FILES) {
                // Each listed file is decompressed from its ".gz" copy in the backup directory to
                // its plain name; a missing copy is only logged.
                uncompressFileFromDir(restoreDir, file, files);
            }

            LOG.info("copying backup succeeded, reopening world");

        } catch (IOException e) {
            LOG.warn("restoring backup failed", e);
        }
    }

    /**
     * Perform daily auto-backup if necessary.
     */
    public void autoBackup() {
        LOG.info("running auto-backup");

        // find when was the last file change
        File files = context.getFilesDir();
        // File.lastModified returns 0 for a missing file, so with four listed files lastChanged
        // ends at 0 or later.
        long lastChanged = Long.MIN_VALUE;
        for (String file : BACKUP_FILES) {
           File fromFile = new File(files, file);
           long lastModified = fromFile.lastModified();
           lastChanged = Math.max(lastChanged, lastModified);
        }

        // find when we last backed up data
        File backupDir = new File(context.getFilesDir(), BACKUP_DIR);
        // With no auto archives this stays at Long.MIN_VALUE, below any lastChanged, so the first
        // run always backs up.
        long lastBackup = Long.MIN_VALUE;
        File[] all = backupDir.listFiles((file, name) -> name.startsWith(AUTO_BACKUP_PREFIX));
        if (all != null) {
            for (File f : all) {
                lastBackup = Math.max(lastBackup, f.lastModified());
            }
        }

        // back up only if something changed since the last auto-backup
        if (lastBackup <= lastChanged) {
            // Ties count as a change. A new archive is stamped later than the data it copied, so
            // the next run skips unless the data is modified after it. The name holds only the
            // day, so a second run on the same day replaces that day's archive.
            String date = AUTO_BACKUP_FORMAT.format(new Date());
            LOG.info("last change (%s) > last backup (%s), performing auto-backup to %s", new Date(lastChanged), new Date(lastBackup), AUTO_BACKUP_PREFIX + date);
            backup(AUTO_BACKUP_PREFIX + date);

            cleanupAutoArchives(context);
        } else {
            LOG.info("no changes since last auto-backup, skipping");
        }

    }

    /**
     * Performs the auto-backup cleanup.
     *
     * Keeps the auto-backups closest to now, to one day ago, to one and two weeks ago
     * and to one and two months ago, and deletes all other auto-backups.
     *
     * @param context Context of the application to find the files dir.
     */
    private void cleanupAutoArchives(Context context) {
        // the newest will come first
        SortedSet<Backup> backups = new TreeSet<>();

        // all the auto-restore files
        File backupDir = new File(context.getFilesDir(), BACKUP_DIR);
        File[] all = backupDir.listFiles((file, name) -> name.startsWith(AUTO_BACKUP_PREFIX));

        if (all != null) {
            for (File f : all) {
                // Archives with equal timestamps compare equal, so the set keeps only the first of
                // them and the rest are neither kept nor deleted.
                backups.add(new Backup(f));
            }

            // this should handle the trick
            removeClosest(backups, Calendar.DAY_OF_WEEK, 0);
            removeClosest(backups, Calendar.DAY_OF_WEEK, -1);
            removeClosest(backups, Calendar.WEEK_OF_YEAR, -1);
            removeClosest(backups, Calendar.WEEK_OF_YEAR, -2);
            removeClosest(backups, Calendar.MONTH, -1);
            removeClosest(backups, Calendar.MONTH, -2);

            LOG.info("cleaning up backups: %s", backups);

            for (Backup f : backups) {
                deleteBackup(f.file);
            }
        }
    }

    /**
     * Finds the closest backup before given time period and removes it from the set.
     *
     * @param backups The backups
     * @param field The calendar field
     * @param delta The delta (one day, or one month, ...)
     */
    private void removeClosest(Set<Backup> backups, int field, int delta) {
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(System.currentTimeMillis());
        // Calendar.add rolls over into larger fields, so MONTH -1 in January lands in December of
        // the year before, and WEEK_OF_YEAR -1 is seven days back.
        if (delta != 0) {
            start.add(field, delta);
        }

        removeClosest(backups, start.getTimeInMillis());
    }

    /**
     * Finds the closest backup not later than given time and removes it from the set.
     * If there is none, the oldest backup is removed.
     *
     * @param backups The backups
     * @param start The start time
     */
    private void removeClosest(Set<Backup> backups, long start) {
        Backup lastBack = null;

        // The set iterates newest first, so the first backup at or before start is the newest one
        // not later than it.
        for (Iterator<Backup> it = backups.iterator(); it.hasNext(); ) {
            Backup f = it.next();
            if (f.date <= start) {
                it.remove();
                return;
            } else {
                // After a full pass this holds the oldest backup, since every backup was later
                // than start.
                lastBack = f;
            }
        }

        // When every backup is newer than start, the oldest is kept instead; an empty set is left
        // unchanged.
        if (lastBack != null) {
            backups.remove(lastBack);
        }

    }

    private static void compressFileToDir(File dir, String filename, File toDir) throws IOException {
        File file = new File(dir, filename);
        if (file.exists()) {
            File target = new File(toDir, filename + ".gz");
            copyFile(file, target);
        } else {
            LOG.warn("could not find %s to backup", file);
        }
    }

    /**
     * Compression follows the file names: a ".gz" source is decompressed on read and a ".gz"
     * target is compressed on write, so one loop serves both directions.
     */
    private static void copyFile(File file, File target) throws IOException {
        InputStream is = new FileInputStream(file);
        if (file.getName().endsWith(".gz")) {
            is = new GZIPInputStream(new BufferedInputStream(is));
        }
        try {
            OutputStream os = new FileOutputStream(target);
            if (target.getName().endsWith(".gz")) {
                os = new GZIPOutputStream(new BufferedOutputStream(os));
            }
            try {
                byte[] buf = new byte[1024];
                int len;
                while((len = is.read(buf)) > 0){
                    os.write(buf, 0, len);
                }
            } finally {
                // Closing the gzip stream writes its trailer; the outer finally still closes the
                // input if the output fails to open.
                os.close();
            }

        } finally {
            is.close();
        }
    }

    /**
     * Reverses the compressed layout: looks for the ".gz" copy in dir and writes the plain name
     * into toDir.
     */
    private static void uncompressFileFromDir(File dir, String filename, File toDir) throws IOException {
        File file = new File(dir, filename + ".gz");
        if (file.exists()) {
            File target = new File(toDir, filename);
            copyFile(file, target);
        } else {
            LOG.warn("could not find %s to restore", file);
        }
    }

    /**
     * Deletes one level of children and then the file or folder itself; failures are only logged,
     * and a folder that still holds anything is left in place.
     */
    public static void deleteBackup(File file) {
        if (file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                File c = new File(file, children[i]);
                if (!c.delete()) {
                    LOG.warn("could not delete backup file %s", c);
                }
            }
        }
        if (!file.delete()) {
            LOG.warn("could not delete backup dir %s", file);
        }
    }

    /**
     * Provides automatic sorting by the reverse time.
     */
    private static class Backup implements Comparable<Backup> {

        File file;
        long date;

        /**
         * The timestamp is read once, so the ordering stays fixed while the backup sits in the
         * set.
         */
        public Backup(File file) {
            this.file = file;
            this.date = file.lastModified();
        }

        /**
         * Negative when this backup is newer, which puts the newest first; equal timestamps give
         * 0.
         */
        public int compareTo(Backup o) {
            return Long.signum(o.date - date);
        }

        public String toString() {
            return "Backup[file=" + file + ", date=" + new Date(date) + "]";
        }
    }
}
