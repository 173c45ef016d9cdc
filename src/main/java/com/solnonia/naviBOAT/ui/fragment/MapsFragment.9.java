package com.solnonia.naviBOAT.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.ui.IconGenerator;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.mapbox.bindgen.Value;
import com.mapbox.geojson.Point;
import com.mapbox.maps.MapView;
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationOptions;
import com.solnonia.naviBOAT.R;
import com.solnonia.naviBOAT.interfaces.Api;
import com.solnonia.naviBOAT.interfaces.ConnectionStatus;
import com.solnonia.naviBOAT.interfaces.SubscriptionListener;
import com.solnonia.naviBOAT.model.PegsVal;
import com.solnonia.naviBOAT.model.PlaneItem;
import com.solnonia.naviBOAT.model.Waypoint;
import com.solnonia.naviBOAT.utils.Converters;
import com.solnonia.naviBOAT.utils.Global;
import com.solnonia.naviBOAT.utils.IonAlert;
import com.solnonia.naviBOAT.utils.RetrofitClient;
import com.solnonia.naviBOAT.utils.WaypointsIcons;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MapsFragment extends Fragment
        implements
        OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMapClickListener,
        ConnectionStatus,
        SubscriptionListener {
    public Marker homeMarker;
    private MapView mapBoxView;
    private GoogleMap googleMap;

    private Integer arenaMobileDeviceId;
    private Integer arenaNaviDeviceId;
    private Api apiService; // arena

    private ImageView markerIcon,
            targetPointImage, interPointImage;

    private ConstraintLayout targetPointToolsLayout;
    private LinearLayout rasterHowToLayout;

    public enum rasterType {ZIG, LACE}

    private ArrayList<PlaneItem> planeItemsList;
    private ArrayList<LatLng> rasterPointsList;
    private ArrayList<LatLng> rasterPolylinesList;

    private IconGenerator iconGenerator;
    private TextView markerTitle, txtDistance;


    private boolean mapModeContours = false;

    private List<Waypoint> waypointsList;
    private Context context;
    private SharedPreferences loginSettings;
    private KProgressHUD kHud;

private void addGeoJsonsArenaToMap(boolean serverQuery) {


    // poly
    String polylines = loginSettings.getString("arena_polylines", "");
    System.out.println(polylines);

    if (!polylines.equals("")) {

        String POLYLINES_COORDINATES_JSON_ARRAY = "";
        JSONArray features = null;
        try {
            JSONObject polylinesJsonObj = new JSONObject(polylines);
            POLYLINES_COORDINATES_JSON_ARRAY = polylinesJsonObj.get("features").toString();

            features = new JSONArray(POLYLINES_COORDINATES_JSON_ARRAY);
            ObjectMapper objectMapper = new ObjectMapper();
            JSONObject polylineObject;

            for (int i = 0; i < features.length(); ++i) {
                polylineObject = features.getJSONObject(i);
                JsonNode jsonNode = objectMapper.readTree(polylineObject.toString());
                ArrayNode pointsArray = (ArrayNode) jsonNode.get("geometry").get("coordinates");

                PolylineOptions polylineOptions = new
                        PolylineOptions()
                        .color(getResources().getColor(R.color.color_white))
                        .width(14)
                        .clickable(false);

                for (JsonNode point : pointsArray) {
                    // GeoJSON stores positions as [longitude, latitude], so the indices are
                    // swapped for LatLng.
                    polylineOptions.add(new LatLng(point.get(1).doubleValue(), point.get(0).doubleValue()));
                }
                googleMap.addPolyline(polylineOptions);
            }

        } catch (Exception e) {
        }
    }
    //pegs
    String pegs = loginSettings.getString("arena_pegs", "");
    if (!pegs.equals("")) {

        String PEGS_COORDINATES_JSON_ARRAY = "";
        JSONArray features = null;
        try {
            JSONObject pegsJsonObj = new JSONObject(pegs);
            PEGS_COORDINATES_JSON_ARRAY = pegsJsonObj.get("features").toString();

            features = new JSONArray(PEGS_COORDINATES_JSON_ARRAY);
            ObjectMapper objectMapper = new ObjectMapper();

            JSONObject pegObject;
            objectMapper.configure(com.fasterxml.jackson.core.JsonParser.Feature.ALLOW_TRAILING_COMMA,false);

            Boolean isPeg = false;
            String pegname = loginSettings.getString("arena_peg_name", "");

            for (int i = 0; i < features.length(); ++i) {
                pegObject = features.getJSONObject(i);
                JsonNode jsonNode = objectMapper.readTree(pegObject.toString());

                // general_coordinates is read as a "latitude,longitude" string. toString() on a
                // text node keeps its quotes, so they are removed first.
                String coordinates = jsonNode.get("properties").get("general_coordinates").toString();
                coordinates = coordinates.replace("\"", "");
                String name = jsonNode.get("properties").get("name").toString();

                name = name.replaceAll("\"", "");

                // Only the peg whose name equals the stored arena_peg_name is drawn highlighted.
                if (name.equals(pegname)) {
                    isPeg = true;
                } else isPeg = false;

                String[] coordinatesArray = coordinates.split(",");

                double latitude = Double.parseDouble(coordinatesArray[0]);
                double longitude = Double.parseDouble(coordinatesArray[1]);

                googleMap.addMarker(new MarkerOptions()
                        .title(name)
                        .position(new LatLng(latitude, longitude))
                        .icon(BitmapDescriptorFactory.fromBitmap(setMarkerDrawable(name, isPeg)))
                        .anchor(0.5f, 0.5f)
                );


            }


        } catch (Exception e) {
            System.out.println("Problem: " + e);
        }
    }
    // The server refresh runs last, so whatever is already stored is drawn first. A successful
    // response redraws the whole map from the new values.
    if (serverQuery) getArenaData();
}

public Bitmap setMarkerDrawable(String name, Boolean isPeg) {

    Bitmap bm = namePegToBitmap(name, isPeg);

    return bm;
}

    /**
     * Renders only the title text into a bitmap sized tightly to it. The matching peg is bold,
     * blue and 40 × density. Others are grey and 35 × density, for example 80 px vs 70 px at
     * density 2.
     */
    public Bitmap namePegToBitmap(String title, Boolean isPeg) {
        float scale = getResources().getDisplayMetrics().density;

        Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (isPeg) {
            paintText.setFakeBoldText(true);
            paintText.setTextSize((int) (40 * scale));
        } else {
            paintText.setTextSize((int) (35 * scale));
        }

        if (isPeg)
            paintText.setColor(Color.rgb(85, 186, 255));
        else
            paintText.setColor(Color.rgb(151, 151, 151));

        paintText.setTypeface(ResourcesCompat.getFont(context, R.font.denmark));
        paintText.setTextAlign(Paint.Align.LEFT);

        float baseline = -paintText.ascent(); // ascent() is negative
        int width = (int) (paintText.measureText(title) + 0.5f); // round
        int height = (int) (baseline + paintText.descent() + 0.5f);
        // An empty title gives width 0, which Bitmap.createBitmap rejects with an exception.
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);

        canvas.drawText(title, 0, baseline, paintText);
        return image;
    }

    /**
     * Logs in with the stored arena credentials; the login is sent in two fields. Missing device
     * ids read as 0.
     */
    private void getArenaData() {
        String loginVal = loginSettings.getString("arena_login", "");
        String passwordVal = loginSettings.getString("arena_password", "");

        arenaMobileDeviceId = loginSettings.getInt("arena_pegs_mobile_device_id", 0);
        arenaNaviDeviceId = loginSettings.getInt("arena_pegs_navi_device_id", 0);

        RetrofitClient retrofitClient = new RetrofitClient(Global.apiArenaUrl);
        apiService = retrofitClient.getService();

        Call<PegsVal> call = apiService.getPegsData(loginVal, loginVal, passwordVal, "user");
        call.enqueue(new Callback<PegsVal>() {
            @Override
            public void onResponse(Call<PegsVal> call, Response<PegsVal> response) {

                // Failed responses and network errors are ignored. A null body throws and is
                // swallowed by the catch.
                if (response.isSuccessful()) {
                    try {
                        PegsVal checkArenaSuccess = response.body();
                        Boolean valStatus = checkArenaSuccess.getStatus();
                        Integer valCode = checkArenaSuccess.getCode();


                        if (valStatus) {
                            System.out.println("check auth in arena status: OK");
                            String pegName = checkArenaSuccess.getMessage().getPegOwnerInfo().name;
                            String pegCoordinates = checkArenaSuccess.getMessage().getPegOwnerInfo().general_coordinates;

                            String polylines_geojson = checkArenaSuccess.getMessage().polylines_geojson;
                            String pegs_geojson = checkArenaSuccess.getMessage().pegs_geojson;

                            SharedPreferences.Editor valuesSettings = loginSettings.edit();
                            valuesSettings.putString("arena_peg_name", pegName);
                            valuesSettings.putString("arena_general_coordinates", pegCoordinates);
                            valuesSettings.putString("arena_polylines", polylines_geojson);
                            valuesSettings.putString("arena_pegs", pegs_geojson);
                            // apply() writes to disk later, but the new values are readable at
                            // once, so addAnnotationsMap below already sees them.
                            valuesSettings.apply();

                            addAnnotationsMap();

                        } else {  // LOGOUT

                            // Only code 100 shows the logout dialog. Any other failing code leaves
                            // the session untouched and shows nothing.
                            if (valCode == 100) {

                                System.out.println("Arena event has ended...");
                                IonAlert dialog = new IonAlert(context, 3);
                                dialog.setTitleText(getString(R.string.general_login_alert))
                                        .setContentText(getString(R.string.general_login_session_expired))
                                        .setConfirmText(getString(R.string.general_yes))
                                        .setConfirmClickListener(new IonAlert.ClickListener() {
                                            @Override
                                            public void onClick(IonAlert sDialog) {
                                                // These removals use commit() so they are written
                                                // before the process restart below.
                                                loginSettings.edit().remove("token_login").commit();
                                                loginSettings.edit().remove("email_login").commit();

                                                SharedPreferences.Editor valuesSettings = loginSettings.edit();
                                                // arena_mode is first set false and then removed.
                                                // Either way, later reads fall back to the default
                                                // false.
                                                valuesSettings.putBoolean("arena_mode", false);
                                                valuesSettings.apply();

                                                loginSettings.edit().remove("arena_mode").commit();
                                                loginSettings.edit().remove("arena_login").commit();
                                                loginSettings.edit().remove("arena_password").commit();

                                                new Thread(new Runnable() {
                                                    public void run() {
                                                        try {
                                                            Thread.sleep(1000);
                                                            ProcessPhoenix.triggerRebirth(getContext());
                                                        } catch (InterruptedException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }).start();


                                            }
                                        })
                                        .show();
                            }

                        }

                    } catch (Exception ignored) {
                    }
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {

            }
        });
    }

    private void addAnnotationsMap() {

        System.out.println("ADD ANNOTATIONS ---");

        if (googleMap != null) {
            // Clearing removes every marker and polyline, including the arena layers, so
            // everything is redrawn below.
            googleMap.clear();

        }

        if (loginSettings.getBoolean("arena_mode", false)){
            System.out.println("ARENA_MODE DETECTED!");
            // Passing false keeps this redraw from sending another server request. getArenaData
            // calls addAnnotationsMap on success, so passing true here would repeat the request on
            // every successful response.
            addGeoJsonsArenaToMap(false);

        }
        // An empty waypoint list returns early, which also skips the plan points and plan
        // polylines below.
        if (waypointsList.isEmpty()) {
            return;
        }
        boolean isAdded = false; // home point
        for (Waypoint point : waypointsList) {
            LatLng destination = new LatLng(point.getLatitude(), point.getLongitude());
            MarkerOptions markerAnnotation = new MarkerOptions();

            // markerTitle and markerIcon are shared and read by iconGenerator.makeIcon() for each
            // point, so every style field must be reset per point.
            markerTitle.setText(point.getName());

            // The waypoint with id 1 is drawn as the home point and kept in homeMarker.
            if (point.getId() == 1) {

                markerTitle.setTextColor(Color.WHITE);
                markerTitle.setBackgroundResource(R.drawable.button_map_start_back);
                markerIcon.setImageResource(R.drawable.ic_point_home5);

                markerAnnotation.anchor(0.5f, 0.25f)
                        .position(destination)
                        .title(point.getName())
                        .snippet(Converters.locationToDMS(destination.latitude, destination.longitude))
                        .icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon()));

                if (googleMap != null) {
                    homeMarker = googleMap.addMarker(markerAnnotation);
                    homeMarker.setTag(point);
                }
                isAdded = true; // home point found
            } else {
                DateFormat df = new DateFormat();

                // Reset to white and the default icon so the previous point's style does not carry
                // over.
                setMarkerBackgroundColor(R.color.color_white);

                WaypointsIcons.IntValues[] waypoints = new WaypointsIcons().getWaypointsIcon();

                markerIcon.setImageResource(R.drawable.ic_point_default);

                if (point.getIconId() != null) {
                    for (WaypointsIcons.IntValues waypointValues : waypoints) {

                        if (waypointValues.id == point.getIconId()) {
                            markerIcon.setImageResource(waypointValues.icon);
                            setMarkerBackgroundColor(waypointValues.bgColor); // setup color and txt icon here
                            setMarkerTextColor(waypointValues.textColor);


                            int ic = waypointValues.id;

                        }
                    }
                }


                String addData;
                // The default snippet is "dodano: " plus the add date; "hh" is the 12-hour clock.
                // Non-empty details other than the literal "null" replace it.
                addData = "dodano: " + df.format("yyyy-MM-dd hh:mm:ss", point.getAddDate()).toString();
                if (point.getDetails() != null) {
                    if (!point.getDetails().equals("null") && !point.getDetails().equals("")) {
                        String ee = point.getDetails().toString();
                        addData = point.getDetails().toString();
                    }
                }

                markerAnnotation.anchor(0.5f, 0.25f)
                        .position(destination)
                        .title(point.getName())
                        .snippet(addData)
                        .zIndex(1.0f)
                        .icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon()));

                if (googleMap != null) {

                    Marker wpPoint = googleMap.addMarker(markerAnnotation);
                    wpPoint.setTag(point);
                }

                if (mapModeContours) {

                    PointAnnotationOptions pnt = new PointAnnotationOptions()
                            .withPoint(Point.fromLngLat(destination.longitude, destination.latitude))
                            .withIconImage(iconGenerator.makeIcon());
                }

            }
            if (!isAdded) {
                this.homeMarker = null; // no home point yet
            }
        }

        for (PlaneItem declItem : planeItemsList) { // intermediate and temporary points
            if (declItem.getTypePoint() == PlaneItem.TypePoint.INTER || declItem.getTypePoint() == PlaneItem.TypePoint.TEMP) {
                googleMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
                        .position(new LatLng(declItem.getLatitude(), declItem.getLongitude()))
                        .icon((BitmapDescriptorFactory.fromResource(R.drawable.ic_point_inter))));
            }
        }
        // Plan polylines are drawn only when the plan has items.
        if (!planeItemsList.isEmpty()) addPolylines();

    }

    /**
     * Registers one style image per feature id plus a home image "1". It then replaces
     * "markers-source" with the given GeoJSON and adds a symbol layer that draws them.
     */
    private void addMarkersFromGeoJson(String geoJsonSub) {

        String PEG_COORDINATES_JSON_ARRAY = "";
        JSONArray features = null;
        try {
            JSONObject pegs = new JSONObject(geoJsonSub);
            PEG_COORDINATES_JSON_ARRAY = pegs.get("features").toString();

            features = new JSONArray(PEG_COORDINATES_JSON_ARRAY);
            ObjectMapper objectMapper = new ObjectMapper();

            objectMapper.configure(com.fasterxml.jackson.core.json.JsonReadFeature.ALLOW_TRAILING_COMMA.mappedFeature(), true);

            JSONObject pegObject;

            for (int i = 0; i < features.length(); ++i) {
                pegObject = features.getJSONObject(i);
                Log.e("feature ", "" + pegObject.toString());

                JsonNode jsonNode = objectMapper.readTree(pegObject.toString());
                // The feature id must be an integer. Its string form names the style image that
                // the layer's "{id}" icon-image looks up.
                Integer IDE = jsonNode.get("id").intValue();
                String nameValue = "";
                Integer iconid = 0;
                // A missing iconId becomes 0 and keeps the default icon.
                try {
                    iconid = jsonNode.get("properties").get("iconId").intValue();
                } catch (Exception e) {
                    iconid = 0;
                }
                try {
                    nameValue = jsonNode.get("properties").get("name").toString();
                    nameValue = nameValue.replace("\"", "");
                } catch (Exception e) {
                    nameValue = IDE.toString();
                }


                setMarkerBackgroundColor(R.color.color_white);

                WaypointsIcons.IntValues[] waypoints = new WaypointsIcons().getWaypointsIcon();

                markerIcon.setImageResource(R.drawable.ic_point_default);

                // The icon carries no text. The label comes from the layer's text-field
                // "{shortName}" instead.
                markerTitle.setText("");

                if (iconid != 0) {
                    for (WaypointsIcons.IntValues waypointValues : waypoints) {

                        if (waypointValues.id == iconid) {

                            markerIcon.setImageResource(waypointValues.icon);

                            System.out.println("ICC: " + iconid);


                            setMarkerBackgroundColor(waypointValues.bgColor); // setup color and txt icon here

                            System.out.println("col: " + waypointValues.bgColor);


                            int ic = waypointValues.id;

                        }
                    }
                }

                mapBoxView.getMapboxMap().addImage(IDE.toString(), iconGenerator.makeIcon());

            }

            // Image "1" is registered again after the loop with the home style, so a feature with
            // id 1 always shows the home icon.
            setMarkerBackgroundColor(R.color.wp_green); // setup color and txt icon here
            markerIcon.setImageResource(R.drawable.ic_point_home5);
            mapBoxView.getMapboxMap().addImage("1", iconGenerator.makeIcon());

            // attaching markers bitmap image to geo geoJsonSub
            JSONObject attachedJson = new JSONObject(geoJsonSub);

            // js source
            JSONObject sourcedata = new JSONObject();

            sourcedata.put("type", "geojson");
            sourcedata.put("data", attachedJson);

            final Value[] geoJsonSrc = {Value.fromJson(sourcedata.toString()).getValue()};


            // The old source is removed before adding, because a source id can exist only once in
            // the style.
            mapBoxView.getMapboxMap().removeStyleSource("markers-source");
            if (geoJsonSrc[0] != null)
                mapBoxView.getMapboxMap().addStyleSource("markers-source", geoJsonSrc[0]);
            // Overlap flags keep every marker and label visible even when they collide.
            final String layerTxt = "{\"id\": \"markers-layer\",\"type\": \"symbol\",\"source\": \"markers-source\",\"layout\": {\"icon-image\": \"{id}\",\"icon-anchor\": \"center\",\"icon-size\": 1.2,\"icon-allow-overlap\": true,\"icon-ignore-placement\": true,\"icon-offset\": [1, 1.2],\"text-allow-overlap\": true,\"text-field\": \"{shortName}\",\"text-size\": 12,\"text-font\": [\"Open Sans Bold\",\"Arial Unicode MS Regular\"],\"text-offset\": [0, 1.2]}}";

            Value layerJs = Value.fromJson(layerTxt).getValue();

            if (layerJs != null) {

                mapBoxView.getMapboxMap().addStyleLayer(layerJs, null);

            }

        } catch (Exception e) {
            System.out.println("Problem in get markers from geojsons: " + e);
        }


    }

    /**
     * Toggles the target tools. The second tap hides them and places a target at the centre
     * through addTargetCenter; the intermediate-point image is always hidden.
     */
    private void addTargetPoint() {

        interPointImage.setVisibility(View.INVISIBLE);

        if (targetPointImage.getVisibility() == View.INVISIBLE) {
            targetPointImage.setVisibility(View.VISIBLE);
            targetPointToolsLayout.setVisibility(View.VISIBLE);
        } else {
            targetPointImage.setVisibility(View.INVISIBLE);
            targetPointToolsLayout.setVisibility(View.INVISIBLE);
            txtDistance.setVisibility(View.INVISIBLE);
            addTargetCenter();

        }
    }

    /**
     * Lays raster points along the outline in rasterPolylinesList, spaced by width in metres. It
     * then orders them by flyType and adds them to a fresh plan.
     */
    private void createRaster(final Double width, rasterType flyType) {

        rasterPointsList.clear();
        rasterHowToLayout.setVisibility(View.GONE);
        CameraPosition cameraPosition = googleMap.getCameraPosition();

        final LatLng[] wpCenter = {new LatLng(0, 0)};

        // flyPath is how many points one ZIG (2) or LACE (4) cycle takes before k restarts.
        int flyPath = 2; // default is zig
        if (flyType == rasterType.ZIG) flyPath = 2;
        if (flyType == rasterType.LACE) flyPath = 4;


        int k = 0;

        // alignment of map
        int numberOfPolylinesPoints = rasterPolylinesList.size() - 1;
        float ap = cameraPosition.bearing;
        int j = 0;
        boolean highBlear = false;

        for (int i = 0; i <= numberOfPolylinesPoints - 1; i++) {

            j++;
            // numberOfPolylinesPoints grows once a starting segment is found, so i wraps back to 0
            // to walk the closed outline again.
            if (i >= rasterPolylinesList.size()) {
                i = 0;
            }

            // After the starting segment is found, the loop ends once j passes the extended count.
            if (j > numberOfPolylinesPoints && highBlear) {
                break;
            }

            int iPlus1 = 0;
            // The last vertex pairs with vertex 0, closing the outline.
            if (i == rasterPolylinesList.size() - 1)
                iPlus1 = 0;
            else
                iPlus1 = i + 1;

            float bearing = (float) SphericalUtil.computeHeading(rasterPolylinesList.get(i), rasterPolylinesList.get(iPlus1));

            // The camera bearing is compared with the segment heading. For example, a bearing of
            // 10 and a heading of -80 give |360 - (10 + 80)| = 270, which falls inside the second
            // band. Only the first segment inside either band resets the raster.
            float angle = Math.abs(360 - (ap - bearing % 360));// camera angle to polyline segment in visual draw

            if (((angle >= 50 && angle <= 130) || (angle >= 230 && angle <= 310)) && !highBlear) {
                rasterPointsList.clear();
                rasterPointsList.add(new LatLng(rasterPolylinesList.get(i).latitude, rasterPolylinesList.get(i).longitude));
                highBlear = true;

                // go round the outline once more, starting from this segment
                numberOfPolylinesPoints += i;

            } else {


                rasterPointsList.add(new LatLng(rasterPolylinesList.get(i).latitude, rasterPolylinesList.get(i).longitude));

            }


            // This is the number of steps of one width along the segment. For example, 95 m with
            // width 20 gives floor(4.75) = 4. A segment shorter than width gives 0, so no
            // intermediate points are added for it.
            double cameraArea = Math.floor(SphericalUtil.computeDistanceBetween(rasterPolylinesList.get(i), rasterPolylinesList.get(iPlus1)) / width);

            // These three lines reduce to 1 / cameraArea. With 4 steps, c runs 0.25, 0.5, 0.75,
            // 1.0, so the last interpolated point lands on the segment's end vertex.
            double nextMarker = 10;
            nextMarker = nextMarker / cameraArea;
            nextMarker = nextMarker / 10;

            Double c = nextMarker;


            for (int q = 1; q <= cameraArea; ++q) {

                double f = nextMarker;
                LatLng team1Location = SphericalUtil.interpolate(rasterPolylinesList.get(i), rasterPolylinesList.get(iPlus1), c);

                wpCenter[0] = new LatLng(team1Location.latitude, team1Location.longitude);

                rasterPointsList.add(new LatLng(team1Location.latitude, team1Location.longitude));

                c = c + f;

            }

        }
         // The outline's last vertex is always appended as the final raster point.
         rasterPointsList.add(rasterPolylinesList.get((rasterPolylinesList.size() - 1)));

         System.out.println("-- 2");

         // Existing plan points are cleared before the raster points are added.
         clearAllPlans();
        k = 0;

        wpCenter[0] = new LatLng(0, 0);

        int sizePointsArray = rasterPointsList.size() - 1;

        double hh = 0;
        LatLng fp = new LatLng(0, 0);

        for (int iter = 0; iter <= sizePointsArray; iter++) {

            // The walk stops at iter = sizePointsArray / 2 + 2, using integer division. For
            // example, 21 points give sizePointsArray 20, so the stop is at iter 12.
            if (sizePointsArray / 2 == iter - 2) { // stop
                break;
            }

            k++;

            // k cycles through 1..flyPath and picks alternately from the front and the mirrored
            // back of rasterPointsList. ZIG with sizePointsArray 20 gives p0, p19, p2, p17. LACE
            // gives p0, p2, p18, p16, p4.
            if (k == 1) wpCenter[0] = rasterPointsList.get(iter);
            if (k == 2) {
                if (flyType == rasterType.ZIG) {
                    wpCenter[0] = rasterPointsList.get(sizePointsArray - iter);
                }
                if (flyType == rasterType.LACE) {
                    wpCenter[0] = rasterPointsList.get(iter + 1);

                }
            }
            if (k == 3) {
                wpCenter[0] = rasterPointsList.get(sizePointsArray - iter);
            }
            if (k == 4) {
                wpCenter[0] = rasterPointsList.get((sizePointsArray - iter) - 1);
            }


            // From the fourth point on, the loop stops when the new leg heads back within 0.5
            // degrees of opposite to the previous leg. hh is still 0 at the first check, so that
            // check only trips on a heading near ±180.
            if (iter > 2) {
                double headingFly = SphericalUtil.computeHeading(fp, wpCenter[0]);

                double hd = Math.abs(hh - headingFly);

                System.out.println("HD: " + Math.abs(180 - hd));
                if (Math.abs(180 - hd) <= 0.5) {
                    break;

                }

                hh = headingFly;
            }


            // fp must be updated after the heading check so the check always compares against the
            // previously placed point.
            fp = new LatLng(wpCenter[0].latitude, wpCenter[0].longitude);


            // add marker (new point)
            Marker marker =
                    googleMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
                            .position(wpCenter[0])
                            .icon((BitmapDescriptorFactory.fromResource(R.drawable.ic_point_inter))));

            String name = "R:" + iter;

            Waypoint meetPoint = new Waypoint(name);

            meetPoint.setLatitude(marker.getPosition().latitude);
            meetPoint.setLongitude(marker.getPosition().longitude);
            meetPoint.setName(name);
            // Raster points carry group id -100.
            meetPoint.setGroupId(-100);

            marker.setTag(meetPoint);

            addPointToPlane(marker);


            if (k == flyPath) {
                k = 0;
            }
        }

        closePointers();

        if (kHud != null) kHud.dismiss();
    }

}
