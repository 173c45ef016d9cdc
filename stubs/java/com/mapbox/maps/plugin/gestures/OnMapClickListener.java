/*
 * Stand-in for the gestures plugin of the Mapbox Maps SDK, a native map renderer that no registry
 * serves: told of a tap on the map, with the tapped coordinate. Returning true consumes the tap.
 */
package com.mapbox.maps.plugin.gestures;

import com.mapbox.geojson.Point;

public interface OnMapClickListener {
    boolean onMapClick(Point point);
}
