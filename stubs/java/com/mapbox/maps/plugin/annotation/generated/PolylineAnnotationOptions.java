/*
 * Stand-in for the annotation plugin of the Mapbox Maps SDK, a native map renderer that no
 * registry serves; nothing is drawn, the managers keep what is added:
 * what a new polyline annotation shows: its points, line colour and width.
 */
package com.mapbox.maps.plugin.annotation.generated;

import com.mapbox.geojson.Point;

import java.util.List;

public class PolylineAnnotationOptions {

    List<Point> points;
    String lineColor;
    double lineWidth;

    public PolylineAnnotationOptions withPoints(List<Point> points) {
        this.points = points;
        return this;
    }

    public PolylineAnnotationOptions withLineColor(String lineColor) {
        this.lineColor = lineColor;
        return this;
    }

    public PolylineAnnotationOptions withLineWidth(double lineWidth) {
        this.lineWidth = lineWidth;
        return this;
    }
}
