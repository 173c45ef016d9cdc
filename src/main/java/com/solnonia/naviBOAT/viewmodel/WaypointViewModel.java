package com.solnonia.naviBOAT.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.solnonia.naviBOAT.database.WaypointRepository;
import com.solnonia.naviBOAT.model.Waypoint;

import java.util.List;

/**
 * Insert and update replace a stored point with the same id. Delete moves a point to the trash,
 * remove erases it. The lists hold points not in the trash.
 */
public class WaypointViewModel extends ViewModel {

    private static final int HOME_WAYPOINT_ID = 1;

    private final WaypointRepository repository;

    public WaypointViewModel(WaypointRepository repository) {
        this.repository = repository;
    }

    public LiveData<Waypoint> getWaypoint(long id) {
        return repository.getWaypoint(id);
    }

    public LiveData<List<Waypoint>> getWaypoints(int groupId) {
        return repository.getWaypoints(groupId);
    }

    public LiveData<List<Waypoint>> getAllWaypoints() {
        return repository.getAllWaypoints();
    }

    /**
     * Null while no home point is stored.
     */
    public LiveData<Waypoint> getHomeWaypoint() {
        return repository.getWaypoint(HOME_WAYPOINT_ID);
    }

    public void insert(Waypoint waypoint) {
        repository.insert(waypoint);
    }

    public void update(Waypoint waypoint) {
        repository.update(waypoint);
    }

    public void delete(Waypoint waypoint) {
        repository.trash(waypoint.getId());
    }

    public void remove(Waypoint waypoint) {
        repository.remove(waypoint.getId());
    }

    public void remove(int id) {
        repository.remove(id);
    }
}
