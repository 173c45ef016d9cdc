/*
 * Starts a low-latency Bluetooth LE scan as soon as it is constructed, with a single filter that
 * matches the advertised device name "naviBOAT_DFU". Each matching result prints its device name
 * to standard output. Batch results are ignored, and a failure is passed only to the base
 * callback.
 */
package com.solnonia.naviBOAT.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.solnonia.naviBOAT.ui.fragment.SettingsFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DFUDevices {

    private BluetoothAdapter bluetoothAdapter;

    /**
     * Copies of the TX and RX service UUIDs from Constants.
     */
    private final static UUID dfuTxCBUUID = Constants.BLE_DFU_TX_SERVICE;
    private final static UUID dfuRxCBUUID = Constants.BLE_DFU_RX_SERVICE;

    public DFUDevices(SettingsFragment.DeviceType deviceType) {

        ScanFilter scanFilter = new ScanFilter.Builder()
                .setDeviceName("naviBOAT_DFU")
                .build();

        // Uses the system default adapter; the scan runs through that adapter's LE scanner.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

        ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        List<ScanFilter> filterList = new ArrayList<ScanFilter>();
        filterList.add(scanFilter);

        // The callback exists only in this local variable, and BluetoothLeScanner.stopScan needs
        // this same instance to end the scan.
        android.bluetooth.le.ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                System.out.println(result.getDevice().getName());
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {

            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
            }
        };

        // The scan is started from inside the constructor, so it begins as soon as the object is
        // created.
        bluetoothLeScanner.startScan(filterList, scanSettings, scanCallback);
    }
}
