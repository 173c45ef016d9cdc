/*
 * Stand-in for the kongzue TabBarView widget, which no registry serves: told when a tap selects
 * a tab, with the tab's view and index.
 */
package com.kongzue.tabbar.interfaces;

import android.view.View;

public interface OnTabChangeListener {
    void onTabChanged(View view, int selectedIndex);
}
