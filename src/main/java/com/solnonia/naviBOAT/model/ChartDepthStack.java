/*
 * Pairs a Float depth with a latitude and longitude. The constructor sets all three values, and
 * the class then offers getters only.
 */
package com.solnonia.naviBOAT.model;

public class ChartDepthStack {
    Float depth;
    Double latitude;
    Double longitude;

    public ChartDepthStack(Float depth, Double latitude, Double longitude) {
        this.depth = depth;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Float getDepth() {
        return depth;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }
}
