/*
 * Lets ViewModelProvider build a WaypointViewModel backed by the WaypointRepository given to this
 * factory.
 */
package com.solnonia.naviBOAT.viewmodel;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.solnonia.naviBOAT.database.WaypointRepository;

public class WaypointViewModelFactory implements ViewModelProvider.Factory {

    private final WaypointRepository repository;

    public WaypointViewModelFactory(WaypointRepository repository) {
        this.repository = repository;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // modelClass is not checked. Asking for any other ViewModel type returns a
        // WaypointViewModel, and the caller's use of it fails with a ClassCastException.
        return (T) new WaypointViewModel(repository);
    }
}
