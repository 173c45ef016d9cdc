/*
 * Runs one GATT connection for SerialService. connect starts it, and GATT callbacks on Bluetooth
 * threads drive each setup step to the next. onDescriptorWrite is where ctrlChar and teleChar get
 * filled and the service learns of the connection. Data writes and the CCCD write share the writes
 * queue under its lock. The service field is the switch for reporting: fail and disconnect set it
 * to null, and after that no callback reaches the service.
 */
package com.solnonia.naviBOAT.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.UUID;

/**
 * BLE GATT link to the transmitter. After connecting it raises the MTU, discovers the serial
 * service and enables notifications on its read characteristic by writing the CCCD; only then is
 * the link reported as connected. Writes go out one at a time, the next one after the previous
 * write's callback.
 *
 * Frames: control frames (joystick "x,y") go to CHAR_CTRL as they are; telemetry frames go to
 * CHAR_TELE as one channel byte (1 telemetry, 2 DFU request, 3 PIN) followed by the text.
 * Notifications from CHAR_READ carry a length byte and the payload and are passed on unchanged.
 */
public class SerialSocket extends BluetoothGattCallback {

    private static final String TAG = "SerialSocket";

    /**
     * The transmitter's serial service. Constants holds only the DFU-mode UUIDs; these follow the
     * same scheme (a 16-bit service next to 0x159a/0x159b, characteristics on the 6e4000xx base)
     * and must match the transmitter's firmware.
     */
    public static final UUID SERVICE = UUID.fromString("00001599-0000-1000-8000-00805f9b34fb");
    public static final UUID CHAR_CTRL = UUID.fromString("6e400001-cc40-4f28-a756-c2aecc1eba12");
    public static final UUID CHAR_TELE = UUID.fromString("6e400002-cc40-4f28-a756-c2aecc1eba12");
    public static final UUID CHAR_READ = UUID.fromString("6e400003-cc40-4f28-a756-c2aecc1eba12");
    /**
     * The standard Client Characteristic Configuration Descriptor. Writing
     * ENABLE_NOTIFICATION_VALUE to it turns on notifications from CHAR_READ.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    // 3 bytes of ATT header + length byte + up to 127 payload bytes fit well below this.
    private static final int MTU = 247;

    /**
     * One queued write: a characteristic or a descriptor, the bytes to write, and a write type
     * that only characteristic writes use.
     */
    private static class Write {
        final Object target;
        final byte[] value;
        final int type;

        Write(Object target, byte[] value, int type) {
            this.target = target;
            this.value = value;
            this.type = type;
        }
    }

    private final Context context;
    private final BluetoothDevice device;
    /**
     * Writes not yet started, in order. Its monitor also guards the writing flag.
     */
    private final ArrayDeque<Write> writes = new ArrayDeque<>();
    /**
     * disconnect clears it on the caller's thread while callbacks read it on Bluetooth threads.
     * Each reader copies it to a local first, so the null check and the call use the same value.
     */
    private volatile SerialService service;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic ctrlChar;
    private BluetoothGattCharacteristic teleChar;
    /**
     * True from the moment a write is handed to the stack until its callback calls writeDone.
     * Android accepts only one outstanding GATT operation, so this blocks a second write from
     * starting.
     */
    private boolean writing;
    /**
     * Decides which error fail reports: a connect error until the CCCD write succeeds, an I/O
     * error after it.
     */
    private boolean connected;

    public SerialSocket(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
    }

    void connect(SerialService service) {
        this.service = service;
        // autoConnect false makes one direct connection attempt. TRANSPORT_LE forces BLE on
        // dual-mode devices.
        gatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
        if (gatt == null) {
            throw new IllegalStateException("connectGatt failed");
        }
    }

