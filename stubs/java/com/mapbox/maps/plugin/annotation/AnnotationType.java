/*
 * Stand-in for the annotation plugin of the Mapbox Maps SDK, a native map renderer that no
 * registry serves; nothing is drawn, the managers keep what is added:
 * the kinds of annotation manager.
 */
package com.mapbox.maps.plugin.annotation;

public enum AnnotationType {
    PointAnnotation,
    PolylineAnnotation
}
