package com.solnonia.naviBOAT.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * The ';' sections of the last pong, or {"none"} once the receiver is lost. Shared by
 * MainActivity and its fragments. Posted, so the screens read it after MainActivity's receive()
 * has stored the boat's position from the same pong; only the newest pong matters.
 */
public class PongViewModel extends ViewModel {

    private final MutableLiveData<String[]> pongSections = new MutableLiveData<>();

    public LiveData<String[]> getPongSections() {
        return pongSections;
    }

    public void setPongSections(String[] sections) {
        pongSections.postValue(sections);
    }
}
