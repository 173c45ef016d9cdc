package com.solnonia.naviBOAT.ui.fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.maps.android.ui.IconGenerator;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.kongzue.tabbar.TabBarView;
import com.mapbox.maps.MapView;
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation;
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager;
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationManager;
import com.mapbox.maps.plugin.gestures.OnMapClickListener;
import com.solnonia.naviBOAT.SubscriptionManager;
import com.solnonia.naviBOAT.bluetooth.SerialListener;
import com.solnonia.naviBOAT.interfaces.Api;
import com.solnonia.naviBOAT.interfaces.ConnectionStatus;
import com.solnonia.naviBOAT.interfaces.ControlListener;
import com.solnonia.naviBOAT.interfaces.SubscriptionListener;
import com.solnonia.naviBOAT.interfaces.TabBarListener;
import com.solnonia.naviBOAT.model.PlaneItem;
import com.solnonia.naviBOAT.model.Waypoint;
import com.solnonia.naviBOAT.ui.activity.MainActivity;
import com.solnonia.naviBOAT.ui.view.BatteryView;
import com.solnonia.naviBOAT.ui.view.ChartDepth;
import com.solnonia.naviBOAT.ui.view.JoyStick;
import com.solnonia.naviBOAT.ui.view.SonarDepth;
import com.solnonia.naviBOAT.utils.Compass;
import com.solnonia.naviBOAT.utils.GeoJsonPoints;
import com.solnonia.naviBOAT.utils.Global;
import com.solnonia.naviBOAT.utils.IonAlert;
import com.solnonia.naviBOAT.viewmodel.WaypointViewModel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

/**
 * Implementing the map, connection and subscription callbacks here lets the fragment itself be
 * passed as the listener. The events are then handled on this instance.
 */
