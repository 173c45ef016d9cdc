/*
 * Callback that receives a single Integer control value through ctrlVal.
 */
package com.solnonia.naviBOAT.interfaces;

public interface BleControlListener {
    public void ctrlVal(Integer ctrl);
}
