package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Stand-in for Google Maps' Projection: Web Mercator onto a world of 256 * 2^zoom pixels whose
 * point under the camera target lies in the middle of the map view.
 */
public final class Projection {

    private final double worldSize;

    private final double centerX;

    private final double centerY;

    private final int width;

    private final int height;

    /**
     * Tilt and bearing are ignored here, so points map as if the camera looked straight down
     * facing north, unlike Google Maps, whose projection follows both.
     */
    Projection(CameraPosition camera, int width, int height) {
        this.worldSize = 256.0 * Math.pow(2.0, camera.zoom);
        this.centerX = worldX(camera.target.longitude);
        this.centerY = worldY(camera.target.latitude);
        this.width = width;
        this.height = height;
    }

    private double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * worldSize;
    }

    private double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - centerX;
        // the nearest copy of the wrapping world
        dx -= Math.rint(dx / worldSize) * worldSize;
        return new Point((int) Math.round(width / 2.0 + dx), (int) Math.round(height / 2.0 + worldY(location.latitude) - centerY));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = centerX + point.x - width / 2.0;
        double y = centerY + point.y - height / 2.0;
        double longitude = x / worldSize * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize))));
        return new LatLng(latitude, longitude);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight,
                new LatLngBounds(new LatLng(nearLeft.latitude, farLeft.longitude), new LatLng(farRight.latitude, nearRight.longitude)));
    }
}
