/*
 * Hosts a Google MapView with overlay views and on-screen controls, and keeps the camera, a
 * follow-my-location tracking mode and the active region in step with position updates.
 * onCreateView subscribes to the shared TrailblazerState's position tracker, region tracker and
 * layer settings, builds the view stack and requests the GoogleMap asynchronously. setGoogleMap
 * then wires the camera listeners and flushes any camera update queued before the map existed.
 * Camera moves go through updateCamera, which parks the update in pendingUpdate until both the map
 * and a laid-out view exist. While tracking, position changes call checkRegionSwitch, which picks
 * a cached region or starts a server load, throttled by a waiting period and an in-progress flag;
 * saveState and restoreState persist the camera in shared preferences.
 */
package org.fenrenex.trailblazer.android.map;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Collections;
import java.util.List;

import org.fenrenex.event.SubscriptionManager;
import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.R;
import org.fenrenex.trailblazer.android.MainActivity;
import org.fenrenex.trailblazer.android.TrailblazerState;
import org.fenrenex.trailblazer.android.layer.LayerSettings;
import org.fenrenex.trailblazer.android.location.PositionTracker;
import org.fenrenex.trailblazer.android.region.LoadRegionsTask;
import org.fenrenex.trailblazer.android.region.RegionCache;
import org.fenrenex.trailblazer.android.region.RegionTracker;
import org.fenrenex.trailblazer.android.region.RegionTrackerAdapter;
import org.fenrenex.trailblazer.geometry.Coordinates;
import org.fenrenex.trailblazer.geometry.Pos;
import org.fenrenex.trailblazer.geometry.Rect;
import org.fenrenex.trailblazer.region.Region;
import org.fenrenex.trailblazer.region.RegionVisibilityMaps;

public class TrailblazerMapFragment extends Fragment {
    private static final G4ALogger LOG = G4ALogger.getLogger(TrailblazerMapFragment.class,
            LogLevel.INFO);

    /**
     * Name of the SharedPreferences file holding the saved camera; it is opened with mode 0
     * (private) in onCreateView.
     */
    private static final String CAMERA_PREFS = "camera";

    /**
     * Zoom is stored as a float, while latitude and longitude are stored as longs holding raw
     * double bits, because SharedPreferences has no double type and a float would lose precision.
     */
    private static final String PREF_ZOOM = "zoom";
    private static final String PREF_LATITUDE = "lat";
    private static final String PREF_LONGITUDE = "lon";

    /**
     * Zoom used for the first camera move when no saved camera exists; the long press on the
     * location button uses 18 instead.
     */
    private static final float AUTO_ZOOM_LEVEL = 16f;

    /**
     * Used by getBoundsZoomLevel: at zoom 0 the whole world spans this many pixels, and each zoom
     * step doubles it.
     */
    private static final int GLOBE_WIDTH = 256; // a constant in Google's map projection

    private static final int COLOR_MY_LOCATION = 0xff4285f4;

    /**
     * Minimum milliseconds after a server-backed region switch starts before checkRegionSwitch may
     * consider another one.
     */
    private static final long SWITCH_WAITING_PERIOD = 20000L;
    public static boolean takingScreenshot = false;

    /**
     * A cached region whose resolution is at or below this value is switched to directly; a
     * coarser one, or none at all, leads to a server request for the smallest region.
     */
    private static final int SWITCH_ACCEPTABLE_CACHE_RESOLUTION = 16384;

    private MapView mapView;
    /**
     * Null until the getMapAsync callback runs; every method that touches the map checks this
     * first, except takeScreenshot.
     */
    private GoogleMap map;
    private MapOverlay mapOverlay;
    private DecorationOverlay decorationOverlay;

    private SubscriptionManager subscriptionManager;

    // camera
    private boolean needAutoZoom;
    /**
     * Camera update requested while the map was null or the view had no size yet; each new request
     * overwrites it, so only the latest survives, and checkCameraChanges applies it.
     */
    private CameraUpdate pendingUpdate;
    private SharedPreferences cameraPrefs;
    /**
     * Time of the previous ACTION_DOWN for double-tap detection; set to -1 after a double tap so a
     * third quick tap cannot pair with the second.
     */
    private long lastTouchTime;

