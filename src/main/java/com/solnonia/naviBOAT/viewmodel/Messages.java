package com.solnonia.naviBOAT.viewmodel;

import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

/**
 * Hands a device message to its LiveData. On the main thread the value is set at once, so
 * messages that follow each other quickly (file chunks) all reach the observers. Any other thread
 * (the demo loop) posts it to the main thread.
 */
final class Messages {

    private Messages() {
    }

    static <T> void send(MutableLiveData<T> data, T value) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            data.setValue(value);
        } else {
            data.postValue(value);
        }
    }
}
