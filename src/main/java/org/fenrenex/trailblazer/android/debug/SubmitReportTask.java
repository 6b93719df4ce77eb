/*
 * Builds diagnostic reports, stores them in per-realm queue files and later uploads them in the
 * background. Crash and user reports both go through createReport, which gathers build and device
 * properties, app settings, compressed logs, a trace and an optional screenshot, then queueReport
 * appends the result to the file "<realm>.report". sendQueuedReports reads every report in a
 * realm's file, deletes the file and hands the list to submitReports. submitReports uploads one
 * report at a time with an instance of this task and starts the next from onPostExecute, so
 * uploads never overlap. Failed reports are appended again until they reach the attempt limit.
 */
package org.fenrenex.trailblazer.android.debug;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.view.View;

import androidx.core.app.NotificationCompat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogHandler;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.BuildConfig;
import org.fenrenex.trailblazer.R;
import org.fenrenex.trailblazer.android.TrailblazerState;
import org.fenrenex.trailblazer.android.log.PersistentLogHandler;
import org.fenrenex.trailblazer.android.map.TrailblazerMapFragment;
import org.fenrenex.trailblazer.android.service.LocationService;
import org.fenrenex.trailblazer.android.settings.Settings;
import org.fenrenex.trailblazer.debug.Report;
import org.fenrenex.trailblazer.debug.ReportSubmitter;

/**
 * Each instance uploads one report off the main thread; doInBackground returns the submitter's
 * result, where a value above 0 is taken as success and is shown to the user as the report's id.
 */
public class SubmitReportTask extends AsyncTask<Report, Void, Integer> {

    /**
     * Realm names double as queue file names, so this realm's reports are stored in
     * "app-crash.report".
     */
    public static final String REALM_APP_CRASH = "app-crash";

    public static final String REALM_SERVICE_CRASH = "service-crash";

    /**
     * Private, so user reports can only be queued through queueUserReport and sent through
     * sendQueuedUserReports.
     */
    private static final String REALM_APP_USER = "app-user";

    private static final String URL = System.getProperty("trailblazer.reports", "https://reports.example") + "/report";

    private static final G4ALogger LOG = G4ALogger.getLogger(SubmitReportTask.class,
            LogLevel.INFO);

    /**
     * A report is dropped once it has failed this many times; a report that has failed 19 times
     * gets one last try.
     */
    private static final int MAX_ATTEMPTS = 20;

    private static final String REPORTING_NOTIFICATION_CHANNEL_ID = "reporting notification";

    /**
     * Success and failure notifications share this id, so a later notification replaces the one
     * before it.
     */
    private static final int REPORTING_NOTIFICATION_ID = 102;

    private ReportSubmitter submitter;

    private Context context;

    /**
     * Filled in lazily by prepareNotification on the first notification this instance posts.
     */
    private NotificationManager notificationManager;

    /**
     * Private; instances are only created in submitReports, with the context used for
     * notifications and requeueing.
     */
    private SubmitReportTask(Context context) {
        this.context = context;
        this.submitter = new ReportSubmitter();
    }

    @Override
    protected Integer doInBackground(Report... reports) {
        // Only the first argument is sent; submitReports always passes exactly one report.
        return submitter.submitReport(reports[0]);
    }

    /**
     * Reads the submitter's message for the last submission, which onPostExecute uses after a
     * failed upload.
     */
    protected String getError() {
        return submitter.getError();
    }

    // downscale factor for screenshots of normal-sized views
    private static final int SCREENSHOT_FACTOR = 2;