    // sensor
    private float[] gravity;
    /**
     * Latest magnetometer reading, combined with the accelerometer reading to compute the compass
     * bearing.
     */
    private float[] geomagnetic;
    private float bearing;
    /**
     * Time the bearing was last pushed to the decoration overlay, used to limit those updates to
     * one every 500 ms.
     */
    private long lastBearingUpdate;

    // tracking
    private static boolean tracking = false;
    private FloatingActionButton myLocationButton;
    /**
     * Last location fix as LatLng; null until setMyLocation runs with the map ready, and the
     * tracking and long-press actions do nothing to the camera while it is null.
     */
    private LatLng myLocation;

    private TextView errorView;

    /**
     * Visibility maps and tier of the region that was active before the last switch, so position
     * reports still inside it can switch back to it; cleared whenever the active region changes.
     */
    private RegionVisibilityMaps lastRegionMaps;
    private int lastRegionTier;
    private TrailblazerState state;

    private String regionTierZoomPref;
    /**
     * True while a LoadRegionsTask is outstanding; set just before execute and cleared in both the
     * success and the failure callback.
     */
    private boolean inRegionSwitch;
    /**
     * Starts at 0, so the first check after startup always passes the waiting period.
     */
    private long lastRegionSwitch;

    /**
     * mapOverlay is created in onCreateView, so this must not be called before the view exists.
     */
    public void invalidate() {
        mapOverlay.invalidate();
    }

    /**
     * The subscription manager is created here so that onPause can cancel its subscriptions on
     * every pause.
     */
    public TrailblazerMapFragment() {
        LOG.info("init called.");
        this.subscriptionManager = new SubscriptionManager();
    }

