/*
 * Robolectric tests that follow a bug report from the screen to LocalServer, and test the two log
 * handlers whose output goes into reports. The helpers drive the UI. reportScreen opens
 * ReportActivity from the intent that the main screen starts, and submit fills in and sends the
 * form. notification waits for the report notification and returns its text, and serverReports
 * reads the server's reports by consecutive id. Reports queued while the server is unreachable,
 * and crash files, are sent when a new MainActivity is set up; the tests stand in for a restart by
 * building one.
 */
package org.fenrenex.trailblazer.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.R;
import org.fenrenex.trailblazer.android.debug.DebugDialog;
import org.fenrenex.trailblazer.android.debug.ReportActivity;
import org.fenrenex.trailblazer.android.log.AndroidLogHandler;
import org.fenrenex.trailblazer.android.log.PersistentLogHandler;
import org.fenrenex.trailblazer.debug.Report;
import org.fenrenex.trailblazer.server.LocalServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    /** Opens the report screen as a long press on share does. */
    private static ReportActivity reportScreen(MainActivity main) {
        // The long press, not a plain click, opens the report screen. The idle gives the handler
        // time to start it before the intent is read.
        main.findViewById(R.id.shareButton).performLongClick();
        AppHost.idle(java.time.Duration.ofMillis(500));
        // The screen is started for a result, so its intent comes from
        // getNextStartedActivityForResult. Robolectric only records the start, so the activity is
        // then built by hand from that intent.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
    }

    /**
     * Fills all four text fields, then clicks the world-state control once. The click toggles that
     * control from whatever state the screen opened with, so the outcome depends on its default.
     */
    private static void submit(ReportActivity screen, String summary) {
        ((EditText) screen.findViewById(R.id.reportSubmitter)).setText("Ann");
        ((EditText) screen.findViewById(R.id.reportEmail)).setText("ann@mail.example");
        ((EditText) screen.findViewById(R.id.reportSummary)).setText(summary);
        ((EditText) screen.findViewById(R.id.reportDetails)).setText("It happened on the bridge.");
        screen.findViewById(R.id.includeWorldState).performClick();
        screen.findViewById(R.id.reportSubmit).performClick();
    }

    /** The text of the report notification, once it shows. */
    private static String notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Sending runs in the background, so the helper waits until notification 102 exists before
        // it reads EXTRA_TEXT. If it never appears, the wait decides what happens.
        AppHost.waitFor(() -> shadowOf(manager).getNotification(102) != null);
        return shadowOf(manager).getNotification(102).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** The reports that the server holds. */
    private static List<Report> serverReports() throws Exception {
        List<Report> reports = new ArrayList<>();
        // Ids are tried from 1 upward and the loop stops at the first null, so a gap in the ids
        // ends the list early. Each report is fetched twice.
        for (int id = 1; LocalServer.getReport(id) != null; id++) {
            reports.add(LocalServer.getReport(id));
        }
        return reports;
    }

    @Test
    public void aUserReportReachesTheServerWithScreenshotLogsAndWorldState() throws Exception {
        MainActivity main = AppHost.startWithLocation().get();
        // The debug dialog's rotateLogs button is pressed before the report is made. This gives
        // the app log a rotated archive, which the later check for a "-log.0.gz - " entry needs.
        main.findViewById(R.id.settingsButton).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rotateLogs).performClick();

        submit(reportScreen(main), "The fog came back");
        String text = notification();
        // The id is recovered by deleting every non-digit, so a text holding "report 17" yields
        // 17. The next assertion rebuilds the whole message from that id, which fails if any other
        // digits were in it.
        int id = Integer.parseInt(text.replaceAll("\\D", ""));
        assertEquals(main.getString(R.string.report_notification_success_text, id), text);

        Report report = LocalServer.getReport(id);
        assertEquals("The fog came back", report.getSummary());
        assertEquals("ann@mail.example", report.getEmail());
        assertTrue(report.getScreenshot().length > 0);
        // the world state has its files although no region is active
        assertTrue(new String(report.getState(), "ISO-8859-1").contains("world.dat"));
        String appLog = Report.getLogText(report.getAppLog());
        // (one process here: the service's handler is the default one)
        assertTrue(appLog.contains("-log.0.gz - ") && appLog.contains("current:"));

        // Opening the screen again must show the submitter entered in the earlier report.
        assertEquals("Ann", ((EditText) reportScreen(main).findViewById(R.id.reportSubmitter)).getText().toString());

        // recreated after the process was killed, the screen has no screenshot to show
        java.lang.reflect.Field last = ReportActivity.class.getDeclaredField("lastScreenshot");
        last.setAccessible(true);
        last.set(null, null);
        Robolectric.buildActivity(ReportActivity.class).setup();
    }

    @Test
    public void aReportThatCantBeSentGoesOutOnTheNextStart() throws Exception {
        MainActivity main = AppHost.startWithLocation().get();
        // The try/finally restores reachability even if the wait times out, so later code sees a
        // working server.
        LocalServer.setReachable(false);
        try {
            submit(reportScreen(main), "Sent later");
            // The unsent report is written to app-user.report in the files directory, and the wait
            // ends once it exists.
            File queue = new File(main.getFilesDir(), "app-user.report");
            AppHost.waitFor(queue::exists);
        } finally {
            LocalServer.setReachable(true);
        }
        // A new MainActivity stands in for the next start. It sends the queued report, and the
        // notification text then begins with "Thank you".
        Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.waitFor(() -> notification().startsWith("Thank you"));
    }

    @Test
    public void crashesOfTheAppAndTheServiceAreSentOnTheNextStart() throws Exception {
        MainActivity main = AppHost.startWithLocation().get();
        main.findViewById(R.id.settingsButton).performLongClick();
        ((DebugDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.crashService).performClick();
        AppHost.runServices();
        // The exception is uncaught on its own thread, so it goes to the default handler, which
        // must write app-crash.report. join makes the check run only after that thread has died.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("worker crash");
        }, "worker");
        worker.start();
        worker.join();
        assertTrue(new File(main.getFilesDir(), "app-crash.report").exists());

        Robolectric.buildActivity(MainActivity.class).setup();
        // Both crash files are deleted once they have been sent, so their absence is the first
        // sign of the upload.
        AppHost.waitFor(() -> !new File(main.getFilesDir(), "app-crash.report").exists()
                && !new File(main.getFilesDir(), "service-crash.report").exists());
        AppHost.waitFor(() -> {
            try {
                List<String> summaries = new ArrayList<>();
                for (Report report : serverReports()) {
                    summaries.add(report.getSummary() + "/" + report.getSubmitter());
                }
                return summaries.contains("CRASH: worker crash/*CRASH*/app-crash")
                        && summaries.contains("CRASH: trailblazer.CRASH_SERVICE/*CRASH*/service-crash");
            } catch (Exception e) {
                // The waitFor condition cannot throw checked exceptions, so serverReports' failure
                // is rethrown unchecked.
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void aDamagedLogArchiveFailsTheHistoryButLaterLinesAreKept() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = PersistentLogHandler.getFile(context, "damaged.log");
        // Bytes that are not gzip are written to the ".1.gz" archive path next to the log file.
        Files.write(new File(file.getPath() + ".1.gz").toPath(), "not gzip".getBytes());
        PersistentLogHandler handler = new PersistentLogHandler(context, "damaged.log", "TRAIL/TEST");
        try {
            // Reading the damaged archive must throw IOException. If writeHistory returns
            // normally, fail() ends the test.
            handler.writeHistory(new StringWriter());
            fail();
        } catch (IOException expected) {
        }
        // After the failed history, logging must still append to the current file.
        handler.log(G4ALogger.getLogger(ReportsTest.class, LogLevel.INFO), LogLevel.INFO, "after the failure", null);
        assertTrue(Files.readString(file.toPath()).contains("after the failure"));
    }

    @Test
    public void theAndroidLogKeepsTheNewestLinesOldestFirst() throws Exception {
        AndroidLogHandler handler = new AndroidLogHandler("TRAIL/TEST");
        G4ALogger logger = G4ALogger.getLogger(ReportsTest.class, LogLevel.INFO);
        for (int i = 0; i < 1030; i++) {
            handler.log(logger, LogLevel.INFO, "line " + i, null);
        }
        StringWriter history = new StringWriter();
        handler.writeHistory(history);
        String[] lines = history.toString().split("\n");
        assertEquals(1024, lines.length);
        assertTrue(lines[0].endsWith("line 6"));
        assertFalse(lines[1023].contains("line 6"));
        assertTrue(lines[1023].endsWith("line 1029"));
    }
}
