package com.solnonia.naviBOAT.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * A file transfer from the device: the [FILE-HEAD] line and then each data chunk.
 */
public class SettingsAdvancedViewModel extends ViewModel {

    private volatile MutableLiveData<String> fileHead = new MutableLiveData<>();
    private volatile MutableLiveData<byte[]> fileData = new MutableLiveData<>();

    public LiveData<String> getFileHead() {
        return fileHead;
    }

    public LiveData<byte[]> getFileData() {
        return fileData;
    }

    public void setFileHead(String head) {
        Messages.send(fileHead, head);
    }

    public void setFileData(byte[] data) {
        Messages.send(fileData, data);
    }

    /**
     * Drops the transfer: fresh LiveData objects hold no value to replay, and observers of the old
     * ones get nothing more. Callers observe again after this.
     */
    public void cleanData() {
        fileHead = new MutableLiveData<>();
        fileData = new MutableLiveData<>();
    }
}
