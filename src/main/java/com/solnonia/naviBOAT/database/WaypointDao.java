/*
 * Room queries on the waypoints table. Screens read LiveData, and direct calls read plain values.
 * Trash sets active to 0 and restore sets it back to 1. The delete queries remove rows for good.
 */
package com.solnonia.naviBOAT.database;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.solnonia.naviBOAT.model.Waypoint;

import java.util.List;

/**
 * Waypoints with active 0 are in the trash. The plain lists include them; the LiveData lists
 * hold active points only.
 */
@Dao
public interface WaypointDao {

    /**
     * REPLACE makes inserting an existing id overwrite that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Waypoint waypoint);

    /**
     * Matches by primary key. An id that is not stored changes nothing.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    void update(Waypoint waypoint);

    /**
     * The LiveData emits null while no row has this id.
     */
    @Query("SELECT * FROM waypoints WHERE id = :id")
    LiveData<Waypoint> getWaypoint(long id);

    @Query("SELECT * FROM waypoints WHERE active = 1")
    LiveData<List<Waypoint>> getActiveWaypoints();

    @Query("SELECT * FROM waypoints WHERE active = 1 AND groupId = :groupId")
    LiveData<List<Waypoint>> getActiveWaypointsByGroup(int groupId);

    @Query("SELECT * FROM waypoints")
    List<Waypoint> getAllWaypoints();

    @Query("SELECT * FROM waypoints WHERE groupId = :groupId")
    List<Waypoint> getAllWaypointsByGroup(int groupId);

    @Query("SELECT * FROM waypoints WHERE active = 0")
    List<Waypoint> getAllTrashedWaypoints();

    @Query("SELECT EXISTS(SELECT 1 FROM waypoints WHERE id = :id)")
    boolean isWaypointExists(int id);

    @Query("SELECT EXISTS(SELECT 1 FROM waypoints WHERE id = :id AND active = 0)")
    boolean isWaypointTrashed(int id);

    @Query("SELECT details FROM waypoints WHERE id = :id")
    String getWaypointDetail(long id);

    /**
     * These queries return boxed types, which give null when no row has the id.
     */
    @Query("SELECT iconId FROM waypoints WHERE id = :id")
    Integer getIconIdFromWaypoint(int id);

    @Query("SELECT latitude FROM waypoints WHERE id = :id")
    Double getWaypointLatitude(int id);

    @Query("SELECT longitude FROM waypoints WHERE id = :id")
    Double getWaypointLongitude(int id);

    @Query("UPDATE waypoints SET active = 0 WHERE id = :id")
    void waypointTrash(int id);

    @Query("UPDATE waypoints SET active = 1 WHERE id = :id")
    void waypointRestore(int id);

    @Query("DELETE FROM waypoints WHERE id = :id")
    void removeWaypoint(int id);

    /**
     * Empties the trash by deleting every row with active 0.
     */
    @Query("DELETE FROM waypoints WHERE active = 0")
    void deleteAllNotActiveWaypoints();

    @Query("UPDATE waypoints SET groupId = :groupId WHERE id = :id")
    void changeWaypointGroup(int id, int groupId);

    /**
     * Moves every point from groupId to newGroupId in one statement. Points are matched by their
     * group, not by their id.
     */
    @Query("UPDATE waypoints SET groupId = :newGroupId WHERE groupId = :groupId")
    void changeWaypointsGroup(int groupId, long newGroupId);
}
