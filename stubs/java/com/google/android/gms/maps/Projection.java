/*
 * Stand-in for Projection of the Google Maps SDK, which needs Google Play services that no machine
 * here has: turns points on the earth into pixels of the map's view and back, in the Web Mercator
 * projection with 256 dp tiles. The stand-in map is always drawn north up and untilted.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private static final double EARTH_RADIUS = 6371009;

    private final double worldSize;
    private final double centerX, centerY;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.worldSize = 256 * density * Math.pow(2, camera.zoom);
        this.centerX = x(camera.target.longitude);
        this.centerY = y(camera.target.latitude);
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(width / 2.0 + (x(location.longitude) - centerX) * worldSize),
                (int) Math.round(height / 2.0 + (y(location.latitude) - centerY) * worldSize));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = centerX + (point.x - width / 2.0) / worldSize;
        double y = centerY + (point.y - height / 2.0) / worldSize;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    float metresToPixels(double metres, double latitude) {
        return (float) (metres * worldSize / (2 * Math.PI * EARTH_RADIUS * Math.cos(Math.toRadians(latitude))));
    }

    private static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double y(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
