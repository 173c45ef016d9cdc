/*
 * Mutable record for one point: its position, name, int distance, int flapsOpen, running and
 * reached flags, owner id, an int mode and two enums. Only the id is required at construction.
 * typePoint starts as NORMAL and typeTarget as TO, while every other field starts at its Java
 * default of 0, false or null. Every setter stores its argument without checks.
 */
package com.solnonia.naviBOAT.model;

public class PlaneItem {

    /**
     * Stored as an int, so callers must round or truncate fractional distances before calling
     * setDistance.
     */
    private int distance;
    private int flapsOpen;
    /**
     * The initializer 0 is always replaced by the constructor argument.
     */
    private long id = 0;
    private boolean isRunning;
    private double latitude;
    private double longitude;
    private String name;
    private boolean pointReached;
    /**
     * Stays NORMAL until setTypePoint is called; the setter also accepts null.
     */
    private TypePoint typePoint = TypePoint.NORMAL;
    private TypeTarget typeTarget = TypeTarget.TO;
    private int typeMode;
    private long ownerId;

    public PlaneItem(long id) {
        this.id = id;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public int getTypeMode() {
        return typeMode;
    }

    public TypePoint getTypePoint() {
        return typePoint;
    }

    public TypeTarget getTypeTarget() {
        return typeTarget;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int dist) {
        distance = dist;
    }

    public int getFlapsOpen() {
        return flapsOpen;
    }

    public void setFlapsOpen(int flapsOpen) {
        this.flapsOpen = flapsOpen;
    }

    public long getId() {
        return id;
    }

    /**
     * setId can overwrite the constructor's id at any time, so the id stays stable only if callers
     * leave it alone.
     */
    public void setId(long id) {
        this.id = id;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void setRunning(boolean running) {
        isRunning = running;
    }

    public boolean isPointReached() {
        return pointReached;
    }

    public void setPointReached(boolean pointReached) {
        this.pointReached = pointReached;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    public void setTypeMode(int typeMode) {
        this.typeMode = typeMode;
    }

    public void setTypePoint(TypePoint typePoint) {
        this.typePoint = typePoint;
    }

    public void setTypeTarget(TypeTarget typeTarget) {
        this.typeTarget = typeTarget;
    }

    public enum TypePoint {NORMAL, INTER, TEMP}

    public enum TypeTarget {TO, FROM}

}
