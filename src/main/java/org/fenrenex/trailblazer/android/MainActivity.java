/*
 * Main map screen that wires the buttons, map fragment and region panel, and keeps the tracking
 * toggle in step with LocationService through a bound connection and a broadcast receiver. Each
 * onResume runs an asynchronous check chain: Play Services, then the one-time location consent
 * dialog, then the fine-location permission, then the system location settings. Only when all of
 * these pass does doResume run, which contacts the service, starts on-screen location updates,
 * restores saved state and reopens the world map. onPause undoes this by stopping updates and
 * saving state, but only once doResume has run at least once. Shared data lives in the
 * TrailblazerState singleton, which the static helpers at the end also use.
 */
package org.fenrenex.trailblazer.android;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.List;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.R;
import org.fenrenex.trailblazer.android.achievement.AchievementActivity;
import org.fenrenex.trailblazer.android.debug.CrashExceptionHandler;
import org.fenrenex.trailblazer.android.debug.DebugDialog;
import org.fenrenex.trailblazer.android.debug.ReportActivity;
import org.fenrenex.trailblazer.android.debug.SubmitReportTask;
import org.fenrenex.trailblazer.android.debug.TrackerInfo;
import org.fenrenex.trailblazer.android.layer.LayerDialog;
import org.fenrenex.trailblazer.android.layer.LayerSettings;
import org.fenrenex.trailblazer.android.location.LocationSource;
import org.fenrenex.trailblazer.android.location.LocationSourceFactory;
import org.fenrenex.trailblazer.android.log.PersistentLogHandler;
import org.fenrenex.trailblazer.android.map.TrailblazerMapFragment;
import org.fenrenex.trailblazer.android.region.RegionPanel;
import org.fenrenex.trailblazer.android.region.RegionTracker;
import org.fenrenex.trailblazer.android.region.RegionTrackerAdapter;
import org.fenrenex.trailblazer.android.region.SelectRegionActivity;
import org.fenrenex.trailblazer.android.service.LocationService;
import org.fenrenex.trailblazer.android.settings.SettingsActivity;
import org.fenrenex.trailblazer.android.share.SharingDialog;
import org.fenrenex.trailblazer.android.tutorial.TutorialView;
import org.fenrenex.trailblazer.android.util.BundleUtil;
import org.fenrenex.trailblazer.android.util.TrailblazerDialog;
import org.fenrenex.trailblazer.android.util.VersionChecker;
import org.fenrenex.trailblazer.android.watchdog.WatchdogReceiver;
import org.fenrenex.trailblazer.geometry.Coordinates;
import org.fenrenex.trailblazer.geometry.Pos;
import org.fenrenex.trailblazer.geometry.Rect;
import org.fenrenex.trailblazer.region.Region;
import org.fenrenex.trailblazer.worldmap.WorldChange;

public class MainActivity extends FragmentActivity {

    private static final G4ALogger LOG = G4ALogger.getLogger(MainActivity.class, LogLevel.INFO);

    /**
     * Request codes that tell apart the callbacks arriving in onRequestPermissionsResult and
     * onActivityResult.
     */
    private static final int REQUEST_CODE_ACCESS_LOCATION = 102;

    private static final int REQUEST_SELECT_REGION = 103;

    private static final int REQUEST_CHECK_LOCATION_SETTINGS = 104;

    /**
     * Public so it can be used outside this class; onActivityResult only logs results that carry
     * it.
     */
    public static final int REQUEST_SHARE_PINTEREST = 120;

    /**
     * Shared preferences file that stores one tier per region under the key "<regionId>.tier";
     * setActiveRegion reads it and setActiveTier writes it.
     */
    public static final String GUI_PREFS = "gui";

    /**
     * Debounce window in milliseconds used by buttonClick.
     */
    private static final long MIN_BUTTON_DELAY = 1000;

    private TextView trackerToggle;

    private LocationSource locationSource;

    private LocationCallback locationCallback;

    private TrailblazerMapFragment mapFragment;

