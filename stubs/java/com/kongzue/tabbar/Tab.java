/*
 * Stand-in for the kongzue TabBarView widget, which no registry serves: one tab, a label with an
 * icon.
 */
package com.kongzue.tabbar;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class Tab {

    private final String name;
    private final Drawable icon;

    public Tab(Context context, String name, int iconResId) {
        this.name = name;
        this.icon = context.getDrawable(iconResId);
    }

    String getName() {
        return name;
    }

    Drawable getIcon() {
        return icon;
    }
}
