/*
 * A singleton that passes group reads and writes straight to GroupDao.
 */
package com.solnonia.naviBOAT.database;

import androidx.lifecycle.LiveData;

import com.solnonia.naviBOAT.model.Group;

import java.util.List;

/**
 * Group access for the view models. Writes run at once on the calling thread.
 */
public class GroupRepository {

    private static GroupRepository instance;

    private final GroupDao groupDao;

    private GroupRepository(GroupDao groupDao) {
        this.groupDao = groupDao;
    }

    /**
     * The first call fixes the DAO; later calls return the same instance and ignore their
     * argument.
     */
    public static synchronized GroupRepository getInstance(GroupDao groupDao) {
        if (instance == null) {
            instance = new GroupRepository(groupDao);
        }
        return instance;
    }

    public LiveData<List<Group>> getAllGroups() {
        return groupDao.getAllGroups();
    }

    public void insert(Group group) {
        groupDao.insert(group);
    }

    /**
     * Only marks the group as trashed; its waypoints keep their groupId.
     */
    public void trash(int id) {
        groupDao.groupTrash(id);
    }
}
