package com.solnonia.naviBOAT.ui.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.solnonia.naviBOAT.R;
import com.solnonia.naviBOAT.adapter.CustomInfoWindowAdapter;
import com.solnonia.naviBOAT.database.AppDatabase;
import com.solnonia.naviBOAT.database.WaypointDao;
import com.solnonia.naviBOAT.interfaces.Api;
import com.solnonia.naviBOAT.interfaces.ConnectionStatus;
import com.solnonia.naviBOAT.interfaces.SubscriptionListener;
import com.solnonia.naviBOAT.model.PlaneItem;
import com.solnonia.naviBOAT.model.Waypoint;
import com.solnonia.naviBOAT.ui.activity.MainActivity;
import com.solnonia.naviBOAT.utils.Global;
import com.solnonia.naviBOAT.utils.RetrofitClient;
import com.solnonia.naviBOAT.viewmodel.WaypointViewModel;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MapsFragment  extends Fragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnMapClickListener, ConnectionStatus, SubscriptionListener {
    private Context context;
    private MainActivity activity;
    private GoogleMap googleMap;
    private WaypointViewModel waypointViewModel;
    private Marker planMarker;
    private ArrayList<PlaneItem> planeItemsList;
    private ArrayList<LatLng> rasterPolylinesList;
    private List<Waypoint> waypointsList;
    private Api apiService;
    Global global;

    public Marker homeMarker;
    private LatLng homeLatLng;
    private LatLng actualLocationFromGPSDevice;

    private Circle mapCircle;
    private boolean isMarkerSelected;

    private Polyline polylineMeasurement;
    private LatLng nearestLastPoint;
    private String nearestLastPointName;

    private Boolean isRasterModeEnabled, googleMapReady, firstZooming, firstInitMaps,isMeasurementPointsEnabled, measurementPointsLocked, autoZoomingToRegion;

    private View layoutControlPonton;
    private View layoutControlAP;
    private View layoutPlanesBar;
    private ImageView mapLocationButton;
    private TextView markerTitle;
    private TextView distanceTargetToInPontonMode;
    private TextView txtDistance;
    private ImageView targetPointImage;
    private Float cameraHeading;

    private Boolean arenaMode;
    private String arenaLogin, arenaPassword, arenaPegName;
    private Integer arenaMobileDeviceId;
    private Integer arenaNaviDeviceId;
    private long lastUpdateArenaTrack;

    private Boolean pontonMode;
    private Integer distanceToPointInPonton;
    private long beepTimeIntervalPontonModeDefault;
    private long beepTimeIntervalPontonMode;
    private double bearingToTargetInPontonMode;
    private boolean allowBeepInPonton;
    private boolean pointReachedPlayerSaid;
    private boolean pointReachedDonePlayerSaid;
    private boolean allowChangeLastDirectionCalc;
    private LatLng actualTargetPosInPontonMode;
    private LatLng lastGpsStampInDirCalcPonton;
    private MediaPlayer pointReachedPlayerPontonMode, pointReachedDonePlayerPontonMode;

    private SharedPreferences loginSettings;

    @Override
    public void onMapReady(GoogleMap googleMap) {
        googleMapReady(googleMap);
    }

    @SuppressLint("MissingPermission")
    private void googleMapReady(GoogleMap mGoogleMap){
        googleMap = mGoogleMap;
        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        Bundle args = getArguments();

        if(loginSettings.getBoolean("arena_mode", false)){
            arenaMode = true;
            arenaLogin = loginSettings.getString("arena_login", "");
            arenaPassword = loginSettings.getString("arena_password", "");
            arenaPegName = loginSettings.getString("arena_peg_name", "");
            arenaMobileDeviceId = loginSettings.getInt("arena_pegs_mobile_device_id", 0);
            arenaNaviDeviceId = loginSettings.getInt("arena_pegs_navi_device_id", 0);
            if(!firstInitMaps ){

            }
        }
        // Only the first map initialisation zooms to the location. Later map reloads keep the
        // current camera.
        if(!firstInitMaps) {
            zoomToLocation();
        }
        firstInitMaps = true;
        setGoogleMapsUi();
        if(loginSettings.getBoolean("arena_mode", false)){
            addGeoJsonsArenaToMap(true);
        }

        try {
            // Permissions are requested only when neither fine nor coarse location is granted. The
            // code below runs anyway, and a missing permission or missing arguments ends in the
            // catch, which falls back to location tracking.
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            }
            if (loginSettings.getBoolean("arena_mode", false)) {
                googleMap.setMyLocationEnabled(true);
            }

            // Split mode centres on the last known coordinates at zoom 18.5. firstZooming is set
            // so the initial zoom is treated as already done.
            if(args.getInt("SPLIT_MODE_VAL", 0) == 1){
                firstZooming = true;
                if(Global.actCoordinates != null) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(Global.actCoordinates, 18.5f));
                }
            }

            if(args.getInt("SHOW_ON_MAP",  0) > 0){
                showOnMapRequest();
            } else {
                initLocationRequest();
            }
        }catch (Exception ignored){
            initLocationRequest();
        }
        cameraHeading = googleMap.getCameraPosition().bearing;
        // Set before adding annotations so code that checks the flag sees the map as usable.
        googleMapReady = true;
        addAnnotationsMap();
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        showPointDetail(marker, 0);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // The cast sits outside the try. A marker with no tag gives a null point, so getId() below
        // throws, the catch runs, and the click is consumed. Returning true stops the map from
        // opening the info window or moving the camera.
        Waypoint point = (Waypoint)marker.getTag();

        try {
            if(point.getId() == 0)
                return true;
            if(point.getGroupId() == -100)
                return true;

            if (point == null)
                return true;
        }catch (Exception ignore){
            return true;
        }

        if(planMarker != null && marker.getId().equals(planMarker.getId()))
            return true;

        // In ponton mode a click only retargets navigation. The beep interval resets to the
        // default, and the route line, distance and bearing update only when a GPS fix exists.
        if(pontonMode){
            this.actualTargetPosInPontonMode = new LatLng(marker.getPosition().latitude, marker.getPosition().longitude);
            if(actualLocationFromGPSDevice != null) {
                beepTimeIntervalPontonMode = beepTimeIntervalPontonModeDefault;
                this.addPolyLineInPontonMode(this.actualLocationFromGPSDevice, this.actualTargetPosInPontonMode);
                this.updateTargetInPontonMode(this.actualTargetPosInPontonMode);
                this.autoZoomingRegion(true);
            }
            allowChangeLastDirectionCalc = false;
            return true;
        }

        // Outside ponton mode, with home set, no plan items and no marker selected, clicking any
        // marker other than home (id 1) adds it to the plan and consumes the click.
        if ((point != null) && (point.getId() != 1)) {
            if (homeLatLng != null) {
                if (planeItemsList.isEmpty() && !isMarkerSelected) {
                    if (!(point.getId() == 1)) {
                        addPointToPlane(marker);
                        return true;
                    }
                    return true;
                } else {
                    // Returning false after this lets the map show the info window and centre on
                    // the marker.
                    isMarkerSelected = false;
                }
            }
        }
        return false;
    }

    private void updateTargetInPontonMode(LatLng targetLoc){
        if (actualLocationFromGPSDevice != null) {
            // With no home marker, the current GPS position is stored as the home waypoint (id 1,
            // group 0) so ponton navigation has a home point.
            if(homeMarker == null){
                Waypoint homePoint = new Waypoint(getResources().getString(R.string.home_point_name));
                homePoint.setId(1);
                homePoint.setGroupId(0);
                homePoint.setLatitude(actualLocationFromGPSDevice.latitude);
                homePoint.setLongitude(actualLocationFromGPSDevice.longitude);
                homePoint.setIconId(-1);
                waypointViewModel.insert(homePoint);
            }

            // Adaptacja beep sound do dystansu
            if(lastGpsStampInDirCalcPonton == null){
                lastGpsStampInDirCalcPonton = actualLocationFromGPSDevice;
            }
            float[] results = new float[1];
            Location.distanceBetween(actualLocationFromGPSDevice.latitude, actualLocationFromGPSDevice.longitude, targetLoc.latitude, targetLoc.longitude, results);
            distanceToPointInPonton = (int)results[0];
            layoutControlAP.setVisibility(View.INVISIBLE);
            layoutPlanesBar.setVisibility(View.INVISIBLE);
            layoutControlPonton.setVisibility(View.VISIBLE);
            distanceTargetToInPontonMode.setText(getResources().getText(R.string.to_target)+ " "+distanceToPointInPonton +" m. ");
            // Distance bands in whole metres (the cast truncates, so 2.9 m counts as 2): 14–17
            // gives 2000, 10–13 gives 1200, 8–9 gives 800, 5–7 gives 500, 3–4 gives 250 and 0–2
            // gives 100. Entering 14–17 m plays the approach sound once. Anything beyond 17 m
            // re-enables beeping.
            if((distanceToPointInPonton <= 17) && (distanceToPointInPonton >= 14)) {
                if(!pointReachedPlayerSaid){
                    pointReachedPlayerPontonMode.seekTo(0);
                    pointReachedPlayerPontonMode.start();
                    pointReachedPlayerSaid = true;
                }
                setBeepPontonMode(2000);
            }else if((distanceToPointInPonton < 14) && (distanceToPointInPonton >= 10)) {
                setBeepPontonMode(1200);
            }else if((distanceToPointInPonton < 10) && (distanceToPointInPonton >= 8)) {
                setBeepPontonMode(800);
            }else if((distanceToPointInPonton < 8) && (distanceToPointInPonton >= 5)) {
                setBeepPontonMode(500);
            }else if((distanceToPointInPonton < 5) && (distanceToPointInPonton >= 3)) {
                setBeepPontonMode(250);
            }else if((distanceToPointInPonton < 3) && (distanceToPointInPonton >= 0)) {
                setBeepPontonMode(100);
                if(!pointReachedDonePlayerSaid){
                    pointReachedDonePlayerPontonMode.seekTo(0);
                    pointReachedDonePlayerPontonMode.start();
                    pointReachedDonePlayerSaid = true;
                    allowBeepInPonton = false;
                }
            }else{
                allowBeepInPonton = true;
            }
            // The re-arm thresholds sit above the trigger bands, which gives hysteresis. At 16 m
            // the approach sound plays once and can only replay after going past 20 m. The done
            // sound replays only after going past 10 m.
            if(distanceToPointInPonton > 10){
                pointReachedDonePlayerSaid = false;
            }

            if(distanceToPointInPonton > 20){
                pointReachedPlayerSaid = false;
                beepTimeIntervalPontonMode = beepTimeIntervalPontonModeDefault;
            }
            bearingToTargetInPontonMode = angleFromCoordinate(actualLocationFromGPSDevice.latitude, actualLocationFromGPSDevice.longitude, targetLoc.latitude, targetLoc.longitude);
            System.out.println("bearingTo: "+ bearingToTargetInPontonMode);
        }
    }

    /**
     * Requires a GPS fix, since actualLocationFromGPSDevice is dereferenced. A missing waypoint
     * gives null coordinates, which fail on unboxing.
     */
    private void selectWaypointInPontonMode(int idWaypoint){
        WaypointDao waypointDao = AppDatabase.getInstance(getContext()).waypointDao();
        Double pointLatitude = waypointDao.getWaypointLatitude(idWaypoint);
        Double pointLongitude = waypointDao.getWaypointLongitude(idWaypoint);
        this.actualTargetPosInPontonMode = new LatLng(pointLatitude, pointLongitude);
        this.addPolyLineInPontonMode(new LatLng(actualLocationFromGPSDevice.latitude, actualLocationFromGPSDevice.longitude), new LatLng(pointLatitude, pointLongitude));
        this.updateTargetInPontonMode(new LatLng(pointLatitude, pointLongitude));
    }


    /**
     * Turning auto-zoom off shows the location button so the user can recentre.
     */
    private void autoZoomingRegion(boolean isOn){
        if(isOn) {
            autoZoomingToRegion = true;
        }else{
            autoZoomingToRegion = false;
            mapLocationButton.setVisibility(View.VISIBLE);
        }
    }

    private  Bitmap getBitmapArenaMarker(String text) {
        // A single character is drawn at size 60 from x=23. Longer text uses size 50 from x=9.
        // Both use baseline y=60 on the 80 px bitmap.
        int x = 60;
        int margin = 23;
        if(text.length() > 1) {
            x = 50;
            margin = 9;
        }
        Bitmap bitmap = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setColor(Color.RED);
        Rect rect = new Rect(0, 0, 80, 80);
        RectF rectF = new RectF(rect);
        // The radius is far more than half of the 80 px side, so the shape is drawn as a red
        // circle.
        float roundPx = 100 * context.getResources().getDisplayMetrics().density;
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(x);
        textPaint.setTextScaleX(1);
        canvas.drawText(text, margin, 60, textPaint);

        return bitmap;
    }

    public enum deviceType {
        mobile,
        navi;
    }

    private void updateTrackArena(LatLng actualLocation, deviceType targetDevice){
        // Stays 0 when targetDevice is null.
        Integer deviceId = 0;
        if(targetDevice == deviceType.mobile){
            deviceId = arenaMobileDeviceId;
        }else if(targetDevice == deviceType.navi){
            deviceId = arenaNaviDeviceId;
        }
        // Mobile positions are throttled. The integer division makes the gap effectively 4 s or
        // more (3999 ms / 1000 = 3, which is not > 3). Navi positions are always sent and never
        // move the timestamp.
        if(((System.currentTimeMillis() - lastUpdateArenaTrack) / 1000) > 3 || targetDevice == deviceType.navi) {
            if(targetDevice == deviceType.mobile){
                lastUpdateArenaTrack = System.currentTimeMillis();
            }
            System.out.println("Arena GPS POS updates.");
            String latlngCoordinates = actualLocation.latitude + "," + actualLocation.longitude;
            apiService = new RetrofitClient(Global.apiArenaUrl).getService();
            Call<ResponseBody> callPrepareRace = apiService.sendTrackToArena(arenaLogin, arenaLogin, arenaPassword, latlngCoordinates, deviceId);
            // Both responses and failures are ignored. A position that fails to send is simply
            // skipped.
            callPrepareRace.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                }

                @Override
                public void onFailure(Call call, Throwable t) {

                }
            });
        }
    }

    private void drawCircle(LatLng point, Double radiusCircle) {
        // Instantiating CircleOptions to draw a circle around the marker
        CircleOptions circleOptions = new CircleOptions();

        // Specifying the center of the circle
        circleOptions.center(point);

        // Radius of the circle
        circleOptions.radius(radiusCircle);

        // Border color of the circle
        circleOptions.strokeColor(ColorUtils.setAlphaComponent(getResources().getColor(R.color.color_default_navi), 100));

        // Fill color of the circle
        circleOptions.fillColor(ColorUtils.setAlphaComponent(getResources().getColor(R.color.grey_circle), 60));

        // Border width of the circle
        circleOptions.strokeWidth(3);

        // Adding the circle to the GoogleMap
        if(mapCircle != null) {
             mapCircle.remove();
        }
        mapCircle = googleMap.addCircle(circleOptions);

    }

    private void getMeasureToTargetPoint(){
        LatLng latLng = googleMap.getCameraPosition().target;
        System.out.println("getCameraPosition latLng: "+latLng);
        // Only active waypoints closer than 1000 m to the camera centre can be picked. If none
        // qualifies, the previous circle and line stay as they are.
        float shortestD = 1000;
        LatLng closestPoint = null;
        float  currentDistance = 0;

        if(!measurementPointsLocked) {
            for (Waypoint point : waypointsList) {
                if(!point.getActive())
                    continue;
                LatLng loc = new LatLng((double) point.getLatitude(), (double) point.getLongitude());
                float[] results = new float[1];
                Location.distanceBetween(loc.latitude, loc.longitude, latLng.latitude, latLng.longitude, results);
                currentDistance = results[0];

                if (shortestD > currentDistance) {
                    shortestD = currentDistance;
                    closestPoint = loc;
                    nearestLastPoint = closestPoint;
                    nearestLastPointName = point.getName();
                    // This is redrawn on every closer hit. drawCircle removes the old circle, so
                    // only the nearest one remains. The radius equals the distance, so the circle
                    // passes through the camera centre.
                    drawCircle(new LatLng(loc.latitude, loc.longitude), Double.valueOf(String.valueOf(shortestD)));
                }
            }
        }else{
            // When locked, the last chosen point is kept and only the distance is recomputed. With
            // nothing chosen yet, nothing is drawn.
            closestPoint = nearestLastPoint;
            if(closestPoint == null)
                return;
            float[] results = new float[1];
            Location.distanceBetween(closestPoint.latitude, closestPoint.longitude, latLng.latitude, latLng.longitude, results);
            shortestD = results[0];
            drawCircle(new LatLng(closestPoint.latitude, closestPoint.longitude), Double.valueOf(String.valueOf(shortestD)));
        }
        if(closestPoint != null) {
            System.out.println("Nearest distance to point: " + closestPoint);
            // The previous line is removed so each camera stop leaves a single measurement line.
            if (polylineMeasurement != null) {
                polylineMeasurement.remove();
                polylineMeasurement = null;
            }
            polylineMeasurement = googleMap.addPolyline(new PolylineOptions().clickable(true)
                    .color(getResources().getColor(R.color.color_polyline_measurement))
                    .width(10)
                    .add(
                            new LatLng(latLng.latitude, latLng.longitude),
                            new LatLng(closestPoint.latitude, closestPoint.longitude)));
            // In raster mode txtDistance is left to onCameraIdle, which shows the distance from
            // the last raster point instead.
            if (!isRasterModeEnabled) {
                txtDistance.setVisibility(View.VISIBLE);
                // One decimal at most. For example, 12.34 is shown as "12.3" and 12.0 as "12".
                DecimalFormat decimalFormat = new DecimalFormat("#.#");
                String distance = decimalFormat.format(shortestD);
                txtDistance.setText(distance + " m.");
            }
        }
    }

    @Override
    public void onCameraIdle() {
        if (googleMap == null)
            return;

        LatLng latLng = googleMap.getCameraPosition().target;

        if (isMeasurementPointsEnabled) {
            getMeasureToTargetPoint();
        }

        // A distance is only shown when home is set and the target crosshair is visible. Without
        // measurement or raster mode, it is measured from home to the camera centre.
        if (homeLatLng != null) {
            if (targetPointImage.getVisibility() == View.INVISIBLE) {
            }else{
                if(isMeasurementPointsEnabled || isRasterModeEnabled) {
                    if(isRasterModeEnabled) {
                        float[] results = new float[1];
                        // With no raster points yet, the text is left unchanged.
                        if (rasterPolylinesList.size() > 0) {
                            LatLng prevStampPoint = rasterPolylinesList.get(rasterPolylinesList.size() - 1);
                            Location.distanceBetween(prevStampPoint.latitude, prevStampPoint.longitude, latLng.latitude, latLng.longitude, results);
                            txtDistance.setVisibility(View.VISIBLE);
                            txtDistance.setText(String.format("%d m.", (int) results[0]));
                        }
                    }
                }else {
                    float[] results = new float[1];
                    Location.distanceBetween(homeLatLng.latitude, homeLatLng.longitude, latLng.latitude, latLng.longitude, results);
                    float distTo = results[0];

                    txtDistance.setVisibility(View.VISIBLE);
                    txtDistance.setText(String.format("%d m.", (int) distTo));
                }
            }
        }
    }

    private void showOnMapRequest() {
        if (googleMap == null)
            return;

        Bundle args = getArguments();
        int idPoint = 0;
        try {
            idPoint = args.getInt("SHOW_ON_MAP", 0);
            // Clearing the arguments consumes the request, so a later onMapReady starts location
            // tracking instead of jumping to the same point again.
            args.clear();
        } catch (Exception ignored) { }
        if (idPoint > 0) {
            WaypointDao waypointDao = AppDatabase.getInstance(getContext()).waypointDao();
            Double pointLatitude = waypointDao.getWaypointLatitude(idPoint);
            Double pointLongitude = waypointDao.getWaypointLongitude(idPoint);

            LatLng target = new LatLng(pointLatitude, pointLongitude);
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(target, 17f));
        }
    }


    @SuppressLint("MissingPermission")
    private void setGoogleMapsUi() {
        if(googleMap == null)
            return;
        try {
            if (!global.isTablet()) {
                googleMap.getUiSettings().setZoomControlsEnabled(false);
            }else{
                googleMap.getUiSettings().setZoomControlsEnabled(false);
            }
            googleMap.getUiSettings().setZoomGesturesEnabled(true);
            googleMap.getUiSettings().setCompassEnabled(false);
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            googleMap.getUiSettings().setAllGesturesEnabled(true);
            googleMap.setOnMapClickListener(this);
            googleMap.setOnMarkerClickListener(this);
            googleMap.setOnCameraIdleListener(this);

            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            googleMap.setInfoWindowAdapter(new CustomInfoWindowAdapter(activity));
            googleMap.setOnInfoWindowClickListener(this);

            googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                @Override
                public void onCameraMoveStarted(int i) {
                    // Only user gestures turn off auto-zoom. Camera moves made by the app keep it
                    // on.
                    if (i == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) { // reason 1
                        autoZoomingRegion(false);
                    }
                }
            });

            if(loginSettings.getBoolean("arena_mode", false)){
                googleMap.setMyLocationEnabled(true);
            }

        } catch (SecurityException e) { e.printStackTrace(); }
    }
    private void setMarkerBackgroundColor(int colorResource) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(getResources().getColor(colorResource));
        // The radius is in pixels.
        drawable.setCornerRadius(10.0f);
        markerTitle.setBackground(drawable);
    }

    private void setMarkerTextColor(int colorResource){
        markerTitle.setTextColor(getResources().getColor(colorResource));
    }
}
