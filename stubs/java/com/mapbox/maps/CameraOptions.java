/*
 * Stand-in for the Mapbox Maps SDK (com.mapbox.maps), a native map renderer that no registry
 * serves; it draws nothing and lets the app's map code run:
 * a camera change for MapboxMap.setCamera; values left unset keep the current ones.
 */
package com.mapbox.maps;

import com.mapbox.geojson.Point;

public class CameraOptions {

    final Point center;
    final Double zoom;
    final Double bearing;
    final Double pitch;

    private CameraOptions(Builder builder) {
        center = builder.center;
        zoom = builder.zoom;
        bearing = builder.bearing;
        pitch = builder.pitch;
    }

    public static class Builder {

        private Point center;
        private Double zoom;
        private Double bearing;
        private Double pitch;

        public Builder center(Point center) {
            this.center = center;
            return this;
        }

        public Builder zoom(Double zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder bearing(Double bearing) {
            this.bearing = bearing;
            return this;
        }

        public Builder pitch(Double pitch) {
            this.pitch = pitch;
            return this;
        }

        public CameraOptions build() {
            return new CameraOptions(this);
        }
    }
}
