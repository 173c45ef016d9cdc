package com.solnonia.naviBOAT.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * The last [INFO-CTRL] message, the state of the boat's switches.
 */
public class CtrlViewModel extends ViewModel {

    private final MutableLiveData<String> ctrlSections = new MutableLiveData<>();

    public LiveData<String> getCtrlSections() {
        return ctrlSections;
    }

    public void setCtrlSections(String sections) {
        Messages.send(ctrlSections, sections);
    }
}
