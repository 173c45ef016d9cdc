/*
 * Runs the main map screen of a boat controller. It shows a Google map, with an optional Mapbox
 * contour view, and draws saved waypoints, the planned route and the boat position. Joystick,
 * flap, light, sonar and autopilot commands go to the host activity's serial listener as JSON or
 * bang-prefixed text. Boat data arrives through three activity-scoped view models: pong sections
 * carry GPS, battery, autopilot and sonar state, telemetry carries the transmitter battery, and
 * control sections set the F1 and sonar icons. The waypoint table redraws markers through
 * addAnnotationsMap, and the plan list shared with MyApplication is reordered by transformToRoute
 * and drawn by addPolylines. A separate ponton mode steers the user to a picked target with the
 * phone's own location and compass, using a bearing dot, beeps that speed up as the target nears,
 * and spoken left or right prompts.
 */
package com.solnonia.naviBOAT.ui.fragment;
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.collections.MarkerManager;
import com.google.maps.android.ui.IconGenerator;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.kongzue.tabbar.TabBarView;
import com.mapbox.bindgen.Value;
import com.mapbox.geojson.Point;
import com.mapbox.maps.CameraOptions;
import com.mapbox.maps.MapView;
import com.mapbox.maps.QueriedRenderedFeature;
import com.mapbox.maps.RenderedQueryGeometry;
import com.mapbox.maps.RenderedQueryOptions;
import com.mapbox.maps.ScreenBox;
import com.mapbox.maps.ScreenCoordinate;
import com.mapbox.maps.Style;
import com.mapbox.maps.extension.style.expressions.dsl.generated.ExpressionDslKt;
import com.mapbox.maps.plugin.annotation.AnnotationConfig;
import com.mapbox.maps.plugin.annotation.AnnotationPlugin;
import com.mapbox.maps.plugin.annotation.AnnotationType;
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation;
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager;
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationOptions;
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationManager;
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationOptions;
import com.mapbox.maps.plugin.gestures.GesturesUtils;
import com.mapbox.maps.plugin.gestures.OnMapClickListener;
import com.solnonia.naviBOAT.MyApplication;
import com.solnonia.naviBOAT.R;
import com.solnonia.naviBOAT.SubscriptionManager;
import com.solnonia.naviBOAT.adapter.CustomInfoWindowAdapter;
import com.solnonia.naviBOAT.bluetooth.SerialListener;
import com.solnonia.naviBOAT.database.AppDatabase;
import com.solnonia.naviBOAT.database.WaypointDao;
import com.solnonia.naviBOAT.database.WaypointRepository;
import com.solnonia.naviBOAT.interfaces.Api;
import com.solnonia.naviBOAT.interfaces.ConnectionStatus;
import com.solnonia.naviBOAT.interfaces.ControlListener;
import com.solnonia.naviBOAT.interfaces.SubscriptionListener;
import com.solnonia.naviBOAT.interfaces.TabBarListener;
import com.solnonia.naviBOAT.model.PegsVal;
import com.solnonia.naviBOAT.model.PlaneItem;
import com.solnonia.naviBOAT.model.Waypoint;
import com.solnonia.naviBOAT.ui.activity.AddPointActivity;
import com.solnonia.naviBOAT.ui.activity.BluetoothActivity;
import com.solnonia.naviBOAT.ui.activity.MainActivity;
import com.solnonia.naviBOAT.ui.activity.PointsActivity;
import com.solnonia.naviBOAT.ui.view.BatteryView;
import com.solnonia.naviBOAT.ui.view.ChartDepth;
import com.solnonia.naviBOAT.ui.view.JoyStick;
import com.solnonia.naviBOAT.ui.view.SonarDepth;
import com.solnonia.naviBOAT.utils.AddQuickPoint;
import com.solnonia.naviBOAT.utils.Compass;
import com.solnonia.naviBOAT.utils.Converters;
import com.solnonia.naviBOAT.utils.GeoJsonPoints;
import com.solnonia.naviBOAT.utils.Global;
import com.solnonia.naviBOAT.utils.IonAlert;
import com.solnonia.naviBOAT.utils.PermissionUtils;
import com.solnonia.naviBOAT.utils.RasterDialog;
import com.solnonia.naviBOAT.utils.RetrofitClient;
import com.solnonia.naviBOAT.utils.WaypointsIcons;
import com.solnonia.naviBOAT.viewmodel.CtrlViewModel;
import com.solnonia.naviBOAT.viewmodel.PongViewModel;
import com.solnonia.naviBOAT.viewmodel.TelemetryViewModel;
import com.solnonia.naviBOAT.viewmodel.WaypointViewModel;
import com.solnonia.naviBOAT.viewmodel.WaypointViewModelFactory;
import com.tapadoo.alerter.Alerter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;
import okhttp3.ResponseBody;
import org.json.JSONArray;
import org.json.JSONObject;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The Google map callbacks let googleMapReady register this fragment as the click, marker,
 * camera-idle and info-window listener. ConnectionStatus and SubscriptionListener let the activity
 * push link status into onStatusChange and SubscriptionManager push subscription answers into
 * changeSubsStatus.
 */
