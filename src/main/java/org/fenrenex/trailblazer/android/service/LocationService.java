/*
 * Runs location tracking as an Android service and turns each accepted position fix into newly
 * revealed sectors of a world map stored on disk. Commands from the app arrive through
 * onStartCommand, and fixes arrive through either the LocationCallback or LocationReceiver
 * intents. Every fix goes through processLocationResult, which marks sectors visible, flushes the
 * map, recomputes the polling interval with estimateBestInterval and sends rate-limited broadcasts
 * back to the app. The on/off state of tracking is kept in SharedPreferences, so a recreated
 * service can resume it in onCreate. Sector changes are collected in changeList only while a
 * client is known to be present.
 */
package org.fenrenex.trailblazer.android.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.R;
import org.fenrenex.trailblazer.android.MainActivity;
import org.fenrenex.trailblazer.android.TrailblazerState;
import org.fenrenex.trailblazer.android.backup.BackupWorker;
import org.fenrenex.trailblazer.android.debug.CrashExceptionHandler;
import org.fenrenex.trailblazer.android.debug.SubmitReportTask;
import org.fenrenex.trailblazer.android.log.PersistentLogHandler;
import org.fenrenex.trailblazer.android.settings.Settings;
import org.fenrenex.trailblazer.android.util.BundleUtil;
import org.fenrenex.trailblazer.geometry.Coordinates;
import org.fenrenex.trailblazer.worldmap.FileNodeStore;
import org.fenrenex.trailblazer.worldmap.WorldChange;
import org.fenrenex.trailblazer.worldmap.WorldMap;

public class LocationService extends Service {
    private static final G4ALogger LOG = G4ALogger.getLogger(LocationService.class, LogLevel.INFO);

    private static final String PKG = "trailblazer";

    /**
     * estimateBestInterval clamps the averaged fix speed to at most MAX_SPEED - 2, so this value
     * gives an upper bound of 40 in the units Location.getSpeed uses (metres per second).
     */
    private static final int MAX_SPEED = 42;

    private static final long SLEEP_LIMIT = 10 * 60 * 1000L;

    /**
     * One hour. BackupManager.dataChanged runs at most once in this period, and only when a
     * world-changed broadcast is actually sent.
     */
    private static final long MIN_BACKUP_CHANGED_INTERVAL = 60 * 60 * 1000L;

    private static final long RESTART_LOCATION_UPDATE_LIMIT = 30 * 60 * 1000L;

    /**
     * Caps locationCache, so adding an eleventh accepted fix drops the oldest one.
     */
    private static final int LOCATION_CACHE_SIZE = 10;

    private static final String WAKE_LOCK_TAG = "Trailblazer::Tracker";

    // ACTIONS

    public static final String ACTION_IS_TRACKING = PKG + ".IS_SERVICE_RUNNING";

    public static final String ACTION_TRACKER_INFO = PKG + ".TRACKER_INFO";

    public static final String ACTION_REOPEN_WORLD = PKG + ".REOPEN_WORLD";

    public static final String ACTION_FLUSH_LOG = PKG + ".FLUSH_LOG";

    public static final String ACTION_RESTART = PKG + ".RESTART_TRACKER";

    public static final String ACTION_START_TRACKING = PKG + ".START_TRACKING";

    public static final String ACTION_STOP_TRACKING = PKG + ".STOP_TRACKING";

    public static final String ACTION_TRACKING_STARTED = PKG + ".TRACKING_STARTED";

    public static final String ACTION_TRACKING_STOPPED = PKG + ".TRACKING_STOPPED";

    public static final String ACTION_WORLD_CHANGED = PKG + ".WORLD_CHANGED";

    public static final String ACTION_BACKUP = PKG + ".BACKUP";

    public static final String ACTION_RESTORE = PKG + ".RESTORE";

    public static final String ACTION_MARK_INVISIBLE = PKG + ".MARK_INVISIBLE";

    public static final String ACTION_IMPORT_FILE = PKG + ".IMPORT_FILE";

    public static final String ACTION_RESET_WORLD = PKG + ".RESET";

    public static final String ACTION_CRASH_SERVICE = PKG + ".CRASH_SERVICE";

    // EXTRAS

    public static final String EXTRA_INTERVAL = "interval";

    /**
     * Read only for the log line when START_TRACKING arrives. It does not change how tracking
     * starts.
     */
    public static final String EXTRA_WATCHDOG = "watchdog";

    /**
     * Carried with ACTION_IS_TRACKING and passed to setDebugMode. A missing extra means debug mode
     * off.
     */
    public static final String EXTRA_DEBUG_MODE = "debugMode";

    public static final String EXTRA_LAST_LOC_UPDATE = "lastLocUpdate";

    // BUNDLE PARAMETERS

    public static final String PARAM_UPDATE_INTERVAL = "updateInterval";

    public static final String PARAM_LAST_LOC_UPDATE = "lastLocUpdate";

    public static final String PARAM_CHANGE_LIST = "changeList";

    public static final String PARAM_BACKUP = "backup";

    public static final String PARAM_X      = "x";

    public static final String PARAM_Y      = "y";

    public static final String PARAM_FILE = "file";

    /**
     * Read together with PARAM_X and PARAM_Y. Any missing extra defaults to -1, and markInvisible
     * rejects it.
     */
    public static final String PARAM_RESOLUTION = "res";

    // RESULTS

    public static final int RESULT_TRACKING_OFF = -2;

    public static final int RESULT_TRACKING_ON = 2;

