/*
 * Callback for deleting or restoring the item at a list position.
 */
package com.solnonia.naviBOAT.interfaces;

public interface TrashedSwipeListener {
    void onDelete(int position);
    void onRestore(int position);
}
