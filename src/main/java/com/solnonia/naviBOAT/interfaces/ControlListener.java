/*
 * Callback pair for joystick axis values and the held flag of each axis.
 */
package com.solnonia.naviBOAT.interfaces;

public interface ControlListener {
    void onJoystickChange(Integer xVal, Integer yVal);
    void onJoystickContinue(Boolean xPressed, Boolean yPressed);
}
