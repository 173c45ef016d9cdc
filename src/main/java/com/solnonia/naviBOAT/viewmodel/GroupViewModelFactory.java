/*
 * Lets ViewModelProvider build a GroupViewModel that shares the GroupRepository given to this
 * factory.
 */
package com.solnonia.naviBOAT.viewmodel;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.solnonia.naviBOAT.database.GroupRepository;

public class GroupViewModelFactory implements ViewModelProvider.Factory {

    private final GroupRepository repository;

    public GroupViewModelFactory(GroupRepository repository) {
        this.repository = repository;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // modelClass is ignored. A request for any other class still gets a GroupViewModel and
        // fails with a ClassCastException where the result is used.
        return (T) new GroupViewModel(repository);
    }
}
