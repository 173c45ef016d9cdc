/*
 * Callback that reports the newly selected tab as an Integer index.
 */
package com.solnonia.naviBOAT.interfaces;

public interface TabBarListener {
    void onChangeTab(Integer idx);
}
