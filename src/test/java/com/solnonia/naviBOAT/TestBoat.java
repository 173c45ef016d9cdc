package com.solnonia.naviBOAT;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.solnonia.naviBOAT.bluetooth.SerialSocket;
import com.solnonia.naviBOAT.ui.activity.MainActivity;
import java.security.Permission;
import java.util.Timer;
import java.util.UUID;
import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

/** The boat's side of the BLE link in the tests (over Robolectric's Bluetooth shadows), the end of a test's MainActivity, and the app's restart. */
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

    /**
     * The restart as Android runs it: ProcessPhoenix's screen (which must be declared) ends the old process and opens the
     * intents it was handed, the launcher's SplashActivity, which this returns, created as the new process's first screen.
     */
    public static Activity reborn(Context app, Intent phoenix) throws Exception {
        Assert.assertNotNull("ProcessPhoenix's screen is declared", app.getPackageManager().resolveActivity(phoenix, 0));
        ActivityController<ProcessPhoenix> screen = Robolectric.buildActivity(ProcessPhoenix.class, phoenix);
        Assert.assertTrue("the old process ends", blockingExit(screen::create));
        Intent next = Shadows.shadowOf(screen.get()).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    /** Runs an action that ends the process (Runtime.exit) with the test JVM kept; tells whether it tried to exit. */
    public static boolean blockingExit(Runnable action) {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            return false;
        } catch (SecurityException exit) {
            return true;
        } finally {
            System.setSecurityManager(before);
        }
    }
}
