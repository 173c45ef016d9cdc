package com.solnonia.naviBOAT.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.solnonia.naviBOAT.database.GroupRepository;
import com.solnonia.naviBOAT.model.Group;

import java.util.List;

/**
 * The list holds groups not in the trash, group 0 first. Insert replaces a group with the same
 * id; delete moves a group to the trash.
 */
public class GroupViewModel extends ViewModel {

    private final GroupRepository repository;

    public GroupViewModel(GroupRepository repository) {
        this.repository = repository;
    }

    public LiveData<List<Group>> getAllGroups() {
        return repository.getAllGroups();
    }

    public void insert(Group group) {
        repository.insert(group);
    }

    public void delete(Group group) {
        repository.trash(group.getId());
    }
}
