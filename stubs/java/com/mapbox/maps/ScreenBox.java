/*
 * Stand-in for the Mapbox Maps SDK (com.mapbox.maps), a native map renderer that no registry
 * serves; it draws nothing and lets the app's map code run:
 * a rectangle on the map view, from its min to its max corner.
 */
package com.mapbox.maps;

public class ScreenBox {

    private final ScreenCoordinate min;
    private final ScreenCoordinate max;

    public ScreenBox(ScreenCoordinate min, ScreenCoordinate max) {
        this.min = min;
        this.max = max;
    }

    public ScreenCoordinate getMin() {
        return min;
    }

    public ScreenCoordinate getMax() {
        return max;
    }
}
