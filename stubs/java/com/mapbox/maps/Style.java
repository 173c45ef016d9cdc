/*
 * Stand-in for the Mapbox Maps SDK (com.mapbox.maps), a native map renderer that no registry
 * serves; it draws nothing and lets the app's map code run:
 * a loaded map style, handed to the OnStyleLoaded callback of MapboxMap.loadStyle.
 */
package com.mapbox.maps;

import androidx.annotation.NonNull;

public class Style {

    public interface OnStyleLoaded {
        void onStyleLoaded(@NonNull Style style);
    }

    Style() {
    }
}
