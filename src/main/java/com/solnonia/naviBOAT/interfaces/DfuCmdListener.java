/*
 * Callback that reports which command index was clicked, as an Integer.
 */
package com.solnonia.naviBOAT.interfaces;

public interface DfuCmdListener {
    void onCmdClick(Integer idx);
}