    /**
     * Mirrors the service's state and is set only by trackingStarted and trackingStopped, so it
     * changes when a broadcast or a disconnect arrives, not when the toggle is pressed.
     */
    private boolean tracking;

    private BroadcastReceiver serviceReceiver;

    /**
     * Set in onServiceConnected and cleared on disconnect or unbind; onStop calls unbindService
     * only while this is true.
     */
    private boolean serviceConnected;

    /**
     * True from onCreate until the first doResume completes; it limits auto-start tracking to the
     * first resume and stops onPause from saving state that was never restored.
     */
    private boolean justCreated;

    private TrailblazerState state;

    private VersionChecker versionChecker;

    /**
     * Last fix passed to locationChanged; fused results with the same latitude and longitude are
     * dropped against it.
     */
    private Location lastLocation;

    /**
     * Keeps locationCallback from being registered twice or removed when it is not registered.
     */
    private boolean receivingLocationUpdates;

    private DebugDialog debugDialog;

    private TutorialView tutorialView;

    private ServiceConnection serviceConnection;

    /**
     * Created once and reused, so repeated checks show at most one Play Services error dialog.
     */
    private Dialog playServicesErrorDialog;

    /**
     * Key in this activity's private preferences (getPreferences), set once the user accepts the
     * location disclosure.
     */
    private static final String LOCATION_CONSENT_PREF = "locationConsent";

    /**
     * Set on returning from region selection so the next doResume skips restoreState once, leaving
     * the region change made in onActivityResult in memory instead of replacing it with
     * state.load.
     */
    private boolean noRestore;

    /**
     * Time of the last accepted click; it starts at 0, so the first click always passes.
     */
    private long lastButtonClick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // configure logging (install default file log handler)
        G4ALogger.setDefaultHandler(new PersistentLogHandler(this, "app-log", "TRAIL/APP"));

        // ensure google maps are initialized to LatestRenderer as soon as possible
        super.onCreate(savedInstanceState);
        // Runs before setContentView inflates the map fragment, so the renderer is chosen before
        // any map exists.
        MapsInitializer.initialize(this, MapsInitializer.Renderer.LATEST, null);

        // submit queued reports, and install crash handler
        SubmitReportTask.sendQueuedAppCrashReports(this);
        SubmitReportTask.sendQueuedServiceCrashReports(this);
        SubmitReportTask.sendQueuedUserReports(this);
        // Installed after the queued reports are sent and removed again in onDestroy.
        CrashExceptionHandler.install(SubmitReportTask.REALM_APP_CRASH, this);

        // init state
        TrailblazerState.initInstance(this);
        // initInstance must run before getInstance; the same instance is used by the static
        // helpers below.
        state = TrailblazerState.getInstance();

        setContentView(R.layout.activity_main);

        trackerToggle = findViewById(R.id.trackerToggle);
        // A tap starts or stops the service; a long press toggles the debug overlay instead.
        trackerToggle.setOnClickListener((v) -> toggleTrackerService());
        trackerToggle.setOnLongClickListener((v) -> toggleDebugMode());

        trackerToggle.setLayerType(View.LAYER_TYPE_SOFTWARE, null); // to be able to use shadowLayer

        mapFragment = getMapFragment();

        final RegionPanel regionPanel = findViewById(R.id.regionPanel);
        regionPanel.onCreate(this);

        final ImageButton layerButton = findViewById(R.id.layersButton);
        // Taps go through buttonClick so that a fast double tap opens only one dialog or activity.
        layerButton.setOnClickListener((v) -> buttonClick(this::showLayersDialog));
        // A long press flips the position tracker's move mode and redraws the map to show it.
        layerButton.setOnLongClickListener((v) -> {
            state.getPositionTracker().toggleMoveMode();
            getMapFragment().invalidate();
            return true;
        });

