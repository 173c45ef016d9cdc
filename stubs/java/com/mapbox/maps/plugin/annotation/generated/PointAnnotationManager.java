/*
 * Stand-in for the annotation plugin of the Mapbox Maps SDK, a native map renderer that no
 * registry serves; nothing is drawn, the managers keep what is added:
 * the manager of point annotations.
 */
package com.mapbox.maps.plugin.annotation.generated;

import com.mapbox.maps.plugin.annotation.AnnotationManager;

public class PointAnnotationManager extends AnnotationManager<PointAnnotation, PointAnnotationOptions> {

    @Override
    protected PointAnnotation build(PointAnnotationOptions options) {
        return new PointAnnotation(options.point, options.iconImage);
    }
}