public class MapsFragment  extends Fragment implements
        OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMapClickListener,
        ConnectionStatus, SubscriptionListener {

    /**
     * Set in onCreate by casting the host activity, so the fragment can only live in MainActivity.
     * Permission checks, the compass listener and the location client all use it.
     */
    private MainActivity activity;
    private Context context;
    private Toolbar toolbar;
    private TextView toolbarTitle, distanceTargetTo, distanceTargetToInPontonMode, pointTargetTo, gpsSatNum;
    private LinearLayout mapViewModeView, navModeLayout, navigationbarTablet, navigationbarPhone, mapNavigationButtons, statusBarLayout, statusBarLayoutInPonton;
    private FrameLayout demoModeFrame;
    private SegmentedButtonGroup navModeButtonGroup;
    //Map custom marker for target points and measurement
    private ImageView targetPointImage, doneTargetPoint, closeTargetPoint, mapViewSatelliteButton, mapViewNormalButton, mapViewButton, mapViewContoursButton, mapLocationButton, saveBoatPlaceButton, backToBaseButton, rasterPointsToolsIcon, btnSonar, btnLight2;
    private ImageButton mapZoomPlusButton, mapZoomMinusButton, mapZoomRotateButton, chartCloseBtn;
    private ChartDepth chartDepth;
    private SonarDepth sonarDepth;
    private TextView sonarDepthTxt;
    private Button lockRotationBtn, naviLockBtn, muteBtn, btnClearPlanes, btnStartToPlanes, btnStopNavInPonton, demoInfobtn, releaseBaitBtn, flapClosingBtn;

    private SeekBar seekbarMapTilt, seekBarFlap1, seekBarFlap2, seekBarFlap, seekBarLight1;

    /**
     * Names the symbol layer that addMarkersFromGeoJson adds to the Mapbox style, so clicks
     * queried with QUERY_LIST only hit waypoint symbols in that layer.
     */
    private static String SYMBOL_LAYER_ID = "markers-layer";
    /**
     * Built once when the class loads, from the value SYMBOL_LAYER_ID has at that moment; later
     * changes to that non-final field do not reach the list.
     */
    private static final List<String> QUERY_LIST = new ArrayList<String>() {{
        add(SYMBOL_LAYER_ID);
    }};

    /**
     * Supplies the GeoJSON of saved points that mapContoursEnable passes to addMarkersFromGeoJson
     * once the contour style has loaded.
     */
    private GeoJsonPoints geoJsonPoints;
    /**
     * Created at the end of initView. updateGpsActivity uses it for the single boat annotation
     * shown in contour mode.
     */
    private PointAnnotationManager pointAnnotationManager;
    /**
     * Holds the copy of the route drawn on the Mapbox view. addPolylines, refreshFragment and
     * clearAllPlans call deleteAll on it before a redraw or when the plan is emptied.
     */
    private PolylineAnnotationManager polylineAnnotationManager;
    /**
     * Boat annotation in contour mode, created on the first GPS update and moved with update
     * afterwards instead of being created again.
     */
    private PointAnnotation homeMarkerInContourMode;

    private Long joyLockTimeStart;
    private JoyStick joyStick;
    private Button btnJoyShow, btnJoyHide;
    private ViewGroup layoutJoystick, layoutPonton;
    private ConstraintLayout joystickClickableArea;

    private View  layoutControlAP, layoutControlPonton, layoutPlanesBar;
    private ConstraintLayout rightSideJoystick, mapLayout, rightSideQuickNaviPoint, targetPointToolsLayout;
    private LinearLayout layoutFlap, sideMenu, sideMenuHome, rasterHowToLayout;

    private MapView mapView2;

    private ImageView compassBg, greenDotPontonMode, whiteDotPontonMode;
    private TextView compassHeadingPontonMode;
    private ImageView menuHomeSave, signalRssi, menuHomeBack;
    private BatteryView receiverBattery, transmitterBattery;
    /**
     * currentMarker is the boat marker from pong GPS data, removed and added again on every
     * update. currentLocationMarkerPonton is the phone position in ponton mode, replaced on each
     * location result and rotated by the compass listener.
     */
    public Marker currentMarker, currentLocationMarkerPonton;
    /**
     * Assigned by addAnnotationsMap from the waypoint whose id is 1, and set back to null when the
     * list holds no such point; the home buttons and updateTargetInPontonMode test it for null.
     */
    public Marker homeMarker;
    private boolean isMarkerSelected;
    /**
     * Options of the latest ponton position marker, rebuilt on every phone location result.
     */
    private MarkerOptions markerLocationPonton;
    private View markerView;
    private TextView markerTitle;
    private ImageView markerIcon;
    private TabBarView myTabbar;
    private Location currentLocation;
    /**
     * Each generator renders one inflated layout to a bitmap. markerTitle and markerIcon belong to
     * markerView, so callers set text, colors and icon first and call iconGenerator.makeIcon
     * afterwards; the view keeps whatever the previous caller left in it.
     */
    private IconGenerator iconGenerator, iconGeneratorCurrent, iconGeneratorCurrentArrow;
    private View markerViewCurrent, markerViewCurrentArrow;
    private TextView txtDistance, txtDistanceFromHome;
    /**
     * This stays null until a map is assigned, for example by the onMapReady callback this class
     * implements. Map calls made before then have nothing to act on.
     */
    //Google maps
    private GoogleMap googleMap;
    private MapView mapBoxView;
    /**
     * Looked up again from the child fragment manager each time satellite or contour mode is
     * picked; showing or hiding its view switches between the Google map and the Mapbox view.
     */
    private SupportMapFragment mapFragment;
    /**
     * These three are the host activity cast in onAttach. serialListener receives every command
     * string sent to the boat, controlListener receives joystick positions and lock state, and
     * tabBarListener switches tabs.
     */
    private TabBarListener tabBarListener;
    private ControlListener controlListener;
    private SubscriptionManager subscriptionManager;
    private SerialListener serialListener;
    // arena
    private Api apiService;
    /**
     * BaseSettings holds device and UI options, LOGIN holds the account and arena data, and
     * PONTOON_SUBSCRIPTION holds the trial flag read when the start mode is chosen.
     */
    private SharedPreferences baseSettings, pontoonSubPref, loginSettings;

    //LOCATION
    private LocationRequest locationRequest;
    /**
     * Replaced on each requestLocationUpdates call; the previous callback is removed from the
     * client first, so only one stays registered.
     */
    private LocationCallback locationCallback;
    private FusedLocationProviderClient fusedLocationClient;

    /**
     * Same list object as MyApplication's planeItemsList, assigned in initView. A change made
     * through either name shows in both, and transformToRoute clears and refills it through
     * MyApplication.
     */
    private ArrayList<PlaneItem> planeItemsList;
    private WaypointViewModel waypointViewModel;
    /**
     * polylineTargetInPontonMode is the single orange line from phone to ponton target;
     * polylineMeasurement is the single line drawn by the measurement tool. Each is removed before
     * its replacement is added.
     */
    private Polyline polylineTargetInPontonMode, polylineMeasurement;
    private Circle mapCircle;

    private KProgressHUD kHud;

    /**
     * homeLatLng is overwritten with the boat's latest position by updateGpsActivity and
     * addPolylines and serves as route start and distance origin. actualLocationFromGPSDevice is
     * the phone's location; initView sets it to (0,0), which the ponton code reads as no position
     * yet. lastCoordinatesFromGps is the boat position from the last pong with more than three
     * satellites.
     */
    private LatLng homeLatLng, actualCoordinates, actualTargetPosInPontonMode, lastCoordinatesFromGps, lastGpsStampInDirCalcPonton, actualLocationFromGPSDevice;

    private MediaPlayer oneClick, twoClick, mpFlaps, pointReachedPlayerPontonMode, pointReachedDonePlayerPontonMode;
    private Vibrator vibrator;
    /**
     * Time of the last phone position upload; updateTrackArena throttles mobile uploads with it.
     */
    private long lastUpdateArenaTrack;

    /**
     * headingDivide is the boat heading from pong data shifted by cameraHeading and 45 degrees and
     * rotates the arrow marker. cameraHeading is the map bearing captured in googleMapReady, so
     * headingDivide stays null until the map has been ready once.
     */
    private Float headingDivide, cameraHeading;
    /**
     * Replaced with a fresh Handler each time a flap opens, after the pending reset of the
     * previous one is removed, so at most one reset is pending.
     */
    public Handler mHandlerFlaps;

    private String arenaLogin, arenaPassword, arenaPegName;
    private ImageView measurePoints, measurePointsLock, interPointButton, interPointImage;
    private Button quickNavipoint;
    Global global;

    /**
     * Set by transformToRoute once the plan holds more than two intermediate points; while it is
     * true addPolylines leaves the intermediate point button off.
     */
    private boolean isInterPointDisabled;

    /**
     * First outline vertex of a raster; a later tap within 10 m of it closes the outline and opens
     * the raster dialog.
     */
    private LatLng rasterFirstCoordinates;
    /**
     * Marker at the last route point that shows the total route length; onMarkerClick ignores taps
     * on it.
     */
    private Marker planMarker;

    private IonAlert alertLocationPermissionDenied;

    //flap control button
    private Integer flapNumSet, flapClosingSet, releaseBaitSet;

    /**
     * Signed difference between the current heading and the bearing to the target, kept within
     * (-360, 360) by calculateHeadingInPontonMode; the compass listener hides the bearing dot
     * while it is 0.
     */
    private double directionCalcPontonMode;
    private Compass compass;
    /**
     * One pool with one stream holds the four ponton sounds; with a single stream a new play takes
     * over from the sound already playing.
     */
    private SoundPool soundPoolBeepPontonMode;
    private int soundIdBeepPontonModeShort, soundIdBeepPontonModeLong, soundIdMsgSidesPontonModeLeft, soundIdMsgSidesPontonModeRight;
    /**
     * lastTimeInCatchDirection is when the GPS direction was last captured; lastTimeInCheckAzimuth
     * is when the compass last turned by 30 degrees or more between readings.
     */
    private long lastTimeInCatchDirection, lastTimeInCheckAzimuth;
    /**
     * Each timer is null while not running. Every cancel also sets the field to null, so a null
     * test tells whether the beep, side prompts or lock reminder are active.
     */
    private Timer beepTimerPontonMode, naviLockAlertTimer, msgSideLeftTimerPontonMode, msgSideRightTimerPontonMode;
    /**
     * Set in onCreateView from the presence of a magnetometer; enablePontonMode refuses to start
     * without one.
     */
    private Boolean hasCompass;

    /**
     * Starts true and is cleared by enableInterPoint(true) once a route is drawn; the intermediate
     * point button only shows its crosshair while it is false.
     */
    private Boolean interPointsDisabled = true;
    private List<Waypoint> waypointsList = new ArrayList<>();
    private ArrayList<Polyline> polylineList = new ArrayList<>();
    /**
     * Stops updateGpsActivity from centring the camera again after its first automatic zoom;
     * SPLIT_MODE_VAL 1 sets it early so that zoom never happens.
     */
    private Boolean firstZooming = false;
    /**
     * Lets googleMapReady zoom to the current location only on its first call, not on later calls
     * made when switching back to the satellite map.
     */
    private Boolean firstInitMaps = false;
    /**
     * Keep a held slider from sending its open command again; each is cleared once the thumb
     * leaves the opening zone. flap2Block is shared by the second slider and the single slider.
     */
    private Boolean flap1Block = false;
    private Boolean flap2Block = false;
    /**
     * Joystick X of the previous touch event, compared with the new X to detect crossing ±20 for
     * the detent clicks.
     */
    private Integer lastXPos = 0;
    /**
     * Both flags are primitives, unlike the boxed Boolean fields.
     */
    private boolean mapModeSattelite = true;
    private boolean mapModeContours = false;
    /**
     * Set after a disconnection banner; suppresses further rxDisconnected and txDisconnected
     * banners until txConnected or rxConnected clears it.
     */
    private Boolean disconnectNotify = false;
    /**
     * Read from BaseSettings in initView. In demo mode the raster tool works without boat GPS, the
     * autopilot stop sends a second command and zoomToLocation shows no warning.
     */
    private Boolean demoMode = false;
    private Boolean isJoyShown = true;
    private Boolean allowJoystickHide = true;
    /**
     * These are boxed Boolean fields. Testing one in a condition before it is assigned throws
     * NullPointerException on unboxing. The same applies to the boxed Integer, Float, Double and
     * Long fields in this class.
     */
    private Boolean googleMapReady = false;
    /**
     * While true, every camera idle measures again from the map centre to the nearest active
     * waypoint.
     */
    private Boolean isMeasurementPointsEnabled = false;
    /**
     * While true, measurement keeps nearestLastPoint instead of searching all waypoints again.
     */
    private Boolean measurementPointsLocked = false;
    /**
     * Last nearest waypoint found by the measurement tool; its name becomes the title of a point
     * dropped while measuring.
     */
    private LatLng nearestLastPoint = null;
    private String nearestLastPointName = null;
    //RASTER MODE
    //tryb tworzenia siatki pomiarów
    private Boolean isRasterModeEnabled = false;
    /**
     * Number shown on the next outline vertex label, starting at 1 and reset by
     * rasterModeEnabled(false).
     */
    private Integer rasterMarkerNumBasePoint = 1;
    /**
     * Outline vertices of the raster. addPolylines assigns its route point list here while raster
     * mode is on, createRaster reads it and onCameraIdle measures from its last entry.
     */
    private ArrayList<LatLng> rasterPolylinesList = new ArrayList<>();
    /**
     * Vertices plus interpolated points from the first pass of createRaster, which its second pass
     * orders into the survey path.
     */
    private ArrayList<LatLng> rasterPointsList = new ArrayList<>();
    private Boolean muteAudio = false;
    /**
     * Set by googleMapReady from the LOGIN preferences; it makes zoomToLocation follow the phone
     * and makes pong positions upload to the arena service.
     */
    private Boolean arenaMode = false;
    /**
     * Device ids sent with arena track uploads; updateTrackArena picks the mobile or navi id by
     * deviceType.
     */
    private Integer arenaMobileDeviceId = 0;
    private Integer arenaNaviDeviceId = 0;
    /**
     * Makes onResume request arena location updates only once per fragment instance.
     */
    private Boolean arenaFirstRequestLocUpdates = false;
    /**
     * This field is final: it cannot be replaced, only emptied or filled.
     */
    private final HashMap<String, Marker> arenaMarkersHashMap = new HashMap<>();
    /**
     * Set when ponton mode stops for missing location permission; onResume calls enablePontonMode
     * again once both permissions are granted.
     */
    private Boolean noGrantedDetectInPotnon = false;
    /**
     * True while a subscription check is pending; enablePontonMode returns at once while it is
     * set. changeSubsStatus and enableNormalMode clear it.
     */
    private Boolean checkSubsInDatabaseInPgs = false;
    /**
     * True only after enablePontonMode has passed its compass, sign-in, subscription and
     * permission checks; enableNormalMode clears it.
     */
    private Boolean pontonMode = false;
    /**
     * Bearing from the phone to the ponton target in [0, 360) from angleFromCoordinate.
     * stopNavInPonton and enableNormalMode reset it to 0, and the heading and compass code read 0
     * as no target.
     */
    private double bearingToTargetInPontonMode = 0.0;
    /**
     * Latest compass azimuth, written by the compass listener and used for the dot rotation and
     * the direction capture.
     */
    private double compassHeadingDevice = 0.0;
    private boolean compassEnabled = false;

  /**
   * GPS bearing captured when the direction is caught; with lastAzimuthInCatchDirection it gives
   * the rotPos correction in the compass listener.
   */
  private double lastDirectionCalc = 0;
  /**
   * Opened by the compass listener after a steady heading and enough movement, then consumed by
   * calculateHeadingInPontonMode on the next location result.
   */
  private boolean allowChangeLastDirectionCalc = false;
  private float lastAzimuthInCatchDirection = 0;
  private float lastAzimuthInCheck = 0;
  /**
   * Default beep period of 3000 ms; setBeepPontonMode plays the long sound for periods of 2500 ms
   * and more and the short one below that.
   */
  private long beepTimeIntervalPontonModeDefault = 3000;
  private long beepTimeIntervalPontonMode = beepTimeIntervalPontonModeDefault;

  /**
   * Make the approach and arrival messages play once per approach; updateTargetInPontonMode
   * re-arms them above 20 m and 10 m.
   */
  private boolean pointReachedPlayerSaid = false;
  private boolean pointReachedDonePlayerSaid = false;
  /**
   * Decides whether the beep timer may run; the compass listener sets it from bearing alignment
   * and updateTargetInPontonMode from the distance.
   */
  private boolean allowBeepInPonton = false;
  /**
   * Follow mode for the camera. The location button, a marker pick in ponton mode and
   * enablePontonMode turn it on; a user gesture on the map turns it off.
   */
  private Boolean autoZoomingToRegion = false;
  /**
   * Last and current bearing differences for the green dot; actualGreenDotToPosition adds 360 when
   * the change crosses the ±180 boundary.
   */
  private Float actualGreenDotPosition = 0.0F;
  private Float lastGreenDotPosition = 0.0F;
  private Float actualGreenDotToPosition = 0.0F;
  /**
   * Bearing reported with the last phone location, 0 when the location carried none.
   */
  private Float lastBearingFromGps = 0.0F;
  /**
   * Distance to the ponton target in whole metres, starting at 100 so zoomToLocation uses zoom 17
   * until a target has been measured.
   */
  private Integer distanceToPointInPonton = 100;
  /**
   * Corrected heading from the compass listener that rotates the ponton marker; 0 means no
   * correction yet and the raw compass heading is used.
   */
  private float lastAngleCalcDir = 0;
  /**
   * Metres moved since lastGpsStampInDirCalcPonton; the compass listener needs at least 3 m before
   * it opens a direction capture.
   */
  private float distanceFromLastGpsStampDirCalcPonton = 0;
  /**
   * Persisted under lock_rotation_compass; while true the compass listener drops the rotPos
   * correction.
   */
  private Boolean lockRotationEnable = false;

    //auto-pilot mode
    private Boolean autoPilotIsRunning = false;

    //sonar depth
    private Boolean isChartEnabled = false;
    /**
     * Depth from the last pong, 0 when the pong has none; saveFastPoint stores it with the point.
     */
    private Double actualSonarDepth = 0.0;

    /**
     * Boat heading from the last pong that carried one; 0 means none, and zoomToLocation then
     * keeps the current bearing.
     */
    private float lastHeadingFromPong = 0;

    /**
     * Returns the three sliders to their rest positions one second after a flap opens. The run
     * posts itself again and then removes all its callbacks, so it runs once per scheduling.
     */
    private Runnable mRunnableFlaps = new Runnable() {
        public void run() {
            mHandlerFlaps.postDelayed(mRunnableFlaps, 1000);
            seekBarFlap.setProgress(0);
            seekBarFlap1.setProgress(100);
            seekBarFlap2.setProgress(0);
            mHandlerFlaps.removeCallbacks(mRunnableFlaps);
        }
    };

    SeekBar.OnSeekBarChangeListener seekBarMapTiltChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Tilt stays within 2 to 90 degrees, the upper bound set with setMax in initView; a
            // progress of 0 or 1 becomes 2.
            if (progress <= 2) {
                progress = 2;
            }
            // Any failure, including googleMap still being null before the map is ready, is
            // printed instead of leaving the slider callback.
            try {
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                        .target(googleMap.getCameraPosition().target)
                        .zoom(googleMap.getCameraPosition().zoom)
                        .bearing(googleMap.getCameraPosition().bearing).tilt(progress).build()));
                // In contour mode the Mapbox camera gets the same pitch, keeping its own centre,
                // zoom and bearing.
                if (mapModeContours) {
                    CameraOptions options = new CameraOptions.Builder()
                            .center(mapBoxView.getMapboxMap().getCameraState().getCenter())
                            .zoom(mapBoxView.getMapboxMap().getCameraState().getZoom())
                            .bearing(mapBoxView.getMapboxMap().getCameraState().getBearing())
                            .pitch((double) progress).build();
                    mapBoxView.getMapboxMap().setCamera(options);
                }
            } catch (Exception e) {
                System.out.println("Exception in map tilt change: " + e);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
    };

    // Suwak otwiera klapę dopiero po przeciągnięciu; skok o ponad 30 jest cofany
    SeekBar.OnSeekBarChangeListener seekBarFlap1ChangeListener = new SeekBar.OnSeekBarChangeListener() {
        // Drag state kept per listener: whether a drag is in progress and the progress at touch
        // start.
        private boolean mIsDrag;
        private int mOriginProgress;

        // Trace with the thumb at rest on 100: a tap that jumps it to 40 differs by 60 from the
        // start and is set back to 100. Dragging 100 to 95 marks a drag; dragging on to 8
        // vibrates, sends the open command once and schedules the reset one second later.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // This local copy keeps the value from entry, so the comparisons below are not
            // affected when the field is changed further down.
            int mOriginProgress = this.mOriginProgress;
            if (mOriginProgress == progress) {
                return;
            }
            if (mIsDrag) {
                if (progress < 10) {
                    // Setting the origin to the rest position makes the reset runnable's
                    // setProgress(100) equal the origin, so that call returns at the first check
                    // instead of counting as a drag or a jump.
                    this.mOriginProgress = 100;
                    if (!flap1Block) {
                        vibrator.vibrate(100);
                        if (mHandlerFlaps != null) {
                            mHandlerFlaps.removeCallbacks(mRunnableFlaps);
                        }
                        mHandlerFlaps = new Handler();
                        mHandlerFlaps.postDelayed(mRunnableFlaps, 1000);
                        serialListener.writeBleTelemetry("{\"flap_open\": \"1\"}");
                    }
                    // Blocking here stops further drag events inside the zone from sending the
                    // open command again.
                    flap1Block = true;
                } else {
                    flap1Block = false;
                }
            } else if (Math.abs(mOriginProgress - progress) > 30) {
                // A jump of more than 30 from the touch-start position is treated as a tap and
                // undone.
                seekBar.setProgress(this.mOriginProgress);
            } else {
                mIsDrag = true;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mOriginProgress = seekBar.getProgress();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Releasing before the flap opens returns the thumb to 100; after opening, the thumb
            // is left for the scheduled reset.
            mIsDrag = false;
            if (!flap1Block) {
                seekBar.setProgress(100);
            }
        }
    };

    /**
     * Second flap slider: it rests at 0, opens once dragged above 90 and sends flap 2, with the
     * same jump and drag rules as the first.
     */
    SeekBar.OnSeekBarChangeListener seekBarFlap2ChangeListener = new SeekBar.OnSeekBarChangeListener() {
        private boolean mIsDrag;
        private int mOriginProgress;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int mOriginProgress = this.mOriginProgress;
            if (mOriginProgress == progress) {
                return;
            }
            if (mIsDrag) {
                if (progress > 90) {
                    // Origin 0 matches the reset runnable's setProgress(0) for this slider, so the
                    // reset returns at the first check.
                    this.mOriginProgress = 0;
                    if (!flap2Block) {
                        vibrator.vibrate(100);
                        if (mHandlerFlaps != null) {
                            mHandlerFlaps.removeCallbacks(mRunnableFlaps);
                        }
                        mHandlerFlaps = new Handler();
                        mHandlerFlaps.postDelayed(mRunnableFlaps, 1000);
                        serialListener.writeBleTelemetry("{\"flap_open\": \"2\"}");
                    }
                    flap2Block = true;
                } else {
                    flap2Block = false;
                }
            } else if (Math.abs(mOriginProgress - progress) > 30) {
                seekBar.setProgress(this.mOriginProgress);
            } else {
                mIsDrag = true;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mOriginProgress = seekBar.getProgress();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mIsDrag = false;
            if (!flap2Block) {
                seekBar.setProgress(100);
            }
        }
    };

    /**
     * Single slider used when flaps_num is 0. It follows the second slider's rules but sends flap
     * 1 and shares flap2Block with it.
     */
    SeekBar.OnSeekBarChangeListener seekBarFlapChangeListener = new SeekBar.OnSeekBarChangeListener() {
        private boolean mIsDrag;
        private int mOriginProgress;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int mOriginProgress = this.mOriginProgress;
            if (mOriginProgress == progress) {
                return;
            }
            if (mIsDrag) {
                if (progress > 90) {
                    this.mOriginProgress = 0;
                    if (!flap2Block) {
                        vibrator.vibrate(100);
                        if (mHandlerFlaps != null) {
                            mHandlerFlaps.removeCallbacks(mRunnableFlaps);
                        }
                        mHandlerFlaps = new Handler();
                        mHandlerFlaps.postDelayed(mRunnableFlaps, 1000);
                        serialListener.writeBleTelemetry("{\"flap_open\": \"1\"}");
                    }
                    flap2Block = true;
                } else {
                    flap2Block = false;
                }
            } else if (Math.abs(mOriginProgress - progress) > 30) {
                seekBar.setProgress(this.mOriginProgress);
            } else {
                mIsDrag = true;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mOriginProgress = seekBar.getProgress();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mIsDrag = false;
            if (!flap2Block) {
                seekBar.setProgress(100);
            }
        }
    };

    /**
     * Sends the slider value as light_value on every change, from the user or from code; progress
     * 40 sends {"light_value": 40}.
     */
    SeekBar.OnSeekBarChangeListener seekBarLight1ChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            serialListener.writeBleTelemetry("{\"light_value\": " + progress + "}");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
    };

  /**
   * The framework recreates fragments through a public constructor without arguments.
   */
  public MapsFragment() {
  }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fails with ClassCastException if the fragment is hosted by another activity.
        activity = ((MainActivity) getActivity());
        context = getActivity();
        // Sets up the Maps SDK before any BitmapDescriptorFactory or map call in this fragment.
        MapsInitializer.initialize(getContext());

        subscriptionManager = new SubscriptionManager(context);
        geoJsonPoints = new GeoJsonPoints(context);

        // Only created when missing; the arena calls later replace it with an arena client.
        if(this.apiService == null) {
          this.apiService = new RetrofitClient(Global.apiUrl).getService();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered for each new view; onPause detaches the listener and onResume attaches it
        // again.
        if(subscriptionManager != null) {
            subscriptionManager.setSubscriptionListener(this);
        }

        // A missing magnetometer leaves hasCompass false, which keeps ponton mode off and makes
        // initView start in normal mode.
        SensorManager sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null){
            // Success! There's a magnetometer.
            System.out.println("COMPASS EXIST");
            this.hasCompass = true;
        } else {
            this.hasCompass = false;
            // Failure! No magnetometer.
            System.out.println("COMPASS NOT EXIST");
        }

        // LiveData delivers only once the view lifecycle has started, after initView below has
        // found the views these handlers update, and stops when the view is destroyed.
        PongViewModel pongModel = new ViewModelProvider(requireActivity()).get(PongViewModel.class);
        pongModel.getPongSections().observe(getViewLifecycleOwner(), pongSections -> {
            parsePongSections(pongSections);
        });

        TelemetryViewModel telemetryModel = new ViewModelProvider(requireActivity()).get(TelemetryViewModel.class);
        telemetryModel.getMsg().observe(getViewLifecycleOwner(), s -> {
            onUpdateTelemetryData(s);
        });

        CtrlViewModel viewModel = new ViewModelProvider(requireActivity()).get(CtrlViewModel.class);
        viewModel.getCtrlSections().observe(getViewLifecycleOwner(), s -> {
            controlSwitchSet(s);
        });

        // Short click sounds for the joystick detents; onDestroyView releases them.
        oneClick = MediaPlayer.create(getContext(), R.raw.one_click);
        twoClick = MediaPlayer.create(getContext(), R.raw.two_click);


        // Selects a ponton target passed by id. At this point initView has not yet given
        // actualLocationFromGPSDevice a value; any exception, including missing arguments, is
        // swallowed, and onResume repeats the same selection.
        try {
            int idPinToTarget = getArguments().getInt("PONTON_TARGET_ID", 0);
            selectWaypointInPontonMode(idPinToTarget);
        } catch(Exception ex) {

        }



        View view = inflater.inflate(R.layout.fragment_maps, container, false);
        initView(view);

        return view;
    }

    // Zapisanie słuchaczy udostępnianych przez aktywność
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // When the host lacks one of the three interfaces the cast exception is ignored; listeners
        // assigned before the failing cast keep their value and the rest stay null.
        try {
            tabBarListener = (TabBarListener) context;
            serialListener = (SerialListener) context;
            controlListener = (ControlListener) context;

        } catch (ClassCastException ignored) {

        }
    }

    /**
     * Finds and wires every view, then picks the start mode from the stored demo flag, the paired
     * Bluetooth device, the trial flag and the compass. It ends by creating the Mapbox annotation
     * managers, so code that uses them must run after it.
     */
    private void initView (View view) {
        // View model for database
        WaypointDao waypointDao = AppDatabase.getInstance(getContext()).waypointDao();
        WaypointRepository waypointRepository = WaypointRepository.getInstance(waypointDao);
        WaypointViewModelFactory waypointViewModelFactory = new WaypointViewModelFactory(waypointRepository);
        waypointViewModel = waypointViewModelFactory.create(WaypointViewModel.class);

        // get list all waypoints from database
        waypointViewModel.getAllWaypoints().observe(getViewLifecycleOwner(), waypoints -> {
            this.waypointsList = waypoints;
            // Add waypoints from database on map
            addAnnotationsMap();
            if(!planeItemsList.isEmpty() && !isRasterModeEnabled) {
                transformToRoute();
                addPolylines();
            }
        });

        mapBoxView = view.findViewById(R.id.mapBoxView);

        toolbar = view.findViewById(R.id.toolbar_status);
        toolbarTitle = view.findViewById(R.id.toolbar_title);
        baseSettings = getActivity().getApplicationContext().getSharedPreferences("BaseSettings", Context.MODE_PRIVATE);
        loginSettings = getActivity().getApplicationContext().getSharedPreferences("LOGIN", Context.MODE_PRIVATE);
        pontoonSubPref = context.getSharedPreferences("PONTOON_SUBSCRIPTION", Context.MODE_PRIVATE);

        // Template for waypoint and target markers, drawn without the generator's default bubble
        // background.
        iconGenerator = new IconGenerator(activity);
        markerView = getLayoutInflater().inflate(R.layout.layout_map_marker, null);
        iconGenerator.setContentView(markerView);
        iconGenerator.setBackground(null);

        iconGeneratorCurrent = new IconGenerator(activity);
        iconGeneratorCurrentArrow = new IconGenerator(activity);
        // Two templates for the boat marker: a plain dot, and an arrow used once a heading is
        // known.
        markerViewCurrent = getLayoutInflater().inflate(R.layout.layout_map_marker_cur, null);
        iconGeneratorCurrent.setContentView(markerViewCurrent);
        iconGeneratorCurrent.setBackground(null);
        markerViewCurrentArrow = getLayoutInflater().inflate(R.layout.layout_map_marker_cur_arrow, null);
        iconGeneratorCurrentArrow.setContentView(markerViewCurrentArrow);
        iconGeneratorCurrentArrow.setBackground(null);

        markerTitle = markerView.findViewById(R.id.txt_title);
        markerIcon = markerView.findViewById(R.id.image_marker);

        /*
         * Map related controls ...
         */
        planeItemsList = MyApplication.getInstance().planeItemsList;
        mapViewButton = view.findViewById(R.id.map_view_button);
        mapViewNormalButton = view.findViewById(R.id.map_view_normal_button);
        mapViewSatelliteButton = view.findViewById(R.id.map_view_satellite_button);
        mapViewContoursButton = view.findViewById(R.id.map_view_contours_button);

        mapLocationButton = view.findViewById(R.id.map_location_btn);
        navModeButtonGroup = view.findViewById(R.id.nav_mode_segmented);
        mapNavigationButtons = view.findViewById(R.id.map_navigation_buttons);
        mapZoomPlusButton = view.findViewById(R.id.btn_map_zoom_plus);
        mapZoomMinusButton = view.findViewById(R.id.btn_map_zoom_minus);
        mapZoomRotateButton = view.findViewById(R.id.btn_map_rotate);
        rightSideQuickNaviPoint = view.findViewById(R.id.right_side_quick_navipoint);
        joystickClickableArea = view.findViewById(R.id.show_joystick_area);
        mapLayout = view.findViewById(R.id.map_layout);
        quickNavipoint = view.findViewById(R.id.quick_navipoint);
        layoutControlAP = view.findViewById(R.id.layout_control_ap);
        layoutControlPonton = view.findViewById(R.id.layout_control_ponton);
        layoutPlanesBar = view.findViewById(R.id.layout_planes_bar);
        targetPointImage = view.findViewById(R.id.image_target_point);
        interPointImage = view.findViewById(R.id.image_inter_point);
        txtDistance = view.findViewById(R.id.txt_distance);
        sideMenuHome = view.findViewById(R.id.side_menu_home);
        sideMenu = view.findViewById(R.id.side_menu);
        targetPointToolsLayout = view.findViewById(R.id.target_point_tools_layout);
        closeTargetPoint = view.findViewById(R.id.close_target_point);
        navigationbarPhone = view.findViewById(R.id.navigationbar_phone);
        navigationbarTablet = view.findViewById(R.id.navigationbar_tablet);
        pointTargetTo = view.findViewById(R.id.txt_point_to);
        distanceTargetTo = view.findViewById(R.id.txt_distance_to_dest);
        distanceTargetToInPontonMode = view.findViewById(R.id.distanceToInPontonTxt);
        compassHeadingPontonMode = view.findViewById(R.id.compass_heading);

        measurePoints = view.findViewById(R.id.measure_points);
        measurePointsLock = view.findViewById(R.id.measure_points_lock);
        doneTargetPoint = view.findViewById(R.id.done_target_point);
        rasterPointsToolsIcon = view.findViewById(R.id.raster_points_icon);
        greenDotPontonMode = view.findViewById(R.id.green_dot);
        whiteDotPontonMode = view.findViewById(R.id.white_dot);
        btnStopNavInPonton = view.findViewById(R.id.btn_stop_nav_ponton);

        // The login decides whether the contour button shows and whether the fragment may switch
        // itself into ponton mode.
        String login = loginSettings.getString("email_login", "");

        rasterPointsToolsIcon.setVisibility(View.VISIBLE);

        seekBarLight1 = view.findViewById(R.id.sb_slider_light);
        seekBarLight1.setOnSeekBarChangeListener(seekBarLight1ChangeListener);

        btnStartToPlanes = view.findViewById(R.id.btn_start_to_planes);
        btnClearPlanes = view.findViewById(R.id.btn_clear_plans);
        //open flap buttons
        layoutFlap = view.findViewById(R.id.layout_flap);
        flapClosingBtn = view.findViewById(R.id.btn_flap_closing);
        releaseBaitBtn = view.findViewById(R.id.btn_bait_release);
        seekBarFlap = view.findViewById(R.id.seek_flap_open);
        seekBarFlap.setOnSeekBarChangeListener(seekBarFlapChangeListener);
        seekBarFlap1 = view.findViewById(R.id.seek_flap_open1);
        seekBarFlap1.setOnSeekBarChangeListener(seekBarFlap1ChangeListener);
        seekBarFlap2 = view.findViewById(R.id.seek_flap_open2);
        seekBarFlap2.setOnSeekBarChangeListener(seekBarFlap2ChangeListener);
        muteBtn = view.findViewById(R.id.btn_mute);
        vibrator = (Vibrator) getContext().getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);

        global = new Global(getContext());
        rightSideJoystick = view.findViewById(R.id.right_side_joystick);
        // The tap area that brings the joystick back is hidden until hideJoystick shows it.
        joystickClickableArea.setVisibility(View.INVISIBLE);

        baseSettings = getActivity().getApplicationContext().getSharedPreferences("BaseSettings", Context.MODE_PRIVATE);
        seekbarMapTilt = view.findViewById(R.id.map_tilt_seekbar);
        seekbarMapTilt.setOnSeekBarChangeListener(seekBarMapTiltChangeListener);
        seekbarMapTilt.setMax(90);

        rasterHowToLayout = view.findViewById(R.id.rasterHowToLayout);

        navModeLayout = view.findViewById(R.id.nav_mode_layout);
        statusBarLayout = view.findViewById(R.id.status_bar_layout);
        statusBarLayoutInPonton = view.findViewById(R.id.status_bar_layout_in_ponton);
        mapViewModeView = view.findViewById(R.id.map_viewmode_view);
        btnJoyShow = view.findViewById(R.id.btn_joy_show);
        btnJoyHide = view.findViewById(R.id.btn_joy_hide);
        compassBg = view.findViewById(R.id.compass_bg);
        naviLockBtn = view.findViewById(R.id.btn_navi_lock);
        lockRotationBtn = view.findViewById(R.id.btn_lock_rotation);

        sonarDepth = view.findViewById(R.id.sonar_depth);
        sonarDepthTxt = view.findViewById(R.id.depth_txt);
        chartCloseBtn = view.findViewById(R.id.chart_close);
        chartDepth = view.findViewById(R.id.depth_line_chart);

        chartCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chartDepthEnabled();
            }
        });

        sonarDepth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chartDepthEnabled();
            }
        });

        // Toggles the compass rotation lock and stores it. The first time it is enabled, while the
        // preference key is still missing, an explanation is shown first.
        lockRotationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(lockRotationEnable){
                    setLockRotationCompass(false, true);
                } else {
                    if(!baseSettings.getAll().containsKey("lock_rotation_compass")) {
                        global.showAlertWarn(getResources().getString(R.string.pontoon_mode_title), getResources().getString(R.string.lock_rotation_compass_first_init));
                    }
                    setLockRotationCompass(true, true);
                }
            }
        });

        // Waits six seconds on a background thread, then applies the stored lock, if any, through
        // setLockRotationCompass with the alert flag on.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(6000);
                    if(baseSettings.getAll().containsKey("lock_rotation_compass")) {
                        lockRotationEnable = baseSettings.getBoolean("lock_rotation_compass", false);
                        if (lockRotationEnable) {
                            setLockRotationCompass(true, true);
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();


        btnStopNavInPonton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopNavInPonton();
            }
        });

        // Toggles naviLOCK; unlocking from the button also centres the stick and sends 0, 0.
        naviLockBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!joyStick.isLock) {
                    setLockJoystick();
                } else {
                    setUnlockJoystick(true);
                }
            }
        });

        // Segment 0 is normal mode and segment 1 ponton mode; setNavMode ignores both while the
        // selector layout is hidden.
        navModeButtonGroup.setOnPositionChangedListener(new SegmentedButtonGroup.OnPositionChangedListener() {
            @Override
            public void onPositionChanged(int position) {
                if (position == 0) {
                    setNavMode(0);
                } else if (position == 1) {
                    setNavMode(1);
                }
            }
        });

        layoutJoystick = view.findViewById(R.id.layout_right_joystick);
        layoutJoystick.setVisibility(View.VISIBLE);

        layoutPonton = view.findViewById(R.id.layout_ponton_mode);
        layoutPonton.setVisibility(View.GONE);


        // Runs once after the first layout, removing itself first. On tablets with more than 300
        // px left beside the joystick panel, both right panels get a width share by screen width:
        // 30% above 1300 and below 1800 px, 35% above 900 and below 1300, 45% below 900. A width
        // of 1280 gives 35%; exactly 900, 1300 or 1800 and up keep the 24% set further down.
        rightSideJoystick.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rightSideJoystick.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if(global.isTablet()) {
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) rightSideJoystick.getLayoutParams();
                    ConstraintLayout.LayoutParams layoutParams2 = (ConstraintLayout.LayoutParams) rightSideQuickNaviPoint.getLayoutParams();
                    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                    int joyHeight = rightSideJoystick.getHeight();
                    if(mapLayout.getHeight() - joyHeight > 300 ) {
                        if (displayMetrics.widthPixels < 1800 && displayMetrics.widthPixels > 1300) {
                            layoutParams.matchConstraintPercentWidth = 0.3f;
                            rightSideJoystick.setLayoutParams(layoutParams);

                            layoutParams2.matchConstraintPercentWidth = 0.3f;
                            rightSideQuickNaviPoint.setLayoutParams(layoutParams2);
                        }
                        if (displayMetrics.widthPixels < 1300 && displayMetrics.widthPixels > 900) {
                            layoutParams.matchConstraintPercentWidth = 0.35f;
                            rightSideJoystick.setLayoutParams(layoutParams);

                            layoutParams2.matchConstraintPercentWidth = 0.35f;
                            rightSideQuickNaviPoint.setLayoutParams(layoutParams2);
                        }
                        if (displayMetrics.widthPixels < 900) {
                            layoutParams.matchConstraintPercentWidth = 0.45f;
                            rightSideJoystick.setLayoutParams(layoutParams);

                            layoutParams2.matchConstraintPercentWidth = 0.45f;
                            rightSideQuickNaviPoint.setLayoutParams(layoutParams2);
                        }
                    }
                }
            }
        });

        layoutJoystick.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                layoutJoystick.getViewTreeObserver().removeOnGlobalLayoutListener(this);


                // Posted so the stick is built with the laid-out size. A 600 × 600 px area gives a
                // 200 × 200 stick, an offset of 120 and a first drawing centred at (300, 300); a
                // zero size leaves the stick size unset.
                layoutJoystick.post(new Runnable() {
                    @Override
                    public void run() {
                        joyStick = new JoyStick(context, layoutJoystick, R.drawable.stick);
                        int smax_width = layoutJoystick.getWidth() / 3;
                        int smax_height = layoutJoystick.getHeight() / 3;
                        if(smax_width > 0 && smax_height > 0) {
                            joyStick.setStickSize(smax_width, smax_height);
                        }
                        joyStick.setLayoutSize(layoutJoystick.getWidth(),layoutJoystick.getHeight());
                        joyStick.setMinimumDistance(0);
                        joyStick.setOffset(layoutJoystick.getWidth() / 5);

                        // set stick position to center
                        float xPosition = layoutJoystick.getWidth() / 2.0f;
                        float yPosition = layoutJoystick.getHeight() / 2.0f;

                        joyStick.drawStickCenter(xPosition, yPosition);
                    }
                });

                    // Every touch event redraws the stick, tints the ring by direction and
                    // forwards the stick's X and Y to controlListener.
                    layoutJoystick.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {

                            joyStick.drawStick(event);

                            // 1 up, 3 right, 5 down, 7 left, 0 centered
                            int direction = joyStick.get4Direction();

                            if (direction == 1) {
                                layoutJoystick.setBackgroundResource(R.drawable.joy_bg_flat_round_color_up);
                            } else if (direction == 3) {
                                layoutJoystick.setBackgroundResource(R.drawable.joy_bg_flat_round_color_right);
                            } else if (direction == 5) {
                                layoutJoystick.setBackgroundResource(R.drawable.joy_bg_flat_round_color_down);
                            } else if (direction == 7) {
                                layoutJoystick.setBackgroundResource(R.drawable.joy_bg_flat_round_color_left);
                            } else if (direction == 0) {
                                layoutJoystick.setBackgroundResource(R.drawable.joy_bg_flat_round_grey);
                                joyStick.setStick(R.drawable.stick);
                            }

                            System.out.println("X: "+joyStick.getX()+", Y: "+joyStick.getY());

                            controlListener.onJoystickChange( joyStick.getX(), joyStick.getY() );

                            // While moving, an unlocked stick shows the lock button and reports
                            // continuous control; moving a locked stick asks to unlock it, which
                            // setUnlockJoystick ignores within 1.5 s of locking.
                            if(event.getAction() == MotionEvent.ACTION_MOVE) {
                                if(!joyStick.isLock) {
                                    naviLockBtn.setVisibility(View.VISIBLE);
                                    controlListener.onJoystickContinue(true, false);
                                } else {
                                    setUnlockJoystick(false);
                                }
                            } else if(event.getAction() == MotionEvent.ACTION_UP) {
                                if(!joyStick.isLock) {
                                    controlListener.onJoystickContinue(false, false);
                                    naviLockBtn.setVisibility(View.GONE);
                                }
                            }

                            // Detent at X = 20: crossing outwards plays the double click and
                            // vibrates twice, 350 ms apart, while crossing back to a value between
                            // 0 and 20 plays the single click. X going from 15 to 25 gives the
                            // double click; 25 to 10 gives the single one.
                            if(lastXPos < 20 && joyStick.getX() >= 20){
                                System.out.println("TWO CLICK");
                                // The sound is skipped while the other one is still playing, so
                                // the two never overlap; seekTo(0) restarts a repeated sound from
                                // the start.
                                if(!oneClick.isPlaying()){
                                    twoClick.seekTo(0);
                                    twoClick.start();
                                }
                                vibrator.cancel();
                                vibrator.vibrate(70);

                                // A new Timer per crossing schedules the second vibration 350 ms
                                // later.
                                Timer timer = new Timer();
                                TimerTask task = new TimerTask() {
                                    @Override
                                    public void run() {
                                        vibrator.vibrate(70);
                                    }
                                };
                                timer.schedule(task, 350);
                            }

                            if(lastXPos > 20 && joyStick.getX() <= 20 && joyStick.getX() > 0){
                                System.out.println("ONE CLICK");
                                if(!twoClick.isPlaying()){
                                    oneClick.seekTo(0);
                                    oneClick.start();
                                }
                                vibrator.cancel();
                                vibrator.vibrate(70);
                            }

                            // Same detent mirrored at X = -20: -15 to -25 gives the double click,
                            // -25 to -10 the single one.
                            if(lastXPos > -20 && joyStick.getX() <= -20){
                                System.out.println("TWO CLICK");
                                if(!oneClick.isPlaying()){
                                    twoClick.seekTo(0);
                                    twoClick.start();
                                }
                                vibrator.cancel();
                                vibrator.vibrate(70);

                                Timer timer = new Timer();
                                TimerTask task = new TimerTask() {
                                    @Override
                                    public void run() {
                                        vibrator.vibrate(70);
                                    }
                                };
                                timer.schedule(task, 350);
                            }

                            if(lastXPos < -20 && joyStick.getX() >= -20 && joyStick.getX() < 0){
                                System.out.println("ONE CLICK");
                                if(!twoClick.isPlaying()){
                                    oneClick.seekTo(0);
                                    oneClick.start();
                                }
                                vibrator.cancel();
                                vibrator.vibrate(70);
                            }

                            // Stored after all four checks so each event compares against the
                            // previous event's X.
                            lastXPos = joyStick.getX();
                            return true;
                        }
                    });
            }
        });

        // Starts the measurement tool, which measures at once and then again on every camera idle.
        measurePoints.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enableMeasurementPoints(true);
            }
        });

        measurePointsLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(measurementPointsLocked) {
                    setMeasurementPointsLock(false);
                } else {
                    setMeasurementPointsLock(true);
                }
            }
        });

        // Confirms the crosshair. With the intermediate crosshair it adds an intermediate point,
        // or in raster mode the next outline vertex; with the target crosshair it places a point
        // at the map centre and opens its details.
        doneTargetPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(interPointImage.getVisibility()==View.VISIBLE){

                    if(!isRasterModeEnabled) {
                        interPointImage.setVisibility(View.INVISIBLE);
                        addInterPointToPlan();
                        targetPointToolsLayout.setVisibility(View.INVISIBLE);
                    } else {
                        addTargetCenter();

                    }
                } else if(targetPointImage.getVisibility()==View.VISIBLE){
                    addTargetCenter();
                    targetPointImage.setVisibility(View.INVISIBLE);
                    targetPointToolsLayout.setVisibility(View.INVISIBLE);
                    txtDistance.setVisibility(View.INVISIBLE);
                }
            }
        });

        // The raster tool needs boat GPS, unless demo mode is on, and uses the intermediate
        // crosshair for outline vertices.
        rasterPointsToolsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
           public void onClick(View v) {
                if(checkGpsFix(true) || demoMode) {
                    rasterModeEnabled(true);
                    targetPointImage.setVisibility(View.GONE);
                    interPointImage.setVisibility(View.VISIBLE);
                }
            }
        });

        mapZoomPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(googleMap != null) {
                    googleMap.animateCamera(CameraUpdateFactory.zoomIn());
                }
            }
        });

        mapZoomMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(googleMap != null) {
                    googleMap.animateCamera(CameraUpdateFactory.zoomOut());
                }
            }
        });

        // Each tap turns the bearing by 45 degrees and keeps target, zoom and tilt.
        mapZoomRotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (googleMap != null) {
                    CameraPosition cameraPosition = googleMap.getCameraPosition();
                    CameraPosition cameraPositionNew = new CameraPosition(cameraPosition.target, cameraPosition.zoom, cameraPosition.tilt, cameraPosition.bearing + 45);
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPositionNew));
                }
            }
        });


        mapViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMapsView();
            }
        });

        // Normal map: clears both mode flags, shows the Google map again, closes the chooser and
        // hides the Mapbox view.
        mapViewNormalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(googleMap != null) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
                mapModeSattelite = false;
                mapModeContours = false;
                if(mapFragment != null) {
                    mapFragment.getView().setVisibility(View.VISIBLE);
                }
                hideMapsView();
                mapContoursEnable(false);
            }
        });

        // Requests the map again; googleMapReady sets the hybrid type, registers the listeners
        // again and redraws all annotations.
        mapViewSatelliteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_fragment);
                if(mapFragment != null)
                    mapFragment.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            googleMapReady(googleMap);
                        }
                    });
                mapModeSattelite = true;
                mapModeContours = false;
                if(mapFragment != null) {
                    mapFragment.getView().setVisibility(View.VISIBLE);
                }
                hideMapsView();
                mapContoursEnable(false);
            }
        });

        // Only the three logins compared here see the contour button.
        if(login.equals("tester.one@mail.example") || login.equals("tester.two@mail.example") || login.equals("tester.three@mail.example")){
            mapViewContoursButton.setVisibility(View.VISIBLE);
        }

        mapViewContoursButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapContoursEnable(true);
            }
        });

        // Turns follow mode back on and centres the camera at once.
        mapLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoZoomingRegion(true);
                zoomToLocation();
            }
        });

        // Saves a quick point at the phone position in ponton mode, or at the boat position
        // otherwise.
        quickNavipoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pontonMode){
                    saveFastPointInPontonMode();
                } else {
                    saveFastPoint();
                }
            }
        });

        // Tablets show the zoom buttons and give the joystick and quick-point panels 24% of the
        // width and the side menu 12% by 75%; the layout listener above may widen the panels
        // later. Phones hide those buttons and the quick-point panel and fold the joystick away.
        if(global.isTablet()) {
            mapNavigationButtons.setVisibility(View.VISIBLE);
            rightSideJoystick.setVisibility(View.VISIBLE);

            ConstraintLayout.LayoutParams l = (ConstraintLayout.LayoutParams)rightSideJoystick.getLayoutParams();
            l.matchConstraintPercentWidth = 0.24f;
            rightSideJoystick.setLayoutParams(l);


            l = (ConstraintLayout.LayoutParams)rightSideQuickNaviPoint.getLayoutParams();
            l.matchConstraintPercentWidth = 0.24f;
            rightSideQuickNaviPoint.setLayoutParams(l);


            btnJoyHide.setVisibility(View.VISIBLE);
            l = (ConstraintLayout.LayoutParams)sideMenu.getLayoutParams();
            l.matchConstraintPercentWidth = 0.12f;
            l.matchConstraintPercentHeight = 0.75f;
            sideMenu.setLayoutParams(l);

            navigationbarTablet.setVisibility(View.VISIBLE);
            navigationbarPhone.setVisibility(View.GONE);

        } else {
            mapNavigationButtons.setVisibility(View.GONE);
            rightSideQuickNaviPoint.setVisibility(View.GONE);
            hideJoystick(false);
            navigationbarTablet.setVisibility(View.GONE);
            navigationbarPhone.setVisibility(View.VISIBLE);
        }
        rightSideJoystick.setVisibility(View.VISIBLE);

        // One editor serves the mute button below; commit writes each toggle before the click
        // handler returns.
        SharedPreferences.Editor editor = baseSettings.edit();

        // Applies the stored mute state to both click players and the button icon.
        if(baseSettings.getBoolean("mute_joy", false)) {
            muteAudio = true;
            oneClick.setVolume(0,0);
            twoClick.setVolume(0,0);
            muteBtn.setBackgroundResource(R.drawable.mute_btn_on);
        } else {
            muteAudio = false;
            oneClick.setVolume(1,1);
            twoClick.setVolume(1,1);
            muteBtn.setBackgroundResource(R.drawable.mute_btn_off);
        }

        // The stored preference, not muteAudio, decides which way the toggle goes.
        muteBtn.setOnClickListener(view1 -> {
            if(!baseSettings.getBoolean("mute_joy", false)) {
                muteAudio = true;
                oneClick.setVolume(0,0);
                twoClick.setVolume(0,0);
                editor.putBoolean("mute_joy", true);
                muteBtn.setBackgroundResource(R.drawable.mute_btn_on);
            } else {
                muteAudio = false;
                oneClick.setVolume(1,1);
                twoClick.setVolume(1,1);
                editor.putBoolean("mute_joy", false);
                muteBtn.setBackgroundResource(R.drawable.mute_btn_off);
            }
            editor.commit();
        });

        closeTargetPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePointers();
                if(isRasterModeEnabled) {
                }
            }
        });

        view.findViewById(R.id.btn_joy_hide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideJoystick(false);
            }
        });

        view.findViewById(R.id.btn_joy_show).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showJoystick();
            }
        });

        view.findViewById(R.id.show_joystick_area).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showJoystick();
            }
        });

        // Clearing the plan also closes all crosshairs and the measurement tool and leaves raster
        // mode.
        view.findViewById(R.id.btn_clear_plans).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAllPlans();
                System.out.println("-- 3");
                closePointers();
                if(isRasterModeEnabled) rasterModeEnabled(false);
            }
        });

        view.findViewById(R.id.fast_navipoint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pontonMode){
                    saveFastPointInPontonMode();
                } else {
                    saveFastPoint();
                }
            }
        });

        view.findViewById(R.id.fast_navipoint_in_ponton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pontonMode){
                    saveFastPointInPontonMode();
                } else {
                    saveFastPoint();
                }
            }
        });

        view.findViewById(R.id.btn_start_to_planes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabBarListener.onChangeTab(2);
            }
        });

        // Stops the autopilot; in demo mode a second command stops the demo run too.
        view.findViewById(R.id.btn_stop_ap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serialListener.writeBleTelemetry("{\"ap-stop\": \"1\"}");
                if(demoMode) {
                    serialListener.writeBleTelemetry("{\"ap-demo-stop\": \"1\"}");
                }
            }
        });

        view.findViewById(R.id.btn_plans).setOnClickListener(view1 -> {
            tabBarListener.onChangeTab(2);
        });

        // Toggles the target crosshair; the second tap drops a point at the map centre. Phones
        // outside ponton mode fold the joystick away to free the map.
        view.findViewById(R.id.btn_menu_target_point).setOnClickListener(view12 -> {
            addTargetPoint();
            if(!global.isTablet() && !pontonMode){
                hideJoystick(true);
            }
            if(isRasterModeEnabled) rasterModeEnabled(false);
        });

        // Request code 10001 is also used by showPointDetail; the activity receives both results.
        view.findViewById(R.id.btn_menu_navipoints_list).setOnClickListener(view12 -> {
            Intent intent = new Intent(getActivity(), PointsActivity.class);
            intent.putExtra("SHOW_FROM_MAPS", true);
            ((MainActivity)view12.getContext()).startActivityForResult(intent, 10001);
        });

        interPointButton = view.findViewById(R.id.btn_menu_interpoints);
        interPointButton.setOnClickListener(view13 -> {
            if(pontonMode){
                global.showAlertWarn("Warning", getResources().getString(R.string.option_not_available_in_ponton_mode));
                return;
            }
            if(!global.isTablet() && !pontonMode){
                hideJoystick(true);
            }
            // interPointsDisabled stays true until a route has been drawn, so without a target
            // only a warning shows.
            if(!interPointsDisabled) {
                if (interPointImage.getVisibility() != View.VISIBLE) {
                    interPointImage.setVisibility(View.VISIBLE);
                    targetPointToolsLayout.setVisibility(View.VISIBLE);
                } else {
                    interPointImage.setVisibility(View.INVISIBLE);
                    addInterPointToPlan();
                }
            } else {
                new IonAlert(getContext(), IonAlert.WARNING_TYPE)
                        .setTitleText("Uwaga !")
                        .setContentText("Aby wyznaczyć punkt pośredni, zaznacz punkt docelowy.")
                        .setConfirmText("Zamknij")
                        .show();
            }
            targetPointImage.setVisibility(View.INVISIBLE);
            txtDistance.setVisibility(View.INVISIBLE);
        });

        saveBoatPlaceButton = view.findViewById(R.id.btn_menu_saveboatplace);
        saveBoatPlaceButton.setOnClickListener( view15 -> {
            if(checkGpsFix(true)) {
                addTargetBoat();
            }
        });

        // Opens or closes the home submenu and swaps the home icon to match.
        backToBaseButton = view.findViewById(R.id.btn_menu_home);
        backToBaseButton.setOnClickListener( view16 -> {
            if(!global.isTablet()){
                hideJoystick(true);
            }
            if(sideMenuHome.getVisibility() == View.INVISIBLE) {
                sideMenuHome.setVisibility(View.VISIBLE);
                backToBaseButton.setImageResource(R.drawable.menu_home_active);
            } else {
                sideMenuHome.setVisibility(View.INVISIBLE);
                backToBaseButton.setImageResource(R.drawable.menu_home_grey);
            }
        });

        menuHomeBack = view.findViewById(R.id.btn_menu_home_back);
        menuHomeBack.setOnClickListener( view17 -> {
            if(pontonMode){
                if(homeMarker == null) {
                    global.showAlertWarn("Home",getResources().getString(R.string.home_not_added));
                } else {
                    // In ponton mode the home marker becomes the local target, with the same line
                    // and distance update as picking a marker on the map.
                    actualTargetPosInPontonMode = new LatLng(homeMarker.getPosition().latitude, homeMarker.getPosition().longitude);
                    addPolyLineInPontonMode(actualLocationFromGPSDevice, new LatLng(homeMarker.getPosition().latitude, homeMarker.getPosition().longitude));
                    updateTargetInPontonMode(new LatLng(homeMarker.getPosition().latitude, homeMarker.getPosition().longitude));
                }
                showJoystick();
            } else if(checkGpsFix(true)) {
                if(homeMarker == null){
                    global.showAlertWarn("Home",getResources().getString(R.string.home_not_added));
                } else {
                    // Outside ponton mode the plan is replaced by the home point alone and the
                    // plans tab opens.
                    clearAllPlans();
                    System.out.println("-- 1");
                    addPointToPlane(homeMarker);
                    tabBarListener.onChangeTab(2);
                }
            }
        });

        menuHomeSave = view.findViewById(R.id.btn_menu_home_save);
        menuHomeSave.setOnClickListener( view18 -> {
            if(pontonMode){
                if(actualLocationFromGPSDevice != null){
                    new IonAlert(getContext(), IonAlert.WARNING_TYPE)
                            .setTitleText("Pozycja domowa")
                            .setContentText("<b>Uwaga !!!</b><br /> Potwierdzenie spowoduje zapisanie nowej pozycji domowej. </br>Zamienia to wcześniejszą pozycję domową.")
                            .setConfirmText("Tak")
                            .setCancelText("NIE")
                            .setConfirmClickListener(new IonAlert.ClickListener() {
                                @Override
                                public void onClick(IonAlert sDialog) {
                                    sDialog.cancel();

                                    // Id 1 marks the home point: addAnnotationsMap draws it with
                                    // the home icon and stores it in homeMarker. In ponton mode
                                    // the phone position is saved as home.
                                    Waypoint waypoint = new Waypoint(getResources().getString(R.string.home_point_name));
                                    waypoint.setId(1);
                                    waypoint.setGroupId(0);
                                    waypoint.setLatitude(actualLocationFromGPSDevice.latitude);
                                    waypoint.setLongitude(actualLocationFromGPSDevice.longitude);
                                    waypoint.setIconId(-1);
                                    waypointViewModel.insert(waypoint);
                                    global.showAlertSuccess(getResources().getString(R.string.home_point_name),
                                            getResources().getString(R.string.home_point_saved), 3000);
                                    showJoystick();
                                }
                            })
                            .setCancelClickListener(new IonAlert.ClickListener() {
                                @Override
                                public void onClick(IonAlert sDialog) {
                                    sDialog.cancel();
                                    showJoystick();
                                }
                            })
                            .show();
                }
            } else if(checkGpsFix(true)) {
                new IonAlert(getContext(), IonAlert.WARNING_TYPE)
                        .setTitleText("Pozycja domowa")
                        .setContentText("<b>Uwaga !!!</b><br /> Potwierdzenie spowoduje zapisanie nowej pozycji domowej. </br>Zamienia to wcześniejszą pozycję domową.")
                        .setConfirmText("Tak")
                        .setCancelText("NIE")
                        .setConfirmClickListener(new IonAlert.ClickListener() {
                            @Override
                            public void onClick(IonAlert sDialog) {
                                sDialog.cancel();

                                // Get latitude and longitude of home point
                                Waypoint waypoint = new Waypoint(getResources().getString(R.string.home_point_name));
                                waypoint.setId(1);
                                waypoint.setGroupId(0);
                                // Rounds to 7 decimals through text. String.format uses the
                                // default locale, which may write a decimal comma, hence the
                                // replace; 52.123456789 becomes "52,1234568" under such a locale
                                // and 52.1234568 once parsed.
                                Double latitude = Double.parseDouble(String.format("%.7f", actualCoordinates.latitude).replace(',', '.'));
                                Double longitude = Double.parseDouble(String.format("%.7f", actualCoordinates.longitude).replace(',', '.'));
                                waypoint.setLatitude(latitude);
                                waypoint.setLongitude(longitude);
                                waypoint.setIconId(-1);
                                // Insert to database
                                waypointViewModel.insert(waypoint);
                                global.showAlertSuccess(getResources().getString(R.string.home_point_name),
                                        getResources().getString(R.string.home_point_saved), 3000);

                                // Send home point to base station
                                String json = "{\"ap-base\": [{\"lat\": " + latitude +
                                        ", \"lon\": " + longitude +
                                        ", \"type\": 2}]}";

                                serialListener.writeBleTelemetry(json);
                            }
                        })
                        .show();
            }
        });

        demoInfobtn =  view.findViewById(R.id.demo_info);
        // Demo mode comes from BaseSettings. Outside demo mode the Mapbox view starts hidden; in
        // demo mode mapContoursEnable(false) hides it.
        if(baseSettings.getBoolean("demo_mode", false)) {
            demoMode = true;
            demoInfobtn.setVisibility(View.GONE);
            mapContoursEnable(false);
        } else {
            demoMode = false;
            demoInfobtn.setVisibility(View.GONE);
            mapBoxView.setVisibility(View.INVISIBLE);
        }

        // mapModeContours is false at this point, so the Google map is always requested here;
        // onMapReady then calls googleMapReady.
        if(!mapModeContours){
            mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_fragment);
            if(mapFragment != null)
                mapFragment.getMapAsync(this);
        }

        transmitterBattery = view.findViewById(R.id.battery_transmitter);
        receiverBattery = view.findViewById(R.id.battery_receiver);
        signalRssi = view.findViewById(R.id.status_bar_image_signal);
        gpsSatNum = view.findViewById(R.id.txt_gps_signal);
        txtDistanceFromHome = view.findViewById(R.id.txt_distance_from_home);

        layoutControlAP.setVisibility(View.INVISIBLE);

        btnLight2 = view.findViewById(R.id.sb_btn_light2);

        flapClosingBtn.setOnClickListener(view1 -> {
            serialListener.writeBleTelemetry("{\"ctrl\": \"1\"}");
            serialListener.writeBleTelemetry("!F2_3_SET_MAX");
        });

        releaseBaitBtn.setOnClickListener(view1 -> {
            serialListener.writeBleTelemetry("{\"ctrl\": \"1\"}");
            serialListener.writeBleTelemetry("!F2_3_SET_MIN");
        });

        btnLight2.setOnClickListener(view1 -> {
            serialListener.writeBleTelemetry("{\"ctrl\": \"1\"}");
            serialListener.writeBleTelemetry("!LIGHT2_SET");
        });

        btnSonar = view.findViewById(R.id.sb_btn_sonar);
        btnSonar.setOnClickListener(view1 -> {
            serialListener.writeBleTelemetry("{\"ctrl\": \"1\"}");
            serialListener.writeBleTelemetry("!FUNC_SET");
        });

        setSettingsValues(true);

        actualLocationFromGPSDevice = new LatLng(0,0);
        // An empty stored device name means no boat has been paired.
        String bluetoothDevice = getActivity().getSharedPreferences(
                "BLEPreferences", Context.MODE_PRIVATE).getString("device","");

        boolean isNotPlatinum = pontoonSubPref.getBoolean("SUB_TRIAL_FIRST_QUERTY", false);

        if(bluetoothDevice.equals("")){
            // With the trial flag or without a compass the screen starts in normal mode. Otherwise
            // selecting segment 1 starts ponton mode, unless the login contains either of the two
            // markers checked below.
            if( isNotPlatinum || !hasCompass) {
                enableNormalMode();
            } else {
                if(!login.toUpperCase().contains("PFWK") && !login.toUpperCase().contains("ARENA")) {
                    navModeButtonGroup.setPosition(1, true);
                }
            }
        }

        // App mode 2 is ponton mode: the joystick panel is hidden and only the tap area that
        // brings it back stays.
        if(MyApplication.getInstance().getAppMode() == 2) {
            rightSideJoystick.setVisibility(View.INVISIBLE);
            joystickClickableArea.setVisibility(View.VISIBLE);
        }

        /* Marker */
        MarkerManager mm = new MarkerManager(googleMap);
        mm.newCollection();

        // Tapping a point on the map adds it to the plan and redraws the route
        GesturesUtils.getGestures(mapBoxView).addOnMapClickListener(new OnMapClickListener() {
            @Override
            public boolean onMapClick(final Point point) {
                // The query covers a 100 × 100 px box around the tap, limited to the markers
                // layer; a tap at pixel (300, 400) searches from (250, 350) to (350, 450). The
                // first hit's id, name, lat and lon properties become a normal plan item.
                ScreenCoordinate screenCoordinate = mapBoxView.getMapboxMap().pixelForCoordinate(point);
                mapBoxView.getMapboxMap().queryRenderedFeatures(
                        new RenderedQueryGeometry(
                                new ScreenBox(
                                        new ScreenCoordinate(
                                                screenCoordinate.getX() - 50.0f,
                                                screenCoordinate.getY() - 50.0f
                                        ),
                                        new ScreenCoordinate(
                                                screenCoordinate.getX() + 50.0f,
                                                screenCoordinate.getY() + 50.0f
                                        )
                                )
                        ),
                        new RenderedQueryOptions(QUERY_LIST, ExpressionDslKt.literal(true)),
                        expected -> {
                                List<QueriedRenderedFeature> features = expected.getValue();
                                if(features != null) {
                                    if (!features.isEmpty()) {
                                        System.out.println(features);
                                        String id = features.get(0).getQueriedFeature().getFeature().getProperty("id").toString();
                                        String name = features.get(0).getQueriedFeature().getFeature().getProperty("name").getAsString();
                                        String lat = features.get(0).getQueriedFeature().getFeature().getProperty("lat").toString();
                                        String lon = features.get(0).getQueriedFeature().getFeature().getProperty("lon").toString();
                                        System.out.println("aa: " + features.get(0));
                                        PlaneItem planeItem = new PlaneItem(Long.parseLong(id));
                                        planeItem.setName(name);
                                        planeItem.setLatitude(Double.parseDouble(lat));
                                        planeItem.setLongitude(Double.parseDouble(lon));
                                        planeItem.setTypePoint(PlaneItem.TypePoint.NORMAL);
                                        planeItemsList.add(planeItem);
                                        addPolylines();
                                    }
                                }
                        });
                // Returning true consumes the click whether or not a feature was found.
                return true;
            }
        });

        // The annotation plugin is looked up by its id; the two managers below are created from it
        // once per view.
        AnnotationPlugin annotationApi = mapBoxView.getPlugin("MAPBOX_ANNOTATION_PLUGIN_ID");

        // Managers for route lines and point markers
        polylineAnnotationManager = (PolylineAnnotationManager) annotationApi.createAnnotationManager(AnnotationType.PolylineAnnotation, new AnnotationConfig());
        pointAnnotationManager = (PointAnnotationManager) annotationApi.createAnnotationManager(AnnotationType.PointAnnotation, new AnnotationConfig());

        // Initialisation ends with the joystick folded away, whichever mode was chosen above.
        hideJoystick(true);
    }

    /**
     * On any configuration change the joystick panel takes 80% of the width, replacing the tablet
     * and layout listener values.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) rightSideJoystick.getLayoutParams();
        layoutParams.matchConstraintPercentWidth = 0.8f;
        rightSideJoystick.setLayoutParams(layoutParams);
    }

    /**
     * Swaps the depth chart and the small depth badge; isChartEnabled tells parsePongSections
     * which one to keep visible when new depth data comes.
     */
    private void chartDepthEnabled() {
        if (chartDepth == null) {
            chartDepth = new ChartDepth(context);
        }
        if (chartDepth.getVisibility() == View.INVISIBLE) {
            chartDepth.setVisibility(View.VISIBLE);
            sonarDepth.setVisibility(View.INVISIBLE);
            isChartEnabled = true;
        } else {
            chartDepth.setVisibility(View.INVISIBLE);
            sonarDepth.setVisibility(View.VISIBLE);
            isChartEnabled = false;
        }
    }

    /**
     * Turning contours on hides the Google map view, shows the Mapbox view, loads the contour
     * style and copies the Google camera over. Turning them off only hides the Mapbox view;
     * callers show the Google map themselves.
     */
    private void mapContoursEnable(Boolean enable) {
        if (enable) {
            mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_fragment);

            if (mapFragment != null) {
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(@NonNull GoogleMap googleMap) {
                        googleMapReady(googleMap);
                    }
                });
            }

            if (mapFragment != null) {
                mapFragment.getView().setVisibility(View.GONE);
            }
            mapModeSattelite = false;
            mapModeContours = true;

            hideMapsView();

            mapBoxView.setVisibility(View.VISIBLE);

            if (mapModeContours) {
                // The style loads asynchronously; markers are added in its callback, since images,
                // sources and layers need a loaded style.
                mapBoxView.getMapboxMap().loadStyle(
                        "mapbox://styles/example-account/example-style-id",
                        new Style.OnStyleLoaded() {
                            @Override
                            public void onStyleLoaded(@NonNull Style style) {
                                String geoJson = geoJsonPoints.getAllPointsInGeoJson(0);
                                addMarkersFromGeoJson(geoJson);
                            }
                        });
            }

            // Carry the Google map camera over to the Mapbox view
            if (googleMap != null) {
                LatLng latLng = googleMap.getCameraPosition().target;
                CameraOptions cameraOptions = new CameraOptions.Builder()
                        .center(Point.fromLngLat(googleMap.getCameraPosition().target.longitude,googleMap.getCameraPosition().target.latitude))
                        .zoom((double)googleMap.getCameraPosition().zoom)
                        .bearing((double)googleMap.getCameraPosition().bearing)
                        .pitch((double)googleMap.getCameraPosition().tilt)
                        .build();
                mapBoxView.getMapboxMap().setCamera(cameraOptions);
            }

        } else {
            mapBoxView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * While the map type chooser is open the mode selector does not take clicks; hideMapsView
     * allows them again.
     */
    private void showMapsView() {
        mapViewModeView.setVisibility(View.VISIBLE);
        navModeButtonGroup.setClickable(false);
    }

    private void hideMapsView() {
        mapViewModeView.setVisibility(View.INVISIBLE);
        navModeButtonGroup.setClickable(true);
    }

    /**
     * A new Compass is made on each ponton start, wired to the listener from getCompassListener;
     * callers start it.
     */
    private void setupCompass() {
        compass = new Compass(context);
        compass.setListener(getCompassListener());
    }

    /**
     * Ignored while the mode selector is hidden, so code that moves the selector then cannot
     * switch modes.
     */
    private void setNavMode(Integer indexMode) {
        if (navModeLayout.getVisibility() != View.VISIBLE) return;
        if (indexMode == 1) {
            enablePontonMode();
        } else if (indexMode == 0) {
            enableNormalMode();
        }
    }

    /**
     * Offers to pair a device: yes opens BluetoothActivity on top of a cleared stack, no returns
     * to tab 0.
     */
    public void addDeviceNowDialog() {
        IonAlert adddeviceIonDialog = new IonAlert(context, IonAlert.WARNING_TYPE);
        adddeviceIonDialog.setTitleText("naviBOAT")
                .setContentText(context.getResources().getString(R.string.add_new_device_query))
                .setConfirmText(context.getResources().getString(R.string.general_yes))
                .setCancelText(context.getResources().getString(R.string.general_no))
                .setConfirmClickListener(new IonAlert.ClickListener() {
                    @Override
                    public void onClick(IonAlert sDialog) {
                        sDialog.dismiss();
                        Intent intent = new Intent(context, BluetoothActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                })
                .setCancelClickListener(new IonAlert.ClickListener() {
                    @Override
                    public void onClick(IonAlert sDialog) {
                        tabBarListener.onChangeTab(0);
                        sDialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Answer to a subscription check. Status 0 stores the trial flag, falls back to normal mode
     * and offers pairing; status 1 moves the selector back to 0 and then to 1; status 2 and 3 move
     * it back to 0.
     */
    @Override
    public void changeSubsStatus(Integer statusSub) {
        checkSubsInDatabaseInPgs = false;
        System.out.println("STATUS: " + statusSub);
        if (statusSub == 0) {
            SharedPreferences.Editor subEditor = pontoonSubPref.edit();
            subEditor.putBoolean("SUB_TRIAL_FIRST_QUERTY", true);
            subEditor.apply();
            enableNormalMode();
            navModeButtonGroup.setPosition(0, false);
            addDeviceNowDialog();
        } else if (statusSub == 1) {
            navModeButtonGroup.setPosition(0, false);
            navModeButtonGroup.setPosition(1, false);
        } else if (statusSub == 2) {
            navModeButtonGroup.setPosition(0, false);
        } else if (statusSub == 3) {
            navModeButtonGroup.setPosition(0, false);
        }
    }

    /**
     * Starts ponton mode after a chain of checks: no pending check, a compass, a signed-in user, a
     * subscription and both location permissions. Each failed check returns early and most put the
     * selector back to normal.
     */
    private void enablePontonMode() {
        if (checkSubsInDatabaseInPgs == true) return;

        if (hasCompass == false) {
            global.showAlertWarn("Error", context.getResources().getString(R.string.sub_manager_no_magnetometer_detect));
            navModeButtonGroup.setPosition(0, false);
            return;
        }
        rightSideJoystick.setVisibility(View.INVISIBLE);
        joystickClickableArea.setVisibility(View.INVISIBLE);

        String uid = loginSettings.getString("email_login", "");
        if (!uid.equals("")) {
            // Status 0 leaves the check pending and marks it, so repeated taps do nothing until
            // changeSubsStatus clears the flag; status 2 returns to normal mode; any other status
            // continues.
            int statusSub = subscriptionManager.checkSubscriptionPontonMode(uid);
            if (statusSub == 0) {
                checkSubsInDatabaseInPgs = true;
                return;
            } else if (statusSub == 2) {
                enableNormalMode();
                navModeButtonGroup.setPosition(0, false);
                return;
            } else {
                // App mode 2 is set before the permission check, so hideJoystick already treats
                // the app as in ponton mode even when the check below stops here.
                MyApplication.getInstance().setAppMode(2);
                if (ActivityCompat.checkSelfPermission(activity,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(activity,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    alertLocationPermissionDenied = new IonAlert(context, IonAlert.WARNING_TYPE);
                    alertLocationPermissionDenied.setTitleText("Location GPS");
                    alertLocationPermissionDenied.setContentText(getResources().getString(R.string.location_permission_required));
                    alertLocationPermissionDenied.show();

                    rightSideJoystick.setVisibility(View.INVISIBLE);
                    joystickClickableArea.setVisibility(View.INVISIBLE);
                    noGrantedDetectInPotnon = true;
                    return;
                }

                setupCompass();
                compass.start();
                // pontonMode must be true before requestLocationUpdates below, which picks the 500
                // ms interval and only subscribes in arena or ponton mode.
                pontonMode = true;

                Settings.Secure.getString(requireContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                layoutPlanesBar.setVisibility(View.INVISIBLE);

                // The sound pool and the two voice players are created once and kept when ponton
                // mode is left and entered again.
                if (soundPoolBeepPontonMode == null) {
                    soundPoolBeepPontonMode = new SoundPool.Builder()
                            .setMaxStreams(1)
                            .build();

                    soundIdBeepPontonModeShort = soundPoolBeepPontonMode.load(context, R.raw.ponton_beep_short, 1);
                    soundIdBeepPontonModeLong = soundPoolBeepPontonMode.load(context, R.raw.poonton_beep_long, 1);
                    soundIdMsgSidesPontonModeLeft = soundPoolBeepPontonMode.load(context, R.raw.left_side_msg_ponton, 1);
                    soundIdMsgSidesPontonModeRight = soundPoolBeepPontonMode.load(context, R.raw.right_side_msg_ponton, 1);
                }

                if (pointReachedPlayerPontonMode == null) {
                    pointReachedPlayerPontonMode = MediaPlayer.create(context, R.raw.ponton_point_reached_pl);
                    pointReachedPlayerPontonMode.setLooping(false);
                }

                if (pointReachedDonePlayerPontonMode == null) {
                    pointReachedDonePlayerPontonMode = MediaPlayer.create(context, R.raw.ponton_point_reached_done_pl);
                    pointReachedDonePlayerPontonMode.setLooping(false);
                }

                mapLayout.setBackgroundResource(R.drawable.border_layout_ponton_mode);
                showJoystick();
                joystickClickableArea.setVisibility(View.INVISIBLE);
                layoutJoystick.setVisibility((View.INVISIBLE));
                statusBarLayout.setVisibility(View.INVISIBLE);
                statusBarLayoutInPonton.setVisibility(View.VISIBLE);
                requestLocationUpdates();
                // Zooms to the phone's last known location at 17, but only while no boat position
                // has arrived.
                zoomToArea(17);
                autoZoomingRegion(true);
            }

        } else {
            global.showAlertWarn("Error", context.getResources().getString(R.string.pontoon_mode_sign_in_required));
            enableNormalMode();
            navModeButtonGroup.setPosition(0, false);
        }
    }


    /**
     * Sets the lock, tints the button, shows an alert only in ponton mode when asked, and stores
     * the state under lock_rotation_compass.
     */
    private void setLockRotationCompass(Boolean lock, Boolean showAlert) {
        if (lock) {
            lockRotationEnable = true;
            lockRotationBtn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.color_light_orange)));
            if (showAlert && pontonMode) {
                Alerter.create(activity)
                        .setTitle(getResources().getString(R.string.pontoon_mode_title))
                        .setBackgroundColorRes(R.color.color_light_orange)
                        .setText(getResources().getString(R.string.lock_rotation_compass_enabled))
                        .show();
            }
        } else {
            lockRotationEnable = false;
            lockRotationBtn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.color_white)));
            if (showAlert && pontonMode) {
                Alerter.create(activity)
                        .setTitle(getResources().getString(R.string.pontoon_mode_title))
                        .setBackgroundColorRes(R.color.color_grey)
                        .setText(getResources().getString(R.string.lock_rotation_compass_disabled))
                        .show();
            }
        }
        SharedPreferences.Editor baseSettingsEditor = baseSettings.edit();
        baseSettingsEditor.putBoolean("lock_rotation_compass", lockRotationEnable);
        baseSettingsEditor.apply();
    }

    /**
     * Leaves ponton mode: hides the ponton panels, stops the compass and phone location updates
     * outside arena mode, removes the target line and resets the bearing state. The plan is
     * cleared unless a raster is being drawn.
     */
    private void enableNormalMode() {
        hideJoystick(true);
        rightSideJoystick.setVisibility(View.INVISIBLE);
        joystickClickableArea.setVisibility(View.VISIBLE);
        MyApplication.getInstance().setAppMode(1);
        pontonMode = false;
        layoutPonton.setVisibility(View.GONE);
        layoutPlanesBar.setVisibility(View.VISIBLE);
        if (compassEnabled) {
            compassBg.setVisibility(View.INVISIBLE);
        }

        if (!arenaMode) {
            if (fusedLocationClient != null && locationCallback != null)
                fusedLocationClient.removeLocationUpdates(locationCallback);
        }

        mapLayout.setBackgroundResource(0);

        if (polylineTargetInPontonMode != null) {
            polylineTargetInPontonMode.remove();
        }

        if (!isRasterModeEnabled) {
            clearAllPlans();
        }

        if (polylineTargetInPontonMode != null) {
            polylineTargetInPontonMode.remove();
        }

        layoutControlPonton.setVisibility(View.INVISIBLE);
        layoutControlAP.setVisibility(View.INVISIBLE);
        layoutControlPonton.setVisibility(View.GONE);
        layoutPlanesBar.setVisibility(View.VISIBLE);

        if (compass != null) {
            compass.stop();
        }

        bearingToTargetInPontonMode = 0;
        allowChangeLastDirectionCalc = false;
        greenDotPontonMode.setVisibility(View.GONE);
        greenDotPontonMode.clearAnimation();
        whiteDotPontonMode.setVisibility(View.GONE);
        whiteDotPontonMode.clearAnimation();
        beepTimeIntervalPontonMode = beepTimeIntervalPontonModeDefault;
        statusBarLayout.setVisibility(View.VISIBLE);
        statusBarLayoutInPonton.setVisibility(View.GONE);

        // Without both location permissions it returns here, so the lines below, including
        // clearing the pending subscription flag, do not run.
        if (ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // The map's own location layer is turned off only outside arena mode, and only once the
        // map is ready.
        if (!loginSettings.getBoolean("arena_mode", false)) {
            if (googleMapReady) {
                googleMap.setMyLocationEnabled(false);
            }
        }

        checkSubsInDatabaseInPgs = false;
            btnJoyShow.setVisibility(View.VISIBLE);
            joystickClickableArea.setVisibility(View.VISIBLE);

    }

    /**
     * Ends navigation to the ponton target but stays in ponton mode: line, dots, timers and beep
     * interval are reset.
     */
    private void stopNavInPonton() {
        if (polylineTargetInPontonMode != null) {
            polylineTargetInPontonMode.remove();
        }

        bearingToTargetInPontonMode = 0;
        // Heading 0 updates directionCalcPontonMode with the cleared bearing and returns before
        // the dots are touched.
        calculateHeadingInPontonMode(0);
        allowChangeLastDirectionCalc = false;
        layoutControlPonton.setVisibility(View.INVISIBLE);

        actualTargetPosInPontonMode = null;

        cancelPontonModeTimers();

        greenDotPontonMode.setVisibility(View.GONE);
        greenDotPontonMode.clearAnimation();
        whiteDotPontonMode.setVisibility(View.GONE);
        whiteDotPontonMode.clearAnimation();
        beepTimeIntervalPontonMode = beepTimeIntervalPontonModeDefault;
    }

    /**
     * Stops the beep and both side-prompt timers and sets them to null, so the next
     * setBeepPontonMode or playMsgSidesPontonMode call creates fresh ones.
     */
    private void cancelPontonModeTimers() {
        if (beepTimerPontonMode != null) {
            beepTimerPontonMode.cancel();
            beepTimerPontonMode = null;
        }

        if (msgSideLeftTimerPontonMode != null) {
            msgSideLeftTimerPontonMode.cancel();
            msgSideLeftTimerPontonMode = null;
        }

        if (msgSideRightTimerPontonMode != null) {
            msgSideRightTimerPontonMode.cancel();
            msgSideRightTimerPontonMode = null;
        }
    }

    /**
     * Shows the naviLOCK reminder, with sound unless audio is muted.
     */
    private void naviLockActiveAlert(Boolean repeat) {
        global.showNaviAlert(getActivity(), "Sterowanie", "naviLOCK aktywny.", !muteAudio);
    }

    /**
     * Locks the stick at its current position, reports a locked continuous command and starts the
     * reminder that repeats while the lock lasts.
     */
    private void setLockJoystick() {
        joyStick.isLock = true;
        naviLockBtn.setBackgroundResource(R.drawable.ic_lock_close);
        naviLockBtn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.color_light_orange)));
        joyLockTimeStart = System.currentTimeMillis();
        controlListener.onJoystickContinue(true, true);


        naviLockActiveAlert(true);

        if (naviLockAlertTimer == null) {
            naviLockAlertTimer = new Timer();
        }

        // Repeat the naviLOCK alert every 10 s while the joystick stays locked
        if (joyStick.isLock) {
            naviLockAlertTimer.schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                // Each run checks the lock and shuts the timer down
                                                // itself once the stick has been unlocked another
                                                // way.
                                                if (joyStick.isLock) {
                                                    naviLockActiveAlert(false);
                                                } else {
                                                    naviLockAlertTimer.cancel();
                                                    naviLockAlertTimer = null;
                                                }
                                            }
                                        },
                    10000,
                    10000);
        }
    }

    private void setUnlockJoystick(Boolean sync) {
        // Unlock requests within 1500 ms of locking are ignored. joyLockTimeStart is a Long set
        // only by setLockJoystick, so that must have run before this line unboxes it. An ignored
        // request keeps the repeating alert of the still locked joystick.
        if (System.currentTimeMillis() - joyLockTimeStart < 1500) {
            return;
        }
        if (naviLockAlertTimer != null) {
            naviLockAlertTimer.cancel();
            naviLockAlertTimer = null;
        }
        joyStick.isLock = false;
        naviLockBtn.setBackgroundResource(R.drawable.ic_lock_open);
        naviLockBtn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
        naviLockBtn.setVisibility(View.GONE);
        controlListener.onJoystickContinue(false, false);
        layoutJoystick.setBackgroundResource(R.drawable.joy_bg_flat_round_grey);
        joyStick.setStick(R.drawable.stick);
        // With sync the stick is centred and 0, 0 is sent; without it the stick is left where the
        // user's finger is.
        if (sync) {
            joyStick.setCenter();
            controlListener.onJoystickChange(0, 0);
        }
        System.out.println("X: 0, Y: 0");

        Alerter.create(getActivity())
                .setTitle("Sterowanie")
                .setContentGravity(Gravity.BOTTOM)
                .setText("naviLOCK został wyłączony")
                .show();
    }

    /**
     * Connection banners only show on tablets; phones return at once. Each banner reverts after a
     * delay through changeToNormalStatus.
     */
    @Override
    public void onStatusChange(final Status status) {
        try {
            if (!global.isTablet()) {
                return;
            }
        } catch (Exception ex) {

        }
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (status == Status.txBleDisabled) {
                        toolbar.setVisibility(View.VISIBLE);
                        toolbar.setBackgroundResource(R.drawable.bg_gradient_conn_disconnected);
                        toolbarTitle.setText(R.string.status_warning_ble_disabled);
                        changeToNormalStatus(8000);
                        disconnectNotify = true;
                    }
                    if (status == Status.pendingTx) {
                        toolbar.setVisibility(View.VISIBLE);
                        toolbar.setBackgroundResource(R.drawable.bg_gradient_conn_pending);
                        toolbarTitle.setText(R.string.connecting_to_tx);
                        changeToNormalStatus(15000);
                        for (int i = 0; i < toolbar.getChildCount(); i++) {
                            toolbar.getChildAt(i).startAnimation(AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.pulse));
                        }
                    }
                    if (status == Status.txConnected) {
                        toolbar.setVisibility(View.VISIBLE);
                        toolbar.setBackgroundResource(R.drawable.bg_gradient_conn_pending);
                        toolbarTitle.setText(R.string.connecting_to_rx);
                        changeToNormalStatus(15000);
                        for (int i = 0; i < toolbar.getChildCount(); i++) {
                            toolbar.getChildAt(i).startAnimation(AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.pulse));
                        }
                        disconnectNotify = false;
                    }
                    if (status == Status.rxConnected) {
                        toolbar.setVisibility(View.VISIBLE);
                        toolbar.setBackgroundResource(R.drawable.bg_gradient_conn_connected);
                        toolbarTitle.setText(R.string.connected_with_rx);
                        changeToNormalStatus(5000);
                        disconnectNotify = false;
                    }
                    // The disconnect banners show once until a connected status clears
                    // disconnectNotify, so repeated reports do not flash the banner again.
                    if (status == Status.rxDisconnected && !disconnectNotify) {
                        toolbar.setVisibility(View.VISIBLE);
                        toolbar.setBackgroundResource(R.drawable.bg_gradient_conn_disconnected);
                        toolbarTitle.setText(R.string.disconnected_from_boat);
                        changeToNormalStatus(5000);
                        disconnectNotify = true;
                    }
                    if (status == Status.txDisconnected && !disconnectNotify) {
                        toolbar.setVisibility(View.VISIBLE);
                        toolbar.setBackgroundResource(R.drawable.bg_gradient_conn_disconnected);
                        toolbarTitle.setText(R.string.disconnected_from_transmitter);
                        changeToNormalStatus(5000);
                        disconnectNotify = true;
                    }
                }
            });

        } catch (Exception e) {

        }


    }

    /**
     * Centres the camera. In ponton or arena mode with a phone position it follows the phone,
     * turned toward the target, at zoom 17, or 25 when the target is under 20 m away, so 15 m
     * gives 25. Otherwise it follows the boat at zoom 18.
     */
    private void zoomToLocation() {
        if(actualLocationFromGPSDevice != null && actualLocationFromGPSDevice.latitude != 0 && (pontonMode || arenaMode)) {
            float zoom = 17f;
            if (distanceToPointInPonton != null) {
                if (distanceToPointInPonton < 20) {
                    zoom = 25f;
                }
            }
            if (googleMap != null) {
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                        .target(actualLocationFromGPSDevice)
                        .bearing((float) bearingToTargetInPontonMode)
                        .zoom(zoom)
                        .build()));
            }
            mapLocationButton.setVisibility(View.INVISIBLE);
            return;
        }
        if (googleMap != null) {
            // The current bearing is kept unless a boat heading is known and the autopilot is
            // idle.
            float bearing = googleMap.getCameraPosition().bearing;
            if (lastHeadingFromPong != 0) {
                if(!autoPilotIsRunning) {
                    bearing = lastHeadingFromPong;
                }
            }
            // The location button hides only when centring on the last pong position; the Global
            // position fallback leaves it visible.
            if (lastCoordinatesFromGps != null) {
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                        .target(lastCoordinatesFromGps)
                        .zoom(18f)
                        .bearing(bearing)
                        .build()));
                mapLocationButton.setVisibility(View.INVISIBLE);
            } else if (Global.actCoordinates != null) {
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                        .target(Global.actCoordinates)
                        .zoom(18f)
                        .bearing(bearing)
                        .build()));
            }
        }else{
            if(!demoMode) {
                global.showAlertWarn("Lokalizacja",getResources().getString(R.string.maps_gps_location));
            }
        }
    }

    /**
     * Switches the lock state and its icon; getMeasureToTargetPoint reads the state.
     */
    private void setMeasurementPointsLock(Boolean enabled) {
        if (enabled) {
            measurementPointsLocked = true;
            measurePointsLock.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_lock_close, getContext().getTheme()));
        } else {
            measurementPointsLocked = false;
            measurePointsLock.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_lock_open, getContext().getTheme()));
        }
    }

    /**
     * Hides both crosshairs, the tools and the distance label and ends the measurement tool,
     * removing its line and circle.
     */
    private void closePointers() {
        interPointImage.setVisibility(View.INVISIBLE);
        targetPointImage.setVisibility(View.INVISIBLE);
        targetPointToolsLayout.setVisibility(View.INVISIBLE);
        txtDistance.setVisibility(View.INVISIBLE);
        enableMeasurementPoints(false);
    }

    /**
     * Enabling measures once at once and starts unlocked; disabling removes the measurement line
     * and circle.
     */
    private void enableMeasurementPoints(Boolean enabled) {
        if (enabled) {
            isMeasurementPointsEnabled = true;
            getMeasureToTargetPoint();
            setMeasurementPointsLock(false);
            measurePointsLock.setVisibility(View.VISIBLE);
        } else {
            isMeasurementPointsEnabled = false;
            measurePointsLock.setVisibility(View.INVISIBLE);
            if (polylineMeasurement != null) {
                polylineMeasurement.remove();
            }
            if (mapCircle != null) {
                mapCircle.remove();
            }
        }
    }


    /**
     * Marks the joystick hidden and shows the tap area and show button; both branches end with the
     * right panel invisible.
     */
    private void hideJoystick(Boolean animation) {
        isJoyShown = false;
        if (MyApplication.getInstance().getAppMode() == 2) {
            joystickClickableArea.setVisibility(View.VISIBLE);
            if (!animation) {
                rightSideJoystick.setVisibility(View.VISIBLE);
            }
            joystickClickableArea.setVisibility(View.VISIBLE);
            btnJoyHide.setVisibility(View.INVISIBLE);
            layoutJoystick.setVisibility(View.INVISIBLE);
            muteBtn.setVisibility(View.INVISIBLE);
            btnJoyShow.setVisibility(View.VISIBLE);
            rightSideJoystick.setVisibility(View.INVISIBLE);
        } else {
            joystickClickableArea.setVisibility(View.VISIBLE);
            if (!animation) {
                rightSideJoystick.setVisibility(View.VISIBLE);
            }
            btnJoyHide.setVisibility(View.INVISIBLE);
            layoutJoystick.setVisibility(View.INVISIBLE);
            muteBtn.setVisibility(View.INVISIBLE);
            btnJoyShow.setVisibility(View.VISIBLE);
            rightSideJoystick.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the joystick, or the ponton panel in ponton mode, and closes the home menu and every
     * crosshair. On phones the panel becomes a square of 60% of the width.
     */
    private void showJoystick() {
        isJoyShown = true;
        if (!pontonMode) {
            layoutPonton.setVisibility(View.GONE);
            layoutJoystick.setVisibility(View.VISIBLE);
        } else {
            layoutJoystick.setVisibility(View.GONE);
            layoutPonton.setVisibility(View.VISIBLE);
        }
        muteBtn.setVisibility(View.VISIBLE);
        btnJoyShow.setVisibility(View.INVISIBLE);
        joystickClickableArea.setVisibility(View.INVISIBLE);
        btnJoyHide.setVisibility(View.VISIBLE);
        sideMenuHome.setVisibility(View.INVISIBLE);
        backToBaseButton.setImageResource(R.drawable.menu_home_grey);
        targetPointImage.setVisibility(View.INVISIBLE);
        targetPointToolsLayout.setVisibility(View.INVISIBLE);
        interPointImage.setVisibility(View.INVISIBLE);
        rightSideJoystick.setVisibility(View.VISIBLE);
        if (!pontonMode) {
            layoutJoystick.setVisibility(View.VISIBLE);
        }
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) rightSideJoystick.getLayoutParams();
        if (!global.isTablet()) {
            lp.matchConstraintPercentWidth = 0.6f;
            lp.matchConstraintPercentHeight = 0.6f;
        }
        lp.dimensionRatio = "h,1:1.0";
        rightSideJoystick.setLayoutParams(lp);
        rightSideJoystick.setAlpha(0.9f);
    }

    /**
     * Enabling shows the raster help and inflates the toast layout into the activity's toast
     * container; disabling resets the vertex counter and the outline list.
     */
    private void rasterModeEnabled(Boolean rasterMode) {
        if (rasterMode) {
            isRasterModeEnabled = true;
            txtDistance.setVisibility(View.GONE);
            getLayoutInflater().inflate(R.layout.custom_toast, ((Activity) context).findViewById(R.id.toast_container));
            rasterHowToLayout.setVisibility(View.VISIBLE);
        } else {
            isRasterModeEnabled = false;
            rasterMarkerNumBasePoint = 1;
            rasterPolylinesList.clear();
            rasterHowToLayout.setVisibility(View.GONE);
        }
    }

    /**
     * After the delay the toolbar returns to its normal color and title; on tablets it is hidden
     * again.
     */
    private void changeToNormalStatus(int time) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                toolbar.setBackgroundResource(R.color.color_toolbar);
                toolbarTitle.setText("Sterowanie");
                if (global.isTablet()) {
                    toolbar.setVisibility(View.GONE);
                }
            }
        }, time);
    }

    /**
     * After the delay shows the transmitter warning, unless the transmitter is connected by then.
     */
    private void changeToDisconnectStatus(int time) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (MainActivity.txconnected == MainActivity.TxConnected.True) {
                    return;
                }
                toolbar.setBackgroundResource(R.drawable.bg_gradient_conn_disconnected);
                toolbarTitle.setText("Włącz nadajnik !");
            }
        }, time);
    }

    /**
     * On API 30 and later the window bounds minus the system bar insets give the size
     * Display#getSize used to report; a 1080 px wide window without side insets gives 1080.
     */
    public static int getScreenWidth(Activity mActivity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowMetrics metrics = mActivity.getWindowManager().getCurrentWindowMetrics();
            // Gets all system bar insets including status and navigation bars
            final WindowInsets windowInsets = metrics.getWindowInsets();
            Insets insets = windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());

            int insetsWidth = insets.right + insets.left;
            int insetsHeight = insets.top + insets.bottom;

            // Legacy size that Display#getSize reports
            final Rect bounds = metrics.getBounds();
            final Size legacySize = new Size(bounds.width() - insetsWidth, bounds.height() - insetsHeight);

            return legacySize.getWidth();
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            return displayMetrics.widthPixels;
        }
    }

    /**
     * Height counterpart of getScreenWidth; on API 30 and later the top and bottom bar insets are
     * subtracted from the window height.
     */
    public static int getScreenHeight(Activity mActivity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowMetrics metrics = mActivity.getWindowManager().getCurrentWindowMetrics();
            // Gets all system bar insets including status and navigation bars
            final WindowInsets windowInsets = metrics.getWindowInsets();
            Insets insets = windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());

            int insetsWidth = insets.right + insets.left;
            int insetsHeight = insets.top + insets.bottom;

            // Legacy size that Display#getSize reports
            final Rect bounds = metrics.getBounds();
            final Size legacySize = new Size(bounds.width() - insetsWidth, bounds.height() - insetsHeight);
            return legacySize.getHeight();
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            return displayMetrics.heightPixels;
        }
    }

    /**
     * Initial great-circle bearing from the first point to the second, in degrees in [0, 360).
     * From (0, 0) to (0, 1) y is sin(1°) and x is 0, giving 90; from (0, 0) to (1, 0) it gives 0.
     */
    public static double angleFromCoordinate(double lat1, double long1, double lat2,
                                             double long2) {

        long1 = degreeToRadians(long1);
        long2 = degreeToRadians(long2);
        lat1 = degreeToRadians(lat1);
        lat2 = degreeToRadians(lat2);

        double dLon = (long2 - long1);

        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1)
                * Math.cos(lat2) * Math.cos(dLon);

        double brng = Math.atan2(y, x);

        brng = radiansToDegree(brng);

        if(brng<0)
            brng+=360.0;

        return brng;
    }

    /**
     * Takes radians, unlike angleFromCoordinate, and returns the bearing measured
     * counter-clockwise: a clockwise bearing of 90 gives 270, and 0 gives 360.
     */
    private double counterClockwiseAngleFromRadians(double lat1, double long1, double lat2,
                                         double long2) {

        double dLon = (long2 - long1);

        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2)
                * Math.cos(dLon);

        double brng = Math.atan2(y, x);

        brng = Math.toDegrees(brng);
        brng = (brng + 360) % 360;
        brng = 360 - brng;

        return brng;
    }

    /**
     * Drops the first 11 characters and splits the rest on commas; entry 1 is the F1 state and
     * entry 2 the sonar state. A remainder of "a,1,0" lights F1 and dims sonar. A short or
     * malformed message is only logged.
     */
    private void controlSwitchSet(String values) {
        try {
            String[] subValues = values.substring(11).split(",");
            String f1Get = subValues[1];
            String sonarGet = subValues[2];
            //control f1 button
            if (f1Get.equals("1")) {
                btnLight2.setImageResource(R.drawable.ic_f1_on);
            } else {
                btnLight2.setImageResource(R.drawable.ic_f1);
            }
            if (sonarGet.equals("1")) {
                btnSonar.setImageResource(R.drawable.ic_sonar_btn_on);
            } else {
                btnSonar.setImageResource(R.drawable.ic_sonar_btn);
            }

        } catch (Exception e) {
            Log.e("controlSwitch", "Error in parsing: " + e);
        }
    }

    /**
     * On first boot phones hide the whole flap panel and return. Later calls, from
     * onHiddenChanged, apply the stored options to the controls inside it; values other than 0 and
     * 1 leave a control as it was.
     */
    private void setSettingsValues(final Boolean firstBoot) {
        if (firstBoot) {
            //do not show slider,button on phones.
            if (!global.isTablet()) {
                layoutFlap.setVisibility(View.GONE);
                return;
            } else {
                layoutFlap.setVisibility(View.VISIBLE);
            }
        }
        //Flap gradient slider
        flapNumSet = baseSettings.getInt("flaps_num", 0);
        if (flapNumSet == 0) {
            seekBarFlap.setVisibility(View.VISIBLE);
            seekBarFlap1.setVisibility(View.GONE);
            seekBarFlap2.setVisibility(View.GONE);
        } else if (flapNumSet == 1) {
            seekBarFlap.setVisibility(View.GONE);
            seekBarFlap1.setVisibility(View.VISIBLE);
            seekBarFlap2.setVisibility(View.VISIBLE);
        }
        //to close flaps
        flapClosingSet = baseSettings.getInt("flaps_closing", 0);
        if (flapClosingSet == 0) {
            flapClosingBtn.setVisibility(View.GONE);
        } else if (flapClosingSet == 1) {
            flapClosingBtn.setVisibility(View.VISIBLE);
        }
        //release bait button
        releaseBaitSet = baseSettings.getInt("release_bait", 0);
        if (releaseBaitSet == 0) {
            releaseBaitBtn.setVisibility(View.GONE);
        } else if (releaseBaitSet == 1) {
            releaseBaitBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns a value from min up to max - 1; 10000 and 90000 give 10000 to 89999.
     */
    private int getRandomNumber(int min, int max) {
        return (int) ((Math.random() * (max - min)) + min);
    }

    /**
     * Saves a quick point at the phone position with depth 0. A latitude or longitude of exactly
     * 0, the value initView starts with, counts as no position.
     */
    private void saveFastPointInPontonMode() {
        if (actualLocationFromGPSDevice.latitude != 0 && actualLocationFromGPSDevice.longitude != 0) {
            AddQuickPoint addQuickPoint = new AddQuickPoint(getContext(),
                    getResources().getString(R.string.quick_navi_txt_point) + " ( " + getResources().getString(R.string.rib_txt) + " )",
                    0.00f,
                    actualLocationFromGPSDevice.latitude,
                    actualLocationFromGPSDevice.longitude,
                    new AddQuickPoint.DialogListener() {
                        @Override
                        public void ready(boolean success) {
                            IonAlert iAlert = new IonAlert(getContext(), IonAlert.SUCCESS_TYPE);
                            iAlert.setTitleText("GPS");
                            iAlert.setContentText(getString(R.string.general_save_quick_navipoint));
                            iAlert.show();
                        }

                        @Override
                        public void cancelled() {

                        }
                    });
            addQuickPoint.show();
        } else {
            new IonAlert(getContext(), IonAlert.WARNING_TYPE).setTitleText("Uwaga !").setContentText("W tej chwili nie ma sygnału GPS." +
                    "Poczekaj na pierwszą lokalizację GPS.").setConfirmText("Zamknij")
                    .show();
        }
    }

    /**
     * Saves a quick point at the boat position with the current sonar depth; it needs a connected
     * receiver and a boat position.
     */
    private void saveFastPoint() {
        if (MainActivity.rxconnected == MainActivity.RxConnected.False) {
            new IonAlert(getContext(), IonAlert.WARNING_TYPE).setTitleText("Uwaga !").setContentText("Aby wykonać tą czynność wymagane jest połączenie z łódką !").setConfirmText("Zamknij")
                    .show();
            return;
        }
        if (Global.actCoordinates == null) {
            global.showAlertWarn("GPS", "Brak zasięgu GPS !!!");
            return;
        }
        int idPoint = getRandomNumber(10000, 90000);
        String formatedSonarDepth;
        if (actualSonarDepth == 0) {
            formatedSonarDepth = "0.00";
        } else {
            formatedSonarDepth = String.valueOf(actualSonarDepth);
        }
        AddQuickPoint addQuickPoint = new AddQuickPoint(getContext(),
                getResources().getString(R.string.quick_navi_txt),
                actualSonarDepth.floatValue(),
                Global.actCoordinates.latitude,
                Global.actCoordinates.longitude,
                new AddQuickPoint.DialogListener() {
                    @Override
                    public void ready(boolean success) {
                        IonAlert iAlert = new IonAlert(getContext(), IonAlert.SUCCESS_TYPE);
                        iAlert.setTitleText("GPS");
                        iAlert.setContentText(getString(R.string.general_save_quick_navipoint));
                        iAlert.show();
                    }

                    @Override
                    public void cancelled() {

                    }
                });
        addQuickPoint.show();
    }

    /**
     * Request code 0 matches the location permission requests in this fragment. Only the fine
     * location result counts; when granted the map UI is set up, the view is zoomed and updates
     * start.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (requestCode == 0) {
            boolean permissionFine = PermissionUtils.isPermissionGranted(permissions, grantResults, Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionFine) {
                setGoogleMapsUi();
                initLocationRequest();
                requestLocationUpdates();
                if (alertLocationPermissionDenied != null) {
                    alertLocationPermissionDenied.dismiss();
                }
            }
        }
    }

    /**
     * Picks which arena device id a position belongs to: the phone or the boat.
     */
    public enum deviceType { mobile, navi }

    /**
     * Levels 0 to 5 pick the matching signal icon; any other value keeps the current one.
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
     * Returns null instead of throwing; Integer.parseInt also throws NumberFormatException for
     * null, so null input returns null too.
     */
    private static Integer tryParse(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            return null;
        }
    }


    /**
     * Shows the disconnected state: no signal, empty receiver battery, red GPS text, no home
     * distance or depth, and a grey save-boat button. actualCoordinates is cleared.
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
     * Splits one pong into UI updates. Index 0 "none" means disconnected; 1 is RSSI, 2 a comma
     * list with satellites, latitude and longitude at 0, 2 and 3, 3 heading, 4 autopilot state, 7
     * receiver voltage and 9 sonar depth, so the array needs at least ten entries.
     */
    private void parsePongSections(String[] pongSplitted){
        if("none".equals(pongSplitted[0])){
            detectDisconnected();
            return;
        }

        if(cameraHeading!=null) {
            if(!pongSplitted[3].equals("None")){
                lastHeadingFromPong = Float.parseFloat(pongSplitted[3]);
                Float pongHead = Float.parseFloat(pongSplitted[3]);
                // A pong heading of 90 with a camera heading of 0 gives (90 + 360 - 45) % 360 = 45
                // degrees for the arrow marker.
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


        // With fields 0, 2 and 3 holding 12, 54.1 and 18.6 the text reads SAT: 12 in green and the
        // boat is drawn at (54.1, 18.6). Three satellites or fewer show SAT: 0 in red and keep the
        // last position.
        String[] gpsData = pongSplitted[2].split(",");
        Integer satNums = tryParse(gpsData[0]);
        if(satNums!=null){
            if (satNums > 3) {

                // A plan that exists with no drawn route, as after a restart, is drawn once the
                // map is ready and a boat position is known.
                if(!planeItemsList.isEmpty() && (polylineList.size()==0)){
                    if(Global.actCoordinates!=null&&googleMapReady) {
                        transformToRoute();
                        addPolylines();
                    }
                }

                gpsSatNum.setText("SAT: " + satNums);
                gpsSatNum.setVisibility(View.VISIBLE);
                gpsSatNum.setTextColor(Color.YELLOW);

                // Four to nine satellites show in yellow and ten or more in green.
                if(satNums >= 10){
                    gpsSatNum.setTextColor(Color.GREEN);
                }

                if(Global.homeCoordinates!=null&&Global.actCoordinates!=null){

                    float[] homeDistance = new float[1];
                    Location.distanceBetween(Global.homeCoordinates.latitude, Global.homeCoordinates.longitude,
                            Global.actCoordinates.latitude, Global.actCoordinates.longitude, homeDistance);
                    // Distance from home in whole metres; 152.9 m shows as 152.
                    Integer distance = (int) homeDistance[0];
                    txtDistanceFromHome.setVisibility(View.VISIBLE);
                    txtDistanceFromHome.setText(getResources().getString(R.string.home_point_name)+": "+distance+" m.");

                }else{
                    txtDistanceFromHome.setVisibility(View.GONE);
                    txtDistanceFromHome.setText("");
                }

                Double curLat = Double.parseDouble(gpsData[2]);
                Double curLong = Double.parseDouble(gpsData[3]);

                updateGpsActivity(satNums,new LatLng(curLat,curLong));

                // In follow mode each position moves the camera to the boat.
                if(autoZoomingToRegion){
                    zoomToLocation();
                }

                lastCoordinatesFromGps = new LatLng(curLat,curLong);

                // In arena mode every boat position is uploaded; updateTrackArena only throttles
                // phone positions.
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

        Integer runningState = tryParse(pongSplitted[4]);
        if(runningState!=null){
            // Only 1 (running) and 0 (idle) change the UI. Any other value leaves the previous
            // autopilot state in place.
            if(runningState==1){
                autoPilotIsRunning = true;
                layoutPlanesBar.setVisibility(View.INVISIBLE);
                layoutControlAP.setVisibility(View.VISIBLE);

                // The first running plan item names the target and gives its distance from the
                // boat.
                for (PlaneItem element : planeItemsList) {
                    if(element.isRunning()){
                        pointTargetTo.setText(element.getName());
                        if(Global.actCoordinates != null) {
                            float[] distance = new float[1];
                            Location.distanceBetween(Global.actCoordinates.latitude, Global.actCoordinates.longitude,
                                    element.getLatitude(), element.getLongitude(), distance);
                            Integer distanceMeters = (int) distance[0];
                            distanceTargetTo.setText("Do: "+distanceMeters+" m");
                        }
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
            // Depth shows only when index 9 holds a value other than None or 0; otherwise the
            // badge hides and the stored depth becomes 0. The chart gets the boat position with
            // the value, or (0, 0) when none is known.
            try{
                Float sonarDepthValue = Float.valueOf(pongSplitted[9]);

                if(!isChartEnabled){
                    sonarDepth.setVisibility(View.VISIBLE);
                }else{
                    sonarDepth.setVisibility(View.INVISIBLE);
                }


                sonarDepthTxt.setText(sonarDepthValue+"m");
                if(chartDepth!=null){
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
                // Parsed again as a Double for quick points, in its own try so a chart failure
                // above does not block it.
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
     * Checks the boat position from pong data, not the phone location, and can show a warning.
     */
    private boolean checkGpsFix(Boolean showErrorPopup){
        if(Global.actCoordinates==null) {
            if(showErrorPopup) {
                new IonAlert(getContext(), IonAlert.WARNING_TYPE)
                        .setTitleText("GPS")
                        .setContentText("Aby wykonać tą czynność, wymagany jest zasięg GPS. Sprawdź połączenie z łódką oraz ilość satelit.")
                        .setConfirmText("Zamknij")
                        .show();
            }
            return false;
        }
        return true;
    }

    /**
     * Applies a boat position: stores it as current and home position, zooms once on the first
     * position, and redraws the boat marker on the Google map and, in contour mode, on the Mapbox
     * view.
     */
    private void updateGpsActivity(Integer satelliteNum, LatLng receivedLocation){
        actualCoordinates = receivedLocation;
        homeLatLng = new LatLng(receivedLocation.latitude, receivedLocation.longitude);

        int isNavigate = 0;
        try {
            isNavigate = getArguments().getInt("SHOW_ON_MAP", 0);
        }catch (Exception e){
        }

        // The first position zooms the camera unless a point is being shown on request. In arena
        // mode it goes to the stored arena coordinates, or to the boat when there are none, at
        // zoom 18.5.
        if(!firstZooming&&googleMap!=null&&isNavigate==0){
            if(loginSettings.getBoolean("arena_mode",false)){
                String areaCoordinates = loginSettings.getString("arena_general_coordinates","");
                if(!areaCoordinates.equals("")){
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


        // The boat marker is removed and added again on every update; with a known heading it uses
        // the arrow template rotated by headingDivide.
        if(googleMap!=null){
            if(currentMarker!=null){
                currentMarker.remove();
            }

            MarkerOptions options = new MarkerOptions();
            markerIcon.setImageResource(R.drawable.ic_point);
            options.anchor(0.5f,0.25f)
                    .position(receivedLocation)
                    .title("Aktualna pozycja GPS.")
                    .flat(true)
                    .snippet(Converters.locationToDMS(receivedLocation.latitude, receivedLocation.longitude))
                    .zIndex(1);

            if(headingDivide!=null){
                options.icon(BitmapDescriptorFactory.fromBitmap(iconGeneratorCurrentArrow.makeIcon()));
                currentMarker = googleMap.addMarker(options);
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
            if(homeMarkerInContourMode!=null){
                homeMarkerInContourMode.setPoint(Point.fromLngLat(receivedLocation.longitude, receivedLocation.latitude));
                pointAnnotationManager.update(homeMarkerInContourMode);
                System.out.println("update");
            }else{
                homeMarkerInContourMode = pointAnnotationManager.create(pointAnnotationOptions);
            }
        }
    }

    /**
     * Replaces the single orange line from the phone to the ponton target; it needs the Google map
     * to be ready.
     */
    public void addPolyLineInPontonMode(LatLng from, LatLng destination) {

        if (polylineTargetInPontonMode != null) {
            polylineTargetInPontonMode.remove();
        }


        PolylineOptions opts = new PolylineOptions().clickable(true)
                .color(getResources().getColor(R.color.color_light_orange))
                .width(20f)
                .add(new LatLng(from.latitude, from.longitude), new LatLng(destination.latitude, destination.longitude));

        polylineTargetInPontonMode = googleMap.addPolyline(opts);
    }

    /**
     * "[CTRL_BATTERY]" is 14 characters long, so substring(14) takes the value after a tag at the
     * start; "[CTRL_BATTERY]75" sets the transmitter battery to 75. Non-numeric values are
     * ignored.
     */
    private void onUpdateTelemetryData(String ctrlMessage) {
        if (ctrlMessage.contains("[CTRL_BATTERY]")) {
            String remainTransmitterBattery = ctrlMessage.substring(14);
            Integer remainTransmitterBatteryInt = tryParse(remainTransmitterBattery);
            if(remainTransmitterBatteryInt!=null){
                transmitterBattery.setPower(remainTransmitterBatteryInt);
            }
        }
    }

    /**
     * Draws the drawable onto a bitmap of its intrinsic size and wraps it as a marker icon.
     */
    private BitmapDescriptor getMarkerIconFromDrawable(Drawable drawable) {
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Replaces the location client and zooms to the phone's last known location, but only while no
     * boat position is known; the last location may be null, in which case nothing happens.
     */
    private void zoomToArea(float zoom){
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
        try {
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(location -> {
                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {
                            LatLng currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
                            this.currentLocation = location;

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

    /**
     * In arena mode location updates start and the camera goes to the stored arena coordinates at
     * zoom 18, or to the phone at zoom 12 when none are stored. Outside arena mode only the zoom
     * to the phone runs.
     */
    private void initLocationRequest(){

        if(loginSettings.getBoolean("arena_mode",false)){
            requestLocationUpdates();
            String areaCoordinates = loginSettings.getString("arena_general_coordinates","");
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

    public enum sidesCorrectInPontonMode {left, right};

    /**
     * Registers one location callback, removing the old one first. Updates come every 500 ms in
     * ponton mode and 2000 ms otherwise at priority 100, high accuracy; they are only requested in
     * arena or ponton mode.
     */
    public void requestLocationUpdates() {
        LocationRequest locationRequest;
        if (this.fusedLocationClient != null && this.locationCallback != null) {
            this.fusedLocationClient.removeLocationUpdates(this.locationCallback);
        }

        this.fusedLocationClient = LocationServices.getFusedLocationProviderClient(getContext());
        final int intervalTime = this.pontonMode ? 500 : 2000;
        locationRequest  = new LocationRequest();
        locationRequest.setFastestInterval(intervalTime);
        locationRequest.setInterval(intervalTime);
        locationRequest.setPriority(100);
        this.locationCallback = new LocationCallback() {

            // Per location: redraws the ponton marker, stores the phone position, follows it,
            // refreshes the target line and distance, updates the heading state and uploads arena
            // tracks.
            public void onLocationResult(LocationResult locationResult) {
                MarkerOptions markerOptions;
                System.out.println("___ ON LOCATION");
                if(locationResult == null || locationResult.getLocations().isEmpty()) {
                    return;
                }

                for(Location location : locationResult.getLocations()) {
                    if(location == null) {
                        continue;
                    }
                    if(pontonMode) {
                        try {
                            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_marker_radar_ponton);
                            // The radar marker is scaled to 231 × 310 px and anchored near its
                            // bottom so the point sits on the position.
                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 231, 310, false);
                            BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(scaledBitmap);
                            markerOptions = new MarkerOptions();
                            markerOptions
                                    .anchor(0.5f, 0.9f)
                                    .position(new LatLng(location.getLatitude(), location.getLongitude()))
                                    .title("Aktualna pozycja GPS.")
                                    .flat(true)
                                    .icon(bitmapDescriptor)
                                    .zIndex(1);
                            MapsFragment.this.markerLocationPonton = markerOptions;
                            markerLocationPonton.icon(bitmapDescriptor);
                            if(MapsFragment.this.currentLocationMarkerPonton != null) {
                                MapsFragment.this.currentLocationMarkerPonton.remove();
                            }

                            MapsFragment.this.currentLocationMarkerPonton = MapsFragment.this.googleMap.addMarker(MapsFragment.this.markerLocationPonton);
                        }
                        catch(Exception exc) {

                        }
                    }

                    MapsFragment.this.actualLocationFromGPSDevice = new LatLng(location.getLatitude(), location.getLongitude());

                    if(MapsFragment.this.autoZoomingToRegion != false) {
                        MapsFragment.this.zoomToLocation();
                    }
                    if(MapsFragment.this.actualTargetPosInPontonMode != null) {
                        MapsFragment.this.addPolyLineInPontonMode(MapsFragment.this.actualLocationFromGPSDevice, MapsFragment.this.actualTargetPosInPontonMode);
                        MapsFragment.this.updateTargetInPontonMode(MapsFragment.this.actualTargetPosInPontonMode);
                    }
                    // The GPS bearing of the phone drives the heading difference;
                    // lastBearingFromGps is stored after the call, so calculateHeadingInPontonMode
                    // still sees the previous bearing.
                    MapsFragment.this.calculateHeadingInPontonMode(location.getBearing());
                    MapsFragment.this.lastBearingFromGps = location.getBearing();
                    if(MapsFragment.this.lastGpsStampInDirCalcPonton != null && MapsFragment.this.actualLocationFromGPSDevice != null) {
                        float[] distancesMS = new float[1];
                        Location.distanceBetween(MapsFragment.this.lastGpsStampInDirCalcPonton.latitude, MapsFragment.this.lastGpsStampInDirCalcPonton.longitude, MapsFragment.this.actualLocationFromGPSDevice.latitude, MapsFragment.this.actualLocationFromGPSDevice.longitude, distancesMS);
                        MapsFragment.this.distanceFromLastGpsStampDirCalcPonton = distancesMS[0];
                    }
                    // A bearing of 0, which location results report when no bearing is known,
                    // closes the capture window and restarts the movement stamp here.
                    if(location.getBearing() == 0f) {
                        MapsFragment.this.allowChangeLastDirectionCalc = false;
                        MapsFragment.this.lastGpsStampInDirCalcPonton = MapsFragment.this.actualLocationFromGPSDevice;
                    }

                    // Phone tracks go to the arena service, throttled by updateTrackArena.
                    if(loginSettings.getBoolean("arena_mode", false)) {
                        MapsFragment.this.updateTrackArena(MapsFragment.this.actualLocationFromGPSDevice, deviceType.mobile);
                    }
                }
            }

            public void onLocationAvailability(LocationAvailability locationAvailability) {
                super.onLocationAvailability(locationAvailability);
            }
        };

        
        // Outside arena and ponton mode nothing is requested, though the callback and client above
        // are already set up.
        if(loginSettings.getBoolean("arena_mode", false) || pontonMode) {
            if(ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                String[] requestPermissionsArray = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                // requestPermissions returns at once; the user's answer arrives later through the
                // fragment's permission result callback, which requests the updates once granted.
                this.requestPermissions(requestPermissionsArray, 0);
                return;
            }
            this.fusedLocationClient.requestLocationUpdates(locationRequest, this.locationCallback, null);
        }
    }

    /**
     * Turns heading and target bearing into a signed difference with the sign flipped: heading 100
     * and bearing 40 give 60 and store -60; heading 30 and bearing 40 give -10 and store 10.
     */
    private void calculateHeadingInPontonMode(float actHeadingPontonMode) {
        directionCalcPontonMode = (actHeadingPontonMode - bearingToTargetInPontonMode) % 360;
        if(directionCalcPontonMode > 0) {
            directionCalcPontonMode = -directionCalcPontonMode;
        }
        else {
            directionCalcPontonMode = Math.abs(directionCalcPontonMode);
        }
        // The difference is stored even when the target or heading is 0; only the steps below are
        // skipped.
        if (bearingToTargetInPontonMode == 0 || actHeadingPontonMode == 0) {
            return;
        }

        // When the compass listener has opened the window and the target is over 10 m away, the
        // GPS bearing, compass heading, time and position are captured and the window closes.
        if (allowChangeLastDirectionCalc && lastBearingFromGps != 0 && directionCalcPontonMode != 0 && distanceToPointInPonton > 10) {
            lastDirectionCalc = lastBearingFromGps;
            allowChangeLastDirectionCalc = false;
            lastAzimuthInCatchDirection = (float) compassHeadingDevice;
            lastTimeInCatchDirection = System.currentTimeMillis();
            lastGpsStampInDirCalcPonton = actualLocationFromGPSDevice;
        }

        greenDotPontonMode.setVisibility(View.VISIBLE);
        whiteDotPontonMode.setVisibility(View.VISIBLE);

        // Going from 170 to -170 changes by 340; the new value is the smaller, so the target
        // becomes 190. Going from -170 to 170 keeps 170.
        actualGreenDotPosition = (float) directionCalcPontonMode;
        if(Objects.equals(lastGreenDotPosition, actualGreenDotPosition)) {
            lastGreenDotPosition = actualGreenDotPosition;
            return;
        }
        else {
            float min = Math.min(lastGreenDotPosition, actualGreenDotPosition);
            // take the shorter way around the circle when crossing the 180 degree boundary
            actualGreenDotToPosition = Math.abs(actualGreenDotPosition - lastGreenDotPosition) > 180 && min != lastGreenDotPosition
                    ? actualGreenDotPosition + 360 : actualGreenDotPosition;
            lastGreenDotPosition = actualGreenDotPosition;

        }


    }
    /**
     * Each compass reading runs on the UI thread: it rotates the ponton marker and compass dial,
     * tracks whether the heading has settled, and steers the white bearing dot, beep and side
     * prompts.
     */
    private Compass.CompassListener getCompassListener() {
        return new Compass.CompassListener() {
            @Override
            public void onNewAzimuth(final float azimuth) {
                // UI updates only in UI thread
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        compassEnabled = true;
                        float azimuthCopy = azimuth;
                        // The marker turns by the corrected heading when one exists, else by the
                        // raw compass heading, and by the GPS bearing only while the compass reads
                        // exactly 0.
                        if (currentLocationMarkerPonton != null) {
                            if (compassHeadingDevice != 0) {
                                if (lastAngleCalcDir == 0) {
                                    currentLocationMarkerPonton.setRotation((float) compassHeadingDevice);
                                }
                                else {
                                    currentLocationMarkerPonton.setRotation(lastAngleCalcDir);
                                }
                            }
                            else {
                                if(lastBearingFromGps != null) {
                                    currentLocationMarkerPonton.setRotation(lastBearingFromGps);
                                }
                            }
                        }

                        compassBg.setVisibility(View.VISIBLE);
                        compassBg.setRotation(azimuthCopy);
                        compassHeadingDevice = azimuthCopy;

                        float compassHeadingDevicePontonMode = (float) compassHeadingDevice;
                        compassHeadingPontonMode.setText(String.valueOf(String.format("%.00f", compassHeadingDevicePontonMode)));

                        // A turn of 30 degrees or more since the previous reading counts as
                        // movement: it records the time and closes the capture window.
                        if(!(Math.abs(compassHeadingDevice - lastAzimuthInCheck) < 30)) {
                            //ruch
                            lastTimeInCheckAzimuth = System.currentTimeMillis();
                            allowChangeLastDirectionCalc = false;
                        }

                        // The window opens after more than 3 s without such a turn, with a GPS
                        // bearing, at least 3 m moved, over 6 s since the last capture and a
                        // target set. While the heading is still turning, the movement stamp
                        // follows the phone, so the 3 m count starts once the heading settles.
                        if (System.currentTimeMillis() - lastTimeInCheckAzimuth > 3000) {
                            //czas większy od ostatniego ruchu.
                            if(lastBearingFromGps != 0 && distanceFromLastGpsStampDirCalcPonton >= 3 && System.currentTimeMillis() - lastTimeInCatchDirection > 6000 && bearingToTargetInPontonMode != 0) {
                                allowChangeLastDirectionCalc = true;
                            }
                        }
                        else {
                            //czas mniejszy od ostatniego ruchu
                            allowChangeLastDirectionCalc = false;
                            lastGpsStampInDirCalcPonton = actualLocationFromGPSDevice;
                        }

                        lastAzimuthInCheck = (float) compassHeadingDevice;

                        if(compassEnabled && bearingToTargetInPontonMode != 0 && directionCalcPontonMode != 0) {
                            // % binds before the minus, so this is lastDirectionCalc -
                            // (lastAzimuthInCatchDirection % 360); a GPS bearing of 100 captured
                            // with a compass heading of 80 gives 20. Corrections under 15 degrees
                            // are dropped, so 10 becomes 0.
                            float rotPos = (float) lastDirectionCalc - lastAzimuthInCatchDirection % 360;
                            if (Math.abs(rotPos) < 15) {
                                rotPos = 0;
                            }
                            if (lockRotationEnable) {
                                rotPos = 0;
                            }
                            // Bearing 90, heading 80 and no correction give p1 = -10, inside ±30,
                            // so the beep runs. Heading 20 gives -70 and the left prompt; heading
                            // 150 gives 60 and the right prompt.
                            float p1 = 0 - ((float) bearingToTargetInPontonMode - (rotPos + (float) compassHeadingDevice)) % 360;

                            whiteDotPontonMode.setRotation(p1);

                            // % binds to rotPos only, so this is the compass heading plus rotPos %
                            // 360.
                            lastAngleCalcDir = (float) compassHeadingDevice + rotPos % 360;

                            // Inside ±30 degrees the side prompts stop and beeping is allowed.
                            // Outside, setBeepPontonMode sees beeping disallowed and stops the
                            // timer; [30, 180) and (-330, -180] play right, [180, 330) and (-180,
                            // -30] play left, and the rest play nothing.
                            if ((p1 < 30 && p1 > -30)) {
                                if (msgSideLeftTimerPontonMode != null) {
                                    msgSideLeftTimerPontonMode.cancel();
                                    msgSideLeftTimerPontonMode = null;
                                }
                                if (msgSideRightTimerPontonMode != null) {
                                    msgSideRightTimerPontonMode.cancel();
                                    msgSideRightTimerPontonMode = null;
                                }
                                allowBeepInPonton = true;
                                setBeepPontonMode(beepTimeIntervalPontonMode);
                            } else {
                                allowBeepInPonton = false;
                                setBeepPontonMode(beepTimeIntervalPontonMode);
                                if (p1 >= 0 && p1 < 180) {
                                    playMsgSidesPontonMode(sidesCorrectInPontonMode.right);
                                } else if (p1 >= 180 && p1 < 330) {
                                    playMsgSidesPontonMode(sidesCorrectInPontonMode.left);
                                }

                                if (p1 <= -30 && p1 > -180) {
                                    playMsgSidesPontonMode(sidesCorrectInPontonMode.left);
                                } else if (p1 <= -180 && p1 > -330) {
                                    playMsgSidesPontonMode(sidesCorrectInPontonMode.right);

                                }
                            }
                        }
                        else {
                            // Without a target or a nonzero difference the white dot hides and the
                            // corrected heading resets, so the marker falls back to the raw
                            // compass heading.
                            whiteDotPontonMode.setVisibility(View.GONE);
                            lastAngleCalcDir = 0;
                        }
                    }
                });
            }

            // In ponton mode high accuracy enables the compass and seeds the movement clock once;
            // any lower accuracy shows a calibration warning on each report.
            @Override
            public void onNewAccuraccy(int acc) {
                if(pontonMode) {
                    if (acc == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
                        compassEnabled = true;
                        if(lastTimeInCheckAzimuth == 0) {
                            lastTimeInCheckAzimuth = System.currentTimeMillis();
                        }
                    } else {
                        System.out.println("ACC: " + acc);
                        global.showAlertWarn("Compass", MapsFragment.this.getResources().getString(R.string.compass_calibration_required));
                    }
                }
            }
        };
    }


    /**
     * Repeats the side prompt every 400 ms from now on. Asking for the other side cancels the
     * running prompt first, and asking for the same side keeps the timer already running. Nothing
     * plays while the green dot is hidden.
     */
    private void playMsgSidesPontonMode(sidesCorrectInPontonMode side) {
        if(greenDotPontonMode.getVisibility() != View.VISIBLE) {
            return;
        }
        if(side == sidesCorrectInPontonMode.left) {
            if(msgSideRightTimerPontonMode != null) {
                msgSideRightTimerPontonMode.cancel();
                msgSideRightTimerPontonMode = null;
            }
            if(msgSideLeftTimerPontonMode == null) {
                msgSideLeftTimerPontonMode = new Timer();
                msgSideLeftTimerPontonMode.schedule(new TimerTask() {
                                                @Override
                                                public void run() {
                                                    soundPoolBeepPontonMode.play(soundIdMsgSidesPontonModeLeft, 1, 1, 0, 0, 1);
                                                }
                                            },
                        0,
                        400
                );
            }

        }
        if(side == sidesCorrectInPontonMode.right) {
            if(msgSideLeftTimerPontonMode != null) {
                msgSideLeftTimerPontonMode.cancel();
                msgSideLeftTimerPontonMode = null;
            }
            if(msgSideRightTimerPontonMode == null) {
                msgSideRightTimerPontonMode = new Timer();
                msgSideRightTimerPontonMode.schedule(new TimerTask() {
                                                @Override
                                                public void run() {
                                                    soundPoolBeepPontonMode.play(soundIdMsgSidesPontonModeRight, 1, 1, 0, 0, 1);
                                                }
                                            },
                        0,
                        400
                );
            }
        }


    }

    /**
     * Runs the beep timer at the given period. Nothing happens while the green dot is hidden, and
     * a disallowed beep stops the timer. A new period cancels the timer so it restarts with the
     * new value.
     */
    private void setBeepPontonMode(long msTime) {
        if(greenDotPontonMode.getVisibility() != View.VISIBLE) {
            return;
        }

        if(!allowBeepInPonton) {
            if(beepTimerPontonMode != null) {
                beepTimerPontonMode.cancel();
                beepTimerPontonMode = null;
            }
            return;
        }

        if(msTime != beepTimeIntervalPontonMode) {
            this.beepTimeIntervalPontonMode = msTime;
            if(beepTimerPontonMode != null) {
                beepTimerPontonMode.cancel();
                beepTimerPontonMode = null;
            }
        }
        if(beepTimerPontonMode == null) {
            beepTimerPontonMode = new Timer();
            beepTimerPontonMode.schedule(new TimerTask() {
                                             @Override
                                             public void run() {
                                                 // The period is read on each tick: 2000 ms plays
                                                 // short beeps every 2 s, and the 3000 ms default
                                                 // plays long ones every 3 s.
                                                 if(beepTimeIntervalPontonMode < 2500) {
                                                     soundPoolBeepPontonMode.play(soundIdBeepPontonModeShort, 1, 1, 0, 0, 1);
                                                 }
                                                 else {
                                                     soundPoolBeepPontonMode.play(soundIdBeepPontonModeLong, 1, 1, 0, 0, 1);
                                                 }
                                             }
                                         },
                    0,
                    beepTimeIntervalPontonMode
            );
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Subscription answers are ignored while paused; onResume attaches the listener again.
        if(subscriptionManager != null) {
            subscriptionManager.setSubscriptionListener(null);
        }
        // The compass stops until onResume, and with it the beep and side messages, whose
        // timers its next readings start again.
        if (compass != null) {
            compass.stop();
        }
        cancelPontonModeTimers();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The click players belong to the view; onCreateView makes new ones for the next view.
        oneClick.release();
        twoClick.release();
    }

    /**
     * On return the compass restarts in ponton mode, the map is redrawn, requested points are
     * shown or targeted again, and ponton mode is retried when permission was missing earlier.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (pontonMode && compass != null) {
            compass.start();
        }
        this.refreshFragment();
        if(subscriptionManager != null) {
            subscriptionManager.setSubscriptionListener(this);
        }
        // In arena mode updates are requested once, and only when a location client already exists
        // from an earlier zoom or request.
        if(loginSettings.getBoolean("arena_mode", false)) {
            if(this.fusedLocationClient != null && !arenaFirstRequestLocUpdates) {
                this.requestLocationUpdates();
                arenaFirstRequestLocUpdates = true;
            }
        }

        try {
                   if (this.getArguments().getInt("SHOW_ON_MAP", 0) > 0) {
                        this.showOnMapRequest();
                    }
        }
        catch(Exception exc) {

        }

        // The ponton target argument is applied again on every resume; exceptions, including
        // missing arguments, are swallowed.
        try {
            int targetPatternID = this.getArguments().getInt("PONTON_TARGET_ID", 0);
            this.selectWaypointInPontonMode(targetPatternID);
        }
        catch(Exception exc) {
        }

        if(noGrantedDetectInPotnon) {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if(hasCompass) {
                    enablePontonMode();
                }
                noGrantedDetectInPotnon = false;
            }
        }


    }

    /**
     * Showing the fragment closes the home menu, redraws the map and reapplies the flap options.
     * Any show or hide change releases a locked joystick and sends 0, 0.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden) {
            sideMenuHome.setVisibility(View.INVISIBLE);
            this.refreshFragment();
            this.setSettingsValues(false);
        }
        if(joyStick != null && joyStick.isLock) {
            setUnlockJoystick(true);
        }


    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        googleMapReady(googleMap);
    }

    /**
     * Central map setup, reached from onMapReady and the satellite and contour buttons. It sets
     * the hybrid type, arena fields, UI and listeners, handles permissions and start arguments,
     * captures cameraHeading and draws all annotations; googleMapReady is set only near the end.
     */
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
        // The first ready call centres on the current position; later calls from the map type
        // buttons keep the camera.
        if(!firstInitMaps) {
            zoomToLocation();
        }
        firstInitMaps = true;
        setGoogleMapsUi();
        if(loginSettings.getBoolean("arena_mode", false)){
            addGeoJsonsArenaToMap(true);
        }

        try {
            // Permissions are requested only when both fine and coarse location are missing.
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            }
            if (loginSettings.getBoolean("arena_mode", false)) {
                googleMap.setMyLocationEnabled(true);
            }

            // Split mode moves straight to the boat position at 18.5 and blocks the later
            // first-position zoom in updateGpsActivity.
            if(args.getInt("SPLIT_MODE_VAL", 0) == 1){
                firstZooming = true;
                if(Global.actCoordinates != null) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(Global.actCoordinates, 18.5f));
                }
            }

            // A point passed by id is shown; otherwise the location request and zoom run.
            // Exceptions such as missing arguments also fall back to initLocationRequest.
            if(args.getInt("SHOW_ON_MAP",  0) > 0){
                showOnMapRequest();
            } else {
                initLocationRequest();
            }
        }catch (Exception ignored){
            initLocationRequest();
        }
        // The bearing at this moment becomes the reference for headingDivide; later rotations of
        // the map do not update it.
        cameraHeading = googleMap.getCameraPosition().bearing;
        googleMapReady = true;
        addAnnotationsMap();
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Opens the detail screen for the tapped marker's waypoint with target type 0.
        showPointDetail(marker, 0);
    }

    /**
     * Returning true consumes the tap; false lets the map show the info window.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        Waypoint point = (Waypoint)marker.getTag();

        // Taps are consumed for id 0, for raster points in group -100, and for markers without a
        // waypoint tag, since the null tag throws inside this try.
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

        // In ponton mode any waypoint marker becomes the target: the beep resets to its default,
        // and the line, distance and follow mode update once the phone has a position.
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

        // In normal mode a non-home waypoint is added to an empty plan; with a plan already
        // present the tap falls through to the info window.
        if ((point != null) && (point.getId() != 1)) {
            if (homeLatLng != null) {
                if (planeItemsList.isEmpty() && !isMarkerSelected) {
                    if (!(point.getId() == 1)) {
                        addPointToPlane(marker);
                        return true;
                    }
                    return true;
                } else {
                    isMarkerSelected = false;
                }
            }
        }
        return false;
    }

    /**
     * Updates the distance and bearing to the ponton target and adapts the beep. With no home
     * point stored, the phone position is saved as home first.
     */
    private void updateTargetInPontonMode(LatLng targetLoc){
        if (actualLocationFromGPSDevice != null) {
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
            // Distance bands in whole metres: 17 to 14 plays the approach message once and beeps
            // every 2000 ms, 13 to 10 every 1200, 9 to 8 every 800, 7 to 5 every 500, 4 to 3 every
            // 250, and 2 to 0 every 100. A distance of 12 m gives short beeps every 1.2 s.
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
                // The arrival message plays once and beeping is turned off, so the next
                // setBeepPontonMode call stops the timer.
                if(!pointReachedDonePlayerSaid){
                    pointReachedDonePlayerPontonMode.seekTo(0);
                    pointReachedDonePlayerPontonMode.start();
                    pointReachedDonePlayerSaid = true;
                    allowBeepInPonton = false;
                }
            }else{
                // Beyond 17 m beeping is allowed at the current period; above 20 m that period
                // returns to the 3000 ms default.
                allowBeepInPonton = true;
            }
            // Moving more than 10 m away re-arms the arrival message, and more than 20 m the
            // approach message.
            if(distanceToPointInPonton > 10){
                pointReachedDonePlayerSaid = false;
            }

            if(distanceToPointInPonton > 20){
                pointReachedPlayerSaid = false;
                beepTimeIntervalPontonMode = beepTimeIntervalPontonModeDefault;
            }
            // Recomputed on every update from the phone's current position.
            bearingToTargetInPontonMode = angleFromCoordinate(actualLocationFromGPSDevice.latitude, actualLocationFromGPSDevice.longitude, targetLoc.latitude, targetLoc.longitude);
            System.out.println("bearingTo: "+ bearingToTargetInPontonMode);
        }
    }

    /**
     * Reads the waypoint's coordinates from the database and makes it the ponton target. The id
     * must exist and the phone position must be set; exceptions are left to the callers, which
     * swallow them.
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
     * Turning follow mode off shows the location button; turning it on does not hide it,
     * zoomToLocation does.
     */
    private void autoZoomingRegion(boolean isOn){
        if(isOn) {
            autoZoomingToRegion = true;
        }else{
            autoZoomingToRegion = false;
            mapLocationButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Draws a red 80 × 80 px rounded square with white text: size 60 at x 23 for one character,
     * size 50 at x 9 for longer text, baseline at y 60.
     */
    private  Bitmap getBitmapArenaMarker(String text) {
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
        float roundPx = 100 * context.getResources().getDisplayMetrics().density;
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(x);
        textPaint.setTextScaleX(1);
        canvas.drawText(text, margin, 60, textPaint);

        return bitmap;
    }

    /**
     * Uploads a position to the arena service with the device id of its source. Boat positions
     * always go out; phone positions only when more than 3 whole seconds have passed, which with
     * integer division means at least 4000 ms. 3999 ms gives 3 and is skipped.
     */
    private void updateTrackArena(LatLng actualLocation, deviceType targetDevice){
        Integer deviceId = 0;
        if(targetDevice == deviceType.mobile){
            deviceId = arenaMobileDeviceId;
        }else if(targetDevice == deviceType.navi){
            deviceId = arenaNaviDeviceId;
        }
        if(((System.currentTimeMillis() - lastUpdateArenaTrack) / 1000) > 3 || targetDevice == deviceType.navi) {
            if(targetDevice == deviceType.mobile){
                lastUpdateArenaTrack = System.currentTimeMillis();
            }
            System.out.println("Arena GPS POS updates.");
            String latlngCoordinates = actualLocation.latitude + "," + actualLocation.longitude;
            apiService = new RetrofitClient(Global.apiArenaUrl).getService();
            // The arena login is passed for the first two parameters; the response and failures
            // are ignored.
            Call<ResponseBody> callPrepareRace = apiService.sendTrackToArena(arenaLogin, arenaLogin, arenaPassword, latlngCoordinates, deviceId);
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

    /**
     * Keeps at most one circle on the map: the previous one is removed before the new one is
     * added.
     */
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

    /**
     * Measures from the map centre to the nearest active waypoint within 1000 m, or to the stored
     * point while locked, and draws a line, a circle through the centre and the distance label.
     */
    private void getMeasureToTargetPoint(){
        LatLng latLng = googleMap.getCameraPosition().target;
        System.out.println("getCameraPosition latLng: "+latLng);
        float shortestD = 1000;
        LatLng closestPoint = null;
        float  currentDistance = 0;

        if(!measurementPointsLocked) {
            for (Waypoint point : waypointsList) {
                if(!point.getActive())
                    continue;
                LatLng loc = new LatLng(point.getLatitude(), point.getLongitude());
                float[] results = new float[1];
                Location.distanceBetween(loc.latitude, loc.longitude, latLng.latitude, latLng.longitude, results);
                currentDistance = results[0];

                // Each closer point redraws the circle at once, so points at 300 m and then 120 m
                // draw twice and leave the 120 m circle. With no point within 1000 m nothing is
                // drawn and the previous line stays.
                if (shortestD > currentDistance) {
                    shortestD = currentDistance;
                    closestPoint = loc;
                    nearestLastPoint = closestPoint;
                    nearestLastPointName = point.getName();
                    // Going through the float's text gives the double of its shortest decimal
                    // form; 120.5f becomes 120.5.
                    drawCircle(new LatLng(loc.latitude, loc.longitude), Double.valueOf(String.valueOf(shortestD)));
                }
            }
        }else{
            // A lock set before any point was found leaves nothing to measure to, and the method
            // returns.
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
            if (!isRasterModeEnabled) {
                txtDistance.setVisibility(View.VISIBLE);
                // Formats with at most one decimal; 120.46 shows as "120.5 m.".
                DecimalFormat decimalFormat = new DecimalFormat("#.#");
                String distance = decimalFormat.format(shortestD);
                txtDistance.setText(distance + " m.");
            }
        }
    }

    /**
     * After each camera move: remeasures if the measurement tool is on, and while the target
     * crosshair shows, labels the distance from the boat, or in raster mode from the last outline
     * vertex.
     */
    @Override
    public void onCameraIdle() {
        if (googleMap == null)
            return;

        LatLng latLng = googleMap.getCameraPosition().target;

        if (isMeasurementPointsEnabled) {
            getMeasureToTargetPoint();
        }

        if (homeLatLng != null) {
            if (targetPointImage.getVisibility() == View.INVISIBLE) {
            }else{
                if(isMeasurementPointsEnabled || isRasterModeEnabled) {
                    if(isRasterModeEnabled) {
                        float[] results = new float[1];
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

    /**
     * Zooms to the waypoint passed by id at zoom 17. The argument bundle is cleared so the request
     * runs once; this also drops every other argument, such as the ponton target.
     */
    private void showOnMapRequest() {
        if (googleMap == null)
            return;

        Bundle args = getArguments();
        int idPoint = 0;
        try {
            idPoint = args.getInt("SHOW_ON_MAP", 0);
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


    /**
     * Registers this fragment as the map's click, marker, camera-idle and info-window listener and
     * turns off the built-in zoom, compass and toolbar controls. A user gesture on the map ends
     * follow mode.
     */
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
    /**
     * Gives the marker template's title a rounded background of the given color, with 10 px
     * corners.
     */
    private void setMarkerBackgroundColor(int colorResource) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(getResources().getColor(colorResource));
        drawable.setCornerRadius(10.0f);
        markerTitle.setBackground(drawable);
    }

    private void setMarkerTextColor(int colorResource){
        markerTitle.setTextColor(getResources().getColor(colorResource));
    }

    /**
     * ZIG alternates single points from the two ends of the raster list; LACE takes pairs from
     * each end.
     */
    public enum rasterType {ZIG, LACE}

/**
 * Draws the arena from stored GeoJSON: course lines in white and a text marker per peg, the user's
 * own peg highlighted. A bad feature ends its section at once. With serverQuery a fresh download
 * follows, whose success redraws through addAnnotationsMap without another download.
 */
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
                    // GeoJSON positions are [longitude, latitude], hence the swapped indices.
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
            // Trailing commas are rejected by this mapper.
            objectMapper.configure(com.fasterxml.jackson.core.JsonParser.Feature.ALLOW_TRAILING_COMMA,false);

            Boolean isPeg = false;
            String pegname = loginSettings.getString("arena_peg_name", "");

            for (int i = 0; i < features.length(); ++i) {
                pegObject = features.getJSONObject(i);
                JsonNode jsonNode = objectMapper.readTree(pegObject.toString());

                // toString on a text node returns quoted JSON, hence the quotes being stripped.
                String coordinates = jsonNode.get("properties").get("general_coordinates").toString();
                coordinates = coordinates.replace("\"", "");
                String name = jsonNode.get("properties").get("name").toString();

                name = name.replaceAll("\"", "");

                if (name.equals(pegname)) {
                    isPeg = true;
                } else isPeg = false;

                String[] coordinatesArray = coordinates.split(",");

                // general_coordinates holds "latitude,longitude" as text.
                double latitude = Double.parseDouble(coordinatesArray[0]);
                double longitude = Double.parseDouble(coordinatesArray[1]);

                googleMap.addMarker(new MarkerOptions()
                        .title(name)
                        .position(new LatLng(latitude, longitude))
                        .icon(BitmapDescriptorFactory.fromBitmap(getPegMarkerBitmap(name, isPeg)))
                        .anchor(0.5f, 0.5f)
                );


            }


        } catch (Exception e) {
            System.out.println("Problem: " + e);
        }
    }
    if (serverQuery) getArenaData();
}

public Bitmap getPegMarkerBitmap(String name, Boolean isPeg) {

    return namePegToBitmap(name, isPeg);
}

    /**
     * Renders a peg name as a bitmap of the text's own size: the user's peg in bold 40 dp blue,
     * others in 35 dp grey. An empty name gives width 0, which createBitmap rejects.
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
        // Adding 0.5 before the cast rounds; a measured 120.6 px becomes 121.
        int width = (int) (paintText.measureText(title) + 0.5f); // round
        int height = (int) (baseline + paintText.descent() + 0.5f);
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);

        canvas.drawText(title, 0, baseline, paintText);
        return image;
    }

    /**
     * Fetches peg data from the arena service. Success stores peg name, coordinates and GeoJSON in
     * LOGIN and redraws. Status false with code 100 offers to log out; other codes and all
     * exceptions are ignored.
     */
    private void getArenaData() {
        String loginVal = loginSettings.getString("arena_login", "");
        String passwordVal = loginSettings.getString("arena_password", "");

        arenaMobileDeviceId = loginSettings.getInt("arena_pegs_mobile_device_id", 0);
        arenaNaviDeviceId = loginSettings.getInt("arena_pegs_navi_device_id", 0);

        apiService = new RetrofitClient(Global.apiArenaUrl).getService();

        Call<PegsVal> call = apiService.getPegsData(loginVal, loginVal, passwordVal, "user");
        call.enqueue(new Callback<PegsVal>() {
            @Override
            public void onResponse(Call<PegsVal> call, Response<PegsVal> response) {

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
                            valuesSettings.apply();

                            addAnnotationsMap();

                        } else {  // LOGOUT

                            if (valCode == 100) {

                                System.out.println("Arena event has ended...");
                                IonAlert dialog = new IonAlert(context, IonAlert.WARNING_TYPE);
                                dialog.setTitleText(getString(R.string.general_login_alert))
                                        .setContentText(getString(R.string.general_login_session_expired))
                                        .setConfirmText(getString(R.string.general_yes))
                                        .setConfirmClickListener(new IonAlert.ClickListener() {
                                            @Override
                                            public void onClick(IonAlert sDialog) {
                                                // After confirmation the login and arena keys are
                                                // removed and the process restarts one second later.
                                                loginSettings.edit().remove("token_login").commit();
                                                loginSettings.edit().remove("email_login").commit();

                                                SharedPreferences.Editor valuesSettings = loginSettings.edit();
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

    /**
     * Redraws everything on the Google map: arena layers, waypoints with their icons, intermediate
     * and temporary plan points, then the route. clear removes every marker, line and circle,
     * including the boat marker and the ponton target line, until the next update draws them
     * again.
     */
    private void addAnnotationsMap() {

        System.out.println("ADD ANNOTATIONS ---");

        if (googleMap != null) {
            googleMap.clear();

        }

        if (loginSettings.getBoolean("arena_mode", false)){
            System.out.println("ARENA_MODE DETECTED!");
            addGeoJsonsArenaToMap(false);

        }
        // With no waypoints it returns here, so plan points and the route are not drawn until the
        // list fills.
        if (waypointsList.isEmpty()) {
            return;
        }
        boolean isAdded = false; // home point
        for (Waypoint point : waypointsList) {
            LatLng destination = new LatLng(point.getLatitude(), point.getLongitude());
            MarkerOptions markerAnnotation = new MarkerOptions();

            // The shared template is set for each point before makeIcon, since its text, colors
            // and icon stay from the previous point.
            markerTitle.setText(point.getName());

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

                setMarkerBackgroundColor(R.color.color_white);

                // Looks up the point's icon id in the icon table; every match sets icon,
                // background and text color.
                WaypointsIcons.IntValues[] waypoints = new WaypointsIcons().getWaypointsIcon();

                markerIcon.setImageResource(R.drawable.ic_point_default);

                if (point.getIconId() != null) {
                    for (WaypointsIcons.IntValues waypointValues : waypoints) {

                        if (waypointValues.id == point.getIconId()) {
                            markerIcon.setImageResource(waypointValues.icon);
                            setMarkerBackgroundColor(waypointValues.bgColor); // setup color and txt icon here
                            setMarkerTextColor(waypointValues.textColor);

                        }
                    }
                }


                // The snippet shows the add date, or the point's details when they are set and not
                // the text "null".
                String addData;
                addData = "dodano: " + df.format("yyyy-MM-dd hh:mm:ss", point.getAddDate()).toString();
                if (point.getDetails() != null) {
                    if (!point.getDetails().equals("null") && !point.getDetails().equals("")) {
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

            }
            // Until the home point is met in the loop homeMarker is reset, so it stays null when
            // the list has no id 1.
            if (!isAdded) {
                this.homeMarker = null; // no home point yet
            }
        }

        // Intermediate and temporary plan points get the small point icon; they are not saved
        // waypoints.
        for (PlaneItem declItem : planeItemsList) { // intermediate and temporary points
            if (declItem.getTypePoint() == PlaneItem.TypePoint.INTER || declItem.getTypePoint() == PlaneItem.TypePoint.TEMP) {
                googleMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
                        .position(new LatLng(declItem.getLatitude(), declItem.getLongitude()))
                        .icon((BitmapDescriptorFactory.fromResource(R.drawable.ic_point_inter))));
            }
        }
        if (!planeItemsList.isEmpty()) addPolylines();

    }

    /**
     * Registers a Mapbox image per GeoJSON feature, named by its id and drawn from the marker
     * template, then replaces markers-source with the GeoJSON and adds the symbol layer. The layer
     * picks each feature's image from its id property and shows its shortName.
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
                // The feature id names the image; a feature without a name property is labelled
                // with its id.
                Integer featureId = jsonNode.get("id").intValue();
                String nameValue = "";
                Integer iconid = 0;
                try {
                    iconid = jsonNode.get("properties").get("iconId").intValue();
                } catch (Exception e) {
                    iconid = 0;
                }
                try {
                    nameValue = jsonNode.get("properties").get("name").toString();
                    nameValue = nameValue.replace("\"", "");
                } catch (Exception e) {
                    nameValue = featureId.toString();
                }


                setMarkerBackgroundColor(R.color.color_white);

                WaypointsIcons.IntValues[] waypoints = new WaypointsIcons().getWaypointsIcon();

                markerIcon.setImageResource(R.drawable.ic_point_default);

                markerTitle.setText("");

                if (iconid != 0) {
                    for (WaypointsIcons.IntValues waypointValues : waypoints) {

                        if (waypointValues.id == iconid) {

                            markerIcon.setImageResource(waypointValues.icon);

                            System.out.println("ICC: " + iconid);


                            setMarkerBackgroundColor(waypointValues.bgColor); // setup color and txt icon here

                            System.out.println("col: " + waypointValues.bgColor);

                        }
                    }
                }

                mapBoxView.getMapboxMap().addImage(featureId.toString(), iconGenerator.makeIcon());

            }

            // The home image is registered under "1" after the loop and replaces any image the
            // loop made for id 1.
            setMarkerBackgroundColor(R.color.wp_green); // setup color and txt icon here
            markerIcon.setImageResource(R.drawable.ic_point_home5);
            mapBoxView.getMapboxMap().addImage("1", iconGenerator.makeIcon());

            // attaching markers bitmap image to geo geoJsonSub
            JSONObject attachedJson = new JSONObject(geoJsonSub);

            // js source
            JSONObject sourcedata = new JSONObject();

            // Wraps the GeoJSON as a source description of type geojson, which Value.fromJson
            // turns into the style value.
            sourcedata.put("type", "geojson");
            sourcedata.put("data", attachedJson);

            final Value[] geoJsonSrc = {Value.fromJson(sourcedata.toString()).getValue()};


            // The old source is removed first so the new GeoJSON replaces it.
            mapBoxView.getMapboxMap().removeStyleSource("markers-source");
            if (geoJsonSrc[0] != null)
                mapBoxView.getMapboxMap().addStyleSource("markers-source", geoJsonSrc[0]);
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
     * First tap shows the target crosshair; the second hides it and drops a point at the map
     * centre.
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
     * Turns the closed outline into a survey path. The first pass walks the outline's segments
     * from the first one lying across the screen and adds points every width metres along each.
     * The second pass orders them by flyType into plan points in group -100.
     */
    private void createRaster(final Double width, rasterType flyType) {

        rasterPointsList.clear();
        rasterHowToLayout.setVisibility(View.GONE);
        CameraPosition cameraPosition = googleMap.getCameraPosition();

        final LatLng[] wpCenter = {new LatLng(0, 0)};

        // flyPath is how many points one ZIG or LACE cycle takes before k starts again.
        int flyPath = 2; // default is zig
        if (flyType == rasterType.ZIG) flyPath = 2;
        if (flyType == rasterType.LACE) flyPath = 4;


        int k = 0;

        // alignment of map
        int numberOfPolylinesPoints = rasterPolylinesList.size() - 1;
        float mapBearing = cameraPosition.bearing;
        int j = 0;
        boolean startSegmentFound = false;

        for (int i = 0; i <= numberOfPolylinesPoints - 1; i++) {

            j++;
            if (i >= rasterPolylinesList.size()) {
                i = 0;
            }

            if (j > numberOfPolylinesPoints && startSegmentFound) {
                break;
            }

            int iPlus1 = 0;
            if (i == rasterPolylinesList.size() - 1)
                iPlus1 = 0;
            else
                iPlus1 = i + 1;

            float bearing = (float) SphericalUtil.computeHeading(rasterPolylinesList.get(i), rasterPolylinesList.get(iPlus1));

            // The segment's angle against the map bearing; from 50 to 130 or from 230 to 310
            // degrees counts as across the screen.
            float angle = Math.abs(360 - (mapBearing - bearing % 360));// camera angle to polyline segment in visual draw

            if (((angle >= 50 && angle <= 130) || (angle >= 230 && angle <= 310)) && !startSegmentFound) {
                rasterPointsList.clear();
                rasterPointsList.add(new LatLng(rasterPolylinesList.get(i).latitude, rasterPolylinesList.get(i).longitude));
                startSegmentFound = true;

                // go round the outline once more, starting from this segment
                numberOfPolylinesPoints += i;

            } else {


                rasterPointsList.add(new LatLng(rasterPolylinesList.get(i).latitude, rasterPolylinesList.get(i).longitude));

            }


            // 42 m at width 10 gives 4 steps; a segment shorter than the width gives 0 and adds no
            // interpolated points.
            double stepCount = Math.floor(SphericalUtil.computeDistanceBetween(rasterPolylinesList.get(i), rasterPolylinesList.get(iPlus1)) / width);

            // These three lines reduce to 1 / stepCount. With 4 steps, c runs 0.25, 0.5, 0.75,
            // 1.0, so the last interpolated point lands on the segment's end vertex.
            double nextMarker = 10;
            nextMarker = nextMarker / stepCount;
            nextMarker = nextMarker / 10;

            Double c = nextMarker;


            for (int q = 1; q <= stepCount; ++q) {

                double f = nextMarker;
                LatLng interpolatedPoint = SphericalUtil.interpolate(rasterPolylinesList.get(i), rasterPolylinesList.get(iPlus1), c);

                wpCenter[0] = new LatLng(interpolatedPoint.latitude, interpolatedPoint.longitude);

                rasterPointsList.add(new LatLng(interpolatedPoint.latitude, interpolatedPoint.longitude));

                c = c + f;

            }

        }
         // The last outline vertex closes the point list.
         rasterPointsList.add(rasterPolylinesList.get((rasterPolylinesList.size() - 1)));

         System.out.println("-- 2");

         // Whatever plan was present is replaced by the raster path.
         clearAllPlans();
        k = 0;

        wpCenter[0] = new LatLng(0, 0);

        int sizePointsArray = rasterPointsList.size() - 1;

        double lastHeading = 0;
        LatLng lastPoint = new LatLng(0, 0);

        // With 11 points the loop stops at iteration 7, since 10 / 2 == 7 - 2. ZIG yields p0, p9,
        // p2, p7, p4, p5, p6; LACE starts p0, p2, p8, p6. The heading check below can stop it
        // earlier.
        for (int iter = 0; iter <= sizePointsArray; iter++) {

            if (sizePointsArray / 2 == iter - 2) { // stop
                break;
            }

            k++;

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
            // degrees of opposite to the previous leg. lastHeading is still 0 at the first check,
            // so that check only trips on a heading near ±180.
            if (iter > 2) {
                double headingFly = SphericalUtil.computeHeading(lastPoint, wpCenter[0]);

                double hd = Math.abs(lastHeading - headingFly);

                System.out.println("HD: " + Math.abs(180 - hd));
                if (Math.abs(180 - hd) <= 0.5) {
                    break;

                }

                lastHeading = headingFly;
            }


            // lastPoint must be updated after the heading check so the check always compares
            // against the previously placed point.
            lastPoint = new LatLng(wpCenter[0].latitude, wpCenter[0].longitude);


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
            // Group -100 marks raster points; onMarkerClick ignores taps on them.
            meetPoint.setGroupId(-100);

            marker.setTag(meetPoint);

            // In raster mode addPointToPlane adds a temporary item without reordering, so the path
            // keeps this order.
            addPointToPlane(marker);


            if (k == flyPath) {
                k = 0;
            }
        }

        closePointers();

        if (kHud != null) kHud.dismiss();
    }

    /**
     * Places a point at the visible map centre, the Mapbox centre in contour mode. In raster mode
     * it adds the next outline vertex or closes the outline; otherwise it opens the detail screen
     * for the new marker.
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
            if (rasterMarkerNumBasePoint == 1) {
                rasterFirstCoordinates = new LatLng(centerLatLng.latitude, centerLatLng.longitude);
            }
            markerTitle.setText("R:" + rasterMarkerNumBasePoint);
            rasterMarkerNumBasePoint++;
            // From the third vertex on, a tap within 10 m of the first closes the outline. The
            // dialog opens and no marker is added for that tap.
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

                            // Posted to the main thread so the progress dialog can appear before
                            // the work starts.
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    // Dialog index to metres: 0 gives 2.5, 1 gives 5, 2 gives 10,
                                    // 3 gives 15, 4 gives 20, 5 gives 25, 6 gives 30; any other
                                    // index keeps 5.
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

            // Raster vertices get a waypoint tag in group -100 and join the plan right away,
            // without the detail screen.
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

            // Type 2 opens the detail screen for a point dropped while measuring, titled with the
            // measured waypoint's name; type 0 is a plain target.
            if (isMeasurementPointsEnabled) {
                m.setTitle("(zrzut) " + nearestLastPointName);
                showPointDetail(m, 2);
            } else
                showPointDetail(m, 0);
        }
    }

    /**
     * Places a marker at the boat position and opens its detail screen with type 1; callers check
     * the boat position first.
     */
    private void addTargetBoat() {
        LatLng latLn = Global.actCoordinates;
        markerTitle.setTextColor(Color.BLACK);
        markerTitle.setBackgroundResource(R.drawable.marker_text_back);
        markerIcon.setImageResource(R.drawable.ic_point_default);
        Marker m = googleMap.addMarker(new MarkerOptions().anchor(0.5f, 0.25f).position(Global.actCoordinates).snippet(Converters.locationToDMS(latLn.latitude, latLn.longitude)).icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon())));
        showPointDetail(m, 1);
    }

    /**
     * Draws the route from the boat through every TO item of the plan, puts the total length at
     * its end and mirrors it on the Mapbox view. It returns without drawing while no boat position
     * is known.
     */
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

        if (homeLatLng == null) {
            return;
        }

        // Old route lines are removed before the new one is drawn, so only one stays.
        for (Polyline pl : polylineList) {
            pl.remove();
        }


        if (!isInterPointDisabled) enableInterPoint(true);

        polylineList.clear();
        LatLng nextPoint = null;
        List<Point> geoPointList = new ArrayList<>();
        ArrayList<LatLng> polylineList = new ArrayList<>();
        // In raster mode the route starts at the first vertex, not the boat, and the collected
        // vertices become the raster outline.
        if (!isRasterModeEnabled) {
            polylineList.add(homeLatLng); //dodaj boat
            geoPointList.add(Point.fromLngLat(homeLatLng.longitude, homeLatLng.latitude));
        }
        //dodaj wskazane rejsy
        LatLng lastPoint = new LatLng(homeLatLng.latitude, homeLatLng.longitude);
        Integer countPoint = 0;
        float distanceMeters = 0;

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

                nextPoint = new LatLng(planeItem.getLatitude(), planeItem.getLongitude());
                polylineList.add(nextPoint);
                geoPointList.add(Point.fromLngLat(nextPoint.longitude, nextPoint.latitude));
                float[] results = new float[1];
                Location.distanceBetween(lastPoint.latitude, lastPoint.longitude, nextPoint.latitude, nextPoint.longitude, results);
                // Lengths add up along the route: boat to A 120 m and A to B 80 m give "200 m." at
                // B.
                distanceMeters = distanceMeters + results[0];
                lastPoint = new LatLng(nextPoint.latitude, nextPoint.longitude);
            }
        }

        addPlanMarker(lastPoint, distanceMeters);

        PolylineOptions polylineOpt = new PolylineOptions()
                .color(getResources().getColor(R.color.color_map_route_button))
                .width(15f).add(polylineList.toArray(new LatLng[0]));
        Polyline pl;
        if (googleMap != null) {
            pl = googleMap.addPolyline(polylineOpt);
            this.polylineList.add(pl);
        }

        if (isRasterModeEnabled) {
            this.rasterPolylinesList = polylineList;
        }

        if (btnStartToPlanes.getVisibility() == View.INVISIBLE) {
            btnStartToPlanes.setVisibility(View.VISIBLE);
            btnClearPlanes.setVisibility(View.VISIBLE);
        }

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
     * Replaces the single length marker with one showing the whole metres, drawn from a fresh
     * layout each time.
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
     * true lights the button and allows intermediate points; false greys it, hides the crosshair
     * and blocks them.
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
     * Adds the marker's waypoint to the plan with its distance from the boat, then reorders and
     * redraws. Markers without a waypoint tag are ignored.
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

            // The home point gets flap value 0 and other points 2; raster points become temporary
            // items with 0.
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
            MyApplication.getInstance().isBackPointsAdded = false;
            if (!isRasterModeEnabled)
                transformToRoute();
            addPolylines();
        }
    }

    /**
     * Adds an intermediate point at the map centre, owned by the nearest normal plan point, with a
     * random id from 1000 to 2999. The position is rounded to 7 decimals, then the plan is
     * reordered and redrawn.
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
        // Normal points at 50 m and then 30 m make the second the owner; with no normal point the
        // owner stays -1.
        for (PlaneItem pi : planeItemsList) {
            if (pi.getTypePoint() == PlaneItem.TypePoint.NORMAL) {
                float[] results = new float[1];
                Location.distanceBetween(latLng.latitude, latLng.longitude, pi.getLatitude(), pi.getLongitude(), results);
                outValNext = results[0];
                if (nearestDistance == 0f) nearestNormalPoint = pi.getId();
                else if (outValNext < nearestDistance) nearestNormalPoint = pi.getId();
                else continue;
                nearestDistance = outValNext;
            }
        }
        Random random = new Random();

        PlaneItem pi = new PlaneItem(random.nextInt(2000) + 1000);

        pi.setName("Punkt pośredni");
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
     * Rebuilds the plan: each normal target is preceded by its intermediate points, sorted by
     * distance from the previous target, or from the boat for the first. FROM items keep their
     * place. Other items, and intermediate points without a matching owner, are left out. A plan
     * [A, B, i1, i2] with both owned by B and i2 nearer to A becomes [A, i2, i1, B].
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

                    // More than two intermediate points in total switch intermediate points off.
                    if (count > 2) {
                        enableInterPoint(false);
                        isInterPointDisabled = true;
                    } else
                        isInterPointDisabled = false;


                } else if (planeItem.getTypeTarget() == PlaneItem.TypeTarget.FROM) {
                    planeItemTemp.add(planeItem);
                }
            }
            // The new order is built in a separate list first, because clear empties the shared
            // list that the loop above reads.
            MyApplication.getInstance().planeItemsList.clear();
            MyApplication.getInstance().planeItemsList.addAll(planeItemTemp);
        }
    }

    public GoogleMap getGoogleMap() {
        return this.googleMap;
    }

    /**
     * Opens the detail screen, passing the waypoint id for a tagged marker, or its title and
     * 7-decimal position otherwise.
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

    /**
     * Degrees to radians; 180 gives π.
     */
    private static double degreeToRadians(double latLong) {
        return (latLong * Math.PI / 180.0);
    }

    private static double radiansToDegree(double latLong) {
        return (latLong * 180.0 / Math.PI);
    }

    @Override
    public void onMapClick(LatLng latLng) {

    }

    /**
     * Redraws the map state after a resume or show. Contour mode is reapplied; while a raster is
     * being drawn nothing else changes, so its crosshair stays.
     */
    private void refreshFragment() {

        if (mapModeContours) {
            mapContoursEnable(true);
        }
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

    /**
     * Empties the shared plan, hides the plan buttons, redraws the map without the route and
     * switches intermediate points off.
     */
    private void clearAllPlans() {
        MyApplication.getInstance().isBackPointsAdded = false;
        planeItemsList.clear();
        btnStartToPlanes.setVisibility(View.INVISIBLE);
        btnClearPlanes.setVisibility(View.INVISIBLE);
        if (googleMap != null) {
            addAnnotationsMap();
        }
        enableInterPoint(false);
        if (mapModeContours) {
            polylineAnnotationManager.deleteAll();
        }
    }
}
