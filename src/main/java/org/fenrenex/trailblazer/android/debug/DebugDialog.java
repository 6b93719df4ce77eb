/*
 * Debug-only alert dialog that bundles developer actions. It can reset world data or achievements,
 * deliberately crash the app or the LocationService, open a share URI, force a log rotation, and
 * open the bug-report screen on a long press of Back. The text views are looked up in onCreate.
 * setTrackerInfo must therefore only be called after the dialog has been created, or those fields
 * are still null.
 */
package org.fenrenex.trailblazer.android.debug;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.util.Locale;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogHandler;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.R;
import org.fenrenex.trailblazer.android.MainActivity;
import org.fenrenex.trailblazer.android.TrailblazerState;
import org.fenrenex.trailblazer.android.log.PersistentLogHandler;
import org.fenrenex.trailblazer.android.service.LocationService;
import org.fenrenex.trailblazer.android.share.SharingDialog;

public class DebugDialog extends AlertDialog {

    private static final G4ALogger LOG = G4ALogger.getLogger(DebugDialog.class, LogLevel.INFO);

    /**
     * This device name is used by the google monkey crawler.
     */
    public static final String GOOGLE_CRAWLER_DEVICE_MODEL = "Calypso AppCrawler";

    private TextView lastTrackerUpdateText;

    private TextView trackerIntervalText;

    private TextView lastWorldChangeText;

    /**
     * The owner activity is what showSharePage and onKeyLongPress later read through
     * getOwnerActivity.
     */
    public DebugDialog(MainActivity activity) {
        super(activity);
        setOwnerActivity(activity);
    }

    public DebugDialog() {
        super(null);
    }

    protected void onCreate(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_debug, null);

        setView(view);
        view.findViewById(R.id.resetWorld).setOnClickListener((v) -> resetWorld());
        view.findViewById(R.id.resetAchievements).setOnClickListener((v) -> resetAchievements());
        // The exception is thrown on the UI thread and not caught, so it reaches the default
        // uncaught-exception handler. That handler is CrashExceptionHandler when it is installed.
        view.findViewById(R.id.crashApp).setOnClickListener((v) -> { throw new RuntimeException("Fake App Crash");});
        view.findViewById(R.id.crashService).setOnClickListener((v) -> {
            LOG.info("sending ACTION_CRASH_SERVICE");
            Intent intent = serviceIntent(LocationService.ACTION_CRASH_SERVICE);
            getContext().startService(intent);
        });
        view.findViewById(R.id.sharePage).setOnClickListener((v) -> showSharePage());
        view.findViewById(R.id.rotateLogs).setOnClickListener((v) -> rotateLogs());

        trackerIntervalText = view.findViewById(R.id.trackerInterval);
        lastTrackerUpdateText = view.findViewById(R.id.lastTrackerUpdate);
        lastWorldChangeText = view.findViewById(R.id.lastWorldChange);

        setTitle("Debug Dialog");
        setMessage("These functions are for debugging purposes only!");
        setButton(BUTTON_POSITIVE, "Close", (d, i) -> dismiss());

        // AlertDialog builds its layout in super.onCreate, so the view, title, message and button
        // must be set before this call to appear.
        super.onCreate(savedInstanceState);
    }

    /**
     * Explicit intent addressed to LocationService, carrying only the given action and no data
     * URI.
     */
    private Intent serviceIntent(String action) {
        return new Intent(action, null, getContext(), LocationService.class);
    }

    private void importMalaysia() {
        Intent intent = serviceIntent(LocationService.ACTION_IMPORT_FILE);
        intent.putExtra(LocationService.PARAM_FILE, "malaysia-2017.gps");
        LOG.info("sending IMPORT_FILE broadcast");
        getContext().sendBroadcast(intent);
    }

    /**
     * Nothing is sent until the user confirms. Only the positive button issues ACTION_RESET_WORLD,
     * through startService.
     */
    private void resetWorld() {
        Context context = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Full world resetWorld");
        builder.setMessage("This will delete all data from this app. It will only work when the tracker is running.");
        builder.setNegativeButton("No way.", (d, i) -> d.dismiss());
        builder.setPositiveButton("Full Reset!", (d, i)->{
            LOG.info("sending RESET_WORLD action");
            Intent intent = serviceIntent(LocationService.ACTION_RESET_WORLD);
            getContext().startService(intent);
            d.dismiss();
        });
        builder.show();
    }

    private void resetAchievements() {
        // Clears the achievements held by the shared TrailblazerState singleton, without involving
        // the service.
        TrailblazerState.getInstance().getAchievementStore().reset();
        MainActivity mainActivity = (MainActivity) getOwnerActivity();

    }

    /**
     * trackerInterval is in milliseconds and is shown with one decimal under Locale.US so the
     * separator is always a dot. For example, 2500 becomes "2.5 second".
     */
    public void setTrackerInfo(long trackerInterval, long lastTrackerUpdateTime, long lastWorldChangeTime) {
        trackerIntervalText.setText(String.format(Locale.US, "%.1f second", trackerInterval/1000.0));

        setElapsedSeconds(lastTrackerUpdateText, lastTrackerUpdateTime);
        setElapsedSeconds(lastWorldChangeText, lastWorldChangeTime);
    }

    /**
     * A timestamp of 0 means no event has happened yet. Otherwise the elapsed milliseconds are
     * integer-divided, so 4999 ms since the timestamp shows "4 seconds ago".
     */
    private void setElapsedSeconds(TextView textView, long timestamp) {
        if (timestamp == 0) {
            textView.setText("never");
        } else {
            long now = System.currentTimeMillis();
            textView.setText(String.format(Locale.US, "%d seconds ago", (now - timestamp)/1000));
        }
    }

    private void showSharePage() {
        Activity owner = getOwnerActivity();

        // createShareUri can return null, in which case the click does nothing. Otherwise the URI
        // is opened with ACTION_VIEW from the owner activity.
        String shareUri = SharingDialog.createShareUri(owner);
        if (shareUri != null) {
            LOG.info("sharing uri: %s", shareUri);
            Intent share = new Intent(Intent.ACTION_VIEW);
            share.setData(Uri.parse(shareUri));
            owner.startActivity(share);
        }
    }

    /**
     * Rotation only happens when the default log handler is a PersistentLogHandler; otherwise the
     * button does nothing. An IOException is rethrown unchecked and, on the click thread, becomes
     * an uncaught crash.
     */
    private void rotateLogs() {
        LogHandler logger = G4ALogger.getDefaultHandler();
        if (logger instanceof PersistentLogHandler) {
            PersistentLogHandler persistentLogHandler = (PersistentLogHandler) logger;
            try {
                LOG.info("rotating logs");
                persistentLogHandler.forceRotate();
                LOG.info("logs rotated");
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The dialog's own root view is handed on, so the report screenshot shows the dialog
            // rather than the activity behind it.
            ReportActivity.startReportActivity(getOwnerActivity(), findViewById(R.id.root));
            return true;
        } else {
            return super.onKeyLongPress(keyCode, event);
        }
    }
}
