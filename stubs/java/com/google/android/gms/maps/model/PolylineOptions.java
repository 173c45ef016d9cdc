/*
 * Stand-in for PolylineOptions of the Google Maps SDK, which needs Google Play services that no
 * machine here has: the points, colour and width of a new line.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PolylineOptions {

    final List<LatLng> points = new ArrayList<>();
    int color = 0xff000000;
    float width = 10f;

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolylineOptions add(LatLng... points) {
        this.points.addAll(Arrays.asList(points));
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    /** No caller listens for line clicks, so a line's clickability changes nothing here. */
    public PolylineOptions clickable(boolean clickable) {
        return this;
    }
}
