package com.solnonia.naviBOAT.model;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A group of waypoints. Group 0 ("Wszystkie") holds every point without another group. Active is
 * 1, or 0 for a group moved to the trash.
 */
@Entity(tableName = "point_groups")
public class Group {

    @PrimaryKey
    private int id;
    private String name;
    private int active = 1;

    public Group(String name) {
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

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    /**
     * The group spinner of AddPointActivity shows this text.
     */
    @Override
    public String toString() {
        return name;
    }
}
