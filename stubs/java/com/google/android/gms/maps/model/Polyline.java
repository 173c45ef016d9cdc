/*
 * Stand-in for Polyline of the Google Maps SDK, which needs Google Play services that no machine
 * here has: a line the map keeps and draws until it is removed.
 */
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<Polyline> owner;
    private final View mapView;
    private final List<LatLng> points;
    private final int color;
    private final float width;

    /** Stand-in plumbing (not in the SDK): GoogleMap.addPolyline makes the line and keeps it in owner. */
    public Polyline(PolylineOptions options, List<Polyline> owner, View mapView) {
        this.owner = owner;
        this.mapView = mapView;
        this.points = new ArrayList<>(options.points);
        this.color = options.color;
        this.width = options.width;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public void remove() {
        owner.remove(this);
        mapView.invalidate();
    }
}
