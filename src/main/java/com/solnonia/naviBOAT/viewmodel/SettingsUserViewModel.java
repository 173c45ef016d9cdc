package com.solnonia.naviBOAT.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * The last [CONFIG] message, the user settings stored on the device.
 */
public class SettingsUserViewModel extends ViewModel {

    private final MutableLiveData<String> settingsUser = new MutableLiveData<>();

    public LiveData<String> getSettingsUser() {
        return settingsUser;
    }

    public void setSettingsUser(String settings) {
        Messages.send(settingsUser, settings);
    }
}
