/*
 * Stand-in for the Mapbox Maps SDK (com.mapbox.maps), a native map renderer that no registry
 * serves; it draws nothing and lets the app's map code run:
 * the map view. It holds a MapboxMap and the annotation and gestures plugins.
 */
package com.mapbox.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.mapbox.maps.plugin.annotation.AnnotationPlugin;
import com.mapbox.maps.plugin.gestures.GesturesPlugin;

import java.util.HashMap;
import java.util.Map;

public class MapView extends FrameLayout {

    private final MapboxMap mapboxMap;
    private final Map<String, Object> plugins = new HashMap<>();

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mapboxMap = new MapboxMap(this);
        plugins.put("MAPBOX_ANNOTATION_PLUGIN_ID", new AnnotationPlugin());
        plugins.put("MAPBOX_GESTURES_PLUGIN_ID", new GesturesPlugin(this));
    }

    public MapboxMap getMapboxMap() {
        return mapboxMap;
    }

    /**
     * The plugin registered under the id, or null.
     */
    @SuppressWarnings("unchecked")
    public <T> T getPlugin(String id) {
        return (T) plugins.get(id);
    }
}