    void disconnect() {
        // Dropping the service first keeps the disconnect callback from being reported.
        service = null;
        // Dropped writes are never reported. Clearing writing along with them leaves the queue
        // idle.
        synchronized (writes) {
            writes.clear();
            writing = false;
        }
        if (gatt != null) {
            // After close no more callbacks arrive, and with gatt null, writeNext returns at once.
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    void writeCtrl(byte[] data) throws IOException {
        // ctrlChar is set only in onDescriptorWrite, so this also rejects writes made during
        // setup.
        if (ctrlChar == null) {
            throw new IOException("not connected");
        }
        queue(new Write(ctrlChar, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE));
    }

    void writeTele(byte[] data, int channel) throws IOException {
        if (teleChar == null) {
            throw new IOException("not connected");
        }
        // For example, 4 data bytes on channel 1 give a 5-byte frame: 0x01 followed by the 4
        // bytes.
        byte[] frame = new byte[data.length + 1];
        frame[0] = (byte) channel;
        System.arraycopy(data, 0, frame, 1, data.length);
        // This is a write with response, so its callback follows the transmitter's
        // acknowledgement. Control writes need none.
        queue(new Write(teleChar, frame, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT));
    }

    private void queue(Write write) {
        synchronized (writes) {
            writes.add(write);
        }
        // Called outside the lock. writeNext takes the lock again and returns if a write is
        // already in flight.
        writeNext();
    }

    private void writeNext() {
        Write write;
        BluetoothGatt g;
        synchronized (writes) {
            // Copied to a local, so send uses the same handle that passed the null check.
            g = gatt;
            if (writing || g == null || writes.isEmpty()) {
                return;
            }
            write = writes.poll();
            writing = true;
        }
        // A write the stack refuses to start gets no callback, so writing is cleared here and the
        // next write is tried. For example, three refused writes give three onWriteFailed reports.
        if (!send(g, write)) {
            synchronized (writes) {
                writing = false;
            }
            SerialService s = service;
            if (s != null) {
                s.onWriteFailed(new IOException("write not started"));
            }
            writeNext();
        }
    }

    private boolean send(BluetoothGatt g, Write write) {
        // From Android 13 the write methods take the value and return a status code, where 0 means
        // success. Older versions need the value set on the object first and return a boolean.
        if (write.target instanceof BluetoothGattDescriptor) {
            BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor) write.target;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return g.writeDescriptor(descriptor, write.value) == 0;
            }
            descriptor.setValue(write.value);
            return g.writeDescriptor(descriptor);
        }
        BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) write.target;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return g.writeCharacteristic(characteristic, write.value, write.type) == 0;
        }
        characteristic.setWriteType(write.type);
        characteristic.setValue(write.value);
        return g.writeCharacteristic(characteristic);
    }

    /**
     * Runs from the write callbacks: it ends the current write and starts the next queued one.
     */
    private void writeDone() {
        synchronized (writes) {
            writing = false;
        }
        writeNext();
    }

    private void fail(Exception e) {
        SerialService s = service;
        // Setting service to null before reporting makes fail report at most once, however many
        // failures follow.
        service = null;
        if (s == null) {
            return;
        }
        if (connected) {
            s.onSerialIoError(e);
        } else {
            s.onSerialConnectError(e);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.d(TAG, "connection state " + newState + ", status " + status);
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            // requestMtu returns false when the request cannot be sent. Discovery then starts at
            // once; otherwise it starts from onMtuChanged.
            if (!gatt.requestMtu(MTU)) {
                gatt.discoverServices();
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
            // Any other change, whether a disconnect or a failing status, ends the link.
            fail(new IOException("gatt status " + status));
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        Log.d(TAG, "mtu " + mtu + ", status " + status);
        // ctrlChar is null only during setup, so an MTU change after setup does not start
        // discovery again.
        if (ctrlChar == null && !gatt.discoverServices()) {
            fail(new IOException("service discovery failed"));
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Each lookup is null-guarded, so a missing service, characteristic or descriptor lands in
        // the one failure branch. cccd is non-null only when serial is, so the later serial calls
        // cannot throw.
        BluetoothGattService serial = gatt.getService(SERVICE);
        BluetoothGattCharacteristic read = serial == null ? null : serial.getCharacteristic(CHAR_READ);
        BluetoothGattDescriptor cccd = read == null ? null : read.getDescriptor(CCCD);
        if (status != BluetoothGatt.GATT_SUCCESS || cccd == null
                || serial.getCharacteristic(CHAR_CTRL) == null || serial.getCharacteristic(CHAR_TELE) == null
                || !gatt.setCharacteristicNotification(read, true)) {
            fail(new IOException("transmitter serial service not found"));
            return;
        }
        // The CCCD write uses the same queue as data writes. Its type is 0 because descriptors
        // have no write type.
        queue(new Write(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, 0));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // The CCCD is the only descriptor this class writes, so its result ends setup either way.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail(new IOException("enabling notifications failed, status " + status));
            return;
        }
        BluetoothGattService serial = gatt.getService(SERVICE);
        ctrlChar = serial.getCharacteristic(CHAR_CTRL);
        teleChar = serial.getCharacteristic(CHAR_TELE);
        // Set before onSerialConnect, so a later fail reports an I/O error instead of a connect
        // error.
        connected = true;
        SerialService s = service;
        if (s != null) {
            s.onSerialConnect();
        }
        // Releases the writing flag taken for the CCCD write.
        writeDone();
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        SerialService s = service;
        // A failed write is reported, but the link stays up and the queue moves on either way.
        if (status != BluetoothGatt.GATT_SUCCESS && s != null) {
            s.onWriteFailed(new IOException("write failed, status " + status));
        }
        writeDone();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        SerialService s = service;
        // Only the read characteristic carries frames; notifications from anything else are
        // ignored.
        if (s != null && CHAR_READ.equals(characteristic.getUuid())) {
            s.onSerialRead(value);
        }
    }

    /**
     * Before Android 13 the value arrives in the characteristic instead, which the next
     * notification overwrites.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Hands a copy to the Android 13 overload, so both paths share its filtering.
        onCharacteristicChanged(gatt, characteristic, characteristic.getValue().clone());
    }
}
