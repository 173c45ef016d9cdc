package com.solnonia.naviBOAT.ui.fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.mapbox.geojson.Point;
import com.mapbox.maps.MapView;
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationManager;
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationOptions;
import com.solnonia.naviBOAT.MyApplication;
import com.solnonia.naviBOAT.R;
import com.solnonia.naviBOAT.interfaces.ConnectionStatus;
import com.solnonia.naviBOAT.interfaces.SubscriptionListener;
import com.solnonia.naviBOAT.model.PlaneItem;
import com.solnonia.naviBOAT.model.Waypoint;
import com.solnonia.naviBOAT.ui.activity.AddPointActivity;
import com.solnonia.naviBOAT.ui.activity.MainActivity;
import com.solnonia.naviBOAT.utils.Converters;
import com.solnonia.naviBOAT.utils.Global;
import com.solnonia.naviBOAT.utils.RasterDialog;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

public class MapsFragment extends Fragment implements
        OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMapClickListener,
        ConnectionStatus, SubscriptionListener {
    public enum rasterType {
        ZIG,
        LACE
    }

    public enum sidesCorrectInPontonMode {
        left,
        right
    }

    public enum deviceType {
        mobile,
        navi
    }

    private Context context;
    private SharedPreferences loginSettings;
    private MainActivity activity;

    private KProgressHUD kHud;

    private LatLng actualCoordinates;
    private LatLng homeLatLng;
    private boolean mapModeContours;
    private LatLng rasterFirstCoordinates;
    private Integer rasterMarkerNumBasePoint;
    private ArrayList<LatLng> rasterPolylinesList;
    private ArrayList<PlaneItem> planeItemsList;
    private GoogleMap googleMap;
    private MapView mapBoxView;
    private ConstraintLayout targetPointToolsLayout;
    private IconGenerator iconGenerator;
    private TextView markerTitle;
    private ImageView markerIcon;
    private TextView txtDistance;
    private ImageView interPointImage;
    private ImageView targetPointImage;
    private ImageView interPointButton;
    private Marker planMarker;
    private Button btnStartToPlanes;
    private Button btnClearPlanes;
    private ArrayList<Polyline> polylineList;
    private PolylineAnnotationManager polylineAnnotationManager;
    private Boolean interPointsDisabled;
    private boolean isInterPointDisabled;
    private Boolean isMeasurementPointsEnabled;
    private String nearestLastPointName;
    private Boolean isRasterModeEnabled; //tryb tworzenia siatki pomiarów

    /**
     * Drops a marker at the current map centre. The centre comes from the Mapbox camera in contour
     * mode and otherwise from Google Maps. It stays at 0,0 when neither is available.
     */
    private void addTargetCenter() {
        double lat = 0.0d;
        double lon = 0.0d;
        LatLng centerLatLng = new LatLng(lat, lon);
        if (mapModeContours) {
            lat = mapBoxView.getMapboxMap().getCameraState().getCenter().latitude();
            lon = mapBoxView.getMapboxMap().getCameraState().getCenter().longitude();
            centerLatLng = new LatLng(lat, lon);
        } else {
            if (googleMap != null)
                centerLatLng = googleMap.getCameraPosition().target;
        }

        if (isRasterModeEnabled) {
            // Raster points are numbered R:1, R:2, …, and the first one's position is kept for the
            // closing check.
            if (rasterMarkerNumBasePoint == 1) {
                rasterFirstCoordinates = new LatLng(centerLatLng.latitude, centerLatLng.longitude);
            }
            markerTitle.setText("R:" + rasterMarkerNumBasePoint);
            rasterMarkerNumBasePoint++;
            // The counter is already incremented here, so the closing check starts with the third
            // placed point. A point within 10 m of R:1 closes the outline: no marker is added and
            // the raster dialog opens instead.
            if (rasterMarkerNumBasePoint > 3) {
                float[] results = new float[1];
                Location.distanceBetween(centerLatLng.latitude, centerLatLng.longitude,
                        rasterFirstCoordinates.latitude, rasterFirstCoordinates.longitude, results);
                float distanceInMeters = results[0];
                if (distanceInMeters <= 10) {
                    LatLng latLngCur = new LatLng(rasterFirstCoordinates.latitude, rasterFirstCoordinates.longitude);
                    markerTitle.setText("R:1");
                    ArrayList<String> arraySizeRaster = new ArrayList<>();
                    ArrayList<String> arrayTypeRaster = new ArrayList<>();
                    arraySizeRaster.add("2.5 m.");
                    arraySizeRaster.add("5 m.");
                    arraySizeRaster.add("10 m.");
                    arraySizeRaster.add("15 m.");
                    arraySizeRaster.add("20 m.");
                    arraySizeRaster.add("25 m.");
                    arraySizeRaster.add("30 m.");
                    arrayTypeRaster.add("Normalny");
                    arrayTypeRaster.add("Wiązany");
                    // Dialog indexes follow the list order. Width 0..6 maps to 2.5, 5, 10, 15, 20,
                    // 25 and 30 m, and any other index keeps the 5 m default. Type 0 is ZIG
                    // ("Normalny") and type 1 is LACE ("Wiązany"). Any other type builds nothing.
                    RasterDialog rasterDialog = new RasterDialog(context, arraySizeRaster, arrayTypeRaster, new RasterDialog.DialogListener() {
                        @Override
                        public void ready(int width, int type) {
                            kHud = KProgressHUD.create(context)
                                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                    .setLabel("Trwa tworzenie siatki ...")
                                    .setCancellable(true)
                                    .setAnimationSpeed(2)
                                    .setDimAmount(0.5f)
                                    .show();

                            // The build is posted as a later message on the main thread instead of
                            // running inside the dialog callback.
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    double widthValue = 5d;
                                    if (width == 0)
                                        widthValue = 2.5d;
                                    if (width == 1)
                                        widthValue = 5;
                                    if (width == 2)
                                        widthValue = 10;
                                    if (width == 3)
                                        widthValue = 15;
                                    if (width == 4)
                                        widthValue = 20;
                                    if (width == 5)
                                        widthValue = 25;
                                    if (width == 6)
                                        widthValue = 30;
                                    if (type == 0) {
                                        //siatka zygzakowa
                                        createRaster(widthValue, rasterType.ZIG);
                                    }
                                    if (type == 1) {
                                        //siatka wiązana
                                        createRaster(widthValue, rasterType.LACE);
                                    }
                                }
                            };
                            mainHandler.post(myRunnable);
                        }

                        @Override
                        public void cancelled() {

                        }
                    });
                    rasterDialog.show();
                    return;
                }
            }
        } else {
            markerTitle.setText("");
        }
        markerTitle.setTextColor(Color.BLACK);
        markerTitle.setBackgroundResource(R.drawable.marker_text_back);
        markerIcon.setImageResource(R.drawable.ic_point_default);

        if (googleMap != null) {
            Marker m;
            if (mapModeContours) {
                double lat2 = mapBoxView.getMapboxMap().getCameraState().getCenter().latitude();
                double lon2 = mapBoxView.getMapboxMap().getCameraState().getCenter().longitude();
                LatLng latLng = new LatLng(lat2, lon2);
                m = googleMap.addMarker(new MarkerOptions().anchor(0.5f, 0.2f).position(latLng).snippet(Converters.locationToDMS(latLng.latitude, latLng.longitude)).icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon())));
            } else {
                m = googleMap.addMarker(new MarkerOptions().anchor(0.5f, 0.2f).position(centerLatLng).snippet(Converters.locationToDMS(centerLatLng.latitude, centerLatLng.longitude)).icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon())));
            }

            // Raster points skip the detail screen. They are tagged with a Waypoint in group -100,
            // named after the marker text, and added straight to the plan.
            if (isRasterModeEnabled) {
                Waypoint waypoint = new Waypoint(markerTitle.getText().toString());
                waypoint.setLatitude(m.getPosition().latitude);
                waypoint.setLongitude(m.getPosition().longitude);
                waypoint.setName(markerTitle.getText().toString());
                waypoint.setGroupId(-100); //punkty rastra mają ten identyfikator
                m.setTag(waypoint);
                addPointToPlane(m);
                return;
            }

            // Measurement mode opens the detail screen with type 2 and a "(zrzut)" title. Normal
            // points use type 0, and the boat marker uses type 1.
            if (isMeasurementPointsEnabled) {
                m.setTitle("(zrzut) " + nearestLastPointName);
                showPointDetail(m, 2);
            } else
                showPointDetail(m, 0);
        }
    }

    /**
     * Places a marker at the boat's position and opens the detail screen with type 1. googleMap
     * must not be null here.
     */
    private void addTargetBoat() {
        LatLng latLn = googleMap.getCameraPosition().target;
        markerTitle.setTextColor(Color.BLACK);
        markerTitle.setBackgroundResource(R.drawable.marker_text_back);
        markerIcon.setImageResource(R.drawable.ic_point_default);
        Marker m = googleMap.addMarker(new MarkerOptions().anchor(0.5f, 0.25f).position(Global.actCoordinates).snippet(Converters.locationToDMS(latLn.latitude, latLn.longitude)).icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon())));
        showPointDetail(m, 1);
    }

    private void addPolylines() {
        System.out.println("add polylines...");
        actualCoordinates = Global.actCoordinates;
        List<PlaneItem> planeList;
        PlaneItem pi = null;

        if (actualCoordinates != null) {
            planeList = planeItemsList.stream().filter(element -> element.getId() == 0).collect(Collectors.toList());
            if (planeList != null && !planeList.isEmpty()) {
                pi = planeList.get(planeList.size() - 1);
            }

        }
        homeLatLng = Global.actCoordinates;

        // Without a position fix the method returns before removing anything, so the previously
        // drawn route stays on the map.
        if (homeLatLng == null) {
            return;
        }

        for (Polyline pl : polylineList) {
            pl.remove();
        }


        // The tool is re-enabled unless transformToRoute marked the route as already full.
        if (!isInterPointDisabled) enableInterPoint(true);

        polylineList.clear();
        LatLng latLng1_res = null;
        List<Point> geoPointList = new ArrayList<>();
        // This local list shadows the field. this.polylineList holds the drawn Polyline objects,
        // and this list holds only coordinates.
        ArrayList<LatLng> polylineList = new ArrayList<>();
        if (!isRasterModeEnabled) {
            polylineList.add(homeLatLng); //dodaj boat
            geoPointList.add(Point.fromLngLat(homeLatLng.longitude, homeLatLng.latitude));
        }
        //dodaj wskazane rejsy
        LatLng latLng1 = new LatLng(homeLatLng.latitude, homeLatLng.longitude);
        Integer countPoint = 0;
        float distanceMeters = 0;

        // Only TO items are drawn, in list order. The distance sums every leg starting from home,
        // e.g. 100 m to A plus 50 m to B is labelled "150 m." at B. With no TO item the plan
        // marker sits at home with "0 m.".
        for (PlaneItem planeItem : planeItemsList) {
            if (planeItem.getTypeTarget() == PlaneItem.TypeTarget.TO) {
                countPoint++;
                if (countPoint == 1 && !isRasterModeEnabled) {
                    Double angle = angleFromCoordinate(actualCoordinates.latitude, actualCoordinates.longitude, planeItem.getLatitude(), planeItem.getLongitude());
                    if (googleMap != null) {
                        CameraPosition cameraPosition = googleMap.getCameraPosition();
                        if (planeItem.getTypePoint() == PlaneItem.TypePoint.NORMAL) {
                            CameraPosition newCamPos = new CameraPosition(cameraPosition.target, cameraPosition.zoom, cameraPosition.tilt, angle.floatValue());
                        }
                    }
                }

                latLng1_res = new LatLng(planeItem.getLatitude(), planeItem.getLongitude());
                polylineList.add(latLng1_res);
                geoPointList.add(Point.fromLngLat(latLng1_res.longitude, latLng1_res.latitude));
                float[] results = new float[1];
                Location.distanceBetween(latLng1.latitude, latLng1.longitude, latLng1_res.latitude, latLng1_res.longitude, results);
                distanceMeters = distanceMeters + results[0];
                latLng1 = new LatLng(latLng1_res.latitude, latLng1_res.longitude);
            }
        }

        addPlanMarker(latLng1, distanceMeters);

        PolylineOptions polylineOpt = new PolylineOptions()
                .color(getResources().getColor(R.color.color_map_route_button))
                .width(15f).add(polylineList.toArray(new LatLng[0]));
        Polyline pl;
        if (googleMap != null) {
            pl = googleMap.addPolyline(polylineOpt);
            this.polylineList.add(pl);
        }

        if (isRasterModeEnabled) {
            // In raster mode the outline is kept without the boat point. The list is handed over,
            // not copied, and it is a new list on every call.
            this.rasterPolylinesList = polylineList;
        }

        if (btnStartToPlanes.getVisibility() == View.INVISIBLE) {
            btnStartToPlanes.setVisibility(View.VISIBLE);
            btnClearPlanes.setVisibility(View.VISIBLE);
        }

        // Mapbox annotations are replaced wholesale, so only the current route remains in contour
        // mode.
        if (mapModeContours) {
            polylineAnnotationManager.deleteAll();
            PolylineAnnotationOptions polylineAnnotationOptions =
                    new PolylineAnnotationOptions()
                            .withPoints(geoPointList)
                            .withLineColor("#ff7b00")
                            .withLineWidth(7.0);
            polylineAnnotationManager.create(polylineAnnotationOptions);
        }

    }

    /**
     * Keeps at most one plan marker by removing the previous one. The distance is truncated, so
     * 149.8 m shows as "149 m.". A local IconGenerator is used so the shared one keeps its own
     * content view.
     */
    private void addPlanMarker(LatLng latLng, float distanceMeters) {

        if (planMarker != null)
            planMarker.remove();

        IconGenerator iconGenerator;
        iconGenerator = new IconGenerator(activity);
        View innerView = getLayoutInflater().inflate(R.layout.layout_plan_marker, null);
        iconGenerator.setContentView(innerView);
        iconGenerator.setBackground(null);
        ((TextView) innerView.findViewById(R.id.txt_title)).setText(String.format("%d m.", (int) distanceMeters));

        if (googleMap != null) {
            planMarker = googleMap.addMarker(new MarkerOptions()
                    .anchor(0.5f, 0.25f)
                    .position(new LatLng(latLng.latitude, latLng.longitude))
                    .icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon())));
        }
    }

    /**
     * interPointsDisabled is always the inverse of isVisible. It is separate from
     * isInterPointDisabled, which transformToRoute sets.
     */
    private void enableInterPoint(boolean isVisible) {

        interPointsDisabled = false;
        interPointButton.setImageResource(isVisible ? R.drawable.menu_interpoints_active : R.drawable.menu_interpoints_grey);
        if (!isVisible) {
            interPointImage.setVisibility(View.INVISIBLE);
            interPointsDisabled = true;
        }
    }

    /**
     * The distance is measured from home and is 0 while home is unknown. Flaps are 0 for waypoint
     * id 1 and 2 otherwise. Raster points are TEMP with flaps 0 and are not reordered by
     * transformToRoute.
     */
    private void addPointToPlane(Marker marker) {
        Waypoint waypoint = (Waypoint) marker.getTag();
        if (waypoint != null) {
            int distance = 0;
            if (homeLatLng != null) {
                float[] results = new float[1];
                Location.distanceBetween(homeLatLng.latitude, homeLatLng.longitude, waypoint.getLatitude(), waypoint.getLongitude(), results);
                distance = (int) results[0];
            }

            int flapsOpen = waypoint.getId() == 1 ? 0 : 2;
            PlaneItem pl = new PlaneItem(waypoint.getId());
            if (!isRasterModeEnabled)
                pl.setName(marker.getTitle());
            else
                pl.setName(waypoint.getName());

            pl.setLatitude(marker.getPosition().latitude);
            pl.setLongitude(marker.getPosition().longitude);
            pl.setFlapsOpen(flapsOpen);
            pl.setDistance(distance);
            if (isRasterModeEnabled) {
                pl.setTypePoint(PlaneItem.TypePoint.TEMP);
                pl.setFlapsOpen(0);
            } else
                pl.setTypePoint(PlaneItem.TypePoint.NORMAL);
            planeItemsList.add(pl);
            // Any change to the plan resets the back-points flag.
            MyApplication.getInstance().isBackPointsAdded = false;
            if (!isRasterModeEnabled)
                transformToRoute();
            addPolylines();
        }
    }

    /**
     * Adds an intermediate point at the map centre and attaches it to the nearest NORMAL point,
     * which transformToRoute uses to place it just before that point.
     */
    private void addInterPointToPlan() {
        long nearestNormalPoint = -1;
        MarkerOptions options = new MarkerOptions();
        options.anchor(0.5f, 0.5f);
        LatLng latLng = googleMap.getCameraPosition().target;
        options.position(latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_point_inter));
        Marker marker = googleMap.addMarker(options);
        float outValNext = 0f;
        float nearestDistance = 0f;
        for (PlaneItem pi : planeItemsList) {
            if (pi.getTypePoint() == PlaneItem.TypePoint.NORMAL) {
                float[] results = new float[1];
                Location.distanceBetween(latLng.latitude, latLng.longitude, pi.getLatitude(), pi.getLongitude(), results);
                outValNext = results[0];
                // nearestDistance starts at 0, so the first NORMAL point seeds the nearest one and
                // later points replace it only when strictly closer. With no NORMAL point the
                // owner id stays -1.
                if (nearestDistance == 0f) nearestNormalPoint = pi.getId();
                else if (outValNext < nearestDistance) nearestNormalPoint = pi.getId();
                else continue;
                nearestDistance = outValNext;
            }
        }
        Random randomChildId = new Random();

        // Intermediate point ids fall in the range 1000..2999.
        PlaneItem pi = new PlaneItem(randomChildId.nextInt(2000) + 1000);

        pi.setName("Punkt pośredni");
        // String.format uses the default locale, which may write a decimal comma (e.g.
        // "52,1234567"), so it is swapped for a dot before parsing. The result is the coordinate
        // rounded to 7 decimals.
        Double startLatitude = Double.parseDouble(String.format("%.7f", latLng.latitude).replace(',', '.'));
        Double startLongitude = Double.parseDouble(String.format("%.7f", latLng.longitude).replace(',', '.'));
        pi.setLatitude(startLatitude);
        pi.setLongitude(startLongitude);
        pi.setTypePoint(PlaneItem.TypePoint.INTER);

        pi.setDistance((int) outValNext);
        pi.setOwnerId(nearestNormalPoint);

        planeItemsList.add(pi);
        MyApplication.getInstance().isBackPointsAdded = false;
        transformToRoute();
        addPolylines();
    }

    /**
     * Rebuilds the plan order. Each NORMAL, non-FROM point is preceded by its own INTER points,
     * which are sorted by distance from the previous NORMAL point (from home for the first one).
     * FROM items keep their place, and every other item is left out. For example, home → A (a1,
     * a2) → B gives a1/a2 nearest-to-home first, then A, then B's intermediates, then B. Nothing
     * changes while homeLatLng is null.
     */
    private void transformToRoute() {

        ArrayList<PlaneItem> planeItemTemp = new ArrayList<>();

        if (homeLatLng != null) {
            Location locEndPoint = null;
            int count = 0;
            LatLng lastLatLng = null;
            for (PlaneItem planeItem : planeItemsList) {
                if (planeItem.getTypePoint() == PlaneItem.TypePoint.NORMAL
                        && planeItem.getTypeTarget() != PlaneItem.TypeTarget.FROM) {

                    if (locEndPoint == null) {
                        locEndPoint = new Location("");
                        locEndPoint.setLatitude(homeLatLng.latitude);
                        locEndPoint.setLongitude(homeLatLng.longitude);

                    } else {
                        locEndPoint.setLatitude(lastLatLng.latitude);
                        locEndPoint.setLongitude(lastLatLng.longitude);
                    }

                    long id = planeItem.getId();
                    //pobierz listę pkt pośrednich dla punktu nadrzędnego polygonu
                    List<PlaneItem> listSub = planeItemsList.stream().filter(element -> (element.getOwnerId() == id
                            && element.getTypePoint() == PlaneItem.TypePoint.INTER && element.getTypeTarget() != PlaneItem.TypeTarget.FROM)).collect(Collectors.toList());
                    count += listSub.size();
                    Location finalLoc = locEndPoint;
                    Collections.sort(listSub, new Comparator<PlaneItem>() {
                        public int compare(PlaneItem p1, PlaneItem p2) {
                            Location l1 = new Location("");
                            l1.setLatitude(p1.getLatitude());
                            l1.setLongitude(p1.getLongitude());

                            float dist1 = finalLoc.distanceTo(l1);

                            Location l2 = new Location("");
                            l2.setLatitude(p2.getLatitude());
                            l2.setLongitude(p2.getLongitude());
                            float dist2 = finalLoc.distanceTo(l2);
                            return Float.compare(dist1, dist2);
                        }
                    });

                    lastLatLng = new LatLng(planeItem.getLatitude(), planeItem.getLongitude());
                    planeItemTemp.addAll(listSub);
                    planeItemTemp.add(planeItem);

                    // count accumulates over the whole route, so more than two intermediate points
                    // in total switches the intermediate-point tool off.
                    if (count > 2) {
                        enableInterPoint(false);
                        isInterPointDisabled = true;
                    } else
                        isInterPointDisabled = false;


                } else if (planeItem.getTypeTarget() == PlaneItem.TypeTarget.FROM) {
                    planeItemTemp.add(planeItem);
                }
            }
            MyApplication.getInstance().planeItemsList.clear();
            MyApplication.getInstance().planeItemsList.addAll(planeItemTemp);
        }
    }

    public GoogleMap getGoogleMap() {
        return this.googleMap;
    }

    /**
     * Tagged markers pass only the waypoint id. Untagged ones pass their title and coordinates
     * rounded to 7 decimals. The result comes back under request code 10001.
     */
    private void showPointDetail(Marker marker, Integer positionTargetType) {
        Intent intent = new Intent(activity, AddPointActivity.class);
        intent.putExtra("POSITION_TARGET_TYPE", positionTargetType);
        intent.putExtra("FROM_MAP", true);
        Waypoint waypoint = (Waypoint) marker.getTag();
        if (waypoint != null) {
            intent.putExtra("WAYPOINT_ID", waypoint.getId());
        } else {
            intent.putExtra("WAYPOINT_NAME", marker.getTitle());
            Double startLatitude = Double.parseDouble(String.format("%.7f", marker.getPosition().latitude).replace(',', '.'));
            Double startLongitude = Double.parseDouble(String.format("%.7f", marker.getPosition().longitude).replace(',', '.'));
            intent.putExtra("WAYPOINT_LATITUDE", startLatitude);
            intent.putExtra("WAYPOINT_LONGITUDE", startLongitude);
        }
        activity.startActivityForResult(intent, 10001);

    }

    private static double degreeToRadians(double latLong) {
        return (latLong * Math.PI / 180.0);
    }

    private static double radiansToDegree(double latLong) {
        return (latLong * 180.0 / Math.PI);
    }

    @Override
    public void onMapClick(LatLng latLng) {

    }

    private void refreshFragment() {

        if (mapModeContours) {
            mapContoursEnable(true);
        }
        // In raster mode the refresh stops after the contour view, so the overlays and the route
        // are left as they are.
        if (isRasterModeEnabled) return;

        targetPointImage.setVisibility(View.INVISIBLE);
        targetPointToolsLayout.setVisibility(View.INVISIBLE);
        interPointImage.setVisibility(View.INVISIBLE);
        txtDistance.setVisibility(View.INVISIBLE);

        closePointers();

        if (googleMap != null) {
            setGoogleMapsUi();
            addAnnotationsMap();
            if (loginSettings.getBoolean("arena_mode", false)) {
                addGeoJsonsArenaToMap(true);
            }
        }
        // An empty plan hides the route buttons. Otherwise the order is rebuilt before drawing,
        // and only when Google Maps is ready.
        if (planeItemsList.isEmpty()) {
            if (mapModeContours) {
                polylineAnnotationManager.deleteAll();
            }
            btnStartToPlanes.setVisibility(View.INVISIBLE);
            btnClearPlanes.setVisibility(View.INVISIBLE);
        } else {
            if (googleMap != null) {
                transformToRoute();
                addPolylines();
            }
        }
    }

    private void clearAllPlans() {
        MyApplication.getInstance().isBackPointsAdded = false;
        planeItemsList.clear();
        btnStartToPlanes.setVisibility(View.INVISIBLE);
        btnClearPlanes.setVisibility(View.INVISIBLE);
        if (googleMap != null) {
            addAnnotationsMap();
        }
        // With the plan cleared, the intermediate-point tool is shown as inactive and its
        // crosshair is hidden.
        enableInterPoint(false);
        if (mapModeContours) {
            polylineAnnotationManager.deleteAll();
        }
    }

}
