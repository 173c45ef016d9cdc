/*
 * Stand-in for GoogleMap of the Google Maps SDK, which needs Google Play services that no machine
 * here has. It keeps the markers, lines, circles, camera, map type and listeners, and its view
 * draws them over a plain background (no map tiles), north up and untilted. A tap on a marker calls
 * the marker click listener and, unless that takes the click, shows the marker's info window (from
 * the InfoWindowAdapter) and centres the marker; a tap on the info window calls the info window
 * click listener, a long press on it the long click listener, a tap elsewhere the map click
 * listener. Dragging moves the camera. Every camera move calls the camera-move-started listener and
 * then, once the main thread is free, the camera idle listener.
 */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Touches go through a GestureDetector into tap, drag and the long-press check. Each add, clear,
 * camera set, map type change or info window change invalidates the view, whose drawMap repaints
 * circles, then polylines, then markers in rising z-index, then the cached info window picture. A
 * tap tests the info window first and then the markers from the highest z-index down, each by its
 * icon's anchored rectangle in the current Projection. Every camera set clamps the zoom to 2–21.
 * Camera-idle posts are merged by removing any pending one before posting.
 */
public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;

    /** What SupportMapFragment shows. */
    final View view;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean dragging;

    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnInfoWindowLongClickListener onInfoWindowLongClickListener;
    private OnCameraIdleListener onCameraIdleListener;
    private OnCameraMoveStartedListener onCameraMoveStartedListener;
    private OnMapClickListener onMapClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    private Marker infoWindowMarker;
    private Bitmap infoWindow;

    private final Runnable cameraIdle = new Runnable() {
        @Override
        public void run() {
            if (onCameraIdleListener != null) {
                onCameraIdleListener.onCameraIdle();
            }
        }
    };

    GoogleMap(Context context) {
        this.context = context;
        // Only taps, long presses and drags are handled: unlike the SDK's map, pinch and
        // double-tap never zoom, so the zoom changes only through camera updates.
        final GestureDetector gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                tap(Math.round(e.getX()), Math.round(e.getY()));
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                Rect bounds = infoWindowBounds(getProjection());
                if (bounds != null && bounds.contains(Math.round(e.getX()), Math.round(e.getY()))
                        && onInfoWindowLongClickListener != null) {
                    onInfoWindowLongClickListener.onInfoWindowLongClick(infoWindowMarker);
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The camera moves only while the finger is down; there is no fling afterwards as
                // on the SDK's map.
                drag(distanceX, distanceY);
                return true;
            }
        });
        view = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                drawMap(canvas);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                gestures.onTouchEvent(event);
                int action = event.getActionMasked();
                if (dragging && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
                    dragging = false;
                    cameraMoved();
                }
                return true;
            }
        };
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, view);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines, view);
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles, view);
        circles.add(circle);
        view.invalidate();
        return circle;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        circles.clear();
        infoWindowMarker = null;
        view.invalidate();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        startCameraMove(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        setCamera(update.apply(camera));
        cameraMoved();
    }

    /** The stand-in does not animate: the camera is where it goes at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), context.getResources().getDisplayMetrics().density);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    /** Needs a location permission, as the SDK does. The stand-in draws no my-location dot. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnInfoWindowLongClickListener(OnInfoWindowLongClickListener listener) {
        onInfoWindowLongClickListener = listener;
    }

    /** android-maps-utils' MarkerManager sets one; no marker here is draggable, so it is never called. */
    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    private void setCamera(CameraPosition position) {
        camera = new CameraPosition(position.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom)), position.tilt, position.bearing);
        view.invalidate();
    }

    private void startCameraMove(int reason) {
        if (onCameraMoveStartedListener != null) {
            onCameraMoveStartedListener.onCameraMoveStarted(reason);
        }
    }

    private void cameraMoved() {
        handler.removeCallbacks(cameraIdle);
        handler.post(cameraIdle);
    }

    private void drag(float distanceX, float distanceY) {
        if (!uiSettings.scrollGesturesEnabled) {
            return;
        }
        if (!dragging) {
            dragging = true;
            startCameraMove(OnCameraMoveStartedListener.REASON_GESTURE);
        }
        LatLng target = getProjection().fromScreenLocation(
                new Point(view.getWidth() / 2 + Math.round(distanceX), view.getHeight() / 2 + Math.round(distanceY)));
        setCamera(new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing));
    }

    private void tap(int x, int y) {
        Projection projection = getProjection();
        Rect bounds = infoWindowBounds(projection);
        if (bounds != null && bounds.contains(x, y)) {
            if (onInfoWindowClickListener != null) {
                onInfoWindowClickListener.onInfoWindowClick(infoWindowMarker);
            }
            return;
        }
        List<Marker> topFirst = markersByZIndex();
        Collections.reverse(topFirst);
        for (Marker marker : topFirst) {
            Rect markerBounds = markerBounds(marker, projection);
            if (markerBounds != null && markerBounds.contains(x, y)) {
                if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
                    showInfoWindow(marker);
                    startCameraMove(OnCameraMoveStartedListener.REASON_API_ANIMATION);
                    // The marker is centred at once, where the SDK's map animates the camera to
                    // it.
                    setCamera(new CameraPosition(marker.getPosition(), camera.zoom, camera.tilt, camera.bearing));
                    cameraMoved();
                }
                return;
            }
        }
        infoWindowMarker = null;
        view.invalidate();
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(projection.fromScreenLocation(new Point(x, y)));
        }
    }

    /** Renders the adapter's view (or a plain title and snippet) into a picture, as the SDK does. */
    private void showInfoWindow(Marker marker) {
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                // A view from getInfoContents becomes the whole window here, with no default frame
                // drawn around it as the SDK's map gives.
                window = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (window == null) {
            if (marker.getTitle() == null) {
                return;
            }
            TextView text = new TextView(context);
            text.setBackgroundColor(Color.WHITE);
            text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
            window = text;
        }
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        window.measure(unspecified, unspecified);
        window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        infoWindow = Bitmap.createBitmap(Math.max(1, window.getMeasuredWidth()), Math.max(1, window.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(infoWindow));
        infoWindowMarker = marker;
        view.invalidate();
    }

    private List<Marker> markersByZIndex() {
        List<Marker> sorted = new ArrayList<>(markers);
        Collections.sort(sorted, (a, b) -> Float.compare(a.getZIndex(), b.getZIndex()));
        return sorted;
    }

    private Rect markerBounds(Marker marker, Projection projection) {
        if (!marker.isVisible() || marker.getIcon() == null) {
            return null;
        }
        Bitmap icon = marker.getIcon().getBitmap(context);
        Point point = projection.toScreenLocation(marker.getPosition());
        int left = point.x - Math.round(marker.getAnchorU() * icon.getWidth());
        int top = point.y - Math.round(marker.getAnchorV() * icon.getHeight());
        return new Rect(left, top, left + icon.getWidth(), top + icon.getHeight());
    }

    /** The info window stands centred on top of its marker's image. */
    private Rect infoWindowBounds(Projection projection) {
        if (infoWindowMarker == null || !markers.contains(infoWindowMarker)) {
            return null;
        }
        Rect marker = markerBounds(infoWindowMarker, projection);
        if (marker == null) {
            return null;
        }
        int left = marker.centerX() - infoWindow.getWidth() / 2;
        return new Rect(left, marker.top - infoWindow.getHeight(), left + infoWindow.getWidth(), marker.top);
    }

    private void drawMap(Canvas canvas) {
        // Map types differ only in background colour: any type but normal gets the dark one, with
        // no satellite or hybrid imagery.
        canvas.drawColor(mapType == MAP_TYPE_NORMAL ? 0xfff2efe9 : 0xff30443a);
        Projection projection = getProjection();
        for (Circle circle : circles) {
            Point center = projection.toScreenLocation(circle.getCenter());
            float radius = projection.metresToPixels(circle.getRadius(), circle.getCenter().latitude);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(circle.getFillColor());
            canvas.drawCircle(center.x, center.y, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(circle.getStrokeWidth());
            paint.setColor(circle.getStrokeColor());
            canvas.drawCircle(center.x, center.y, radius, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        for (Polyline polyline : polylines) {
            Path path = new Path();
            for (LatLng point : polyline.getPoints()) {
                Point p = projection.toScreenLocation(point);
                if (path.isEmpty()) {
                    path.moveTo(p.x, p.y);
                } else {
                    path.lineTo(p.x, p.y);
                }
            }
            paint.setStrokeWidth(polyline.getWidth());
            paint.setColor(polyline.getColor());
            canvas.drawPath(path, paint);
        }
        for (Marker marker : markersByZIndex()) {
            Rect bounds = markerBounds(marker, projection);
            if (bounds == null) {
                continue;
            }
            Point point = projection.toScreenLocation(marker.getPosition());
            canvas.save();
            canvas.rotate(marker.getRotation(), point.x, point.y);
            canvas.drawBitmap(marker.getIcon().getBitmap(context), bounds.left, bounds.top, null);
            canvas.restore();
        }
        Rect window = infoWindowBounds(projection);
        if (window != null) {
            canvas.drawBitmap(infoWindow, window.left, window.top, null);
        }
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowLongClickListener {
        void onInfoWindowLongClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }
}
