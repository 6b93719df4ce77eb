/*
 * Lists the backups kept in the app's backup folder and lets the user create, restore, delete,
 * export and import them. Creating a backup hands a validated name to BackupWorker, and restoring
 * sends the file name to LocationService. Export and import each run in two steps through
 * onActivityResult: Google sign-in first, then a Drive file picker, then a stream copy between the
 * picked document and the local file. The export target is kept in exportFile across those steps
 * and across recreation. A FileObserver re-lists the folder whenever entries change, but only
 * while the activity is resumed.
 */
package org.fenrenex.trailblazer.android.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.InputFilter;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.fenrenex.io.IOUtil;
import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.R;
import org.fenrenex.trailblazer.android.debug.ReportActivity;
import org.fenrenex.trailblazer.android.service.LocationService;
import org.fenrenex.trailblazer.android.util.TrailblazerDialog;

public class ManageBackupActivity extends Activity {
    private static final G4ALogger LOG = G4ALogger.getLogger(ManageBackupActivity.class, LogLevel.INFO);

    /**
     * Request codes pair each startActivityForResult with its branch in onActivityResult; export
     * uses 300 then 301 and import uses 305 then 306, so all four must stay distinct.
     */
    private static final int REQUEST_EXPORT_BACKUP_SIGN_IN = 300;

    private static final int REQUEST_EXPORT_BACKUP_SAVE = 301;

    private static final int REQUEST_IMPORT_BACKUP_SIGN_IN = 305;

    private static final int REQUEST_IMPORT_BACKUP_OPEN = 306;

    private static final String BACKUP_MIME_TYPE = "application/x.trailblazer-backup";

    /**
     * Watches the backup folder for created, deleted and moved-in entries; it is started in
     * onResume and stopped in onPause, so changes made while paused are caught by the listing in
     * onResume.
     */
    private FileObserver fileObserver;

    private BackupListAdapter backupListAdapter;

    /**
     * Holds the listing last handed to the adapter, in the same order, so a clicked list position
     * indexes the same file the user sees.
     */
    private File[] files;

