/*
 * Stand-in for the Mapbox Maps SDK (com.mapbox.maps), a native map renderer that no registry
 * serves; it draws nothing and lets the app's map code run:
 * a feature found by a query.
 */
package com.mapbox.maps;

import com.mapbox.geojson.Feature;

public class QueriedFeature {

    private final Feature feature;

    public QueriedFeature(Feature feature) {
        this.feature = feature;
    }

    public Feature getFeature() {
        return feature;
    }
}
