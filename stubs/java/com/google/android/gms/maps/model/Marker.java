/*
 * Stand-in for Marker of the Google Maps SDK, which needs Google Play services that no machine here
 * has: a marker the map keeps and draws until it is removed.
 */
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

public final class Marker {

    private static int nextId;

    private final String id = "m" + nextId++;
    private final List<Marker> owner;
    private final View mapView;
    private final LatLng position;
    private final BitmapDescriptor icon;
    private final float anchorU, anchorV, zIndex;
    private String title;
    private final String snippet;
    private float rotation;
    private boolean visible = true;
    private Object tag;

    /** Stand-in plumbing (not in the SDK): GoogleMap.addMarker makes the marker and keeps it in owner. */
    public Marker(MarkerOptions options, List<Marker> owner, View mapView) {
        this.owner = owner;
        this.mapView = mapView;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        this.zIndex = options.zIndex;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
        mapView.invalidate();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        mapView.invalidate();
    }

    public float getZIndex() {
        return zIndex;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void remove() {
        owner.remove(this);
        mapView.invalidate();
    }

    /** Stand-in plumbing (not in the SDK): the image the stand-in map draws. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    /** Stand-in plumbing (not in the SDK): the point of the image that stands on the position. */
    public float getAnchorU() {
        return anchorU;
    }

    /** Stand-in plumbing (not in the SDK): the point of the image that stands on the position. */
    public float getAnchorV() {
        return anchorV;
    }
}