public class MapsFragment  extends Fragment implements
        OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMapClickListener,
        ConnectionStatus, SubscriptionListener {

    private MainActivity activity;
    private Context context;
    private Toolbar toolbar;
    private TextView toolbarTitle, distanceTargetTo, distanceTargetToInPontonMode, pointTargetTo, gpsSatNum;
    private LinearLayout mapViewModeView, navModeLayout, navigationbarTablet, navigationbarPhone, mapNavigationButtons, statusBarLayout, statusBarLayoutInPonton;
    private FrameLayout demoModeFrame;
    private SegmentedButtonGroup navModeButtonGroup;
    private ImageView targetPointImage, doneTargetPoint, closeTargetPoint, mapViewSatelliteButton, mapViewNormalButton, mapViewButton, mapViewContoursButton, mapLocationButton, saveBoatPlaceButton, backToBaseButton, rasterPointsToolsIcon, btnSonar, btnLight2;
    private ImageButton mapZoomPlusButton, mapZoomMinusButton, mapZoomRotateButton, chartCloseBtn;
    private ChartDepth chartDepth;
    private SonarDepth sonarDepth;
    private TextView sonarDepthTxt;
    private Button lockRotationBtn, naviLockBtn, muteBtn, btnClearPlanes, btnStartToPlanes, btnStopNavInPonton, demoInfobtn, releaseBaitBtn, flapClosingBtn;

    private SeekBar seekbarMapTilt, seekBarFlap1, seekBarFlap2, seekBarFlap, seekBarLight1;

    private static String SYMBOL_LAYER_ID = "markers-layer";
    /**
     * The initializer runs during class loading and copies the current value of SYMBOL_LAYER_ID
     * into the list. It works only because SYMBOL_LAYER_ID is declared above it: swapping the two
     * declarations would add null. Because SYMBOL_LAYER_ID is not final, later reassigning it does
     * not change the list. The final modifier fixes only the reference, so the list itself can
     * still be modified.
     */
    private static final List<String> QUERY_LIST = new ArrayList<String>() {{
        add(SYMBOL_LAYER_ID);
    }};

    private GeoJsonPoints geoJsonPoints;
    private PointAnnotationManager pointAnnotationManager;
    private PolylineAnnotationManager polylineAnnotationManager;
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

    private double bearingToTargetInPontonMode;
    SeekBar.OnSeekBarChangeListener seekBarFlap1ChangeListener;
    SeekBar.OnSeekBarChangeListener seekBarFlap2ChangeListener;
    SeekBar.OnSeekBarChangeListener seekBarLight1ChangeListener;
    SeekBar.OnSeekBarChangeListener seekBarFlapChangeListener;
    SeekBar.OnSeekBarChangeListener seekBarMapTiltChangeListener;

    private ImageView compassBg, greenDotPontonMode, whiteDotPontonMode;
    private TextView compassHeadingPontonMode;
    private ImageView menuHomeSave, signalRssi, menuHomeBack;
    private BatteryView receiverBattery, transmitterBattery;
    public Marker currentMarker, currentLocationMarkerPonton;
    public Marker homeMarker;
    private boolean isMarkerSelected;
    private MarkerOptions markerLocationPonton;
    private View markerView;
    private TextView markerTitle;
    private ImageView markerIcon;
    private TabBarView myTabbar;
    private Location currentLocation;
    private IconGenerator iconGenerator, iconGeneratorCurrent, iconGeneratorCurrentArrow;
    private View markerViewCurrent, markerViewCurrentArrow;
    private TextView txtDistance, txtDistanceFromHome;
    /**
     * This stays null until a map is assigned, for example by the onMapReady callback this class
     * implements. Map calls made before then have nothing to act on.
     */
    private GoogleMap googleMap;
    private MapView mapBoxView;
    private SupportMapFragment mapFragment;
    private TabBarListener tabBarListener;
    private ControlListener controlListener;
    private SubscriptionManager subscriptionManager;
    private SerialListener serialListener;
    private Api apiService;
    private SharedPreferences baseSettings, pontoonSubPref, loginSettings;

    //LOCATION
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;
    private FusedLocationProviderClient fusedLocationClient;

    private List<Waypoint> waypointsList;
    private ArrayList<PlaneItem> planeItemsList;
    private WaypointViewModel waypointViewModel;
    private Polyline polylineTargetInPontonMode, polylineMeasurement;
    private Circle mapCircle;

    private ArrayList<Polyline> polylineList;
    private KProgressHUD kHud;

    private LatLng homeLatLng, actualCoordinates, actualTargetPosInPontonMode, lastCoordinatesFromGps, lastGpsStampInDirCalcPonton, actualLocationFromGPSDevice;

    /**
     * Each MediaPlayer holds native playback resources until release() is called. A released
     * player cannot be started again.
     */
    private MediaPlayer oneClick, twoClick, mpFlaps, pointReachedPlayerPontonMode, pointReachedDonePlayerPontonMode;
    private Vibrator v;
    /**
     * This starts at 0 until it is first set, so it never holds an unset null value.
     */
    private long lastUpdateArenaTrack;

    /**
     * These are boxed Boolean fields and start as null, not false. Testing one in a condition
     * before it is assigned throws NullPointerException on unboxing. The same applies to the boxed
     * Integer, Float, Double and Long fields in this class.
     */
    private Boolean googleMapReady, isMeasurementPointsEnabled, measurementPointsLocked, isRasterModeEnabled, muteAudio, firstInitMaps, flap1Block, flap2Block, disconnectNotify, arenaMode,
        isChartEnabled, lockRotationEnable, autoZoomingToRegion, demoMode, arenaFirstRequestLocUpdates, noGrantedDetectInPotnon, checkSubsInDatabaseInPgs, pontonMode, autoPilotIsRunning;
    private Integer rasterMarkerNumBasePoint, distanceToPointInPonton, arenaMobileDeviceId, arenaNaviDeviceId;
    /**
     * This field is final and has no initializer, so Java requires every constructor to assign it
     * exactly once. After that it cannot be replaced, only emptied or filled.
     */
    private final HashMap<String, Marker> arenaMarkersHashMap;

    private Float lastBearingFromGps, headingDivide, cameraHeading, actualGreenDotPosition, lastGreenDotPosition, actualGreenDotToPosition;
    private Double actualSonarDepth;
    public Handler mHandlerFlaps;

    private String arenaLogin, arenaPassword, arenaPegName;
    private ImageView measurePoints, measurePointsLock, interPointButton, interPointImage;
    private Button quickNavipoint;
    Global global;

    /**
     * Primitive booleans default to false, so these need no null check before use.
     */
    private boolean compassEnabled, isInterPointDisabled;

    private Boolean interPointsDisabled, isJoyShown, allowJoystickHide, firstZooming;

    private ArrayList<LatLng> rasterPointsList, rasterPolylinesList;
    private LatLng rasterFirstCoordinates, nearestLastPoint;
    private String nearestLastPointName;
    private Marker planMarker;

    private IonAlert alertLocationPermissionDenied;

    /**
     * Both flags start false, unlike the boxed Boolean fields, which start as null.
     */
    private boolean mapModeSattelite = false, mapModeContours = false;
    private Integer flapNumSet, flapClosingSet, releaseBaitSet;
    private Integer lastXPos;
    private Runnable mRunnableFlaps;

    /**
     * These doubles start at 0.0 until they are first assigned.
     */
    private double directionCalcPontonMode, compassHeadingDevice, lastDirectionCalc;
    private boolean allowChangeLastDirectionCalc, allowBeepInPonton;
    private float distanceFromLastGpsStampDirCalcPonton, lastAzimuthInCheck, lastAzimuthInCatchDirection;
    private Compass compass;
    private SoundPool soundPoolBeepPontonMode;
    /**
     * A SoundPool sound ID is only valid for the SoundPool that returned it from load. These
     * fields stay 0 until they are assigned.
     */
    private int soundIdBeepPontonModeShort, soundIdBeepPontonModeLong, soundIdMsgSidesPontonModeLeft, soundIdMsgSidesPontonModeRight;
    private long beepTimeIntervalPontonMode, beepTimeIntervalPontonModeDefault, lastTimeInCatchDirection, lastTimeInCheckAzimuth;
    private float lastAngleCalcDir, lastHeadingFromPong;
    /**
     * A java.util.Timer runs its tasks on its own background thread. Any view or map update from
     * these timers has to be posted back to the main thread. A cancelled Timer cannot schedule new
     * tasks, so it must be replaced with a new instance.
     */
    private Timer beepTimerPontonMode, naviLockAlertTimer, msgSideLeftTimerPontonMode, msgSideRightTimerPontonMode;
    private Boolean hasCompass;

    private boolean pointReachedPlayerSaid, pointReachedDonePlayerSaid;


}