    /**
     * Returns an empty array off the main thread or for a null view, and otherwise PNG bytes.
     * For example, a 1080x1920 view has a height over 1300, so it is scaled by 4 to 270x480; a
     * 1000x1200 view is scaled by 2 to 500x600.
     */
    public static byte[] takeScreenshot(View view) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // don't try to take a screenshot in non-main threads
            return new byte[0];
        }
        if (view == null) {
            // no view, no screenshot
            return new byte[0];
        }

        // large views are scaled down further
        final int screenShotFactor = (view.getWidth() > 1300 || view.getHeight() > 1300) ? 4
                : SCREENSHOT_FACTOR;

        Bitmap bitmap;
        // The static flag on the map fragment is true only while the view draws into the bitmap,
        // and is reset right after the draw call.
        LOG.info("*** START SCREENSHOT");
        TrailblazerMapFragment.takingScreenshot = true;
        bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        view.draw(c);
        TrailblazerMapFragment.takingScreenshot = false;
        LOG.info("*** END SCREENSHOT");
        if (screenShotFactor != 1){
            // Integer division: a 1081-pixel width divided by 4 gives 270.
            final Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / screenShotFactor, bitmap.getHeight() / screenShotFactor, true);
            bitmap.recycle();
            bitmap = newBitmap;
        }
        // Presized to 300 KiB so the compressed image rarely forces the buffer to grow.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(300 * 1024);
        long startTime = System.currentTimeMillis();
        LOG.info("starting screenshot compression at: " + startTime);
        // PNG is lossless, so the quality value of 100 is ignored by the encoder.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        bitmap.recycle();
        byte[] data = byteArrayOutputStream.toByteArray();
        LOG.info("compression took %d ms resulting in %d bytes",
                System.currentTimeMillis() - startTime, data.length);
        return data;
    }

    /**
     * Output format: for each file, a UTF name, an int length, then the bytes. world.dat and
     * active-region.dat are gzipped; the other files are stored raw. A missing file is left out;
     * any other IOException discards everything and returns an empty array.
     */
    public static byte[] captureState(Context context) {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(
                baos));
        try {
            File dir = context.getFilesDir();
            addFile(dos, new File(dir, TrailblazerState.WORLD_FILE), false);
            addFile(dos, new File(dir, TrailblazerState.ACCESSIBILITY_FILE), true);
            addFile(dos, new File(dir, TrailblazerState.ACHIEVEMENTS_FILE), true);
            addFile(dos, new File(dir, TrailblazerState.POI_STATE_FILE), true);
            addFile(dos, new File(dir, TrailblazerState.ACTIVE_REGION_FILE), false);
            // Closing flushes the buffered stream into baos; without it the returned bytes could
            // be cut short.
            dos.close();
            return baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

    /**
     * raw true copies the bytes unchanged, false gzips them. The whole file is buffered in memory
     * first because its length must be written before its bytes.
     */
    private static void addFile(DataOutput dos, File file, boolean raw)
            throws IOException {
        // Nothing is written for a missing file, not even its name, so a reader sees only the
        // entries that exist.
        if (!file.exists()) {
            return;
        }
        dos.writeUTF(file.getName());
        final FileInputStream fis = new FileInputStream(file);
        try {
            BufferedInputStream is = new BufferedInputStream(fis);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            OutputStream os = raw ? baos : new GZIPOutputStream(baos);
            byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
            }
            // Closing the gzip stream writes its trailer; the length read next would be too small
            // without it.
            os.close();
            is.close();
            byte[] data = baos.toByteArray();
            dos.writeInt(data.length);
            dos.write(data);
        } finally {
            fis.close();
        }
    }

    /**
     * Returns the app log history gzipped, an empty array when the default handler is not a
     * PersistentLogHandler, or the exception message as plain UTF-8 bytes if writing fails.
     */
    public static byte[] captureAppLog() {
        try {
            final LogHandler defaultHandler = G4ALogger.getDefaultHandler();
            LOG.info("default handler: %s", defaultHandler);
            if (defaultHandler instanceof PersistentLogHandler) {
                final PersistentLogHandler logHandler = (PersistentLogHandler) defaultHandler;
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                final GZIPOutputStream zip = new GZIPOutputStream(baos);
                final Writer writer = new OutputStreamWriter(zip);
                // The writer uses the platform default charset; closing it also closes the gzip
                // stream, so everything is in baos before toByteArray.
                logHandler.writeHistory(writer);
                writer.close();
                zip.finish();
                zip.flush();
                return baos.toByteArray();
            } else {
                return new byte[0];
            }
        } catch (IOException e) {
            LOG.warn("could not capture log", e);
            return e.getMessage().getBytes(StandardCharsets.UTF_8);
        }
    }

    /**
     * Same shape as captureAppLog, but reads the service's log files through the LocationService
     * log name rather than the in-memory history; it still needs the default handler to be a
     * PersistentLogHandler.
     */
    public static byte[] captureServiceLog(Context context) {
        try {
            final LogHandler defaultHandler = G4ALogger.getDefaultHandler();
            LOG.info("default handler: %s", defaultHandler);
            if (defaultHandler instanceof PersistentLogHandler) {
                final PersistentLogHandler logHandler = (PersistentLogHandler) defaultHandler;
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                final GZIPOutputStream zip = new GZIPOutputStream(baos);
                final Writer writer = new OutputStreamWriter(zip);
                PersistentLogHandler.writeHistoryFiles(writer, PersistentLogHandler.getFile(context, LocationService.LOG_NAME));
                writer.close();
                zip.finish();
                zip.flush();
                return baos.toByteArray();
            } else {
                return new byte[0];
            }
        } catch (IOException e) {
            LOG.warn("could not capture log", e);
            return e.getMessage().getBytes(StandardCharsets.UTF_8);
        }
    }

    /**
     * type is 1 for crash reports and 2 for user reports. sender, replyTo and subject are cut to
     * their first 254 characters, so a 300-character subject keeps 254; description and byte
     * arrays pass through unchanged.
     */
    private static Report createReport(Context context, int type,
                                       String sender, String replyTo, String subject, String description,
                                       byte[] attachment, byte[] image) {

        Properties properties = new Properties();
        addSystemInfo(properties);
        addSettings(context, properties);

        byte[] log = captureAppLog();
        byte[] serviceLog = captureServiceLog(context);

        byte[] trackLog = captureGpsTrace(context);

        return Report.createReport(
                type,
                sender.length()>254?sender.substring(0,254):sender,
                replyTo.length()>254?replyTo.substring(0,254):replyTo,
                subject.length()>254?subject.substring(0,254):subject,
                description,
                properties,
                attachment,
                log,
                serviceLog,
                trackLog,
                image);
    }

    /**
     * Always returns an empty array, so every report carries an empty track log.
     */
    public static byte[] captureGpsTrace(Context context) {
        return new byte[0];
    }

    /**
     * Builds a crash report, with the exception message as subject and the thread name plus full
     * stack trace as description, and appends it to the given realm's queue file; nothing is sent
     * here.
     */
    public static void queueCrashReport(String realm, Context context, Thread thread, Throwable ex) {
        // A throwable without a message gives the subject "CRASH: null".
        String subject = "CRASH: " + ex.getMessage();
        final StringWriter stackTrace = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(stackTrace);
        printWriter.print("Crash in thread '");
        printWriter.print(thread.getName());
        printWriter.println("':");
        ex.printStackTrace(printWriter);
        printWriter.close();
        String description = stackTrace.toString();

        // A screenshot is taken only from an Activity, and only on the main thread.
        final byte[] image = context instanceof Activity ? takeScreenshot(((Activity) context).findViewById(R.id.root)) : new byte[0];

        byte[] attachment = new byte[0];

        Report report = createReport(context, 1,

                "*CRASH*" + '/' + realm,
                "crash@mail.example", subject, description,
                attachment,
                image);

        queueReport(context, realm, report);
    }

    /**
     * Queues a type-2 report under the private user realm; it is sent later by
     * sendQueuedUserReports, which also notifies the user of the outcome.
     */
    public static void queueUserReport(Activity context, String sender, String replyTo,
                                       String subject, String description, byte[] attachment,
                                       byte[] image) {


        queueReport(context, REALM_APP_USER, createReport(context, 2,
                sender,
                replyTo, subject, description,
                attachment,
                image));

    }

    private static String reportFileName(String realm) {
        return realm + ".report";
    }

    /**
     * MODE_APPEND lets several reports pile up in one realm file, read back one after another. If
     * writing fails the report is only logged and is lost.
     */
    private static void queueReport(Context activity, String realm,
                                    Report report) {
        LOG.info("queueing report for realm %s: %s", realm, report);
        final String reportFileName = reportFileName(realm);
        try {
            FileOutputStream fos = activity.openFileOutput(reportFileName,
                    Context.MODE_APPEND | Context.MODE_PRIVATE);
            DataOutputStream dos = new DataOutputStream(fos);
            report.write(dos);
            dos.flush();
            dos.close();
            LOG.info("report written to %s", reportFileName);
        } catch (IOException e) {
            LOG.warn("Could not write report " + reportFileName, e);
            e.printStackTrace();
        }
    }

    private static void addSystemInfo(Properties properties) {
        properties.setProperty(Report.INFO_PACKAGE, BuildConfig.APPLICATION_ID);
        properties.setProperty(Report.INFO_VERSION_NAME, BuildConfig.VERSION_NAME);
        properties.setProperty(Report.INFO_VERSION_CODE, String.valueOf(BuildConfig.VERSION_CODE));
        properties.setProperty(Report.INFO_BUILD_TYPE, BuildConfig.BUILD_TYPE);
        properties.setProperty(Report.INFO_DEBUG_MODE, String.valueOf(BuildConfig.DEBUG_MODE));
        properties.setProperty(Report.INFO_DEVICE_MANUFACTURER, Build.MANUFACTURER == null ? "" : Build.MANUFACTURER);
        properties.setProperty(Report.INFO_DEVICE_MODEL, Build.MODEL == null ? "" : Build.MODEL);
        properties.setProperty(Report.INFO_ANDROID_SDK_VERSION, String.valueOf(Build.VERSION.SDK_INT));
        properties.setProperty(Report.INFO_ANDROID_RELEASE, Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);

    }

    /**
     * Records each app setting as its String.valueOf form, so booleans appear as "true" or
     * "false".
     */
    private static void addSettings(Context context, Properties properties) {
        final Settings settings = new Settings(context);
        properties.setProperty(Report.INFO_PREF_MIN_GPS_ACCURACY, String.valueOf(settings.getMinGpsAccuracy()));
        properties.setProperty(Report.INFO_PREF_UNIT_SYSTEM, String.valueOf(settings.getUnitSystem()));
        properties.setProperty(Report.INFO_PREF_START_TRACKING_ON_APP_LAUNCH, String.valueOf(settings.startTrackingOnAppLaunch()));
        properties.setProperty(Report.INFO_PREF_TRACKING_SPEED, String.valueOf(settings.getTrackingSpeed()));
        properties.setProperty(Report.INFO_PREF_AUTO_BACKUP_ENABLED, String.valueOf(settings.isAutoBackupEnabled()));
        properties.setProperty(Report.INFO_PREF_POI_VIBRO_ENABLED, String.valueOf(settings.isPoiVibroEnabled()));
        properties.setProperty(Report.INFO_PREF_POI_SOUND_ENABLED, String.valueOf(settings.isPoiSoundEnabled()));
        properties.setProperty(Report.INFO_PREF_SCREEN_ON, String.valueOf(settings.isScreenOn()));
        properties.setProperty(Report.INFO_PREF_SHOW_GRID, String.valueOf(settings.isShowGrid()));
        properties.setProperty(Report.INFO_PREF_SHOW_MEDALS, String.valueOf(settings.isShowMedals()));
        properties.setProperty(Report.INFO_PREF_SHOW_LOCATION_QUALITY, String.valueOf(settings.showLocationQuality()));
    }

    public static void sendQueuedUserReports(Context context) {
        sendQueuedReports(context, REALM_APP_USER, true);
    }

    public static void sendQueuedAppCrashReports(Context context) {
        sendQueuedReports(context, REALM_APP_CRASH, false);
    }

    public static void sendQueuedServiceCrashReports(Context context) {
        sendQueuedReports(context, REALM_SERVICE_CRASH, false);
    }

    /**
     * notifyUser decides whether each report's outcome is shown as a notification; only the user
     * realm passes true.
     */
    private static void sendQueuedReports(Context context, String realm, boolean notifyUser) {
        LOG.info("sending queued reports for realm %s, notifyUser=%b", realm, notifyUser);

        // When offline the queue file is left untouched, so its reports are sent on a later call.
        if(isOffline(context)) {
            LOG.info("device is offline, report will be send later");
            return;
        }

        final String reportFileName = reportFileName(realm);
        if (context.getFileStreamPath(reportFileName).exists()) {
            try {
                LOG.info("sending queued report %s", reportFileName);
                FileInputStream fis = context.openFileInput(reportFileName);
                DataInputStream dis = new DataInputStream(fis);

                List<Report> reports = new ArrayList<>();
                try {
                    // Reports are read until the stream runs out, because the file holds no count.
                    while (true) {
                        Report report = new Report();
                        report.read(dis);
                        reports.add(report);
                        LOG.info("report read: %s", report);
                    }
                } catch (EOFException e) {
                    // this is expected, unfortunately we do not know when the file ends
                    LOG.info("done reading %d reports", reports.size());
                    fis.close();
                    // The file is deleted before submitting, so reports requeued after a failure
                    // start a new file and are not read twice in this pass.
                    context.deleteFile(reportFileName);
                    submitReports(context, realm, reports, notifyUser);
                }
            } catch (IOException e) {
                LOG.warn("error reading report %s: %s, deleting report file", reportFileName, e.getMessage());
                context.deleteFile(reportFileName);
                e.printStackTrace();
            }
        } else {
            LOG.info("no queued report %s", realm);
        }
    }

    /**
     * Takes reports off the front of the list and starts the next one only after the previous
     * upload has finished, so the list is shared across the chain and shrinks by one each step.
     */
    private static void submitReports(final Context context, final String realm, final List<Report> reports, final boolean notifyUser) {
        if (reports.isEmpty()) {
            return;
        }

        final Report report = reports.remove(0);

        new SubmitReportTask(context) {
            @Override
            protected void onPostExecute(Integer result) {
                // A result above 0 counts as success and is passed on as the report's id.
                if (result > 0) {
                    LOG.info("report %d succesfully sent", result);
                    if (notifyUser) {
                        showSuccess(result);
                    }
                } else {
                    LOG.info("report could not be sent: %s, requeueing", getError());
                    // Attempts are stored in the report, so the count survives requeueing; a
                    // report at 19 moves to 20, fails the check and is dropped.
                    report.setAttempts(report.getAttempts() + 1);
                    if (report.getAttempts() < MAX_ATTEMPTS) {
                        queueReport(context, realm, report);
                    } else {
                        LOG.warn("report sending failed %d times, giving up.", report.getAttempts());
                        if (notifyUser) {
                            showFailure(getError());
                        }
                    }
                }
                // continue with reports
                submitReports(context, realm, reports, notifyUser);
            }
        }.execute(report);
    }

    private static boolean isOffline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service counts as offline, keeping the queue for later.
        if (cm == null) {
            return true;
        }

        return cm.getActiveNetworkInfo() == null ||  !cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * Posts under the shared notification id; it returns without posting when no notification
     * manager is available.
     */
    void showSuccess(int id) {
        final Resources resources = context.getResources();
        final NotificationCompat.Builder builder = prepareNotification(REPORTING_NOTIFICATION_CHANNEL_ID, true,
                resources.getString(R.string.report_notification_name),
                resources.getString(R.string.report_notification_description));
        if(builder == null) {
            return;
        }
        builder.setSmallIcon(R.drawable.bug)
                .setContentTitle(resources.getString(R.string.report_notification_success_title))
                .setContentText(resources.getString(R.string.report_notification_success_text, id))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        notificationManager.notify(REPORTING_NOTIFICATION_ID, builder.build());
    }

    void showFailure(String error) {
        // Logged even when no notification can be posted.
        LOG.warn("report failed: %s", error);
        final Resources resources = context.getResources();
        final NotificationCompat.Builder builder = prepareNotification(REPORTING_NOTIFICATION_CHANNEL_ID, true,
                resources.getString(R.string.report_notification_name),
                resources.getString(R.string.report_notification_description));
        if(builder == null) {
            return;
        }
        builder.setSmallIcon(R.drawable.bug)
                .setContentTitle(resources.getString(R.string.report_notification_failure_title))
                .setContentText(resources.getString(R.string.report_notification_failure_text, error))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        notificationManager.notify(REPORTING_NOTIFICATION_ID, builder.build());
    }

    /**
     * Returns null only when the system has no notification manager. On Android O and later the
     * channel is created once, on first use; important selects high importance, otherwise low.
     */
    private NotificationCompat.Builder prepareNotification(String channelId, boolean important, String name,
                                                           String description) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                LOG.warn("notification cannot be posted, notification manager is missing.");
                return null;
            }
        }

        NotificationCompat.Builder notificationBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = important ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_LOW;
            // Create the channel for the notification
            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
            // An existing channel keeps its first name, description and importance; later
            // arguments are ignored for it.
            if (channel == null) {
                channel = new NotificationChannel(channelId, name, importance);
                channel.setDescription(description);
                // Register the channel with the system; you can't change the importance
                // or other notification behaviors after this
                notificationManager.createNotificationChannel(channel);
            }
            notificationBuilder = new NotificationCompat.Builder(context, channelId);
        } else {
            // Before O there are no channels, so importance is set as a priority on the builder
            // itself.
            notificationBuilder = new NotificationCompat.Builder(context);
            notificationBuilder.setPriority(important ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_LOW);
        }
        return notificationBuilder;
    }
}