    /**
     * Set as the result code when ACTION_FLUSH_LOG is received, so a sender of an ordered
     * broadcast can read it back.
     */
    public static final int RESULT_FLUSH_LOG = 3;

    // read-only settings

    public static final String MAIN_WORLD_FILE = "world-main";

    public static final String WORLD_FILE = "world.dat";

    public static final String GPS_TRACE_FILE = "gps.trace.gz";

    public static final String LOG_NAME = "service-log";

    public static final String TRACKING_NOTIFICATION_CHANNEL_ID = "tracking notification";

    // arbitrary ID
    private static final int TRACKING_NOTIFICATION_ID = 101;

    public static final String ERROR_NOTIFICATION_CHANNEL_ID = "error notification";

    // arbitrary ID
    private static final int ERROR_NOTIFICATION_ID = 102;

    public static final int MESSAGE_REGISTER_APP = 41;

    /**
     * Used both as the preferences file name and as the boolean key inside it. Because the flag is
     * persisted, onCreate can restart tracking after the process is recreated.
     */
    private static final String PREF_TRACKING = "tracking";

    private static final String FILE = "trailblazer.graph";

    /**
     * Set by bind, rebind, START_TRACKING and IS_TRACKING, and cleared by onUnbind. While it is
     * false, changeList stays empty and no world-changed or tracker-info broadcasts are sent.
     */
    private boolean anyClients;

    private BackupWorker backupWorker;

    /**
     * Timestamp of the last BackupManager.dataChanged call. It starts at 0, so the first
     * world-changed broadcast that is sent also triggers a backup notice.
     */
    private long lastBackupChangedCall;

    /**
     * Together with the constant below, tracker-info broadcasts are limited to one per more than
     * 3000 ms.
     */
    private long lastTrackerInfo;
    private static final long MIN_SERVICE_INFO_MESSAGE_INTERVAL = 3000;

    /**
     * Together with the constant below, unforced world-changed broadcasts are limited to one per
     * more than 500 ms.
     */
    private long lastWorldChangedMessage;
    private static final long MIN_WORLD_CHANGED_MESSAGE_INTERVAL = 500;

    private boolean debugMode;

    /**
     * Time at which estimateBestInterval last saw the current sector differ from
     * lastSectorX/lastSectorY. While it is 0, the debug notification shows "-".
     */
    private long lastSectorChange;

    /**
     * Sector coordinates (position divided by SECTOR_SIZE) from the previous estimateBestInterval
     * call. They are used to tell whether a sector boundary was crossed.
     */
    private int lastSectorX;

    private int lastSectorY;

    /**
     * Set when tracking starts and whenever accepted fixes reveal new sectors. The time since this
     * value grows the interval bonus in estimateBestInterval.
     */
    private long lastWorldChange;

    private WorldMap worldMap;

    private Settings settings;

    /**
     * Time of last received location.
     * <p>
     * 0 if no update received yet.
     */
    private long lastLocationUpdate;

    /**
     * Time of the previous processLocationResult call. It gates the verbose per-fix logging.
     */
    private long lastLog = 0;

    /**
     * Updated from the LocationCallback availability reports, and forced to true once a fix is
     * accepted. It selects the notification text and ticker.
     */
    private boolean locationAvailable;

    private PowerManager.WakeLock wakeLock;

    private BroadcastReceiver broadcastReceiver;

