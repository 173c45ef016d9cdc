/*
 * Stand-in for the gestures plugin of the Mapbox Maps SDK, a native map renderer that no registry
 * serves: turns a tap on the MapView into the tapped coordinate and hands it to the map-click
 * listeners, in the order added, until one consumes it. Pan and zoom gestures are not made.
 */
package com.mapbox.maps.plugin.gestures;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.mapbox.geojson.Point;
import com.mapbox.maps.MapView;
import com.mapbox.maps.ScreenCoordinate;

import java.util.ArrayList;
import java.util.List;

public class GesturesPlugin {

    private final List<OnMapClickListener> mapClickListeners = new ArrayList<>();

    public GesturesPlugin(final MapView mapView) {
        final GestureDetector detector = new GestureDetector(mapView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Point point = mapView.getMapboxMap().coordinateForPixel(new ScreenCoordinate(e.getX(), e.getY()));
                for (OnMapClickListener listener : new ArrayList<>(mapClickListeners)) {
                    if (listener.onMapClick(point)) {
                        break;
                    }
                }
                return true;
            }
        });
        mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.add(listener);
    }
}
