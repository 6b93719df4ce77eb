package org.fenrenex.trailblazer.android.backup;

import android.content.Intent;

import com.google.api.services.drive.Drive;

/**
 * Picks the documents that backups are exported to and imported from, through the system's
 * document picker (which also offers Google Drive).
 */
public class DriveServiceHelper {

    private static final String BACKUP_MIME_TYPE = "application/zip";

    private final Drive drive;

    public DriveServiceHelper(Drive drive) {
        this.drive = drive;
    }

    /** A picker that creates a document named fileName for a backup to be written to. */
    public Intent createFilePickerIntent(String fileName) {
        return new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(BACKUP_MIME_TYPE)
                .putExtra(Intent.EXTRA_TITLE, fileName);
    }

    /** A picker of the document a backup is read from. */
    public Intent openFilePickerIntent() {
        return new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
    }
}
