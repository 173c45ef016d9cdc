/*
 * Stand-in for the annotation plugin of the Mapbox Maps SDK, a native map renderer that no
 * registry serves; nothing is drawn, the managers keep what is added:
 * the manager of polyline annotations.
 */
package com.mapbox.maps.plugin.annotation.generated;

import com.mapbox.maps.plugin.annotation.AnnotationManager;

public class PolylineAnnotationManager extends AnnotationManager<PolylineAnnotation, PolylineAnnotationOptions> {

    @Override
    protected PolylineAnnotation build(PolylineAnnotationOptions options) {
        return new PolylineAnnotation(options.points, options.lineColor, options.lineWidth);
    }
}
