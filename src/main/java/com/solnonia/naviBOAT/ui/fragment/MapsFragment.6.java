package com.solnonia.naviBOAT.ui.fragment;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;
import com.mapbox.geojson.Point;
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation;
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager;
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationOptions;
import com.solnonia.naviBOAT.R;
import com.solnonia.naviBOAT.interfaces.ConnectionStatus;
import com.solnonia.naviBOAT.interfaces.SubscriptionListener;
import com.solnonia.naviBOAT.model.PlaneItem;
import com.solnonia.naviBOAT.ui.activity.MainActivity;
import com.solnonia.naviBOAT.ui.view.BatteryView;
import com.solnonia.naviBOAT.ui.view.ChartDepth;
import com.solnonia.naviBOAT.ui.view.SonarDepth;
import com.solnonia.naviBOAT.utils.Converters;
import com.solnonia.naviBOAT.utils.Global;
import com.solnonia.naviBOAT.utils.IonAlert;
import java.util.ArrayList;

/**
 * Map screen that turns each pong from the boat into map markers, route lines, autopilot state,
 * battery, signal and sonar readouts.
 */
public class MapsFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnMapClickListener,
        ConnectionStatus, SubscriptionListener {
    private View layoutPlanesBar, layoutControlAP;
    private SharedPreferences loginSettings;
    private ArrayList<Polyline> polylineList;
    private GoogleMap googleMap;

    private Boolean googleMapReady;
    private Float cameraHeading, headingDivide;
    private FusedLocationProviderClient fusedLocationClient;
    private Location currentLocation;
    private LatLng homeLatLng;

    private Boolean autoPilotIsRunning;
    private ArrayList<PlaneItem> planeItemsList;

    private float lastHeadingFromPong;

    private BatteryView receiverBattery, transmitterBattery;

    private SonarDepth sonarDepth;
    private TextView sonarDepthTxt, distanceTargetTo;

    private Boolean firstZooming, arenaMode, demoMode, autoZoomingToRegion;

    public Marker currentMarker;

    private TextView pointTargetTo, txtDistanceFromHome;
    private ImageView saveBoatPlaceButton;
    private ImageView signalRssi;

    private Boolean isChartEnabled;

    private ChartDepth chartDepth;

    private IconGenerator iconGeneratorCurrent, iconGeneratorCurrentArrow;
    private MainActivity activity;

    private ImageView markerIcon;

    Global global;
    private LatLng lastCoordinatesFromGps, actualCoordinates;
    private Double actualSonarDepth;

    private TextView gpsSatNum;

    private PointAnnotationManager pointAnnotationManager;
    private boolean mapModeContours;
    private PointAnnotation homeMarkerInContourMode;
    private Polyline polylineTargetInPontonMode;



    /**
     * navi marks track points taken from the boat's GPS in arena mode.
     */
    public enum deviceType { mobile, navi }

    /**
     * Accepts levels 0 to 5. Any other value, or null, leaves the current icon unchanged.
     */
    public void SignalSetLevel(Integer level){

            if(level==0){
                signalRssi.setImageResource(R.drawable.ic_signal_0);
            }else if(level==1){
                signalRssi.setImageResource(R.drawable.ic_signal_1);
            }else if(level==2){
                signalRssi.setImageResource(R.drawable.ic_signal_2);
            }else if(level==3){
                signalRssi.setImageResource(R.drawable.ic_signal_3);
            }else if(level==4){
                signalRssi.setImageResource(R.drawable.ic_signal_4);
            }else if(level==5){
                signalRssi.setImageResource(R.drawable.ic_signal_5);
            }

    }

    /**
     * Returns null instead of throwing for a non-numeric string or null.
     */
    private static Integer tryParse(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            return null;
        }
    }


    /**
     * Resets the fields fed by the boat's pong to their no-connection state and clears
     * actualCoordinates.
     */
    private void detectDisconnected() {
        SignalSetLevel(0);

        receiverBattery.setPower(1);
        gpsSatNum.setText("GPS: brak info");
        gpsSatNum.setTextColor(Color.RED);
        txtDistanceFromHome.setVisibility(View.GONE);
        actualCoordinates = null;
        saveBoatPlaceButton.setImageResource(R.drawable.menu_saveboat_place_grey);

        sonarDepth.setVisibility(View.INVISIBLE);
        sonarDepthTxt.setText("0.0m");

    }

    /**
     * Splits one pong into fields by index: 0 is "none" when disconnected, 1 RSSI, 2
     * comma-separated GPS, 3 heading, 4 autopilot state, 7 receiver voltage, 9 sonar depth.
     */
    private void parsePongSections(String[] pongSplitted){
        if("none".equals(pongSplitted[0])){
            detectDisconnected();
            return;
        }

        if(cameraHeading!=null) {
            // Only the literal "None" is skipped. The heading is applied only once cameraHeading
            // is known.
            if(!pongSplitted[3].equals("None")){
                lastHeadingFromPong = Float.parseFloat(pongSplitted[3]);
                Float pongHead = Float.parseFloat(pongSplitted[3]);
                // Shifts the boat heading into the rotated camera frame, minus a fixed 45 degrees.
                // Example: heading 90 and camera 30 give (90 + 330 - 45) % 360 = 15. Java's %
                // keeps the sign, so heading 10 and camera 350 give -25, not 335.
                headingDivide = ((pongHead + (360-cameraHeading))-45) % 360;
            }
        }

        Integer signalRssi = tryParse(pongSplitted[1]);
        if(signalRssi!=null){
            if(global!=null){
                SignalSetLevel(global.getRssiLevel(signalRssi));
            }
        }
        Integer receiverDeviceVolt = tryParse(pongSplitted[7]);
        if(receiverDeviceVolt!=null){
            receiverBattery.setPower(receiverDeviceVolt);
        }


        String[] gpsData = pongSplitted[2].split(",");
        Integer satNums = tryParse(gpsData[0]);
        if(satNums!=null){
            // Four or more satellites count as a fix. The count turns green from 10 upward.
            if (satNums > 3) {

                // The route is drawn only once: when plans exist, no polylines are on the map yet,
                // and both the map and a boat position are available.
                if(!planeItemsList.isEmpty() && (polylineList.size()==0)){
                    if(Global.actCoordinates!=null&&googleMapReady) {
                        transformToRoute();
                        addPolylines();
                    }
                }

                gpsSatNum.setText("SAT: " + satNums);
                gpsSatNum.setVisibility(View.VISIBLE);
                gpsSatNum.setTextColor(Color.YELLOW);

                if(satNums >= 10){
                    gpsSatNum.setTextColor(Color.GREEN);
                }

                if(Global.homeCoordinates!=null&&Global.actCoordinates!=null){

                    float[] homeDistance = new float[1];
                    Location.distanceBetween(Global.homeCoordinates.latitude, Global.homeCoordinates.longitude,
                            Global.actCoordinates.latitude, Global.actCoordinates.longitude, homeDistance);
                    // Truncates to whole metres, so 12.9 m shows as 12.
                    Integer distance = (int) homeDistance[0];
                    txtDistanceFromHome.setVisibility(View.VISIBLE);
                    txtDistanceFromHome.setText(getResources().getString(R.string.home_point_name)+": "+distance+" m.");

                }else{
                    txtDistanceFromHome.setVisibility(View.GONE);
                    txtDistanceFromHome.setText("");
                }

                // GPS field layout is satellites, then an unused field, then latitude and
                // longitude.
                Double curLat = Double.parseDouble(gpsData[2]);
                Double curLong = Double.parseDouble(gpsData[3]);

                updateGpsActivity(satNums,new LatLng(curLat,curLong));

                if(autoZoomingToRegion){
                    zoomToLocation();
                }

                lastCoordinatesFromGps = new LatLng(curLat,curLong);

                if(arenaMode){
                    updateTrackArena(new LatLng(curLat, curLong), deviceType.navi);
                }
                saveBoatPlaceButton.setImageResource(R.drawable.menu_saveboat_place_active);

            }else{
                gpsSatNum.setText("SAT: 0");
                gpsSatNum.setVisibility(View.VISIBLE);
                gpsSatNum.setTextColor(Color.RED);
            }
        }else{
            gpsSatNum.setText("SAT: 0");
            gpsSatNum.setVisibility(View.VISIBLE);
            gpsSatNum.setTextColor(Color.RED);
        }

        if(pongSplitted[4]!=null){
            // Only 1 (running) and 0 (idle) change the UI. Any other number leaves the previous
            // autopilot state in place.
            Integer runningState = Integer.parseInt(pongSplitted[4]);
            if(runningState==1){
                autoPilotIsRunning = true;
                layoutPlanesBar.setVisibility(View.INVISIBLE);
                layoutControlAP.setVisibility(View.VISIBLE);

                // Shows only the first plan marked as running, with its distance from the current
                // boat position.
                for (PlaneItem element : planeItemsList) {
                    if(element.isRunning()){
                        pointTargetTo.setText(element.getName());
                        float[] distance = new float[1];
                        Location.distanceBetween(Global.actCoordinates.latitude, Global.actCoordinates.longitude,
                                element.getLatitude(), element.getLongitude(), distance);
                        Integer float_distance = (int) distance[0];
                        distanceTargetTo.setText("Do: "+float_distance+" m");
                        break;
                    }
                }

            }else if(runningState==0){
                autoPilotIsRunning = false;
                pointTargetTo.setText("");
                distanceTargetTo.setText("");

                if(!planeItemsList.isEmpty()){
                    layoutPlanesBar.setVisibility(View.VISIBLE);
                }

                layoutControlAP.setVisibility(View.INVISIBLE);

                if(demoMode){
                }
            }
        }

        // SONAR DEPTH

        if(pongSplitted[9]!=null&&!pongSplitted[9].equals("None")&&!pongSplitted[9].equals("0")){
            try{
                Float sonarDepthValue = Float.valueOf(pongSplitted[9]);

                if(!isChartEnabled){
                    sonarDepth.setVisibility(View.VISIBLE);
                }else{
                    sonarDepth.setVisibility(View.INVISIBLE);
                }


                sonarDepthTxt.setText(sonarDepthValue+"m");
                if(chartDepth!=null){
                    // Without a fix, the chart point is stored at 0,0.
                    double lat = 0.0, lng = 0.0;
                    if(Global.actCoordinates!=null){
                         lat = Global.actCoordinates.latitude;
                         lng = Global.actCoordinates.longitude;
                    }
                    chartDepth.updateChartValue(sonarDepthValue, lat, lng);
                }
            }catch (Exception e){
                System.out.println("Exception: "+e);
            }

            try {
                // If parsing fails, the previous depth value is kept.
                actualSonarDepth = Double.valueOf(pongSplitted[9]);

            }catch (Exception ex){
            }
        }else{
            sonarDepth.setVisibility(View.INVISIBLE);
            sonarDepthTxt.setText("0.0m");
            actualSonarDepth = 0.0;
        }

    }

    /**
     * Returns whether the boat position is known. The alert is shown only when asked for.
     */
    private boolean checkGpsFix(Boolean showErrorPopup){
        if(Global.actCoordinates==null) {
            if(showErrorPopup) {
                new IonAlert(getContext(), 3)
                        .setTitleText("GPS")
                        .setContentText("Aby wykonać tą czynność, wymagany jest zasięg GPS. Sprawdź połączenie z łódką oraz ilość satelit.")
                        .setConfirmText("Zamknij")
                        .show();
            }
            return false;
        }
        return true;
    }

    private void updateGpsActivity(Integer satelliteNum, LatLng receivedLocation){
        actualCoordinates = receivedLocation;
        // homeLatLng follows every received position, not just the first one.
        homeLatLng = new LatLng(receivedLocation.latitude, receivedLocation.longitude);

        int isNavigate = 0;
        try {
            // Missing arguments throw here and are treated as 0. Any nonzero SHOW_ON_MAP value
            // suppresses the first automatic zoom.
            isNavigate = getArguments().getInt("SHOW_ON_MAP", 0);
        }catch (Exception e){
        }

        // The first zoom happens once, after the first fix. Every branch sets firstZooming so
        // later pongs do not move the camera.
        if(!firstZooming&&googleMap!=null&&isNavigate==0){
            if(loginSettings.getBoolean("arena_mode",false)){
                String areaCoordinates = loginSettings.getString("arena_general_coordinates","");
                if(!areaCoordinates.equals("")){
                    // Stored arena coordinates are expected as "lat,lng".
                    String[] coord = areaCoordinates.split(",");
                    double lat = Double.parseDouble(coord[0]);
                    double lng = Double.parseDouble(coord[1]);

                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 18.5f));
                    firstZooming = true;
                }else{
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(receivedLocation, 18.5f));
                    firstZooming = true;
                }

            }else{
                zoomToLocation();
                autoZoomingRegion(false);
                firstZooming = true;
            }
        }


        if(googleMap!=null){
            // The marker is removed and re-added on every update, so at most one position marker
            // exists.
            if(currentMarker!=null){
                currentMarker.remove();
            }

            MarkerOptions options = new MarkerOptions();
            markerIcon.setImageResource(R.drawable.ic_point);
            // An anchor at a quarter of the height puts the pivot above the icon centre for flat
            // rotation.
            options.anchor(0.5f,0.25f)
                    .position(receivedLocation)
                    .title("Aktualna pozycja GPS.")
                    .flat(true)
                    .snippet(Converters.locationToDMS(receivedLocation.latitude, receivedLocation.longitude))
                    .zIndex(1);

            if(headingDivide!=null){
                options.icon(BitmapDescriptorFactory.fromBitmap(iconGeneratorCurrentArrow.makeIcon()));
                currentMarker = googleMap.addMarker(options);
                // The rotation is the view's own rotation plus the derived heading offset.
                currentMarker.setRotation(markerIcon.getRotation()+headingDivide);

            }else{
                options.icon(BitmapDescriptorFactory.fromBitmap(iconGeneratorCurrent.makeIcon()));
                currentMarker = googleMap.addMarker(options);
            }
        }

        if(mapModeContours){
            PointAnnotationOptions pointAnnotationOptions = new PointAnnotationOptions()
                    .withPoint(Point.fromLngLat(receivedLocation.longitude, receivedLocation.latitude))
                    .withIconImage(BitmapFactory.decodeResource(getResources(), R.drawable.ic_point));
            // The contour-mode annotation is created on the first update and only moved after
            // that. The options built above are used only for that first creation.
            if(homeMarkerInContourMode!=null){
                homeMarkerInContourMode.setPoint(Point.fromLngLat(receivedLocation.longitude, receivedLocation.latitude));
                pointAnnotationManager.update(homeMarkerInContourMode);
                System.out.println("update");
            }else{
                homeMarkerInContourMode = pointAnnotationManager.create(pointAnnotationOptions);
            }
        }
    }

    public void addPolyLineInPontonMode(LatLng from, LatLng destination) {

        // Replaces any earlier target line, so only one is shown at a time.
        if (polylineTargetInPontonMode != null) {
            polylineTargetInPontonMode.remove();
        }


        PolylineOptions opts = new PolylineOptions().clickable(true)
                .color(getResources().getColor(R.color.color_light_orange))
                .width(20f)
                .add(new LatLng(from.latitude, from.longitude), new LatLng(destination.latitude, destination.longitude));

        polylineTargetInPontonMode = googleMap.addPolyline(opts);
    }

    private void onUpdateTelemetryData(String ctrlMessage) {
        if (ctrlMessage.contains("[CTRL_BATTERY]")) {
            // Skips the 14-character "[CTRL_BATTERY]" tag, so the tag must start the message. A
            // non-numeric remainder is ignored.
            String remainTransmitterBattery = ctrlMessage.substring(14);
            Integer remainTransmitterBatteryInt = tryParse(remainTransmitterBattery);
            if(remainTransmitterBatteryInt!=null){
                transmitterBattery.setPower(remainTransmitterBatteryInt);
            }
        }
    }

    private BitmapDescriptor getMarkerIconFromDrawable(Drawable drawable) {
        Canvas canvas = new Canvas();
        // Sized from the drawable's intrinsic size. Drawables that report no intrinsic size (-1)
        // make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    private void zoomToArea(float zoom){
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
        try {
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(location -> {
                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {
                            LatLng currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
                            this.currentLocation = location;

                            // The camera moves to the phone's location only while no boat position
                            // is known, so a boat fix always takes precedence.
                            if(actualCoordinates==null&&googleMap!=null){
                                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, zoom));
                            }
                        }
                    });
        }catch (SecurityException e){
            e.printStackTrace();
            System.out.println("Problem in initLocationRequest: "+e);
        }
    }

    private void initLocationRequest(){

        if(loginSettings.getBoolean("arena_mode",false)){
            requestLocationUpdates();
            String areaCoordinates = loginSettings.getString("arena_general_coordinates","");
            // If no arena coordinates are stored, this falls back to the phone's last known
            // location at a wider zoom.
            if(!areaCoordinates.equals("")) {
                String[] coord = areaCoordinates.split(",");
                double lat = Double.parseDouble(coord[0]);
                double lng = Double.parseDouble(coord[1]);
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 18.0f));

            }else{
                zoomToArea(12);
            }
        }else{
            zoomToArea(12);

        }
    }
}
