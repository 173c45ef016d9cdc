package com.solnonia.naviBOAT;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import com.solnonia.naviBOAT.bluetooth.SerialSocket;
import com.solnonia.naviBOAT.ui.activity.MainActivity;
import java.util.Timer;
import java.util.UUID;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

/** The boat's side of the BLE link in the tests (over Robolectric's Bluetooth shadows), and the end of a test's MainActivity. */
public final class TestBoat {

    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Offers SerialSocket's service with a plain telemetry characteristic; returns the notifying read characteristic. */
    public static BluetoothGattCharacteristic offerSerial(ShadowBluetoothGatt gatt) {
        return offerSerial(gatt, new BluetoothGattCharacteristic(SerialSocket.CHAR_TELE, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
    }

    /** Offers SerialSocket's service: control, the given telemetry characteristic, and the read one with its CCCD, which it returns. */
    public static BluetoothGattCharacteristic offerSerial(ShadowBluetoothGatt gatt, BluetoothGattCharacteristic tele) {
        BluetoothGattService serial = new BluetoothGattService(SerialSocket.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        serial.addCharacteristic(new BluetoothGattCharacteristic(SerialSocket.CHAR_CTRL, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0));
        serial.addCharacteristic(tele);
        BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(SerialSocket.CHAR_READ, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        read.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        serial.addCharacteristic(read);
        gatt.addDiscoverableService(serial);
        gatt.allowCharacteristicNotification(read);
        return read;
    }

    /** MainActivity's timers outlive a test here: reconnects off (the app's ctrlVal(1)), its receive watchdog and pending timer stopped. */
    public static void stopMain(MainActivity main) {
        main.ctrlVal(1);
        for (String timer : new String[]{"timerCheckRecvTx", "timerPending"}) {
            Timer t = ReflectionHelpers.getField(main, timer);
            if (t != null) t.cancel();
        }
    }
}
