package com.solnonia.naviBOAT.bluetooth;

/**
 * Callbacks of the BLE link to the transmitter, delivered on the main thread by SerialService.
 * Fragments also use it to send telemetry through the host activity.
 */
public interface SerialListener {
    void onSerialConnect();
    void onSerialConnectError(Exception e);
    /**
     * One received frame: a length byte followed by the payload.
     */
    void onSerialRead(byte[] data);
    void onSerialIoError(Exception e);
    void onWriteFailed(Exception e);
    void onDisconnect();
    void writeBleTelemetry(String msg);
    void showToastMessage(String msg);
}