        final ImageButton shareButton = findViewById(R.id.shareButton);
        // Disabled until a region is active; the subscription below enables and disables it.
        shareButton.setEnabled(false);
        shareButton.setOnClickListener((v) -> buttonClick(this::showShareDialog));
        // A long press on share opens the report screen, just like a long press on back.
        shareButton.setOnLongClickListener((v) -> startReportActivity());

        final ImageButton settingsButton = findViewById(R.id.settingsButton);
        settingsButton.setOnClickListener((v) -> buttonClick(() -> SettingsActivity.startSettingsActivity(this)));
        // The debug dialog long press is not registered when the device model equals the crawler
        // model constant.
        if (!Build.MODEL.equals(DebugDialog.GOOGLE_CRAWLER_DEVICE_MODEL)) {
            settingsButton.setOnLongClickListener((v) -> {
                debugDialog = new DebugDialog(MainActivity.this);
                debugDialog.show();
                return true;
            });
        }

        RegionTracker regionTracker = state.getRegionTracker();
        regionTracker.deselectPoi(); // ensure no POI is selected

        // Keeps the share button's enabled state matching whether a region is active.
        regionTracker.subscribe(new RegionTrackerAdapter() {

            @Override
            public void activeRegionChanged() {
                shareButton.setEnabled(true);
            }

            @Override
            public void activeRegionCleared() {
                shareButton.setEnabled(false);
            }

        });

        AnimationView animationView = findViewById(R.id.animationView);
        animationView.setRegionPanel(regionPanel);

        // The callback and connection are built once and kept in fields, because
        // removeLocationUpdates and unbindService need the same objects used to register.
        locationSource = LocationSourceFactory.getInstance(this);

        locationCallback = createLocationCallback();
        serviceConnection = createServiceConnection();

        // Registered here and unregistered in onDestroy, so service broadcasts are also handled
        // while the activity is stopped.
        serviceReceiver = registerServiceReceiver();

        justCreated = true;

