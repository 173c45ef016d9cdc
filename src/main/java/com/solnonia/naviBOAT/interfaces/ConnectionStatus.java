/*
 * Callback that reports a connection change as one of seven enum states.
 */
package com.solnonia.naviBOAT.interfaces;

public interface ConnectionStatus {
    enum Status {pendingTx, txConnected, txDisconnected, rxConnected, rxDisconnected, wrongPin, txBleDisabled}
    void onStatusChange(Status status);
}
