/*
 * A singleton that forwards waypoint calls to WaypointDao. Its LiveData reads return active points
 * only. trash only hides a point, while remove deletes it.
 */
package com.solnonia.naviBOAT.database;

import androidx.lifecycle.LiveData;

import com.solnonia.naviBOAT.model.Waypoint;

import java.util.List;

/**
 * Waypoint access for the view models. Writes run at once on the calling thread, so a query
 * right after sees them.
 */
public class WaypointRepository {

    private static WaypointRepository instance;

    private final WaypointDao waypointDao;

    private WaypointRepository(WaypointDao waypointDao) {
        this.waypointDao = waypointDao;
    }

    /**
     * Only the first DAO passed is kept; later arguments are ignored.
     */
    public static synchronized WaypointRepository getInstance(WaypointDao waypointDao) {
        if (instance == null) {
            instance = new WaypointRepository(waypointDao);
        }
        return instance;
    }

    public LiveData<Waypoint> getWaypoint(long id) {
        return waypointDao.getWaypoint(id);
    }

    /**
     * Active points of one group. getAllWaypoints gives the active points of every group.
     */
    public LiveData<List<Waypoint>> getWaypoints(int groupId) {
        return waypointDao.getActiveWaypointsByGroup(groupId);
    }

    public LiveData<List<Waypoint>> getAllWaypoints() {
        return waypointDao.getActiveWaypoints();
    }

    public void insert(Waypoint waypoint) {
        waypointDao.insert(waypoint);
    }

    public void update(Waypoint waypoint) {
        waypointDao.update(waypoint);
    }

    /**
     * Sets active to 0; the row stays and can be restored.
     */
    public void trash(int id) {
        waypointDao.waypointTrash(id);
    }

    public void remove(int id) {
        waypointDao.removeWaypoint(id);
    }
}
