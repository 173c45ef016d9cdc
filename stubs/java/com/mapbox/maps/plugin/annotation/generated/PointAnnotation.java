/*
 * Stand-in for the annotation plugin of the Mapbox Maps SDK, a native map renderer that no
 * registry serves; nothing is drawn, the managers keep what is added:
 * a point annotation: an icon at a coordinate.
 */
package com.mapbox.maps.plugin.annotation.generated;

import android.graphics.Bitmap;

import com.mapbox.geojson.Point;

public class PointAnnotation {

    private Point point;
    private final Bitmap iconImage;

    PointAnnotation(Point point, Bitmap iconImage) {
        this.point = point;
        this.iconImage = iconImage;
    }

    public void setPoint(Point point) {
        this.point = point;
    }
}
