/*
 * Room queries on point_groups. Trashing only sets active to 0, while cleanGroupById deletes the
 * row for good.
 */
package com.solnonia.naviBOAT.database;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.solnonia.naviBOAT.model.Group;

import java.util.List;

/**
 * Groups with active 0 are in the trash and stay stored, so a sync keeps them trashed. The lists
 * put group 0 first.
 */
@Dao
public interface GroupDao {

    /**
     * REPLACE overwrites any group with the same id. A new Group has active 1, so this can bring a
     * trashed group back.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Group group);

    /**
     * id != 0 is 0 only for group 0, so group 0 sorts first and the rest follow by id. For
     * example, ids 3, 0, 1 come out as 0, 1, 3.
     */
    @Query("SELECT * FROM point_groups WHERE active = 1 ORDER BY id != 0, id")
    LiveData<List<Group>> getAllGroups();

    @Query("SELECT * FROM point_groups ORDER BY id != 0, id")
    List<Group> getAllGroupsList();

    @Query("SELECT * FROM point_groups WHERE active = 1 ORDER BY id != 0, id")
    List<Group> getAllActiveGroupsList();

    @Query("SELECT EXISTS(SELECT 1 FROM point_groups WHERE id = :id)")
    boolean isGroupExists(int id);

    @Query("SELECT EXISTS(SELECT 1 FROM point_groups WHERE id = :id AND active = 0)")
    boolean isGroupTrashed(int id);

    @Query("UPDATE point_groups SET active = 0 WHERE id = :id")
    void groupTrash(int id);

    @Query("DELETE FROM point_groups WHERE id = :id")
    void cleanGroupById(int id);
}
