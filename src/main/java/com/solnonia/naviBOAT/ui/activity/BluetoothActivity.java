/*
 * Runs a BLE scan only while the screen is in front: onResume starts it and onPause stops it, and
 * a permission answer or popping the firmware-update fragment tries again. Scan results from the
 * callback fill two parallel lists and the list adapter in step, so a tapped row's position picks
 * both the device and the name that decides where it goes. The scanning flag guards startScan and
 * stopScan so repeated calls neither register the callback twice nor stop a scan that is not
 * running.
 */
package com.solnonia.naviBOAT.ui.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.solnonia.naviBOAT.R;
import com.solnonia.naviBOAT.ui.fragment.DfuFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for BLE devices and lists the named ones. The chosen device's address is stored in
 * BLEPreferences "device", which MainActivity connects to, and MainActivity is brought up (an
 * existing one is reused). A device advertising "naviBOAT_DFU" is in firmware-update mode: it
 * opens DfuFragment (argument DFU_DEVICE_ADDRESS) over the list instead.
 */
public class BluetoothActivity extends BaseActivity {

    /**
     * Compared with equals, case-sensitive, against the name stored for the tapped row.
     */
    private static final String DFU_DEVICE_NAME = "naviBOAT_DFU";

    /**
     * Index-aligned with deviceNames and the adapter rows; addDevice is the only place that grows
     * all three, and it grows them together, so one position addresses the same device in each.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private final List<String> deviceNames = new ArrayList<>();
    private ArrayAdapter<String> listAdapter;
    private TextView txtStatus;
    private View layoutDevices;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * True only between a started scan and stopScan; startScan returns early while it is set.
     */
    private boolean scanning = false;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            addDevice(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Each batched result goes through the same name and duplicate checks as a single one.
            for (ScanResult result : results) {
                addDevice(result);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth);
        txtStatus = findViewById(R.id.txt_bluetooth_status);
        layoutDevices = findViewById(R.id.layout_bluetooth_devices);
        // Starts empty; rows come only from addDevice, each as "name\naddress".
        listAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView listDevices = findViewById(R.id.list_bluetooth_devices);
        listDevices.setAdapter(listAdapter);
        listDevices.setOnItemClickListener((parent, view, position, id) -> chooseDevice(position));

        // The list shows again, and the scan restarts, when DfuFragment is left with back.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            // A count of 0 means DfuFragment was popped, so the hidden list is shown again and
            // scanning resumes.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                layoutDevices.setVisibility(View.VISIBLE);
                startScan();
            } else {
                layoutDevices.setVisibility(View.GONE);
            }
        });

        // Null on hardware without Bluetooth; startScan checks for that and shows the disabled
        // warning instead of scanning.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        String[] missing = missingPermissions();
        // No scan starts here while permissions are missing; startScan re-checks them itself, so
        // onResume does nothing until they are granted.
        if (missing.length > 0) {
            txtStatus.setText(R.string.act_bluetooth_permissions);
            ActivityCompat.requestPermissions(this, missing, 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startScan();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopScan();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Called whatever was granted; startScan's own permission check decides whether a scan
        // actually starts, so a denial only leaves the permission message showing.
        startScan();
    }

    /**
     * The permissions MainActivity asks for BLE: scan and connect on Android 12+, and location.
     */
    private String[] missingPermissions() {
        List<String> needed = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            needed.add(Manifest.permission.BLUETOOTH_SCAN);
            needed.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        needed.add(Manifest.permission.ACCESS_FINE_LOCATION);
        needed.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        List<String> missing = new ArrayList<>();
        for (String permission : needed) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // An empty array means every needed permission is granted.
        return missing.toArray(new String[0]);
    }

    private void startScan() {
        // The permission check comes before touching the adapter, so a null adapter reaches the
        // warning only once permissions are granted.
        if (scanning || missingPermissions().length > 0) {
            return;
        }
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            txtStatus.setText(R.string.status_warning_ble_disabled);
            return;
        }
        txtStatus.setText(R.string.act_bluetooth_scanning);
        // Uses no filter and default settings, so every advertiser is reported; addDevice drops
        // the ones with no name.
        bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
        scanning = true;
    }

    private void stopScan() {
        if (scanning) {
            // The flag is cleared even when Bluetooth has been switched off, so a later startScan
            // can begin a fresh scan.
            scanning = false;
            if (bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            }
        }
    }

    /**
     * Adds each named device once; the advertised name is preferred to the cached one.
     */
    private void addDevice(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        // getScanRecord can be null, so the cached device name is the fallback.
        String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
        if (name == null) {
            name = device.getName();
        }
        // BluetoothDevice equality compares addresses, so repeated advertisements from one device
        // add a single row.
        if (name == null || devices.contains(device)) {
            return;
        }
        devices.add(device);
        deviceNames.add(name);
        listAdapter.add(name + "\n" + device.getAddress());
    }

    private void chooseDevice(int position) {
        // Stopped before either route; if DfuFragment is later popped, the back-stack listener
        // restarts the scan.
        stopScan();
        String address = devices.get(position).getAddress();
        // Only an exact "naviBOAT_DFU" opens firmware update; any other name is stored as the
        // device to connect to.
        if (DFU_DEVICE_NAME.equals(deviceNames.get(position))) {
            Bundle args = new Bundle();
            args.putString("DFU_DEVICE_ADDRESS", address);
            DfuFragment dfuFragment = new DfuFragment();
            dfuFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.layout_bluetooth_fragment, dfuFragment, "DFU_FRAGMENT")
                    .addToBackStack("DFU_FRAGMENT")
                    .commit();
            return;
        }
        // apply updates the in-memory preferences at once, so MainActivity reading "device" right
        // afterwards sees the new address.
        getSharedPreferences("BLEPreferences", MODE_PRIVATE).edit().putString("device", address).apply();
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("DEVICE_EXIST", true);
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity, which gets this intent in
        // onNewIntent instead of being recreated.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
