/*
 * Stand-in for the gestures plugin of the Mapbox Maps SDK (its Kotlin extension getGestures,
 * compiled as the static class GesturesUtils), a native map renderer that no registry serves.
 */
package com.mapbox.maps.plugin.gestures;

import com.mapbox.maps.MapView;

public final class GesturesUtils {

    private GesturesUtils() {
    }

    public static GesturesPlugin getGestures(MapView mapView) {
        return mapView.getPlugin("MAPBOX_GESTURES_PLUGIN_ID");
    }
}
