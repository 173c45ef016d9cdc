/*
 * Stand-in for the Mapbox Maps SDK (com.mapbox.maps), a native map renderer that no registry
 * serves; it draws nothing and lets the app's map code run:
 * the map of a MapView. It keeps the camera, the style's images, GeoJSON sources and layers the app
 * adds, and answers queryRenderedFeatures from the point features of those sources, placed on the
 * view by a top-down Web Mercator projection (512 px tiles, rotated by the bearing; pitch is not
 * applied).
 */
package com.mapbox.maps;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mapbox.bindgen.Expected;
import com.mapbox.bindgen.Value;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MapboxMap {

    private static final double TILE_SIZE = 512.0;
    private static final double MAX_LATITUDE = 85.051128779807;

    private final View view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Point center = Point.fromLngLat(0.0, 0.0);
    private double zoom = 0.0;
    private double bearing = 0.0;

    private final Map<String, Bitmap> images = new HashMap<>();
    private final Map<String, List<Feature>> sources = new HashMap<>();
    /** Layer id to the id of its source, in the order the layers were added. */
    private final Map<String, String> layers = new LinkedHashMap<>();

    MapboxMap(View view) {
        this.view = view;
    }

    /**
     * A new style starts without the images, sources and layers added to the previous one. The
     * callback comes later on the main thread, as a style load does.
     */
    public void loadStyle(String styleUri, final Style.OnStyleLoaded onStyleLoaded) {
        images.clear();
        sources.clear();
        layers.clear();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onStyleLoaded.onStyleLoaded(new Style());
            }
        });
    }

    public CameraState getCameraState() {
        return new CameraState(center, zoom, bearing);
    }

    public void setCamera(CameraOptions options) {
        if (options.center != null) {
            center = options.center;
        }
        if (options.zoom != null) {
            zoom = options.zoom;
        }
        if (options.bearing != null) {
            bearing = options.bearing;
        }
    }

    public void addImage(String imageId, Bitmap bitmap) {
        images.put(imageId, bitmap);
    }

    public void removeStyleSource(String sourceId) {
        sources.remove(sourceId);
    }

    /**
     * Keeps the features of a "geojson" source whose "data" is a FeatureCollection.
     */
    public void addStyleSource(String sourceId, Value properties) {
        JsonObject source = JsonParser.parseString(properties.toJson()).getAsJsonObject();
        JsonElement data = source.get("data");
        List<Feature> features = new ArrayList<>();
        if (data != null && data.isJsonObject()) {
            List<Feature> parsed = FeatureCollection.fromJson(data.toString()).features();
            if (parsed != null) {
                features.addAll(parsed);
            }
        }
        sources.put(sourceId, features);
    }

    /**
     * Keeps the layer's id and source; the position is ignored, a new layer goes on top.
     */
    public void addStyleLayer(Value parameters, LayerPosition position) {
        JsonObject layer = JsonParser.parseString(parameters.toJson()).getAsJsonObject();
        layers.put(layer.get("id").getAsString(), layer.has("source") ? layer.get("source").getAsString() : null);
    }

    public ScreenCoordinate pixelForCoordinate(Point coordinate) {
        double scale = worldScale();
        double dx = mercatorX(coordinate.longitude(), scale) - mercatorX(center.longitude(), scale);
        double dy = mercatorY(coordinate.latitude(), scale) - mercatorY(center.latitude(), scale);
        double b = Math.toRadians(bearing);
        double x = dx * Math.cos(b) + dy * Math.sin(b);
        double y = -dx * Math.sin(b) + dy * Math.cos(b);
        return new ScreenCoordinate(view.getWidth() / 2.0 + x, view.getHeight() / 2.0 + y);
    }

    public Point coordinateForPixel(ScreenCoordinate pixel) {
        double scale = worldScale();
        double x = pixel.getX() - view.getWidth() / 2.0;
        double y = pixel.getY() - view.getHeight() / 2.0;
        double b = Math.toRadians(bearing);
        double wx = mercatorX(center.longitude(), scale) + x * Math.cos(b) - y * Math.sin(b);
        double wy = mercatorY(center.latitude(), scale) + x * Math.sin(b) + y * Math.cos(b);
        double longitude = wx / scale * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * wy / scale))));
        return Point.fromLngLat(longitude, latitude);
    }

    /**
     * Answers, on the main thread, the point features of the asked layers' sources that fall in the
     * box, topmost layer first. Of filters only a literal is understood: false matches nothing.
     */
    public void queryRenderedFeatures(RenderedQueryGeometry geometry, RenderedQueryOptions options,
                                      final QueryRenderedFeaturesCallback callback) {
        final List<QueriedRenderedFeature> found = new ArrayList<>();
        Value filter = options.getFilter();
        if (filter == null || !"false".equals(filter.toJson())) {
            ScreenCoordinate min = geometry.getScreenBox().getMin();
            ScreenCoordinate max = geometry.getScreenBox().getMax();
            List<String> layerIds = new ArrayList<>(layers.keySet());
            for (int i = layerIds.size() - 1; i >= 0; i--) {
                String layerId = layerIds.get(i);
                List<Feature> features = sources.get(layers.get(layerId));
                if (features == null || (options.getLayerIds() != null && !options.getLayerIds().contains(layerId))) {
                    continue;
                }
                for (Feature feature : features) {
                    if (!(feature.geometry() instanceof Point)) {
                        continue;
                    }
                    ScreenCoordinate pixel = pixelForCoordinate((Point) feature.geometry());
                    if (pixel.getX() >= min.getX() && pixel.getX() <= max.getX()
                            && pixel.getY() >= min.getY() && pixel.getY() <= max.getY()) {
                        found.add(new QueriedRenderedFeature(new QueriedFeature(feature)));
                    }
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.run(Expected.<String, List<QueriedRenderedFeature>>createValue(found));
            }
        });
    }

    private double worldScale() {
        return TILE_SIZE * Math.pow(2.0, zoom) * view.getResources().getDisplayMetrics().density;
    }

    private static double mercatorX(double longitude, double scale) {
        return (longitude + 180.0) / 360.0 * scale;
    }

    private static double mercatorY(double latitude, double scale) {
        double phi = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return (1.0 - Math.log(Math.tan(Math.PI / 4.0 + phi / 2.0)) / Math.PI) / 2.0 * scale;
    }
}
