package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;

/**
 * Stand-in for Google Maps' GoogleMap: keeps the camera, the map type, the UI settings and the
 * listeners of the MapView that shows it; camera updates take effect at once.
 */
public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;

    public static final int MAP_TYPE_NORMAL = 1;

    public static final int MAP_TYPE_SATELLITE = 2;

    public static final int MAP_TYPE_TERRAIN = 3;

    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private static final float MIN_ZOOM = 2f;

    private static final float MAX_ZOOM = 21f;

    private final MapView view;

    private final UiSettings uiSettings = new UiSettings();

    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);

    private int mapType;

    private MapStyleOptions style;

    private OnCameraMoveStartedListener moveStartedListener;

    private OnCameraMoveListener moveListener;

    private OnCameraIdleListener idleListener;

    private OnMapClickListener clickListener;

    private OnMapLongClickListener longClickListener;

    GoogleMap(MapView view, GoogleMapOptions options) {
        this.view = view;
        uiSettings.setRotateGesturesEnabled(options.getRotateGesturesEnabled());
        setMapType(options.getMapType());
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
        view.showMapType(mapType);
    }

    public int getMapType() {
        return mapType;
    }

    /**
     * The style is only stored and always reported as applied. Google Maps parses it, restyles the
     * map, and returns false when the style JSON cannot be parsed.
     */
    public boolean setMapStyle(MapStyleOptions style) {
        this.style = style;
        return true;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public void moveCamera(CameraUpdate update) {
        moveTo(update.change.apply(camera), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        cameraIdle();
    }

    /**
     * Jumps at once through moveCamera with no animation, unlike Google Maps, which animates the
     * camera over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** Moves the camera; the move ends with cameraIdle. */
    void moveTo(CameraPosition position, int reason) {
        if (moveStartedListener != null && reason != 0) {
            moveStartedListener.onCameraMoveStarted(reason);
        }
        camera = new CameraPosition(position.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom)), position.tilt,
                position.bearing);
        if (moveListener != null) {
            moveListener.onCameraMove();
        }
        view.invalidate();
    }

    void cameraIdle() {
        if (idleListener != null) {
            idleListener.onCameraIdle();
        }
    }

    void click(LatLng point, boolean longClick) {
        if (longClick && longClickListener != null) {
            longClickListener.onMapLongClick(point);
        } else if (!longClick && clickListener != null) {
            clickListener.onMapClick(point);
        }
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        moveStartedListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        moveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    /** Hands the callback a picture of the map view. */
    public void snapshot(SnapshotReadyCallback callback) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        callback.onSnapshotReady(bitmap);
    }
}