        versionChecker = new VersionChecker(this);
    }

    /**
     * Runs the action only if more than MIN_BUTTON_DELAY ms passed since the last accepted click;
     * rejected clicks do not move the timer. Example: accepted at 5000, a click at 5800 is dropped
     * (800 is not more than 1000), and a click at 6001 runs.
     */
    private void buttonClick(Runnable runnable) {
        final long now = System.currentTimeMillis();
        if (now - lastButtonClick > MIN_BUTTON_DELAY) {
            lastButtonClick = now;
            runnable.run();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Matches the registration done in onCreate.
        unregisterReceiver(serviceReceiver);

        CrashExceptionHandler.uninstall(this);
    }

    private LocationCallback createLocationCallback() {
        return new LocationCallback() {

            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                final Location newLocation = locationResult.getLastLocation();
                // The first result is always forwarded; after that a result is forwarded only if
                // latitude or longitude differs, so changes in accuracy or time alone are ignored.
                if (lastLocation == null
                        || newLocation.getLatitude() != lastLocation.getLatitude()
                        || newLocation.getLongitude() != lastLocation.getLongitude()) {
                    locationChanged(newLocation);
                }
            }

            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                super.onLocationAvailability(locationAvailability);
                // Passes the availability flag on to the map fragment.
                locationAvailabilityChanged(locationAvailability.isLocationAvailable());
            }

        };
    }

    private void locationChanged(Location location) {
        LOG.info("loc: %f,%f", location.getLatitude(), location.getLongitude());

        lastLocation = location;
        // Longitude maps to x and latitude to y in the world coordinates used by the position
        // tracker.
        Pos newPos = new Pos(Coordinates.lonToX(location.getLongitude()), Coordinates.latToY(location.getLatitude()));
        state.getPositionTracker().setMyPosition(newPos);
        // Any real fix also marks location as available, whatever the last availability callback
        // said.
        mapFragment.setLocationAvailable(true);

        TrailblazerMapFragment mapFragment = getMapFragment();
        if (mapFragment != null) {
            mapFragment.setMyLocation(location);
            // The tutorial is checked on every forwarded fix; checkTutorial starts it on the first
            // one.
            checkTutorial();
        }
    }

    private void locationAvailabilityChanged(boolean locationAvailable) {
        mapFragment.setLocationAvailable(locationAvailable);
    }

    private LocationListener createLocationListener() {
        return new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                LOG.info("location changed: %s", location);
                locationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                // Only status changes of the GPS provider change availability; the network
                // provider is ignored.
                if (provider.equals(LocationManager.GPS_PROVIDER)) {
                    locationAvailabilityChanged(status == LocationProvider.AVAILABLE);
                }
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

        };

    }

    private ServiceConnection createServiceConnection() {
        return new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                LOG.info("onServiceConnected: %s", name);
                serviceConnected = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                LOG.info("onServiceDisconnected: %s", name);
                // A disconnect is treated as tracking stopped, so the toggle does not stay shown
                // as on for a service that is gone.
                serviceConnected = false;
                trackingStopped();
            }
        };
    }

    private BroadcastReceiver registerServiceReceiver() {
        BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // Broadcasts without an action are ignored.
                if (action != null) {
                    LOG.info("received broadcast %s", action);
                    switch (action) {
                        case LocationService.ACTION_TRACKING_STARTED:
                            trackingStarted();
                            break;

                        case LocationService.ACTION_TRACKING_STOPPED:
                            trackingStopped();
                            break;

                        case LocationService.ACTION_WORLD_CHANGED: {
                            // The change list is only logged; the map is then reloaded in full by
                            // reopening the world map.
                            List<WorldChange> changeList = BundleUtil.unbundleChangeList(intent.getExtras(), LocationService.PARAM_CHANGE_LIST);
                            LOG.info("changes: %s", changeList);
                            // This timestamp is passed on to the debug dialog by updateInfo.
                            state.getTrackerInfo().setLastWorldChange(System.currentTimeMillis());
                            updateMap();
                            state.getRegionTracker().worldChanged();
                            break;
                        }

                        case LocationService.ACTION_TRACKER_INFO: {
                            LOG.info("ACTION_TRACKER_INFO received");
                            // Missing extras default to 0.
                            long updateInterval = intent.getLongExtra(LocationService.PARAM_UPDATE_INTERVAL, 0);
                            long lastLocUpdate = intent.getLongExtra(LocationService.PARAM_LAST_LOC_UPDATE, 0);
                            updateInfo(updateInterval, lastLocUpdate);
                            break;
                        }

                        // after a restore or a reset: the new activity reloads every store
                        case LocationService.ACTION_REOPEN_WORLD:
                            recreate();
                            break;

                        default:
                            LOG.warn("unknown action: %s", action);
                            break;
                    }
                }
            }

        };

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LocationService.ACTION_TRACKING_STARTED);
        intentFilter.addAction(LocationService.ACTION_TRACKING_STOPPED);
        intentFilter.addAction(LocationService.ACTION_WORLD_CHANGED);
        intentFilter.addAction(LocationService.ACTION_TRACKER_INFO);
        intentFilter.addAction(LocationService.ACTION_REOPEN_WORLD);

        // From Android 13 the receiver is registered as not exported, so it only gets broadcasts
        // sent from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(receiver, intentFilter);
        }

        return receiver;
    }

    /**
     * Reopens the world map so that it reads the data the service reported as changed; an
     * IOException becomes an unchecked exception and ends in the crash handler.
     */
    private void updateMap() {
        try {
            state.getWorldMap().reopen();
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // connect to the background service

        LOG.info("onStart %b, binding to LocationService", tracking);

        Intent intent = new Intent(this, LocationService.class);
        // No BIND_AUTO_CREATE flag is passed, so binding does not start the service;
        // onServiceConnected fires only while the service runs. BIND_ABOVE_CLIENT ranks the
        // service above this activity.
        bindService(intent, serviceConnection, Context.BIND_ABOVE_CLIENT);
    }

    @Override
    protected void onStop() {

        // disconnect from the service

        LOG.info("onStop: %b", tracking);
        super.onStop();

        // Only an established connection is unbound, and the flag is cleared so a later onStop
        // does not unbind again.
        if (serviceConnected) {
            LOG.info("unbinding %s", serviceConnection);
            unbindService(serviceConnection);
            serviceConnected = false;
        }

        // flush log to file

        PersistentLogHandler.flushDefaultHandler();
    }

    /**
     * First link of the resume chain. On success it moves on to the consent check. A
     * user-resolvable error shows a non-cancelable dialog, and dismissing it runs this check
     * again, so the chain waits until Play Services is usable. Any other error status ends the
     * chain with no message.
     */
    private void checkPlayServicesAvailable() {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int status = api.isGooglePlayServicesAvailable(this);
        if (status == ConnectionResult.SUCCESS) {
            LOG.info("PlayServices available, checking location permission");
            checkLocationPermission();
        }
        else if (api.isUserResolvableError(status)) {
            if (playServicesErrorDialog == null) {
                playServicesErrorDialog = api.getErrorDialog(this, status, 42);
                playServicesErrorDialog.setCancelable(false);
                playServicesErrorDialog.setOnDismissListener((dialog) -> {
                    LOG.info("playServicesErrorDialog dismissed, checking play service status again");
                    checkPlayServicesAvailable();
                });
            }

            // Repeated onResume calls must not show the same dialog again.
            if (!playServicesErrorDialog.isShowing()) {
                playServicesErrorDialog.show();
            }
        }
    }

    /**
     * After the consent flag is stored, later calls go straight to the permission check. Until
     * then a dialog asks first: Continue stores the flag and goes on, and Quit closes every
     * activity in the task through finishAffinity.
     */
    private void checkLocationPermission() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs.getBoolean(LOCATION_CONSENT_PREF, false)) {
            doCheckLocationPermission();
        }
        else {
            TrailblazerDialog dialog = new TrailblazerDialog(this);
            dialog.setTitle("Location tracking");
            dialog.setMessage("This app needs to access your location when in the background to work. Location information is only used to keep track of the areas you visited and will not leave your device.");
            dialog.setPositive("Continue");
            dialog.setNegative("Quit App");
            dialog.setDialogOnClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface _dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(LOCATION_CONSENT_PREF, true);
                        editor.apply();
                        doCheckLocationPermission();
                    }
                    else {
                        finishAffinity();
                    }
                }
            });
            dialog.show();
        }
    }

    /**
     * When the permission is granted, goes on to the settings check. Otherwise it asks the system
     * for fine location; the answer arrives in onRequestPermissionsResult, which starts the chain
     * again from checkLocationPermission.
     */
    private void doCheckLocationPermission() {
        int permissionStatus = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);

        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            LOG.info("location permission not granted, asking user");
            ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION },
                    REQUEST_CODE_ACCESS_LOCATION);
        }
        else {
            LOG.info("location permission granted, checking if location is on");
            checkLocationSettings();
        }
    }

    private void checkLocationSettings() {
        // This request only asks whether the device settings allow high-accuracy updates; the
        // updates that are actually received are requested in startLocationUpdates.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        builder.setAlwaysShow(false);
        SettingsClient settingsClient = LocationServices.getSettingsClient(this);
        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());
        // Success is the only path into doResume.
        task.addOnSuccessListener((response) -> {
            LOG.info("Location settings ok, resuming app");
            doResume();
        });
        task.addOnFailureListener((exception) -> {
            if (exception instanceof ResolvableApiException) {
                LOG.info("Location settings check failed in a resolvable way", exception);
                try {
                    ResolvableApiException resolvable = (ResolvableApiException) exception;
                    LOG.info("resolution: %s", resolvable.getResolution());
                    // Shows the system dialog for changing the settings; its result comes back in
                    // onActivityResult, which runs this check again. If sending fails, the
                    // exception is ignored and the chain stops.
                    resolvable.startResolutionForResult(this, REQUEST_CHECK_LOCATION_SETTINGS);
                }
                catch (IntentSender.SendIntentException ignored) {
                }
            }
            else {
                LOG.warn("Location settings check failed in a non-resolvable way");
                TrailblazerDialog.showError(this, getResources().getString(R.string.location_settings_failure), true);
            }
        });
    }

    /**
     * Order matters: the service is contacted first, then on-screen updates start, then saved
     * state is restored and the world map is reopened on top of it. justCreated is cleared only
     * here, so auto-start tracking applies only to the first completed resume.
     */
    private void doResume() {
        notifyLocationService();
        startLocationUpdates();
        if (!noRestore) {
            restoreState();
        }
        // Reset every time, so a region selection skips only one restore.
        noRestore = false;
        updateMap();

        justCreated = false;

        versionChecker.checkVersion();
    }

    @Override
    protected void onResume() {
        LOG.info("onResume: %b", tracking);
        super.onResume();

        // Applied on every resume, so a change to the screen-on setting takes effect when the user
        // returns.
        if (state.getSettings().isScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Starts the asynchronous check chain; doResume runs only once every check passes.
        checkPlayServicesAvailable();
    }

    private void notifyLocationService() {
        LOG.info("justCreated: %b, startTrackingOnAppLaunch: %b", justCreated, state.getSettings().startTrackingOnAppLaunch());

        // Starts tracking on the first resume if the setting asks for it. In every other case it
        // only asks the service for its state; the toggle changes only when a TRACKING_STARTED or
        // TRACKING_STOPPED broadcast arrives.
        if (justCreated && state.getSettings().startTrackingOnAppLaunch()) {
            startTracking();
        }
        else {
            sendServiceIntent(LocationService.ACTION_IS_TRACKING);
        }
    }

    @Override
    protected void onPause() {
        LOG.info("onPause: tracking=%b, justCreated=%b", tracking, justCreated);
        super.onPause();

        // Skipped while justCreated is still true, because doResume has not yet started updates or
        // restored state.
        if (!justCreated) {
            stopLocationUpdates();
            saveState();
            LayerSettings layerSettings = state.getLayerSettings();
            // Leaves any layer edit mode when pausing and notifies the layer listeners.
            if (layerSettings.getEditMode() != 0) {
                layerSettings.setEditMode(0);
                layerSettings.fireChanged();
            }
        }

        PersistentLogHandler.flushDefaultHandler();
    }

    /**
     * Decides from the tracking field; the toggle's look is not changed here but by the broadcast
     * the service sends.
     */
    private void toggleTrackerService() {
        if (tracking) {
            stopTracking();
        }
        else {
            startTracking();
        }

    }

    private boolean toggleDebugMode() {
        TrackerInfo trackerInfo = state.getTrackerInfo();
        trackerInfo.setShowing(!trackerInfo.isShowing());
        // Sends the tracking query again so that the service receives the new debug flag through
        // sendServiceIntent; returning true consumes the long click.
        sendServiceIntent(LocationService.ACTION_IS_TRACKING);
        mapFragment.invalidate();
        return true;
    }

    private void startTracking() {
        LOG.info("startTracking");
        sendServiceIntent(LocationService.ACTION_START_TRACKING);
        // The watchdog alarm is scheduled together with every start and cancelled together with
        // every stop.
        scheduleAlarm();
    }

    private void stopTracking() {
        LOG.info("stopTracking");
        sendServiceIntent(LocationService.ACTION_STOP_TRACKING);
        unscheduleAlarm();
    }

    private void scheduleAlarm() {
        LOG.info("scheduling watchdog alarm");
        PendingIntent pendingIntent = createAlarmIntent();

        long tillNow = System.currentTimeMillis();
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Inexact repeating alarm of 900000 ms (15 minutes) whose first trigger is now; RTC_WAKEUP
        // lets it wake the device. Scheduling it again with an equal PendingIntent replaces the
        // earlier alarm instead of adding one.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, tillNow, 900000L,
                pendingIntent);
    }

    private void unscheduleAlarm() {
        LOG.info("unscheduling watchdog alarm");
        PendingIntent pendingIntent = createAlarmIntent();

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Built the same way each time (same receiver, action and request code), so the intent from
     * unscheduleAlarm matches the scheduled one and cancel removes it. FLAG_IMMUTABLE is required
     * from Android 12.
     */
    private PendingIntent createAlarmIntent() {
        Intent alarmIntent = new Intent(getApplicationContext(), WatchdogReceiver.class);
        alarmIntent.setAction(LocationService.ACTION_RESTART);
        return PendingIntent.getBroadcast(this, WatchdogReceiver.REQUEST_CODE, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void sendServiceIntent(String action) {
        LOG.info("sending %s intent to service", action);
        Intent i = new Intent(action, null, this, LocationService.class);
        // The debug extra is present only while the overlay is showing; otherwise it is absent,
        // not false.
        if (state.getTrackerInfo().isShowing()) {
            i.putExtra(LocationService.EXTRA_DEBUG_MODE, true);
        }
        startService(i);
    }

    /**
     * Looks the fragment up once through the platform fragment manager and caches it in the field.
     */
    public TrailblazerMapFragment getMapFragment() {
        if (mapFragment == null) {
            mapFragment = (TrailblazerMapFragment) getFragmentManager().findFragmentById(R.id.map);
        }

        return mapFragment;
    }

    public void selectArea() {
        Rect extents = getMapFragment().getMapExtent();
        if (extents == null) {
            TrailblazerDialog.showError(this, getResources().getString(R.string.no_google_maps), true);
        }
        else {
            // shrink the map extent by a fifth of its size on each side
            final int xFactor = extents.getWidth() / 5;
            final int yFactor = extents.getHeight() / 5;
            SelectRegionActivity.startSelectRegionActivity(this,
                    new int[] { extents.getX() + xFactor, extents.getY() + yFactor, extents.getWidth() - 2 * xFactor,
                            extents.getHeight() - 2 * yFactor },
                    REQUEST_SELECT_REGION);
        }

    }

    private void trackingStopped() {
        LOG.debug("broadcast received, tracking stopped");
        trackerToggle.setTextColor(Color.BLACK);
        trackerToggle.setText(R.string.tracker_off);
        trackerToggle.setTypeface(Typeface.DEFAULT);
        // A zero radius removes the glow that trackingStarted adds.
        trackerToggle.setShadowLayer(0, 0, 0, 0);
        tracking = false;
    }

    private void trackingStarted() {
        LOG.info("broadcast received, tracking started");
        trackerToggle.setTextColor(0xff32cd32);
        trackerToggle.setText(R.string.tracker_on);
        // A glow radius of 10 dp is converted into pixels for this screen.
        float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f,
                this.getResources().getDisplayMetrics());
        trackerToggle.setShadowLayer(radius, 0, 0, 0xff32cd32);
        trackerToggle.setTypeface(Typeface.DEFAULT_BOLD);
        tracking = true;
    }

    private void startLocationUpdates() {
        // A 200 ms, high-accuracy request for the on-screen position; the SecurityException path
        // is only reached if this is called without the permission, which the resume chain checks
        // first.
        if (!receivingLocationUpdates) {
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setInterval(200L);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            try {
                locationSource.requestLocationUpdates(locationRequest, locationCallback);
                receivingLocationUpdates = true;
            }
            catch (SecurityException e) {
                throw new RuntimeException(e);
            }
        }

    }

    private void stopLocationUpdates() {
        if (receivingLocationUpdates) {
            locationSource.removeLocationUpdates(locationCallback);
            receivingLocationUpdates = false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        LOG.info("onRequestPermissionResult called, checking location permissions again");

        // Only the first result is checked, and the request code is not. A denial closes the
        // activity; any other outcome, including an empty result array, runs the chain again from
        // the consent check, which then sees the permission granted or asks again.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            finish();
        }
        else {
            checkLocationPermission();
        }

    }

    private void updateInfo(long updateInterval, long lastLocUpdate) {
        TrackerInfo info = state.getTrackerInfo();
        info.setInterval(updateInterval);
        info.setLastLocUpdate(lastLocUpdate);
        info.setLastTrackerInfo(System.currentTimeMillis());
        // The stored info is always updated; the debug dialog is refreshed only while it is open.
        if (debugDialog != null && debugDialog.isShowing()) {
            debugDialog.setTrackerInfo(updateInterval, lastLocUpdate, info.getLastWorldChange());
        }

        LOG.info("updateInfo: interval=%d", updateInterval);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_SELECT_REGION) {
            // Set for every result of the region picker, including a cancel.
            noRestore = true;
            switch (resultCode) {
                case RESULT_CANCELED:
                    break;

                // 2 and 3 are the picker's own result codes; any code other than these and
                // RESULT_CANCELED throws.
                case 2: // region selected
                    setActiveRegion(MainActivity.this, SelectRegionActivity.getSelectedRegion());
                    break;

                case 3: // region cleared
                    state.getRegionTracker().clearActiveRegion();
                    break;

                default:
                    throw new RuntimeException("unknown result code: " + resultCode);
            }
        }
        else if (requestCode == REQUEST_CHECK_LOCATION_SETTINGS) {
            LOG.info("onActivityResult called for location settings, checking settings again");
            checkLocationSettings();
        }
        else if (requestCode == REQUEST_SHARE_PINTEREST) {
            LOG.info("onActivityResult for PINTEREST: result=%d, data=%s", resultCode, data);
        }
    }

    /**
     * Restores the tier saved for this region, or 0 if none was saved, when it becomes active.
     */
    public static void setActiveRegion(final Context context, Region region) {
        final SharedPreferences prefs = context.getSharedPreferences(GUI_PREFS, 0);
        int tier = prefs.getInt(region.getRegionId() + ".tier", 0);

        TrailblazerState.getInstance().getRegionTracker().setActiveRegion(region, tier);
    }

    /**
     * Sets the tier on the tracker and then saves it under the active region's id. With no active
     * region, nothing is stored, and apply commits an empty edit.
     */
    public static void setActiveTier(final Context context, int tier) {
        final RegionTracker regionTracker = TrailblazerState.getInstance().getRegionTracker();
        regionTracker.setCurrentTier(tier);

        final SharedPreferences prefs = context.getSharedPreferences(GUI_PREFS, 0);
        final SharedPreferences.Editor editor = prefs.edit();
        Region region = regionTracker.getActiveRegion();
        if (region != null) {
            editor.putInt(region.getRegionId() + ".tier", tier);
        }
        editor.apply();
    }

    /**
     * saveState and restoreState each handle both the shared state and the map fragment's own
     * state.
     */
    private void saveState() {
        state.save(this);
        mapFragment.saveState();
    }

    private void restoreState() {
        state.load(this);
        mapFragment.restoreState();
    }

    private void showLayersDialog() {
        new LayerDialog(this).show();
    }

    public void showAchievements() {
        final Intent intent = new Intent(this, AchievementActivity.class);
        // REORDER_TO_FRONT brings an existing achievements activity forward instead of starting
        // another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    private void showShareDialog() {
        final SharingDialog sharingDialog = new SharingDialog(this);
        sharingDialog.setOwnerActivity(this);
        sharingDialog.show();
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {

        LOG.info("onKeyLongPress: %s", keyCode);

        // A long press on back opens the report screen; other keys keep the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return startReportActivity();
        }
        else {
            return super.onKeyLongPress(keyCode, event);
        }
    }

    private boolean startReportActivity() {
        ReportActivity.startReportActivity(this, this.findViewById(R.id.root));
        return true;
    }

    private void checkTutorial() {

        // The tutorial view is looked up and started on the first location fix only; every fix
        // after that just refreshes what it shows.
        if (tutorialView == null) {
            tutorialView = findViewById(R.id.tutorialView);
            tutorialView.start(this);
        }

        tutorialView.showState();
    }

}
