package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Stand-in for Google Maps' MapView: shows no tiles, only a plain background coloured by the map
 * type, and turns touches into the map's click, long click and drag (camera move) events.
 */
public class MapView extends FrameLayout {

    private static final int[] MAP_TYPE_COLORS = { 0xFFFFFFFF, 0xFFF2EFE9, 0xFF3B5E3B, 0xFFD9D0B4, 0xFF4B6E4B };

    private final GoogleMap map;

    private float downX;

    private float downY;

    private float lastX;

    private float lastY;

    private boolean dragging;

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        setWillNotDraw(false);
        map = new GoogleMap(this, options);
    }

    void showMapType(int mapType) {
        setBackgroundColor(MAP_TYPE_COLORS[Math.max(0, Math.min(MAP_TYPE_COLORS.length - 1, mapType))]);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    /**
     * This and the other lifecycle methods do nothing here, while Google Maps' MapView needs them
     * forwarded to load and release the map; this stub's map works without them.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onLowMemory() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only one-finger drags, taps and long presses are handled; the pinch zoom, rotation, tilt
        // and fling gestures of Google Maps are absent.
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = lastX = event.getX();
            downY = lastY = event.getY();
            dragging = false;
            return true;
        case MotionEvent.ACTION_MOVE:
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > slop) {
                dragging = true;
                drag(event, GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
            } else if (dragging) {
                drag(event, 0);
            }
            return true;
        case MotionEvent.ACTION_UP:
            if (dragging) {
                drag(event, 0);
                map.cameraIdle();
            } else {
                boolean longClick = event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout();
                map.click(map.getProjection().fromScreenLocation(new Point((int) event.getX(), (int) event.getY())), longClick);
            }
            return true;
        default:
            return true;
        }
    }

    /** Moves the camera so that the map follows the finger. */
    private void drag(MotionEvent event, int reason) {
        Point center = new Point(Math.round(getWidth() / 2f - (event.getX() - lastX)), Math.round(getHeight() / 2f - (event.getY() - lastY)));
        CameraPosition camera = map.getCameraPosition();
        map.moveTo(new CameraPosition(map.getProjection().fromScreenLocation(center), camera.zoom, camera.tilt, camera.bearing), reason);
        lastX = event.getX();
        lastY = event.getY();
    }
}