    /**
     * Builds a FrameLayout holding, in drawing order, the map view, MapOverlay, DecorationOverlay,
     * a RelativeLayout with the location and zoom buttons, and a centred error label. The lint
     * suppression covers the touch override on the map view, which consumes taps without a click
     * handler.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        MainActivity activity = (MainActivity) getActivity();

        state = TrailblazerState.getInstance();

        // Position changes only drive region switching here; making the camera follow the user
        // happens in setMyLocation.
        state.getPositionTracker().subscribe(new PositionTracker.Listener() {

            @Override
            public void myPositionChanged(Pos position) {
                LOG.debug("TrailblazerMapFragment.myPositionChanged %b: %s", tracking,
                        position);
                if (tracking) {
                    // automatically switch regions when moving around
                    checkRegionSwitch();
                }
            }

            @Override
            public void mySectorChanged(Pos sector) {
            }
        });

        // Lets other code move and read the camera. Before the map exists getCenter returns (0,0)
        // rather than the null getMapCenter would return, and setCenter goes through updateCamera
        // and is queued.
        state.setCameraController(new CameraController() {

            @Override
            public void setCenter(Pos pos) {
                centerCamera(pos);
            }

            @Override
            public Pos getCenter() {

                if (map == null)
                    return new Pos(0, 0);
                else
                    return getMapCenter();
            }
        });

        // Only a change of active region needs handling; clearing it needs no action here.
        state.getRegionTracker().subscribe(new RegionTrackerAdapter() {

            @Override
            public void activeRegionChanged() {
                TrailblazerMapFragment.this.activeRegionChanged();
            }

            @Override
            public void activeRegionCleared() {
            }
        });

        final LayerSettings layerSettings = state.getLayerSettings();
        // A changed map type is applied at once if the map exists; otherwise setGoogleMap reads
        // the current type when the map arrives.
        layerSettings.subscribe(() -> {
            if (map != null) {
                LOG.info("layer settings changed, new map type: %d",
                        layerSettings.getMapType());
                map.setMapType(layerSettings.getMapType());
            }
        });

        cameraPrefs = getActivity().getSharedPreferences(CAMERA_PREFS, 0);
        // No saved zoom means no camera was ever saved, so the first location fix will move the
        // camera to the user at AUTO_ZOOM_LEVEL.
        if (!cameraPrefs.contains(PREF_ZOOM)) {
            LOG.info("PREF_ZOOM not present in onCreateView, needAutoZoom = true");
            needAutoZoom = true;
        }

        GoogleMapOptions mapOptions = new GoogleMapOptions();
        mapOptions.mapType(layerSettings.getMapType());
        // Rotation stays off so that north is always up; setGoogleMap also switches it off in the
        // UI settings, together with tilt.
        mapOptions.rotateGesturesEnabled(false);

        mapView = new MapView(activity, mapOptions) {

            /**
             * Applies a pending camera update once the view has been laid out
             */
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);
                // Layout is the first point at which the view has a size, so a camera update
                // requested before that is applied here if the map is already set.
                checkCameraChanges();
            }

            /**
             * Detects a double tap and passes it to the map overlay
             */
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {

                // Two ACTION_DOWN events closer together than the system double-tap timeout count
                // as a double tap. For example, with a 300 ms timeout, taps at 1000 ms and 1200 ms
                // give a diff of 200, so the overlay handles the second tap. Returning true keeps
                // that tap from the map's own gesture handling.
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {

                    long now = System.currentTimeMillis();

                    long diff = now - lastTouchTime;

                    if (diff < ViewConfiguration.getDoubleTapTimeout()) {
                        lastTouchTime = -1L;
                        mapOverlay.doubleTap((int) ev.getX(), (int) ev.getY());
                        return true;
                    } else {
                        lastTouchTime = now;
                    }
                }

                return super.onInterceptTouchEvent(ev);
            }
        };

        mapView.setId(R.id.mapView);

        FrameLayout container2 = new FrameLayout(activity);

        container2.addView(mapView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // The map arrives later through setGoogleMap; until then map stays null and camera
        // requests are queued.
        mapView.getMapAsync(this::setGoogleMap);

        // MapView needs its lifecycle forwarded by hand; the remaining callbacks are forwarded
        // from onStart through onLowMemory below.
        mapView.onCreate(savedInstanceState);

        mapOverlay = new MapOverlay(activity);
        container2.addView(mapOverlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        decorationOverlay = new DecorationOverlay(activity);
        container2.addView(decorationOverlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        mapOverlay.addTopLevelViews(container2);

        // RelativeLayout used so the zoom controls can be placed relative to the location button.
        RelativeLayout container3 = new RelativeLayout(activity);

        container2.addView(container3, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Create my location button
        myLocationButton = new FloatingActionButton(activity);
        myLocationButton.setId(R.id.myLocationButton);

        // Create color state list for the button
        ColorStateList colorStateList = ContextCompat.getColorStateList(activity, R.color.map_button_states);
        myLocationButton.setBackgroundTintList(colorStateList);
        // the icons bring their own colours: blue with follow mode on, black with it off
        myLocationButton.setImageTintList(null);

        myLocationButton.setImageResource(R.drawable.ic_my_location_black);
        // A click toggles follow mode, and a long press zooms to street level around the last fix.
        myLocationButton.setOnClickListener(v -> toggleTracking());
        myLocationButton.setOnLongClickListener(v -> zoomInToStreetLevel());

        // Position button at bottom right
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Margins are given in dp and converted to pixels for the current screen density.
        buttonParams.rightMargin = dpToPx(10);
        buttonParams.bottomMargin = dpToPx(8);

        // Set ID for alignment
        myLocationButton.setId(R.id.myLocationButton);

        container3.addView(myLocationButton, buttonParams);

        // Create zoom controls layout
        LinearLayout zoomControlsLayout = new LinearLayout(activity);
        zoomControlsLayout.setOrientation(LinearLayout.VERTICAL);

        // Set background
        zoomControlsLayout.setBackgroundResource(R.drawable.zoom_controls_background);

        // Set padding for the container
        int containerPaddingHorizontal = dpToPx(12);
        int containerPaddingTop = dpToPx(8);
        int containerPaddingBottom = dpToPx(16);
        zoomControlsLayout.setPadding(containerPaddingHorizontal, containerPaddingTop, containerPaddingHorizontal,
                containerPaddingBottom);

        int buttonMargin = dpToPx(12);

        // Create zoom in button
        ImageButton zoomInButton = new ImageButton(activity);
        zoomInButton.setImageResource(R.drawable.ic_zoom_in);
        zoomInButton.setBackgroundResource(R.drawable.button_selector);
        zoomInButton.setOnClickListener(v -> zoomIn());

        // Create divider
        View divider = new View(activity);
        // Light grey one-pixel line between the zoom in and zoom out buttons.
        divider.setBackgroundColor(0xFFDDDDDD);

        // Create zoom out button
        ImageButton zoomOutButton = new ImageButton(activity);
        zoomOutButton.setImageResource(R.drawable.ic_zoom_out);
        zoomOutButton.setBackgroundResource(R.drawable.button_selector);
        zoomOutButton.setOnClickListener(v -> zoomOut());

        // Add views to layout with proper parameters
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                dpToPx(39),
                dpToPx(39));

        // Add buttons first - no margins here
        zoomControlsLayout.addView(zoomInButton, buttonLayoutParams);

        // Add divider
        LinearLayout.LayoutParams dividerLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(1));
        zoomControlsLayout.addView(divider, dividerLayoutParams);

        // Add other buttons - no margins here
        zoomControlsLayout.addView(zoomOutButton, new LinearLayout.LayoutParams(
                dpToPx(39),
                dpToPx(39)));

        // Position zoom controls above location button
        RelativeLayout.LayoutParams zoomControlsParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Relies on the location button carrying R.id.myLocationButton, which is set above before
        // this rule takes effect.
        zoomControlsParams.addRule(RelativeLayout.ABOVE, R.id.myLocationButton);
        zoomControlsParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        zoomControlsParams.rightMargin = dpToPx(6);
        zoomControlsParams.bottomMargin = dpToPx(0);

        container3.addView(zoomControlsLayout, zoomControlsParams);

        // Create error view (initially hidden)
        errorView = new TextView(activity);
        // Hidden until setError receives non-null text; centred over the whole map.
        errorView.setBackgroundResource(R.drawable.speed_limit_background);
        errorView.setTextColor(Color.BLACK);
        errorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        errorView.setTypeface(null, Typeface.BOLD);
        errorView.setVisibility(View.GONE);

        FrameLayout.LayoutParams errorParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        errorParams.gravity = Gravity.CENTER;

        container2.addView(errorView, errorParams);

        // tracking is static, so it outlives this fragment, and the icon must reflect its current
        // value when the view is rebuilt.
        updateTrackingButton();
        return container2;
    }

    /**
     * Turns accelerometer and magnetometer readings into a compass bearing in degrees for the
     * decoration overlay.
     */
    private SensorEventListener createSensorListener() {
        return new SensorEventListener() {

            @Override
            public void onSensorChanged(SensorEvent event) {

                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    // Values are cloned because Android may reuse the event's values array for
                    // later events.
                    gravity = event.values.clone();
                }

                if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    geomagnetic = event.values.clone();
                }

                // A bearing needs at least one reading from each of the two sensors.
                if (gravity != null && geomagnetic != null) {
                    float[] rotationMatrix = new float[9];

                    // getRotationMatrix returns false when the readings give no usable
                    // orientation, such as in free fall; the previous bearing is then kept.
                    if (SensorManager.getRotationMatrix(rotationMatrix, new float[9],
                            gravity, geomagnetic)) {
                        float[] orientation = new float[3];
                        SensorManager.getOrientation(rotationMatrix, orientation);

                        // The azimuth comes in radians between -π and π; converting to degrees,
                        // adding 360 and taking the remainder maps it into 0 to 360, so -90°
                        // becomes 270°.
                        bearing = ((float) Math.toDegrees(orientation[0]) + 360) % 360;

                        long now = System.currentTimeMillis();

                        // The bearing field updates on every event, but the overlay is told at
                        // most once every 500 ms.
                        if (now - lastBearingUpdate > 500L) {

                            decorationOverlay.setBearing(bearing);
                            lastBearingUpdate = now;
                        }
                    }
                }

            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
    }

    /**
     * Sets the map type again because the layer settings may have changed since the options were
     * built, applies the raw style resource, and hands the map to both overlays so they can
     * project coordinates. The final checkCameraChanges applies a queued update when layout
     * already happened.
     */
    private void setGoogleMap(GoogleMap map) {

        LOG.info("google map set!");
        this.map = map;

        LayerSettings layerSettings = state.getLayerSettings();
        TrailblazerMapFragment.this.map.setMapType(layerSettings.getMapType());
        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.map_style));
        mapOverlay.setGoogleMap(TrailblazerMapFragment.this.map);
        decorationOverlay.setGoogleMap(TrailblazerMapFragment.this.map);

        TrailblazerMapFragment.this.map.setOnCameraMoveStartedListener(this::cameraMoveStarted);
        TrailblazerMapFragment.this.map.setOnCameraMoveListener(this::cameraMoved);
        TrailblazerMapFragment.this.map.setOnCameraIdleListener(this::cameraIdle);

        UiSettings settings = TrailblazerMapFragment.this.map.getUiSettings();
        settings.setTiltGesturesEnabled(false);
        settings.setRotateGesturesEnabled(false);

        checkCameraChanges();

    }

    /**
     * The map centre is published to the position tracker only once the camera settles, not on
     * every frame of movement.
     */
    private void cameraIdle() {
        Pos mapCenter = getMapCenter();
        state.getPositionTracker().setMapCenter(mapCenter);
        cameraMoved();
    }

    /**
     * Only user gestures end follow mode; camera animations started through updateCamera report a
     * different reason and leave tracking on, as does the position tracker's debug move mode.
     */
    private void cameraMoveStarted(int reason) {

        LOG.info("CAMERA MOVE STARTED");

        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            if (tracking && !state.getPositionTracker().isDebugMoveMode()) {
                // disable tracking
                tracking = false;
                updateTrackingButton();

            }
        }
    }

    /**
     * Both overlays are redrawn on each camera move so they stay aligned with the map.
     */
    private void cameraMoved() {
        mapOverlay.invalidate();
        decorationOverlay.invalidate();
    }

    /**
     * Called from onLayout and from setGoogleMap; whichever runs last finds both the map and a
     * sized view, and applies the queued update. The move is instant, unlike the animation in
     * updateCamera.
     */
    private void checkCameraChanges() {

        if (map == null)
            return;

        if (mapView.getWidth() <= 0 || mapView.getHeight() <= 0)
            return;

        if (pendingUpdate != null) {
            map.moveCamera(pendingUpdate);
            pendingUpdate = null;
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    /**
     * Animates when the map is ready; otherwise stores the update, which replaces any earlier
     * queued one and is later applied without animation.
     */
    private void updateCamera(CameraUpdate cameraUpdate) {

        if (map == null || mapView.getWidth() <= 0 || mapView.getHeight() <= 0) {

            LOG.info("map not ready yet, setting pending update");
            pendingUpdate = cameraUpdate;

        } else {

            LOG.debug("updating camera, map initialized");
            map.animateCamera(cameraUpdate);
            pendingUpdate = null;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        // Cancels whatever subscriptionManager holds on every pause.
        subscriptionManager.cancelSubscriptions();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        mapView.onSaveInstanceState(state);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Null hides the label; any other text, even an empty string, shows it.
     */
    public void setError(String text) {
        errorView.setText(text);
        errorView.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Uses the system display density, and the cast truncates: at density 2.75, 10 dp gives 27.5
     * and becomes 27 px.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Inverse of dpToPx, also truncating, so a round trip can lose one: 27 px at density 2.75
     * gives 9.8 and becomes 9 dp.
     */
    public static int pxToDp(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Fixes arriving before the map is set are dropped entirely, so the automatic zoom waits for
     * the first fix after the map exists.
     */
    public void setMyLocation(Location location) {

        if (map == null)
            return;

        decorationOverlay.setMyLocation(location);

        myLocation = new LatLng(location.getLatitude(), location.getLongitude());

        // The first fix without a saved camera moves to the user at zoom 16 and starts a region
        // switch at the tracker's position; later fixes only recentre while tracking, outside
        // debug move mode.
        if (needAutoZoom) {
            LOG.info("autozooming!");
            updateCamera(
                    CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()),
                            AUTO_ZOOM_LEVEL));

            Pos myPosition = state.getPositionTracker().getMyPosition();
            startRegionSwitch(myPosition.getX(), myPosition.getY());
            // Cleared so the automatic zoom happens once; it also lets saveState start saving the
            // camera.
            needAutoZoom = false;
        } else if (tracking && !state.getPositionTracker().isDebugMoveMode())
            updateCamera(CameraUpdateFactory.newLatLng(myLocation));
    }

    public void setLocationAvailable(boolean available) {
        decorationOverlay.setLocationAvailable(available);
    }

    /**
     * Does nothing while a server load is running, or within 20 seconds of the last load starting.
     * Otherwise, with an active region, it goes back to the previous region or starts a switch
     * when the position has left the current one.
     */
    private void checkRegionSwitch() {

        long dt = System.currentTimeMillis() - lastRegionSwitch;
        LOG.debug("checkRegionSwitch: %b/%d", inRegionSwitch, dt);

        if (inRegionSwitch)
            return;

        if (dt < SWITCH_WAITING_PERIOD)
            return;

        RegionTracker regionTracker = state.getRegionTracker();

        PositionTracker positionTracker = state.getPositionTracker();
        Pos myPosition = positionTracker.getMyPosition();

        int x = myPosition.getX();
        int y = myPosition.getY();

        // With no active region, position changes never start a switch here.
        if (regionTracker.isActiveRegion()) {

            // it still may be the case that we are inside the regions we just unloaded
            if (lastRegionMaps != null
                    && RegionTracker.isInsideRegionMaps(lastRegionMaps, lastRegionTier, x, y)) {
                // Moving back into the previous region reactivates it without contacting the
                // server, and the saved maps are dropped so this happens once.
                MainActivity.setActiveRegion(mapView.getContext(), lastRegionMaps.getRegion());
                lastRegionMaps = null;
            }

            else {
                // if we have left the region, start automatic region switch and download new
                // region
                if (!regionTracker.isInsideCurrentRegion(x, y)) {
                    LOG.info("not insdie current region: %d,%d, starting region switch",
                            x, y);
                    startRegionSwitch(x, y);

                }
            }
        }
    }

    /**
     * Looks up the smallest cached region containing the point. For example, a cached region of
     * resolution 8192 is switched to at once, while one of 32768, or no region, leads to a server
     * load that is passed the cached region, possibly null. Only the load path sets inRegionSwitch
     * and lastRegionSwitch, so cache-based switches are not throttled.
     */
    private void startRegionSwitch(int x, int y) {
        RegionCache regionCache = state.getRegionCache();
        long coords = Coordinates.packCoords(x, y);
        Region smallestRegion = regionCache.findSmallestRegion(coords);
        LOG.info("startRegionSwitch, smallest region: " + smallestRegion);

        if (smallestRegion != null
                && smallestRegion.getResolution() <= SWITCH_ACCEPTABLE_CACHE_RESOLUTION) {

            LOG.info("acceptable resolution, switching!");

            switchToRegion(smallestRegion);
        }

        else {

            LoadRegionsTask task = LoadRegionsTask.createLoadSmallestTask(new LoadRegionsTask.Listener() {

                @Override
                public void loadRegionsSucceeded(List<Region> regions) {

                    // Results arriving after the fragment is hidden are discarded, but the
                    // in-progress flag is still cleared so later checks can run.
                    if (TrailblazerMapFragment.this.isVisible()) {

                        if (regions.isEmpty()) {

                            LOG.warn("No region found at %d,%d", x, y);

                        } else {
                            // Only the first returned region is used; caching it lets the next
                            // lookup at this point find it without a server call, if its
                            // resolution is within the limit.
                            Region region = regions.get(0);
                            state.getRegionCache().cacheRegions(Collections.singletonList(region));
                            switchToRegion(region);
                        }

                    }
                    inRegionSwitch = false;

                }

                @Override
                public void loadRegionsFailed(String errorMessage) {
                    LOG.warn("could not switch regions automatically: %s", errorMessage);
                    inRegionSwitch = false;
                }

            }, coords, smallestRegion);

            LOG.info("contacting server to locate new region");

            // Both values are set before execute, so a position report arriving meanwhile is
            // rejected by the in-progress check.
            inRegionSwitch = true;
            lastRegionSwitch = System.currentTimeMillis();

            task.execute();
        }
    }

    /**
     * Reads the old tier and maps before activating the new region, because afterwards the tracker
     * would report the new one. They are stored after the setActiveRegion call, so if that call
     * reaches activeRegionChanged synchronously, its reset does not discard them.
     */
    private void switchToRegion(Region region) {
        RegionTracker regionTracker = state.getRegionTracker();
        // save the regions we are still moving around in, in case that
        // reports come late
        int tier = regionTracker.getCurrentTier();
        RegionVisibilityMaps maps = regionTracker.getRegionMaps();

        MainActivity.setActiveRegion(mapView.getContext(), region);
        this.lastRegionMaps = maps;
        this.lastRegionTier = tier;
    }

    /**
     * Takes the pixel at the centre of the map view, converts it to latitude and longitude through
     * the map projection, then to the integer coordinates used by Coordinates; returns null before
     * the map exists.
     */
    public Pos getMapCenter() {
        if (map == null)
            return null;
        int x = mapView.getWidth() / 2;
        int y = mapView.getHeight() / 2;
        LatLng latLng = map.getProjection().fromScreenLocation(new Point(x, y));

        int mapCenterX = Coordinates.lonToX(latLng.longitude);
        int mapCenterY = Coordinates.latToY(latLng.latitude);
        return new Pos(mapCenterX, mapCenterY);
    }

    public Rect getMapExtent() {
        if (map == null)
            return null;

        // TODO: won't this miss spots in the corners of the screen?
        VisibleRegion region = map.getProjection().getVisibleRegion();
        // The horizontal edges come from the far-left and near-right corners of the visible
        // region.
        LatLng topLeft = region.farLeft;

        LatLng bottomRight = region.nearRight;
        int x1 = Coordinates.lonToX(topLeft.longitude);
        int x2 = Coordinates.lonToX(bottomRight.longitude);

        // true modulus in case we have reach -180/180 boundary
        int width = ((x2 - x1) + Coordinates.WORLD_WIDTH) % Coordinates.WORLD_WIDTH;

        // The top comes from the northern edge of the bounds, and the bottom is clamped to
        // WORLD_HEIGHT, so the height never reaches past the bottom of the world.
        int y1 = Coordinates.latToY(region.latLngBounds.northeast.latitude);
        int y2 = Math.min(Coordinates.latToY(region.latLngBounds.southwest.latitude),
                Coordinates.WORLD_HEIGHT);
        int height = y2 - y1;

        return new Rect(x1, y1, width, height);
    }

    /**
     * Turning follow mode on recentres on the last fix and checks right away whether a region
     * switch is due; turning it off only changes the icon.
     */
    private void toggleTracking() {
        tracking = !tracking;
        updateTrackingButton();

        if (tracking) {
            if (myLocation != null) {
                updateCamera(CameraUpdateFactory.newLatLng(myLocation));
                checkRegionSwitch();
            }

        }
    }

    /**
     * Returning true consumes the long click, so the click listener does not also toggle tracking.
     */
    private boolean zoomInToStreetLevel() {
        if (myLocation != null) {
            updateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 18f));
        }
        return true;
    }

    /**
     * Blue icon while following the user, black otherwise.
     */
    private void updateTrackingButton() {
        LOG.info("disableTracking");
        if (tracking) {
            myLocationButton.setImageResource(R.drawable.ic_my_location_blue);
        } else {
            myLocationButton.setImageResource(R.drawable.ic_my_location_black);
        }
    }

    /**
     * Converts the integer position back to latitude and longitude and moves there through
     * updateCamera, so the move is animated or queued.
     */
    private void centerCamera(Pos pos) {

        double targetLat = Coordinates.yToLat(pos.getY());
        double targetLon = Coordinates.xToLon(pos.getX());
        updateCamera(CameraUpdateFactory.newLatLng(new LatLng(targetLat, targetLon)));
    }

    /**
     * Both zoom buttons go through updateCamera, so a press before the map is ready replaces any
     * queued update.
     */
    private void zoomIn() {
        updateCamera(CameraUpdateFactory.zoomIn());
    }

    private void zoomOut() {
        updateCamera(CameraUpdateFactory.zoomOut());
    }

    /**
     * After any region change the previous region's maps no longer apply. Follow mode is switched
     * off when the user's position lies outside the new region, since following would pull the map
     * away from it.
     */
    private void activeRegionChanged() {
        LOG.info("activeRegionChanged");
        // switched to other region, reset tracker
        this.lastRegionMaps = null;

        if (tracking) {
            RegionTracker regionTracker = state.getRegionTracker();
            PositionTracker positionTracker = state.getPositionTracker();
            Pos myPosition = positionTracker.getMyPosition();
            if (myPosition != null
                    && !regionTracker.isInsideCurrentRegion(
                            myPosition.getX(), myPosition.getY())) {
                // disable tracking (weird to move map to old pos):
                tracking = false;
                updateTrackingButton();
            }
        }
    }

    /**
     * Computes the largest whole zoom at which the bounds fit into width by height pixels. For
     * example, the full 360° of longitude in 512 px gives log2(512 / 256 / 1) = 1. The smaller of
     * the latitude and longitude zooms wins, capped at 21 and truncated toward zero.
     */
    public static int getBoundsZoomLevel(LatLng northeast, LatLng southwest, int width,
            int height) {

        double latFraction = (latRad(northeast.latitude) - latRad(southwest.latitude)) / Math.PI;

        double lngDiff = northeast.longitude - southwest.longitude;
        // A negative longitude span means the bounds cross the 180° meridian, so 360 is added
        // before taking the fraction of the world.
        double lngFraction = ((lngDiff < 0) ? (lngDiff + 360) : lngDiff) / 360;

        double latZoom = zoom(height, GLOBE_WIDTH, latFraction);
        double lngZoom = zoom(width, GLOBE_WIDTH, lngFraction);

        return (int) Math.min(Math.min(latZoom, lngZoom), 21d);
    }

    /**
     * Mercator projection of a latitude: ln((1 + sin) / (1 - sin)) / 2, clamped to ±π and halved,
     * so the latitude fraction in getBoundsZoomLevel covers the whole map height as 1. Latitude 0
     * gives 0.
     */
    private static double latRad(double lat) {
        double sin = Math.sin(lat * Math.PI / 180);
        double radX2 = Math.log((1 + sin) / (1 - sin)) / 2;
        return Math.max(Math.min(radX2, Math.PI), -Math.PI) / 2;
    }

    /**
     * Base-2 logarithm of how many times the globe width must double for the fraction to fill dim
     * pixels.
     */
    private static double zoom(double dim, double globeDim, double fraction) {
        return Math.log(dim / globeDim / fraction) / Math.log(2);
    }

    /**
     * Saves the camera position and zoom level
     */
    public void saveState() {

        // Nothing is saved before the map exists or before the first automatic zoom; otherwise the
        // default camera would be stored, and the next launch would skip the automatic zoom.
        if (map == null || needAutoZoom)
            return;

        CameraPosition position = map.getCameraPosition();

        LOG.info("saving zoom settings: %f,%f at %f", position.target.latitude,
                position.target.longitude, position.zoom);

        SharedPreferences.Editor edit = cameraPrefs.edit();
        edit.putFloat(PREF_ZOOM, position.zoom);
        // Raw bits keep the exact double value, and restoreState reverses them with
        // longBitsToDouble.
        edit.putLong(PREF_LATITUDE, Double.doubleToRawLongBits(position.target.latitude));
        edit.putLong(PREF_LONGITUDE, Double.doubleToRawLongBits(position.target.longitude));
        edit.apply();
    }

    /**
     * Restores only when a camera was saved and no automatic zoom is pending. The latitude and
     * longitude keys are written together with the zoom, so their defaults are not used in
     * practice. The update is queued if the map is not ready yet.
     */
    public void restoreState() {

        SharedPreferences prefs = cameraPrefs;

        if (prefs.contains(PREF_ZOOM) && !needAutoZoom) {

            float zoom = prefs.getFloat(PREF_ZOOM, 0);
            double latitude = Double
                    .longBitsToDouble(prefs.getLong(PREF_LATITUDE, 0L));
            double longitude = Double.longBitsToDouble(prefs.getLong(PREF_LONGITUDE, 0L));

            LOG.info("PREF_ZOOM present, not autozooming: %f,%f at %f", latitude, longitude,
                    zoom);

            updateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));
        }
    }

    /**
     * The map must already be set. The snapshot of the map tiles is shown as the overlay's
     * background while run executes, so the rendered view includes the map, and is removed right
     * after.
     */
    public void takeScreenshot(Runnable run) {
        map.snapshot(bitmap -> {
            mapOverlay.setBackground(bitmap);
            run.run();
            mapOverlay.setBackground((Bitmap) null);
        });

    }

}
