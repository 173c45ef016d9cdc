/*
 * Stand-in for Circle of the Google Maps SDK, which needs Google Play services that no machine here
 * has: a circle the map keeps and draws until it is removed.
 */
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

public final class Circle {

    private final List<Circle> owner;
    private final View mapView;
    private final LatLng center;
    private final double radius;
    private final int strokeColor, fillColor;
    private final float strokeWidth;

    /** Stand-in plumbing (not in the SDK): GoogleMap.addCircle makes the circle and keeps it in owner. */
    public Circle(CircleOptions options, List<Circle> owner, View mapView) {
        this.owner = owner;
        this.mapView = mapView;
        this.center = options.center;
        this.radius = options.radius;
        this.strokeColor = options.strokeColor;
        this.fillColor = options.fillColor;
        this.strokeWidth = options.strokeWidth;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void remove() {
        owner.remove(this);
        mapView.invalidate();
    }
}
