/*
 * Stand-in for the Mapbox Maps SDK (com.mapbox.maps), a native map renderer that no registry
 * serves; it draws nothing and lets the app's map code run:
 * where the camera of a MapboxMap is (pitch is not kept: the stand-in projects top-down).
 */
package com.mapbox.maps;

import com.mapbox.geojson.Point;

public class CameraState {

    private final Point center;
    private final double zoom;
    private final double bearing;

    CameraState(Point center, double zoom, double bearing) {
        this.center = center;
        this.zoom = zoom;
        this.bearing = bearing;
    }

    public Point getCenter() {
        return center;
    }

    public double getZoom() {
        return zoom;
    }

    public double getBearing() {
        return bearing;
    }
}
