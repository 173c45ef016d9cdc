/*
 * Room entity of the waypoints table, one row per navipoint. Each field maps to the column of the
 * same name, and addDate goes through the database's type converters.
 */
package com.solnonia.naviBOAT.model;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

/**
 * A stored navipoint. Id 1 is the home point, group 0 is the all-points group, and active false
 * means the point is in the trash. The group and icon may be null.
 */
@Entity(tableName = "waypoints")
public class Waypoint {

    @PrimaryKey
    private int id;
    private String name;
    /**
     * Boxed so the column can hold null.
     */
    private Integer groupId;
    private double latitude;
    private double longitude;
    private String details;
    private Integer iconId;
    /**
     * Set when the object is created. For a point loaded from the database, Room replaces it with
     * the stored value through setAddDate.
     */
    private Date addDate = new Date();
    /**
     * Stored as an integer 1 or 0, which is what the DAO's active = 1 and active = 0 filters
     * match.
     */
    private boolean active = true;

    /**
     * Room builds rows through this constructor and fills the other fields through their setters.
     */
    public Waypoint(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getGroupId() {
        return groupId;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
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

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public Integer getIconId() {
        return iconId;
    }

    public void setIconId(Integer iconId) {
        this.iconId = iconId;
    }

    public Date getAddDate() {
        return addDate;
    }

    public void setAddDate(Date addDate) {
        this.addDate = addDate;
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
