package com.solnonia.naviBOAT.bluetooth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.*;
import androidx.test.core.app.ApplicationProvider;
import com.solnonia.naviBOAT.TestBoat;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SerialLinkTest {

    /** Records each callback as text, as MainActivity would see it. */
    static class Recorder implements SerialListener {
        final List<String> events = new ArrayList<>();
        public void onSerialConnect() { events.add("connect"); }
        public void onSerialConnectError(Exception e) { events.add("connectError"); }
        public void onSerialRead(byte[] d) { events.add("read " + d[0] + " " + new String(d, 1, d.length - 1)); }
        public void onSerialIoError(Exception e) { events.add("ioError"); }
        public void onWriteFailed(Exception e) { events.add("writeFailed"); }
        public void onDisconnect() { events.add("disconnect"); }
        public void writeBleTelemetry(String msg) { } public void showToastMessage(String msg) { }
    }

    private final Recorder recorder = new Recorder();
    private SerialService service;
    private BluetoothGatt gatt;
    private ShadowBluetoothGatt shadowGatt;
    private BluetoothGattCharacteristic read;

    @Before
    public void setUp() {
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        service = Robolectric.buildService(SerialService.class).create().startCommand(0, 1).get();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        service.connect(new SerialSocket(app, device));
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowGatt = shadowOf(gatt);
    }

    /** The boat's side offers the serial service (three characteristics and the CCCD) and connects. */
    private void linkUp() {
        read = TestBoat.offerSerial(shadowGatt);
        shadowOf(gatt.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void connectEnablesNotificationsAndQueuedEventsReachTheListenerOnAttach() {
        linkUp();
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowGatt.getLatestWrittenBytes());
        assertTrue(service.connected);
        shadowGatt.getGattCallback().onCharacteristicChanged(gatt, read, new byte[]{3, 'a', 'b', 'c'});
        ShadowLooper.idleMainLooper();
        assertTrue(recorder.events.isEmpty());
        service.attach(recorder);
        assertEquals(List.of("connect", "read 3 abc"), recorder.events);
    }

    @Test
    public void telemetryFramesCarryTheChannelByteAndControlFramesGoAsTheyAre() throws IOException {
        linkUp();
        service.writeTele("!PIN:1234".getBytes(), 3);
        assertArrayEquals("\u0003!PIN:1234".getBytes(), shadowGatt.getLatestWrittenBytes());
        service.writeCtrl("10,-20".getBytes());
        assertArrayEquals("10,-20".getBytes(), shadowGatt.getLatestWrittenBytes());
        // A refused write is reported, and the queue goes on with the next one.
        shadowGatt.setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        service.writeTele("!VERSION".getBytes(), 1);
        shadowGatt.setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS);
        service.writeTele("!DFU_TX".getBytes(), 2);
        assertArrayEquals("\u0002!DFU_TX".getBytes(), shadowGatt.getLatestWrittenBytes());
        ShadowLooper.idleMainLooper();
        service.attach(recorder);
        assertEquals(List.of("connect", "writeFailed"), recorder.events);
    }

    @Test
    public void missingServiceIsAConnectErrorAndWritesWithoutALinkThrow() {
        service.attach(recorder);
        shadowGatt.addDiscoverableService(new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        shadowOf(gatt.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("connectError"), recorder.events);
        assertThrows(IOException.class, () -> service.writeTele("x".getBytes(), 1));
    }

    @Test
    public void linkLostAfterConnectIsAnIoErrorAndTheNotificationButtonAsksToDisconnect() throws Exception {
        service.attach(recorder);
        linkUp();
        shadowOf(gatt.getDevice()).simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("connect", "ioError", "disconnect"), recorder.events);
        assertFalse(service.connected);
    }
}
