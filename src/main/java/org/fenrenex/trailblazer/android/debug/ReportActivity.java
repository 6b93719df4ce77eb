/*
 * Gathers a user bug report. startReportActivity asks the service to flush its log, captures a
 * screenshot, parks it in a static field and then starts this activity for a result. onCreate
 * picks up that screenshot and refills the submitter and email fields from this activity's private
 * preferences. Submit queues the report through SubmitReportTask and sends the queue straight
 * away. Both submit and cancel save the submitter and email first.
 */
package org.fenrenex.trailblazer.android.debug;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.R;
import org.fenrenex.trailblazer.android.MainActivity;
import org.fenrenex.trailblazer.android.service.LocationService;

public class ReportActivity extends Activity {

    public static final int START_REPORT = 1;

    private static final G4ALogger LOG = G4ALogger.getLogger(ReportActivity.class, LogLevel.INFO);

    /**
     * Hand-off from startReportActivity to onCreate through static state instead of the Intent. It
     * is set just before the activity is started.
     */
    private static byte[] lastScreenshot;

    public static int lastId;
    public static String lastError;

    private NotificationManager notificationManager;

    private byte[] screenshot;

    private EditText submitter;

    private EditText email;

    private EditText summary;

    private EditText details;

    private CheckBox includeWorldState;

    public static void startReportActivity(Activity owner, View root) {
        Bundle args = new Bundle();

        // This will asynchronously interact with the service to retrieve the service log.
        retrieveServiceLog(owner);

        // This will capture the screen
        makeScreenshot(owner, root, (screenshot -> {
            lastScreenshot = screenshot;
            owner.startActivityForResult(new Intent(owner, ReportActivity.class), START_REPORT);

        }));
    }

    /**
     * The broadcast is limited to this app's package and starts with RESULT_OK. The final receiver
     * runs after every other receiver and logs only when one of them set the result code to 3.
     */
    private static void retrieveServiceLog(Activity owner) {
        Intent broadcast = new Intent(LocationService.ACTION_FLUSH_LOG);
        broadcast.setPackage(owner.getPackageName());
        LOG.info("sending FLUSH_LOG broadcast");
        owner.sendOrderedBroadcast(broadcast, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (getResultCode() == 3) {
                    LOG.info("service log flushed");
                }
            }
        }, null, Activity.RESULT_OK, null, null);
    }

    /**
     * With MainActivity, the map fragment's screenshot is taken first, and the root view is
     * captured inside its callback. Any other owner has the root view captured immediately.
     */
    public static void makeScreenshot(Activity owner, View root, ScreenshotProcessor processor) {
        if (owner instanceof MainActivity) {
            ((MainActivity) owner).getMapFragment().takeScreenshot(() -> processor.processScreenshot(SubmitReportTask.takeScreenshot(root)));
        } else {
            processor.processScreenshot(SubmitReportTask.takeScreenshot(root));
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        LOG.info("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        // Null when the process was killed since; like an empty array, it means no preview.
        screenshot = lastScreenshot == null ? new byte[0] : lastScreenshot;

        submitter = findViewById(R.id.reportSubmitter);
        email = findViewById(R.id.reportEmail);
        summary = findViewById(R.id.reportSummary);
        details = findViewById(R.id.reportDetails);
        includeWorldState = findViewById(R.id.includeWorldState);

        initRemembered(submitter);
        initRemembered(email);

        // An empty array means there is no preview, so the image view keeps its layout default.
        // decodeByteArray returns null for bytes it cannot decode.
        if (screenshot.length > 0) {
            final ImageView screenCapture = findViewById(R.id.reportScreenshot);
            final Bitmap image = BitmapFactory.decodeByteArray(screenshot, 0, screenshot.length, null);
            screenCapture.setImageBitmap(image);
        }

        findViewById(R.id.reportSubmit).setOnClickListener((b) -> submitReport());
        findViewById(R.id.reportCancel).setOnClickListener((b) -> cancelReport());

        TextView appName = findViewById(R.id.reportAppId);
        appName.setText("org.fenrenex.trailblazer.prod - 1.1.6");
    }

    /**
     * The view's tag is the preferences key, so fields without a tag are neither restored nor
     * saved. getPreferences is private to this activity.
     */
    private void initRemembered(EditText edit) {
        SharedPreferences strings = getPreferences(MODE_PRIVATE);
        String key = (String) edit.getTag();
        if (key == null) return;
        String value = strings.getString(key, null);
        if (value != null) {
            edit.setText(value);
        }
    }

    private void remember(EditText edit) {
        SharedPreferences strings = getPreferences(MODE_PRIVATE);
        String key = (String) edit.getTag();
        if (key == null) return;
        // apply writes in the background, so the value is saved even though finish follows right
        // away.
        strings.edit().putString(key, edit.getText().toString()).apply();
    }

    private void rememberAll() {
        remember(submitter);
        remember(email);
    }

    private void submitReport() {
        rememberAll();
        byte[] worldState;
        // World state is captured only when the box is ticked. Otherwise an empty array is queued
        // in its place.
        if (includeWorldState.isChecked()) {
            worldState = SubmitReportTask.captureState(this);
        } else {
            worldState = new byte[0];
        }
        SubmitReportTask.queueUserReport(this, submitter.getText()
                .toString(),
                email.getText().toString(),
                summary.getText().toString(),
                details.getText().toString(), worldState, screenshot);

        // Send the queued reports now.
        SubmitReportTask.sendQueuedUserReports(this);

        finish();
    }

    /**
     * Cancel discards the report but still saves the submitter and email for next time.
     */
    private void cancelReport() {
        rememberAll();
        finish();
    }


}