    /**
     * Set by export() and read when the sign-in and save-picker results arrive, since those result
     * intents carry no reference to the chosen backup.
     */
    private File exportFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_backups);
        // the sign-in or file picker of an export may outlive the instance that started it
        if (savedInstanceState != null) {
            exportFile = (File) savedInstanceState.getSerializable("exportFile");
        }

        TextView backupHeader = findViewById(R.id.backupExplainText);
        backupHeader.setMovementMethod(LinkMovementMethod.getInstance());

        View backupButton = findViewById(R.id.backupButton);
        backupButton.setOnClickListener(view -> startBackup());

        ListView backupList = findViewById(R.id.backupList);
        backupList.setEmptyView(findViewById(R.id.backupListEmpty));

        backupList.setOnItemClickListener((a, v, position, id) -> backupClicked(position));

        backupListAdapter = new BackupListAdapter(this);
        backupList.setAdapter(backupListAdapter);

        View importButton = findViewById(R.id.importButton);
        importButton.setOnClickListener(view -> importBackup());

        View closeButton = findViewById(R.id.closeButton);
        closeButton.setOnClickListener(view -> finish());

        File backupRootDir = new File(getFilesDir(), BackupWorker.BACKUP_DIR);
        // an observer of a missing folder sees nothing, and imports are written into it
        backupRootDir.mkdirs();
        // onEvent is called off the UI thread, so the refresh is posted with runOnUiThread; the
        // event type and path are ignored and the whole folder is listed again.
        fileObserver = new FileObserver(backupRootDir.getAbsolutePath(),
                FileObserver.CREATE | FileObserver.DELETE | FileObserver.MOVED_TO) {
            @Override
            public void onEvent(int i, String s) {
                runOnUiThread(() -> listBackups());
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        fileObserver.startWatching();
        // Listing again here catches files added or removed while the observer was stopped.
        listBackups();
    }

    @Override
    protected void onPause() {
        super.onPause();
        fileObserver.stopWatching();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("exportFile", exportFile);
    }

    private void listBackups() {
        File backupRootDir = new File(getFilesDir(), BackupWorker.BACKUP_DIR);

		// Names starting with a tilde are left out of the list, and a null result from listFiles,
		// for example for an unreadable folder, becomes an empty array so the adapter still gets a
		// valid list.
		File[] files = backupRootDir.listFiles((dir, name) -> !name.startsWith("~"));
        if (files == null) {
            files = new File[0];
        }

        // Sort with most recently written on top.
        Arrays.sort(files, (f1, f2) -> Long.signum(f2.lastModified() - f1.lastModified()));
		// The field and the adapter receive the same sorted array, which keeps backupClicked's
		// position lookup in step with the rows shown.
		this.files = files;
        backupListAdapter.setFiles(files);
    }

    private void startBackup() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.manage_backup_backup_name);

        final EditText editText = new EditText(this);
        // The filter checks each inserted chunk and rejects the whole chunk, by returning an empty
        // replacement, if any character is not a letter, digit, underscore or hyphen; returning
        // null keeps the input as typed. Pasting "my trip" is dropped entirely because of the
        // space, while "trip_1" is kept. The LengthFilter then caps the name at 20 characters.
        editText.setFilters(new InputFilter[]{
                (source, start, end, dest, dstart, dend) -> {
                    for (int i = start; i < end; i++) {
                        if (!Character.isLetterOrDigit(source.charAt(i))
                                && !Character.toString(source.charAt(i)).equals("_") &&
                                !Character.toString(source.charAt(i)).equals("-")) {
                            return "";
                        }
                    }
                    return null;
                },
                new InputFilter.LengthFilter(20)
        });
        alert.setView(editText);

        alert.setPositiveButton(R.string.manage_backup_backup_ok,
                (dialog, which) -> {
                    String enteredName = editText.getText().toString();
                    // An empty field passes both filters, so the empty case is handled in
                    // makeBackup rather than here.
                    makeBackup(enteredName);
                });
        alert.setNegativeButton(R.string.manage_backup_backup_cancel,
                (dialog, which) -> dialog.cancel());

        alert.show();
    }

    private void makeBackup(String backupName) {
        // The input filter only admits letters, digits, underscores and hyphens, so an empty name
        // is the one remaining case rejected here.
        if (backupName.isEmpty()) {
            TrailblazerDialog.showError(this, getString(R.string.manage_backup_no_name), false);
        } else {
            // The backup is produced by BackupWorker; the toast only reports that it has started.
            BackupWorker.startBackup(this, backupName);
			Toast.makeText(this, getResources().getString(R.string.manage_backup_backing_up, backupName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds an explicit intent aimed at LocationService with the given action and no data URI.
     */
    private Intent serviceIntent(String action) {
        return new Intent(action, null, this, LocationService.class);
    }


    private void backupClicked(int position) {
        // Relies on files sharing the adapter's order, as set together in listBackups.
        File backupFile = files[position];

        TrailblazerDialog dialog = new TrailblazerDialog(this);
        dialog.setTitle(R.string.manage_backup_title);
		dialog.setMessage(getResources().getString(R.string.manage_backup_message, backupFile.getName()));
        dialog.setPositive(R.string.manage_backup_restore);
        dialog.setNeutral(R.string.manage_backup_export);
        dialog.setNegative(R.string.manage_backup_delete);

        // Restore and delete each open a second confirmation dialog, while export leaves the
        // activity at once for Google sign-in.
        dialog.setDialogOnClickListener((d, id) -> {
            switch (id) {
                case DialogInterface.BUTTON_POSITIVE:
                    restore(backupFile);
                    break;

                case DialogInterface.BUTTON_NEUTRAL:
                    export(backupFile);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    delete(backupFile);
                    break;
            }
        });

        dialog.show();
    }

    private void restore(File file) {
        TrailblazerDialog dialog = new TrailblazerDialog(this);
        Resources resources = getResources();
        dialog.setTitle(R.string.manage_backup_restore_title);
        dialog.setMessage(resources.getString(R.string.manage_backup_restore_message, file.getName()));
        dialog.setPositive(R.string.manage_backup_restore_accept);
        dialog.setNegative(R.string.manage_backup_restore_cancel);

        // Only the positive button restores; any other button just dismisses the dialog.
        dialog.setDialogOnClickListener((d, id) -> {
            switch (id) {
                case DialogInterface.BUTTON_POSITIVE:
                    restoreBackup(file);
                    break;
            }

            dialog.dismiss();
        });

        dialog.show();
    }

    private void importBackup() {
        // Import starts with Google sign-in; the result comes back under
        // REQUEST_IMPORT_BACKUP_SIGN_IN, which then opens the Drive picker.
        startActivityForResult(buildGoogleSignInClient().getSignInIntent(), REQUEST_IMPORT_BACKUP_SIGN_IN);
	}

    private void export(File file) {
        // Stored before leaving the activity, because the later result intents do not name the
        // backup being exported.
        exportFile = file;
        startActivityForResult(buildGoogleSignInClient().getSignInIntent(), REQUEST_EXPORT_BACKUP_SIGN_IN);
    }

    private void delete(File file) {
        TrailblazerDialog dialog = new TrailblazerDialog(this);
        Resources resources = getResources();
        dialog.setTitle(R.string.manage_backup_delete_title);
        dialog.setMessage(resources.getString(R.string.manage_backup_delete_message, file.getName()));
        dialog.setPositive(R.string.manage_backup_delete_accept);
        dialog.setNegative(R.string.manage_backup_delete_cancel);

        dialog.setDialogOnClickListener((d, id) -> {
            switch (id) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Only the file is removed; while the activity is resumed, the observer's
                    // DELETE event refreshes the list.
                    BackupWorker.deleteBackup(file);
                    break;
            }

            dialog.dismiss();
        });

        dialog.show();
    }

    void restoreBackup(File file) {
        Intent intent = serviceIntent(LocationService.ACTION_RESTORE);
        // Only the file's name, not its full path, goes into the extra.
        intent.putExtra(LocationService.PARAM_BACKUP, file.getName());
        LOG.info("sending RESTORE_BACKUP intent: %s", file);
        startService(intent);

        Toast.makeText(this, getString(R.string.manage_backup_restoring, file.getName()), Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
				View view = findViewById(R.id.root);
				ReportActivity.startReportActivity(this, view);
                return true;
            }

            default:
                return super.onKeyLongPress(keyCode, event);
        }
    }

    private GoogleSignInClient buildGoogleSignInClient() {
        // Asks for the email and the drive.file scope, which limits Drive access to files the app
        // creates or the user opens with it.
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                        .build();

        return GoogleSignIn.getClient(this, signInOptions);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A sign-in result moves on to the matching picker only on RESULT_OK, and a cancelled
        // sign-in does nothing; picker results always end in a success or error dialog.
        switch(requestCode) {
            case REQUEST_EXPORT_BACKUP_SIGN_IN: {
                LOG.info("Export backup sign-in: %d", resultCode);
                if (resultCode == RESULT_OK) {
                    startExportIntent(intent);
                }
            }
                break;

            case REQUEST_EXPORT_BACKUP_SAVE: {
                LOG.info("Export file picked");
                // A cancelled picker and a failed copy both reach the else branch, whose message
                // carries the result code: 0 for RESULT_CANCELED, or -1 when the picker returned
                // RESULT_OK but the copy failed.
                if (resultCode == RESULT_OK && finishExportBackup(intent)) {
                    LOG.info("Export file picked.");
                    showMessage(getString(R.string.manage_backup_export_ok_title),
                            getString(R.string.manage_backup_export_ok_message, exportFile.getName()));
                } else {
                    LOG.warn("Backup export failed: %d", resultCode);
                    showMessage(getString(R.string.manage_backup_export_error_title),
                            getString(R.string.manage_backup_export_error_message, String.valueOf(resultCode)));
                }
            }
                break;

            case REQUEST_IMPORT_BACKUP_SIGN_IN: {
                LOG.info("Import backup sign-in: %d", resultCode);
                if (resultCode == RESULT_OK) {
                    startImportIntent(intent);
                }
            }
                break;

            case REQUEST_IMPORT_BACKUP_OPEN: {
                // A cancelled open picker is reported to the user as no file selected.
                if (resultCode == RESULT_OK) {
                    finishImportBackup(intent);
                } else {
                    showImportError("no file selected");
                }
            }
                break;
        }
    }

    private DriveServiceHelper getDriveServiceHelper(GoogleSignInAccount account) {
        // The credential is bound to the signed-in account with the same drive.file scope
        // requested at sign-in, so the Drive client acts as that user.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this, Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(account.getAccount());
        Drive googleDriveService = new Drive.Builder(AndroidHttp.newCompatibleTransport(), JacksonFactory.getDefaultInstance(), credential)
                .setApplicationName("Trailblazer")
                .build();
        return new DriveServiceHelper(googleDriveService);
    }

    private void startExportIntent(Intent intent) {
        // The account comes back as an asynchronous task; on success the save picker opens with
        // the backup's file name filled in, and on failure an export error shows the exception's
        // message.
        GoogleSignIn.getSignedInAccountFromIntent(intent)
                .addOnSuccessListener(googleAccount -> {
                    DriveServiceHelper driveServiceHelper = getDriveServiceHelper(googleAccount);
                    startActivityForResult(driveServiceHelper.createFilePickerIntent(exportFile.getName()), REQUEST_EXPORT_BACKUP_SAVE);
                })
                .addOnFailureListener(exception -> {
                    Resources resources = getResources();
                    LOG.warn("Unable to sign in!", exception);
                    showExportError( exception.getMessage());
                });
    }

    /**
     * Returns true only after the whole backup has been copied into the picked document; a null
     * URI, a null descriptor or an IOException returns false, which leads to the error dialog.
     */
    private boolean finishExportBackup(Intent result) {
        Uri uri = result.getData();
        if (uri == null) {
            LOG.warn("empty uri?");
            return false;
        }

        try {
            // Mode "w" opens the picked document for writing, and the local backup is streamed
            // into it.
            ParcelFileDescriptor parcelFileDescriptor =
                    getApplicationContext().getContentResolver().openFileDescriptor(uri, "w");
            if (parcelFileDescriptor == null) {
                LOG.warn("could not open file descriptor");
                return false;
            }
            try (FileOutputStream fileOutputStream =
                 new FileOutputStream(parcelFileDescriptor.getFileDescriptor())) {
                long size;
                try (InputStream in = new FileInputStream(exportFile)) {
                    // IOUtil.copy's return value is used as the byte count in the log line.
                    size = IOUtil.copy(in, fileOutputStream);
                }
                LOG.info("finished exporting backup " + exportFile + " of size " + size + " to drive");
            }
            parcelFileDescriptor.close();
            return true;
        } catch (IOException e) {
            LOG.warn("error exporting backup", e);
            return false;
        }
    }

    private void startImportIntent(Intent intent) {
        GoogleSignIn.getSignedInAccountFromIntent(intent)
                .addOnSuccessListener(googleAccount -> {
                    DriveServiceHelper driveServiceHelper = getDriveServiceHelper(googleAccount);
                    startActivityForResult(driveServiceHelper.openFilePickerIntent(), REQUEST_IMPORT_BACKUP_OPEN);
                })
                .addOnFailureListener(exception -> {
                    LOG.warn("Unable to sign in!", exception);
                    showImportError(exception.getMessage());
                });
    }

    private void finishImportBackup(Intent intent) {
        // The whole intent and its extras are logged to show what the picker returned.
        LOG.info("finishImportBackup intent: " + intent +
                ", extras = " + intent.getExtras());
        Uri uri = intent.getData();
        if (uri == null) {
            LOG.warn("missing uri?");
            showImportError("no file selected");
            return;
        }

        ContentResolver contentResolver = getApplicationContext().getContentResolver();
        String fileName;
        // The provider is queried for the document's metadata to get a name for the local copy; a
        // null or empty cursor ends the import with a file-not-found error.
        try (Cursor cursor = contentResolver.query(uri, null, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                LOG.warn("Empty cursor returned for file.");
                showImportError("file not found");
                return;
            }
            // Note it's called "Display Name".  This is provider-specific, and
            // might not necessarily be the file name.
            fileName = cursor.getString(
                    cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
        }

        try {
            ParcelFileDescriptor parcelFileDescriptor =
                    contentResolver.openFileDescriptor(uri, "r");

            if (parcelFileDescriptor == null) {
                LOG.warn("could not open file descriptor");
                showImportError("illegal file descriptor");
                return;
            }

            File backupRoot = new File(getFilesDir(), BackupWorker.BACKUP_DIR);
            LOG.info("Importing backup to file " + fileName + " in " + backupRoot);

            // Keep only the last path element so the import stays inside the backup directory.
            File backupFile = new File(backupRoot, new File(fileName).getName());
            // FileOutputStream truncates any existing file of that name in the backup folder, so
            // importing a backup with the same name replaces the local one.
            try (FileInputStream fileInputStream =
                         new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                 OutputStream out = new FileOutputStream(backupFile)) {

                IOUtil.copy(fileInputStream, out);
            }
            // The message shows the provider's display name, which may differ from the last path
            // element used for the local file.
            showMessage(getString(R.string.manage_backup_import_ok_title),
                    getString(R.string.manage_backup_import_ok_message, fileName));
        } catch (IOException e) {
            LOG.warn("error importing backup", e);
            // The exception message becomes the reason shown inside the import error text.
            showImportError(e.getMessage());
        }
    }

    /**
     * Wraps a short reason in the localized import error title and message.
     */
    private void showImportError(String error) {
        showMessage(getString(R.string.manage_backup_import_error_title),
                getString(R.string.manage_backup_import_error_message, error));
    }

    /**
     * Wraps the sign-in exception's message in the localized export error title and message.
     */
    private void showExportError(String error) {
        showMessage(getString(R.string.manage_backup_export_error_title),
                getString(R.string.manage_backup_export_error_message, error));
    }

    /**
     * A single-button dialog used for every export and import outcome, success or failure, closed
     * by the negative button.
     */
    private void showMessage(String title, String message) {
        TrailblazerDialog dialog = new TrailblazerDialog(this);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setNegative(R.string.error_dialog_close);
        dialog.show();
    }
}
