/*
 * Lists backup entries from the backup folder, which may be files or directories, and shows each
 * with its name, last-modified time and total size in kilobytes. setFiles replaces the whole list.
 * getCount and getItem defer to ArrayAdapter and only add logging.
 */
package org.fenrenex.trailblazer.android.backup;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.R;

public class BackupListAdapter extends ArrayAdapter<File> {

    private static final G4ALogger LOG = G4ALogger.getLogger(BackupListAdapter.class, LogLevel.INFO);

    /**
     * Medium date with short time in the default locale; each adapter has its own instance.
     */
    private DateFormat FORMAT = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT);

    public BackupListAdapter(ManageBackupActivity activity) {
        super(activity, R.layout.item_backup);
    }

    public void setFiles(File[] files) {
        LOG.info("setting new items: %s", Arrays.toString(files));
        clear();
        // The old entries are cleared first, so a refresh replaces the list rather than appending
        // to it.
        addAll(files);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_backup, null);
        }

        File file = getItem(position);
        LOG.info("file at %d = %s", position, file);
        // A null entry leaves the row as it was inflated or recycled.
        if (file != null) {
            TextView name = convertView.findViewById(R.id.name);
            TextView details = convertView.findViewById(R.id.details);
            name.setText(file.getName());
            String dateStr = FORMAT.format(new Date(file.lastModified()));
            // Integer division by 1000 truncates, so 2,499 bytes shows as 2; directory backups are
            // summed by fileSize.
            int kbytes = (int) (fileSize(file) / 1000);
            details.setText(getContext().getResources().getString(R.string.manage_backup_details, dateStr, kbytes));
        }
        return convertView;
    }

    @Override
    public int getCount() {
        int count = super.getCount();
        LOG.info("count: "  + count);
        return count;
    }

    @Override
    public File getItem(int position) {
        File file = super.getItem(position);
        LOG.info("item at %d = %s", position, file);
        return file;
    }

    /**
     * Adds up file lengths recursively, so a directory's size includes every nested file; a path
     * that is neither a file nor a listable directory, such as a missing one, counts as 0.
     */
    public static long fileSize(File fileOrDir) {
        if(fileOrDir.isFile()){
            return fileOrDir.length();
        } else {
            File[] files = fileOrDir.listFiles();
            if (files == null) {
                return 0L;
            }
            long length = 0L;
            for(File file : fileOrDir.listFiles()){
                length += fileSize(file);
            }
            return length;
        }
    }
}
