/*
 * Integer constants for three display modes: show-only 1, edit 2, select 3.
 */
package com.solnonia.naviBOAT.model;

public class ItemShowMode {
    public static final int MODE_SHOWONLY=1;
    public static final int MODE_EDIT=2;
    public static final int MODE_SELECT=3;


}
