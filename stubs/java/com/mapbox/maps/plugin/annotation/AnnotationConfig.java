/*
 * Stand-in for the annotation plugin of the Mapbox Maps SDK, a native map renderer that no
 * registry serves; nothing is drawn, the managers keep what is added:
 * the settings of a new annotation manager; the app uses the defaults.
 */
package com.mapbox.maps.plugin.annotation;

public class AnnotationConfig {
}
