/*
 * Holds the newest telemetry line for observers, which are the screens.
 */
package com.solnonia.naviBOAT.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * The last telemetry message ([CTRL_BATTERY], [INFO-TASK-ACK]) from the device.
 */
public class TelemetryViewModel extends ViewModel {

    /**
     * Keeps only the latest message, and an observer that attaches later receives that last value.
     */
    private final MutableLiveData<String> msg = new MutableLiveData<>();

    public LiveData<String> getMsg() {
        return msg;
    }

    public void setMsg(String message) {
        // Goes through Messages.send, so a message sent from the main thread reaches observers at
        // once.
        Messages.send(msg, message);
    }
}
