/*
 * Stand-in for the Mapbox Maps SDK (com.mapbox.maps), a native map renderer that no registry
 * serves; it draws nothing and lets the app's map code run:
 * one answer of queryRenderedFeatures.
 */
package com.mapbox.maps;

public class QueriedRenderedFeature {

    private final QueriedFeature queriedFeature;

    public QueriedRenderedFeature(QueriedFeature queriedFeature) {
        this.queriedFeature = queriedFeature;
    }

    public QueriedFeature getQueriedFeature() {
        return queriedFeature;
    }
}
