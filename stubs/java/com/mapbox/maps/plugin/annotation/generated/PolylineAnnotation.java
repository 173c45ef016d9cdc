/*
 * Stand-in for the annotation plugin of the Mapbox Maps SDK, a native map renderer that no
 * registry serves; nothing is drawn, the managers keep what is added:
 * a polyline annotation: a line through points, with its colour and width.
 */
package com.mapbox.maps.plugin.annotation.generated;

import com.mapbox.geojson.Point;

import java.util.List;

public class PolylineAnnotation {

    private final List<Point> points;
    private final String lineColor;
    private final double lineWidth;

    PolylineAnnotation(List<Point> points, String lineColor, double lineWidth) {
        this.points = points;
        this.lineColor = lineColor;
        this.lineWidth = lineWidth;
    }
}
