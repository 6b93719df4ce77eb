package org.fenrenex.trailblazer.android.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Intent;

import org.fenrenex.trailblazer.android.TrailblazerState;
import org.fenrenex.trailblazer.android.service.LocationService;

public class TrailblazerBackupAgent extends BackupAgentHelper {

    // A key to uniquely identify the set of backup data
    private static final String FILES_BACKUP_KEY = "files";

    // A key to uniquely identify the set of backup data
    private static final String PREFS_BACKUP_KEY = "prefs";

    // Allocate a helper and add it to the backup agent
    @Override
    public void onCreate() {
        super.onCreate();
        // The keys prefix the stored data, so renaming them stops older backups from matching
        // these helpers on restore.
        addHelper(FILES_BACKUP_KEY, new FileBackupHelper(this, BACKUP_FILES));
        addHelper(PREFS_BACKUP_KEY, new SharedPreferencesBackupHelper(this, BACKUP_PREFS));
    }

    @Override
    public void onRestoreFinished() {
        super.onRestoreFinished();
        Intent intent = new Intent(LocationService.ACTION_REOPEN_WORLD);
        // Limited to this package, so only the app itself receives the reopen request after a
        // restore.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private static final String[] BACKUP_PREFS = {
            "settings", "startup"
    };

    /**
     * Names are relative to the app's files directory.
     */
    private static final String[] BACKUP_FILES = {
            TrailblazerState.WORLD_FILE,
            TrailblazerState.ACCESSIBILITY_FILE,
            TrailblazerState.ACHIEVEMENTS_FILE,
            TrailblazerState.POI_STATE_FILE
    };
}
