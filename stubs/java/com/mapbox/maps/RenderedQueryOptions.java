/*
 * Stand-in for the Mapbox Maps SDK (com.mapbox.maps), a native map renderer that no registry
 * serves; it draws nothing and lets the app's map code run:
 * which style layers a rendered-feature query looks at, and its filter.
 */
package com.mapbox.maps;

import com.mapbox.bindgen.Value;

import java.util.List;

public class RenderedQueryOptions {

    private final List<String> layerIds;
    private final Value filter;

    public RenderedQueryOptions(List<String> layerIds, Value filter) {
        this.layerIds = layerIds;
        this.filter = filter;
    }

    public List<String> getLayerIds() {
        return layerIds;
    }

    public Value getFilter() {
        return filter;
    }
}
