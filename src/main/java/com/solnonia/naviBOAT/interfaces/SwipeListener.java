/*
 * Callback that asks the implementer to delete the item at a list position.
 */
package com.solnonia.naviBOAT.interfaces;

public interface SwipeListener {
    void onDelete(int position);
}
