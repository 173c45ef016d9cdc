package com.solnonia.naviBOAT.utils;

import com.solnonia.naviBOAT.R;

/**
 * The icons a waypoint can carry. The id is what a Waypoint stores as iconId (10 is the default
 * point); icon is a drawable, bgColor and textColor are colour resources for the marker label
 * and the list badge.
 */
public class WaypointsIcons {

    public static class IntValues {
        public final int id;
        public final int icon;
        public final int bgColor;
        public final int textColor;

        public IntValues(int id, int icon, int bgColor, int textColor) {
            this.id = id;
            this.icon = icon;
            this.bgColor = bgColor;
            this.textColor = textColor;
        }
    }

    public IntValues[] getWaypointsIcon() {
        return new IntValues[]{
                new IntValues(10, R.drawable.ic_point_default, R.color.color_white, R.color.color_black),
                new IntValues(11, R.drawable.ic_point, R.color.wp_green, R.color.color_white),
                new IntValues(12, R.drawable.ic_pin, R.color.color_light_orange, R.color.color_white),
                new IntValues(13, R.drawable.ic_marker_info, R.color.color_light_red, R.color.color_white),
                new IntValues(14, R.drawable.ic_point_inter, R.color.colorAccent, R.color.color_white)
        };
    }
}