    /**
     * Screen changes feed into the polling interval. updateInterval passes screenOn to
     * LocationHelper.updateTracking, and it does nothing while tracking is off.
     */
    private BroadcastReceiver screenStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(Intent.ACTION_SCREEN_ON.equals(action)) {
                LOG.info("screen on");
                screenOn = true;
            } else if(Intent.ACTION_SCREEN_OFF.equals(action)) {
                LOG.info("screen off");
                screenOn = false;
            }
            updateInterval();
        }
    };

    /**
     * Map coordinates and integer latitude of the last accepted fix. They start at 0, which
     * estimateBestInterval treats as having no position yet.
     */
    private int lastX, lastY, lastLat;

    /**
     * Sector changes waiting to be sent to the app. Entries are added only while anyClients is
     * true, and the list is emptied when a broadcast goes out or the client unbinds.
     */
    private List<WorldChange> changeList;

    private LocationHelper locationHelper;

    private NotificationManager notificationManager;

    // DEBUG
    private Timer debugTimer;

    /**
     * Last accepted fixes, oldest first. Only their speeds are read, when estimateBestInterval
     * averages them.
     */
    private List<Location> locationCache = new ArrayList<>(LOCATION_CACHE_SIZE);

    private DataOutputStream gpsRecordingStream;

    @Override
    public void onCreate() {
        // Installed before anything else, so log output from the rest of onCreate already goes to
        // the persistent service log.
        G4ALogger.setDefaultHandler(new PersistentLogHandler(this, LOG_NAME, "TRAIL/SRV"));

        super.onCreate();

        // Uncaught exceptions in the service are reported under the service-crash realm.
        CrashExceptionHandler.install(SubmitReportTask.REALM_SERVICE_CRASH, this);

        changeList = new ArrayList<>();

        broadcastReceiver = createBroadcastReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_IS_TRACKING);
        filter.addAction(ACTION_FLUSH_LOG);
        filter.addAction(ACTION_REOPEN_WORLD);

        // On Android 13 and later the receiver is registered as not exported, so only broadcasts
        // from inside this app can reach it. Older versions use the plain registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, filter);
        }

        // watching for screen on/off to adapt the GPS polling interval
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenStateReceiver, screenFilter);
        // assume screen is on when service starts
        screenOn = true;

        backupWorker = new BackupWorker(this);

        // check whether an automatic backup is due
        backupWorker.checkAutoBackup();

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

        // The world map must be open before any fix is processed. If opening fails, openWorld
        // posts an error and calls stopSelf, but the rest of onCreate still runs.
        openWorld();

        readSettings();

        // Create a new location listener
        LocationCallback locationListener = new LocationCallback() {
            @Override
            public void onLocationResult(@NonNull LocationResult locationResult) {
                LOG.info("received location result: %s", locationResult);

                processLocationResult(locationResult);
            }

            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                // The availability flag is updated first, so the rebuilt notification shows the
                // matching message and ticker.
                locationAvailable = locationAvailability.isLocationAvailable();
                // probably not super efficient to always remove/add notification
                updateTrackingNotification();
                LOG.info("received location availability: %b", locationAvailable);
            }
        };

        // LocationHelper is created only after the map and settings exist, because startTracking
        // below and every later fix rely on all three.
        locationHelper = new LocationHelper(this, locationListener);

        LOG.info("onCreate, tracking: %b", isTrackingOn());

        // Resumes tracking when the persisted flag is on, for example when the system recreates
        // the sticky service.
        if (isTrackingOn(this)) {
            startTracking();
        }
    }

    /**
     * apply() writes to disk in the background, but the new value is visible right away to
     * isTrackingOn in the same process. updateInterval relies on that right after
     * setTrackingOn(true).
     */
    private void setTrackingOn(boolean value) {
        SharedPreferences settings = getSharedPreferences(PREF_TRACKING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREF_TRACKING, value);
        editor.apply();
    }

    /**
     * Static, so code that has no service instance can read the persisted flag. It defaults to
     * false when nothing has been stored yet.
     */
    public static boolean isTrackingOn(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_TRACKING, Context.MODE_PRIVATE);
        return pref.getBoolean(PREF_TRACKING, false);
    }

    public boolean isTrackingOn() {
        return isTrackingOn(this);
    }

    @Override
    public void onDestroy() {
        LOG.info("onDestroy");
        super.onDestroy();

        // Both receivers registered in onCreate are removed. The log is flushed, the debug timer
        // and wake lock are released, location updates are stopped, and then a restart broadcast
        // is sent.
        unregisterReceiver(broadcastReceiver);
        unregisterReceiver(screenStateReceiver);

        PersistentLogHandler.flushDefaultHandler();

        if (debugTimer != null) {
            debugTimer.cancel();
        }

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        locationHelper.stopTracking();

        restartService();
    }

    /**
     * Builds a new Settings object on each call. Because updateInterval calls this, changed
     * settings take effect at the next interval calculation.
     */
    private void readSettings() {
        settings = new Settings(this);

    }

    /**
     * Handle the Start-Stop messages from the UI.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        LOG.info("onStartCommand: %s", intent == null ? null : intent.getAction());

        try {
            if (intent == null) {
                // A null intent arrives when the system restarts a sticky service that has no
                // pending start command.
                return Service.START_STICKY;
            }

            String action = intent.getAction();
            if (action == null) {
                return Service.START_STICKY;
            }

            switch (action) {
                case ACTION_STOP_TRACKING -> stopTracking();
                case ACTION_START_TRACKING -> {
                    // A START_TRACKING request counts as a present client, so map changes are
                    // collected and broadcast from then on.
                    anyClients = true;
                    LOG.info("START_TRACKING received, fromWatchdog=%b", intent.getBooleanExtra(EXTRA_WATCHDOG, false));
                    startTracking();
                }
                case ACTION_IS_TRACKING -> {
                    anyClients = true;
                    setDebugMode(intent.getBooleanExtra(EXTRA_DEBUG_MODE, false));
                    sendTrackingStatus();
                    // Each status query also gives the backup worker a chance to run an automatic
                    // backup that is due.
                    backupWorker.checkAutoBackup();
                }
                case ACTION_BACKUP -> backupWorker.backup(intent.getStringExtra(PARAM_BACKUP));
                case ACTION_RESTORE -> {
                    backupWorker.restore(intent.getStringExtra(PARAM_BACKUP));
                    // reopen the world map, here and in the app
                    sendBroadcast(appIntent(ACTION_REOPEN_WORLD));
                }
                case BackupWorker.ACTION_AUTO_BACKUP -> backupWorker.autoBackup();
                case ACTION_RESET_WORLD -> resetWorld();
                case ACTION_MARK_INVISIBLE ->
                        markInvisible(intent.getIntExtra(PARAM_X, -1), intent.getIntExtra(PARAM_Y, -1), intent.getIntExtra(PARAM_RESOLUTION, -1));
                case ACTION_IMPORT_FILE -> importFile(intent.getStringExtra(PARAM_FILE));
                // The exception is caught by the handler below and queued as a crash report, and
                // the service keeps running.
                case ACTION_CRASH_SERVICE -> throw new RuntimeException(action);
                // Fixes delivered by PendingIntent take this route into the same
                // processLocationResult path that the callback uses.
                case LocationReceiver.ACTION_LOCATION_UPDATE -> processLocationUpdate(intent);
                default -> LOG.warn("unknown action: %s", action);
            }
        } catch (Throwable t) {
            // A failure in any action is queued as a crash report instead of propagating, and
            // START_STICKY is still returned.
            SubmitReportTask.queueCrashReport(SubmitReportTask.REALM_SERVICE_CRASH, this, Thread.currentThread(), t);
        }

        // we want the service to be re-created in case it is killed by
        // the system
        return Service.START_STICKY;
    }

    /**
     * LocationResult.extractResult returns null when the intent carries no result, so such intents
     * are ignored.
     */
    private void processLocationUpdate(Intent intent) {
        LocationResult locationResult = LocationResult.extractResult(intent);
        LOG.info("processing location updates from intent: %s", locationResult);
        if (locationResult != null) {
            processLocationResult(locationResult);
        }
    }

    /**
     * Acts only when the mode actually changes. Switching off cancels the timer. Switching on
     * starts a timer that logs, posts sendTrackerInfo and refreshes the notification after 1 s and
     * then every 5 s.
     */
    private void setDebugMode(boolean debugMode) {
        if (this.debugMode != debugMode) {
            if (this.debugMode && debugTimer != null) {
                debugTimer.cancel();
                debugTimer = null;
            }
            this.debugMode = debugMode;
            updateTrackingNotification();
            if (debugMode) {
                LOG.info("enabling debug timer");
                // TimerTask runs on the timer's own thread, so sendTrackerInfo is handed to the
                // main looper through this handler.
                Handler handler = new Handler(getMainLooper());
                debugTimer = new Timer("TRAILDBG");
                final Runnable r = this::sendTrackerInfo;
                debugTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        LOG.info("service alive, tracking=%b/%b, interval: %d", isTrackingOn(), locationHelper.isTracking(), locationHelper.getInterval());
                        handler.post(r);
                        updateTrackingNotification();
                    }
                }, 1000, 5000);
            }
        }
    }

    /**
     * Stops the service instead of starting when fine-location permission is missing. Otherwise it
     * either starts location updates fresh or, if they are already running, restarts them when
     * fixes have stalled.
     */
    private void startTracking() {
        LOG.info("startTracking, tracking=%b/%b", isTrackingOn(), locationHelper.isTracking());

        // Check we have permission for fine location
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // without the permission to use location, its unlikely that this service gets restarted
            // successfully, so we will stop tracking and let the UI deal with the problem.
            postErrorNotification(getResources().getString(R.string.error_service_started_without_location_permission));
            LOG.warn("no location permission, service is giving up.");
            setTrackingOn(false);
            stopSelf();
            return;
        }

        // If updates are not running yet, this is a fresh start. Resetting lastWorldChange to now
        // makes the world-change bonus in estimateBestInterval start at zero.
        if (!locationHelper.isTracking()) {
            lastWorldChange = System.currentTimeMillis();
            // On first, as updateInterval requests fixes only while tracking is on.
            setTrackingOn(true);
            updateInterval();
            startForegroundMode();
            if (wakeLock != null && !wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        } else {
            long now = System.currentTimeMillis();
            long timeSinceLastUpdate = now - lastLocationUpdate;
            // A stall is more than four intervals without a fix. With a 10 000 ms interval and 45
            // 000 ms since the last fix, updates are re-requested. If no fix has ever arrived,
            // lastLocationUpdate is 0, so this branch always restarts.
            if (timeSinceLastUpdate > 4 * locationHelper.getInterval()) {
                LOG.warn("no location updates for %d ms, restarting location listening", timeSinceLastUpdate);
                locationHelper.updateTracking(estimateBestInterval(now), screenOn);
            }
        }

        // The status broadcast is sent on every path that gets this far, so the app learns the
        // state even when nothing changed.
        sendTrackingStatus();
    }


    /**
     * Clears the persisted flag first, so a later updateInterval triggered by the screen receiver
     * does not request fixes again. It then stops updates, tells the app, and drops the
     * notification and foreground state.
     */
    private void stopTracking() {
        LOG.info("stopTracking");

        setTrackingOn(false);

        locationHelper.stopTracking();

        sendTrackingStatus();

        removeTrackingNotification();

        stopForegroundMode();

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Re-requests updates only when not yet tracking or when the desired interval differs from the
     * current one by more than a quarter. With a current value of 10 000 ms, a desired 12 000
     * (difference 2000, limit 2500) is kept unchanged, while a desired 13 000 is applied.
     */
    private void updateInterval() {
        if (isTrackingOn(this)) {
            readSettings();
            long now = System.currentTimeMillis();
            long desiredInterval = estimateBestInterval(now);
            LOG.info("current interval=%d, desired interval=%d", locationHelper.getInterval(), desiredInterval);
            long currentInterval = locationHelper.getInterval();
            if (!locationHelper.isTracking() || Math.abs(desiredInterval - currentInterval) > currentInterval / 4) {
                LOG.info("Location request interval is set to %d\n", desiredInterval);
                locationHelper.updateTracking(desiredInterval, screenOn);
            }
        }
    }

    /**
     * Replaces worldMap with a fresh instance over world.dat in the app files directory. It is
     * called from onCreate and again whenever ACTION_REOPEN_WORLD reaches this service's receiver.
     */
    private void openWorld() {
        try {
            File baseDir = getFilesDir();
            File mainWorldFile = new File(baseDir, MAIN_WORLD_FILE + "-" + WORLD_FILE);
            File worldFile = new File(baseDir, WORLD_FILE);
            worldMap = new WorldMap(new FileNodeStore(worldFile));
            // Any pending changes are forwarded without the rate limit. This does nothing when no
            // client is present or the list is empty.
            sendWorldChanged(true);
        } catch (IOException e) {
            postErrorNotification(getResources().getString(R.string.error_reading_worldmap, e.getMessage()));
            stopSelf();
        }
    }

    /**
     * The broadcast reports the persisted flag, not whether LocationHelper is actually receiving
     * updates.
     */
    private void sendTrackingStatus() {
        boolean tracking = isTrackingOn();
        LOG.info("sending tracking status: %b", tracking);
        sendBroadcast(appIntent(tracking ? ACTION_TRACKING_STARTED : ACTION_TRACKING_STOPPED));
    }

    private boolean gpsAccuracyTooLow;

    private boolean screenOn;

    /**
     * Handles a batch of fixes. Each fix that passes the accuracy limit reveals sectors around its
     * position and enters locationCache. If at least one fix was accepted, the map is flushed
     * (when it changed), the interval is recomputed and throttled updates are sent to the app.
     */
    private void processLocationResult(final LocationResult result) {
        long now = System.currentTimeMillis();

        if (lastLocationUpdate == 0) {
            LOG.info("first onLocationResult: %s", result);
        } else {
            LOG.info("onLocationResult: %s, last=%d", result, now - lastLocationUpdate);
        }
        // lastLog is reset on every call, so doLog is true only when the previous result came at
        // least a minute earlier. It is also true on the first call, because lastLog starts at 0.
        boolean doLog = (now - lastLog) >= (60 * 1000);
        if (doLog) {
            LOG.info("loc: %s", result);
        }
        lastLog = now;
        lastLocationUpdate = now;

        try {
            List<Location> locations = result.getLocations();
            // Only the timestamps are updated for an empty batch. Nothing else changes, including
            // the interval.
            if (locations.size() == 0) {
                return;
            }
            LOG.debug("receiving %d location updates at once", locations.size());
            boolean processed = false;
            boolean worldChanged = false;
            for (Location location : locations) {
                // Location.getAccuracy is a radius, so a larger value is worse. After the loop,
                // gpsAccuracyTooLow reflects whichever fix in the batch was checked last.
                if (location.getAccuracy() > settings.getMinGpsAccuracy()) {
                    LOG.info("accuracy of %f > settings.minGpsAccuracy of %d", location.getAccuracy(), settings.getMinGpsAccuracy());
                    gpsAccuracyTooLow = true;
                    continue;
                } else {
                    gpsAccuracyTooLow = false;
                }

                if (doLog) {
                    LOG.info("  %s", locationToString(location));
                }

                lastLat = Coordinates.toInt(location.getLatitude());
                lastX = Coordinates.lonToX(location.getLongitude());
                lastY = Coordinates.latToY(location.getLatitude());
                LOG.debug("setVisibileWithNeighboursXY: %d,%d", lastX, lastY);
                // Returns the sectors this fix newly revealed. An empty list means the area was
                // already visible.
                List<WorldChange> affectedSectors = worldMap.setVisibleWithNeighboursXY(lastX, lastY);
                if (!affectedSectors.isEmpty()) {
                    worldChanged = true;
                    if (anyClients) {
                        changeList.addAll(affectedSectors);
                    }
                }

                if (doLog) {
                    LOG.info("mark visible, result: %d changes", affectedSectors.size());
                }

                locationCache.add(location);
                if (locationCache.size() > LOCATION_CACHE_SIZE) {
                    locationCache.remove(0);
                }
                processed = true;
            }

            // If every fix in the batch was rejected for accuracy, nothing below runs. This leaves
            // lastX/lastY, the cache and the interval untouched.
            if (!processed) return;

            if (!locationAvailable) {
                locationAvailable = true;
                updateTrackingNotification();
            }

            // The map is written to disk only when something changed, and lastWorldChange moves to
            // now, which resets the world-change bonus.
            if (worldChanged) {
                worldMap.flush();
                lastWorldChange = now;
            }

            // Runs after the cache and lastWorldChange are updated, so the new fixes shape the
            // next interval.
            updateInterval();

            sendWorldChanged(false);

            sendTrackerInfo();

        } catch (IOException e) {
            // A map error skips the interval update and the broadcasts and shows an error
            // notification instead.
            postErrorNotification(e.getMessage());
        }
    }

    /**
     * Sends the accumulated changeList to the app and empties it. Calls within 500 ms of the
     * previous send are skipped unless forced. Skipped changes stay in the list and go out with
     * the next send.
     */
    private void sendWorldChanged(boolean force) {
        LOG.debug("sendWorldChanged, changes=%d, last=%d, anyClients=%b", changeList.size(), lastWorldChangedMessage, anyClients);
        if (!anyClients || changeList.isEmpty()) {
            return;
        }

        long now = System.currentTimeMillis();
        // limit the maximum update rate
        if (force || now - lastWorldChangedMessage > MIN_WORLD_CHANGED_MESSAGE_INTERVAL) {
            LOG.debug("sending ACTION_WORLD_CHANGED: %s", changeList);
            Intent intent = appIntent(LocationService.ACTION_WORLD_CHANGED);
            Bundle bundle = new Bundle();
            BundleUtil.bundleChangeList(bundle, PARAM_CHANGE_LIST, changeList);
            intent.putExtras(bundle);

            // Clearing happens once the bundle has been built from the list, so the broadcast
            // still carries the changes.
            changeList.clear();
            sendBroadcast(intent);
            lastWorldChangedMessage = now;

            // The backup notice is tied to real sends. Within an hour of the previous notice,
            // further sends do not trigger it.
            if (now - lastBackupChangedCall > MIN_BACKUP_CHANGED_INTERVAL) {
                BackupManager.dataChanged(getPackageName());
                lastBackupChangedCall = now;
            }
        }
    }

    /**
     * Reports the current request interval and the time of the last fix. It is skipped without a
     * client and limited to one broadcast per more than 3000 ms.
     */
    private void sendTrackerInfo() {
        LOG.debug("sendTrackerInfo, last=%d, anyClients=%b", lastTrackerInfo, anyClients);
        if (!anyClients) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastTrackerInfo > MIN_SERVICE_INFO_MESSAGE_INTERVAL) {
            LOG.debug("sending ACTION_TRACKER_INFO: updateInterval=%d", locationHelper.getInterval());
            Intent intent = appIntent(ACTION_TRACKER_INFO);
            intent.putExtra(PARAM_UPDATE_INTERVAL, locationHelper.getInterval());
            intent.putExtra(PARAM_LAST_LOC_UPDATE, lastLocationUpdate);
            sendBroadcast(intent);
            lastTrackerInfo = now;
        }
    }

    /**
     * Limiting the intent to this package means only this app's receivers get it, including this
     * service's own receiver for ACTION_REOPEN_WORLD.
     */
    private Intent appIntent(String action) {
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        return intent;
    }

    /**
     * Handles the three actions registered in onCreate. Reopening the world here is what makes
     * ACTION_RESTORE and ACTION_RESET_WORLD take effect inside the service.
     */
    private BroadcastReceiver createBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                LOG.info("received broadcast %s", action);

                switch (action) {
                    case ACTION_FLUSH_LOG -> {
                        LOG.info("flushing log by request");
                        setResultCode(RESULT_FLUSH_LOG);
                    }
                    case ACTION_IS_TRACKING -> sendTrackingStatus();
                    case ACTION_REOPEN_WORLD -> {
                        // probably after restoring a backup
                        LOG.info("reopening world, probably after restoring backup");
                        openWorld();
                    }
                    default -> {
                        // something happened that we probably don't want to handle
                        LOG.warn("received unknown action: %s, crashing service.", action);
                        // Only actions in the onCreate filter reach this receiver, so adding an
                        // action to the filter without a matching case here leads to this
                        // exception.
                        throw new RuntimeException("unknown action: " + action);
                    }
                }
            }
        };
    }

    /**
     * Hides map sectors at the given position and resolution. Valid changes are written out and
     * pushed to the app at once, regardless of the rate limit.
     */
    private void markInvisible(int x, int y, int resolution) {
        // Positions outside the world bounds and resolutions below one sector are rejected.
        // Missing intent extras arrive as -1, so they fail this check.
        if (x < 0 || x >= Coordinates.WORLD_WIDTH || y < 0 || y >= Coordinates.WORLD_HEIGHT || resolution < Coordinates.SECTOR_SIZE) {
            LOG.warn("ignoring illegal parameters in markInvisibleXY: %d, %d, %d", x, y, resolution);
            return;
        }

        try {
            LOG.info("marking sectors invisible: %d,%d at resolution %d", x, y, resolution);
            WorldChange change = worldMap.setVisibility(x, y, false, resolution);

            LOG.info("complete, change=%s", change);

            // A null change means nothing was altered, so there is nothing to flush or send.
            if (change != null) {
                changeList.add(change);
                worldMap.flush();

                // send world change information always
                LOG.info("sending forced world-changed message");
                sendWorldChanged(true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            postErrorNotification(getResources().getString(R.string.error_reading_worldmap, e.getMessage()));
        }
    }

    /**
     * Read errors are only printed. No notification or world-changed broadcast follows an import.
     */
    private void importFile(String name) {
        LOG.info("importing file: " + name);

        try {
            worldMap.importFile(new File(name));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void resetWorld() {
        // The non-short-circuit & runs all five deletions even when one fails. The result is true
        // only if every file was deleted. The broadcast below then reopens the map in both the
        // service and the app.
        boolean result = new File(getFilesDir(), WORLD_FILE).delete() &
                new File(getFilesDir(), TrailblazerState.ACTIVE_REGION_FILE).delete() &
                new File(getFilesDir(), TrailblazerState.ACCESSIBILITY_FILE).delete() &
                new File(getFilesDir(), TrailblazerState.ACHIEVEMENTS_FILE).delete() &
                new File(getFilesDir(), TrailblazerState.POI_STATE_FILE).delete();

        LOG.info("deleted world files, success=%b", result);
        sendBroadcast(appIntent(ACTION_REOPEN_WORLD));
    }

    /*
     * return value is in ms
     */
    private long estimateBestInterval(long now) {
        // Builds a running value from the cached speeds, where a fix at index i that has a speed
        // gives (speed + s·i)/(i+1). For two fixes with speeds 4 and 6, index 0 gives (0 + 0)/1 =
        // 0 and index 1 gives (0 + 6)/2 = 3.
        int size = locationCache.size();
        float speed = 0;
        for (int i = 0; i < size; i++) {
            Location cachedLocation = locationCache.get(i);
            if (cachedLocation.hasSpeed()) {
                speed = (speed + cachedLocation.getSpeed() * i) / (i + 1);
            }
        }
        // Clamps the speed to the range 1.2 to 40. This also keeps the division below from using
        // zero.
        speed = Math.min(MAX_SPEED - 2, Math.max(1.2f, speed));

        // The distance stays 1 when there is no position yet or when the map lookup fails. The
        // lookup is capped by its third argument of 10.
        int dist = 1;

        if (lastX > 0 && lastY > 0) {
            LOG.debug("lastX=%d, lastY=%d", lastX, lastY);
            try {
                dist = worldMap.getDistanceToClosestInvisibleSector(lastX, lastY, 10);
            } catch (IOException e) {
                // just continue
                LOG.warn("world map error", e);
            }
        }
        // The index is clamped to the range 1 to length-1, so the entry at latIndex-1 always
        // exists. A latitude of 0 still uses index 1.
        int latIndex = Math.min(Math.max(1 , lastLat / 10_000_000), Coordinates.LATITUDE_Y_TABLE.length - 1);
        // The derived size is 40 divided by the gap between two neighbouring table entries, so a
        // smaller gap gives a larger size.
        int sectorSize = (int) (40.0 / (Coordinates.LATITUDE_Y_TABLE[latIndex] - Coordinates.LATITUDE_Y_TABLE[latIndex - 1]));

        // Clamped to the range 200 ms to 300 000 ms. For example, dist 2, sectorSize 100 and speed
        // 1.2 give 2·1000·100/1.2 = 166 666 ms.
        long interval = Math.max(200, Math.min(5 * 60 * 1000L, (long) (dist * 1000.0f * sectorSize / speed)));

        LOG.info("distance to invis: %d, y=%d, latIndex=%d, latYTable=%f-%f, sectorSize: %d, speed: %f, update interval: %d",
                dist,
                lastY,
                latIndex,
                Coordinates.LATITUDE_Y_TABLE[latIndex], Coordinates.LATITUDE_Y_TABLE[latIndex - 1],
                sectorSize,
                speed,
                interval);

        // avoid updates too frequently if we covered a new sector only very recently
        // it will be upscaled in the next step if necessary
        int sectorX = lastX / Coordinates.SECTOR_SIZE;
        int sectorY = lastY / Coordinates.SECTOR_SIZE;
        long lastSectorChangeBonus;
        // Crossing into a new sector restarts the sector timer and adds no bonus. Staying in the
        // same sector adds one twentieth of the time spent there, capped at the current interval.
        if (sectorX != lastSectorX || sectorY != lastSectorY) {
            lastSectorX = sectorX;
            lastSectorY = sectorY;
            lastSectorChange = now;
            lastSectorChangeBonus = 0;
        } else {
            // this bonus is applied only when not crossing a sector boundary
            lastSectorChangeBonus = Math.min(interval, (now - lastSectorChange) / 20);
            LOG.debug("last sector change bonus: %d", lastSectorChangeBonus);
        }
        // After 600 000 ms in the same sector, the bonus is min(interval, 30 000).
        interval += lastSectorChangeBonus;

        // avoid updates too frequently if we revealed new parts of the worldmap very recently
        long lastWorldChangeBonus = Math.min(interval, (now - lastWorldChange) / 100);
        // this allows updates about once a minute for every 100 minutes
        interval += lastWorldChangeBonus;
        LOG.debug("last world change bonus: %d", lastWorldChangeBonus);
        // The world-change bonus is one hundredth of the time since the last reveal, again capped
        // at the running interval. For example, 6 000 000 ms gives 60 000. Because both bonuses
        // are capped, this value is at most four times the clamped interval, so at most 1 200 000
        // ms.
        long baseInterval = interval;
        // The user setting rescales the value before the final divisions.
        interval = settings.scaleTrackingSpeed(interval);

        // Poor accuracy polls five times as often, which helps a better fix arrive sooner.
        if (gpsAccuracyTooLow) {
            LOG.info("gpsAccuracyTooLow: %d", interval);
            interval = interval / 5;
        }
        // Every result is divided by 10 at the end, so the 166 666 ms example with no bonuses and
        // no scaling ends at 16 666 ms.
        interval /= 10;

        LOG.info("base interval: %d, dist: %d, sectorSize: %d, speed: %f, now: %d, lastSectorChange: %d->%d, lastWorldChange: %d->%d, screen=%b, final: %d",
                baseInterval,
                dist,
                sectorSize,
                speed,
                now,
                lastSectorChange, lastSectorChangeBonus,
                lastWorldChange, lastWorldChangeBonus,
                screenOn,
                interval);

        LOG.info("final interval: %d", interval);

        return interval;
    }

    /**
     * Used only for the once-a-minute per-fix log lines.
     */
    private String locationToString(Location location) {
        return "lon=" +
                location.getLongitude() +
                ",lat=" +
                location.getLatitude() +
                ",alt=" +
                location.getAltitude() +
                ",accuracy=" +
                location.getAccuracy() +
                ",speed=" +
                location.getSpeed() +
                ",bearing=" +
                location.getBearing() +
                ",time=" +
                location.getTime() +
                ",provider=" +
                location.getProvider();
    }

    /**
     * Returns a builder with alert-once set, or null when the notification service cannot be
     * obtained. The manager is cached in the field, which postErrorNotification later uses
     * directly.
     */
    @Nullable
    private NotificationCompat.Builder prepareNotification(String channelId, boolean important, String name, String description) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                LOG.warn("notification cannot be posted, notification manager is missing.");
                return null;
            }
        }
        NotificationCompat.Builder builder;
        // From Android 8 (O), importance belongs to the channel. Older versions use a priority on
        // the builder instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = important ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);

            // An existing channel is reused unchanged, so the importance passed on later calls has
            // no effect on it.
            if (channel == null) {
                channel = new NotificationChannel(channelId, name, importance);
                channel.setDescription(description);
                // Register the channel with the system; you can't change the importance
                // or other notification behaviors after this
                notificationManager.createNotificationChannel(channel);
            }

            builder = new NotificationCompat.Builder(this, channelId);
        } else {
            builder = new NotificationCompat.Builder(this);

            if (important) {
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            } else {
                builder.setPriority(NotificationCompat.PRIORITY_LOW);
            }
        }

        builder.setOnlyAlertOnce(true);

        return builder;
    }

    /**
     * Builds the ongoing tracking notification, or returns null when no builder could be prepared.
     * Tapping the notification opens MainActivity, and its Stop action sends ACTION_STOP_TRACKING
     * to onStartCommand.
     */
    private Notification createTrackingNotification() {

        Resources res = getResources();

        PendingIntent intent;

        intent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);

        Intent stopIntent = new Intent(this, LocationService.class);
        stopIntent.setAction(ACTION_STOP_TRACKING);
        PendingIntent stopServiceIntent = PendingIntent.getService(this, 0, stopIntent,
                PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = prepareNotification(TRACKING_NOTIFICATION_CHANNEL_ID, false,
                res.getString(R.string.tracking_notification_name),
                res.getString(R.string.tracking_notification_description));

        if (builder == null) return null;

        String text;

        // Debug text shows elapsed seconds, for example "loc=3, sec=120, world=45, inter=1". Any
        // timestamp that is still 0 is shown as "-".
        if (debugMode) {
            String l, s, w, t;
            long now = System.currentTimeMillis();

            l = lastLocationUpdate == 0 ? "-" : String.valueOf((now - lastLocationUpdate) / 1000);
            s = lastSectorChange == 0 ? "-" : String.valueOf((now - lastSectorChange) / 1000);
            w = lastWorldChange == 0 ? "-" : String.valueOf((now - lastWorldChange) / 1000);
            t = String.valueOf(locationHelper.getInterval() / 1000);

            text = String.format(Locale.US, "Trailblazer: loc=%s, sec=%s, world=%s, inter=%s", l, s, w, t);
        } else {
            int id = locationAvailable ?
                    R.string.tracking_notification_message :
                    R.string.tracking_notification_unavailable_message;

            text = getResources().getString(id);
        }

        int tickerId = locationAvailable ?
                R.string.notification_ticker :
                R.string.notification_unavailable_ticker;

        builder
                .setContentTitle(getText(R.string.notification_title))
                .setContentText(text)
                .setSmallIcon(R.drawable.earth)
                .setContentIntent(intent)
                .setTicker(getText(tickerId))
                .addAction(R.drawable.icon_stop, "Stop", stopServiceIntent)
                .setOngoing(true);
        return builder.build();
    }

    /**
     * Reposting under the same ID replaces the foreground notification's content in place.
     */
    private void updateTrackingNotification() {
        Notification notification = createTrackingNotification();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.notify(TRACKING_NOTIFICATION_ID, notification);
        }
    }

    /**
     * Enters foreground mode only when a notification could be built. On Android 11 (R) and later,
     * the location service type is declared.
     */
    private void startForegroundMode() {
        Notification notification = createTrackingNotification();
        LOG.info("STARTING FOREGROUND WITH NOTIFICATION %b", notification != null);

        if (notification != null) {
            ServiceCompat.startForeground(
                    this,
                    TRACKING_NOTIFICATION_ID,
                    notification,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ?
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION :
                            0);
        }

    }

    /**
     * Passing true also removes the notification posted by startForeground.
     */
    private void stopForegroundMode() {
        stopForeground(true);
    }

    private void removeTrackingNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(TRACKING_NOTIFICATION_ID);
        }
    }

    /**
     * Posted under its own ID, so it does not replace the tracking notification. It is ongoing and
     * opens MainActivity when tapped.
     */
    private void postErrorNotification(String errorMsg) {
        LOG.warn("Error: %s", errorMsg);

        Resources res = getResources();

        NotificationCompat.Builder builder = prepareNotification(ERROR_NOTIFICATION_CHANNEL_ID, true,
                res.getString(R.string.error_notification_name),
                res.getString(R.string.error_notification_description));
        if (builder == null) return;

        PendingIntent pIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);

        builder
                .setContentTitle(getText(R.string.notification_title))
                .setContentText(res.getString(R.string.error_notification_message, errorMsg))
                .setSmallIcon(R.drawable.icon_stop)
                .setTicker(getText(R.string.notification_ticker))
                .setOngoing(true);
        Notification notification = builder.build();


        notificationManager.notify(ERROR_NOTIFICATION_ID, notification);
    }

    /**
     * Binding only marks a client as present. The returned Binder offers no methods of this
     * service.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        LOG.info("onBind: %s", intent);

        anyClients = true;

        return new Binder();
    }

    @Override
    public void onRebind(Intent intent) {
        LOG.info("onRebind: %s", intent);

        anyClients = true;
        super.onRebind(intent);
    }

    /**
     * Pending changes are discarded once no client is bound. Returning true makes the system call
     * onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        anyClients = false;
        changeList.clear();
        return true;
    }

    @Override
    public void onTrimMemory(int level) {
        LOG.info("onTrimMemory: %d, tracking=%b", level, isTrackingOn());
        super.onTrimMemory(level);
    }

    @Override
    public void onLowMemory() {
        LOG.info("onLowMemory: tracking=%b", isTrackingOn());
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        LOG.info("onTaskRemoved: %s", rootIntent);
        super.onTaskRemoved(rootIntent);
    }

    private void restartService() {
        // Scoped to this app, so that the manifest's WatchdogReceiver gets it.
        sendBroadcast(new Intent(ACTION_RESTART).setPackage(getPackageName()));
    }


}
