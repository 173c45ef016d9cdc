/*
 * Stand-in for the Mapbox Maps SDK (com.mapbox.maps), a native map renderer that no registry
 * serves; it draws nothing and lets the app's map code run:
 * the screen area a rendered-feature query covers.
 */
package com.mapbox.maps;

public class RenderedQueryGeometry {

    private final ScreenBox screenBox;

    public RenderedQueryGeometry(ScreenBox screenBox) {
        this.screenBox = screenBox;
    }

    public ScreenBox getScreenBox() {
        return screenBox;
    }
}
