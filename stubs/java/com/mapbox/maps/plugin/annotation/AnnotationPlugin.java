/*
 * Stand-in for the annotation plugin of the Mapbox Maps SDK, a native map renderer that no
 * registry serves; nothing is drawn, the managers keep what is added:
 * makes the annotation managers of a MapView.
 */
package com.mapbox.maps.plugin.annotation;

import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager;
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationManager;

public class AnnotationPlugin {

    public AnnotationManager<?, ?> createAnnotationManager(AnnotationType type, AnnotationConfig config) {
        if (type == AnnotationType.PointAnnotation) {
            return new PointAnnotationManager();
        }
        return new PolylineAnnotationManager();
    }
}
