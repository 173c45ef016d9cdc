/*
 * Stand-in for the Mapbox Maps SDK (com.mapbox.maps), a native map renderer that no registry
 * serves; it draws nothing and lets the app's map code run:
 * where a style layer goes among the others; the app always passes null (on top).
 */
package com.mapbox.maps;

public final class LayerPosition {
}
