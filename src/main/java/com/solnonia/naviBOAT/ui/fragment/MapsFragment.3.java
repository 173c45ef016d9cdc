package com.solnonia.naviBOAT.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.collections.MarkerManager;
import com.google.maps.android.ui.IconGenerator;
import com.mapbox.geojson.Point;
import com.mapbox.maps.MapView;
import com.mapbox.maps.QueriedRenderedFeature;
import com.mapbox.maps.RenderedQueryGeometry;
import com.mapbox.maps.RenderedQueryOptions;
import com.mapbox.maps.ScreenBox;
import com.mapbox.maps.ScreenCoordinate;
import com.mapbox.maps.extension.style.expressions.dsl.generated.ExpressionDslKt;
import com.mapbox.maps.plugin.annotation.AnnotationConfig;
import com.mapbox.maps.plugin.annotation.AnnotationPlugin;
import com.mapbox.maps.plugin.annotation.AnnotationType;
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager;
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationManager;
import com.mapbox.maps.plugin.gestures.GesturesUtils;
import com.mapbox.maps.plugin.gestures.OnMapClickListener;
import com.solnonia.naviBOAT.MyApplication;
import com.solnonia.naviBOAT.R;
import com.solnonia.naviBOAT.bluetooth.SerialListener;
import com.solnonia.naviBOAT.database.AppDatabase;
import com.solnonia.naviBOAT.database.WaypointDao;
import com.solnonia.naviBOAT.database.WaypointRepository;
import com.solnonia.naviBOAT.interfaces.ConnectionStatus;
import com.solnonia.naviBOAT.interfaces.ControlListener;
import com.solnonia.naviBOAT.interfaces.SubscriptionListener;
import com.solnonia.naviBOAT.interfaces.TabBarListener;
import com.solnonia.naviBOAT.model.PlaneItem;
import com.solnonia.naviBOAT.model.Waypoint;
import com.solnonia.naviBOAT.ui.activity.MainActivity;
import com.solnonia.naviBOAT.ui.activity.PointsActivity;
import com.solnonia.naviBOAT.ui.view.BatteryView;
import com.solnonia.naviBOAT.ui.view.ChartDepth;
import com.solnonia.naviBOAT.ui.view.JoyStick;
import com.solnonia.naviBOAT.ui.view.SonarDepth;
import com.solnonia.naviBOAT.utils.Global;
import com.solnonia.naviBOAT.utils.IonAlert;
import com.solnonia.naviBOAT.viewmodel.WaypointViewModel;
import com.solnonia.naviBOAT.viewmodel.WaypointViewModelFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MapsFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnMapClickListener,
        ConnectionStatus, SubscriptionListener {
    /**
     * Layer ids passed to queryRenderedFeatures in the map-tap handler, so only features of this
     * layer count as hits.
     */
    private static final List<String> QUERY_LIST = new ArrayList<String>() {
        {
            this.add(SYMBOL_LAYER_ID);
        }
    };

    private MainActivity activity;
    private SupportMapFragment mapFragment;
    private ImageView mapViewButton;
    private ImageView mapViewContoursButton;
    private ImageView mapLocationButton;
    private Button quickNavipoint;
    private ConstraintLayout rightSideQuickNaviPoint;

    private ImageView mapViewNormalButton;
    private ImageView mapViewSatelliteButton;
    private LinearLayout rasterHowToLayout;
    private LinearLayout navModeLayout;
    private LinearLayout statusBarLayout;
    private LinearLayout statusBarLayoutInPonton;
    private LinearLayout mapViewModeView;

    private GoogleMap googleMap;
    private LatLng actualCoordinates;
    private ConstraintLayout mapLayout;
    private SegmentedButtonGroup navModeButtonGroup;
    private LinearLayout mapNavigationButtons;
    private BatteryView receiverBattery;
    private TextView gpsSatNum;
    private BatteryView transmitterBattery;
    private ImageView signalRssi;
    private ImageButton mapZoomPlusButton;
    private ImageButton mapZoomMinusButton;
    private ImageButton mapZoomRotateButton;
    private ConstraintLayout targetPointToolsLayout;
    private ImageView closeTargetPoint;
    private Boolean googleMapReady, isRasterModeEnabled;
    private Button btnStartToPlanes, btnClearPlanes, muteBtn;
    private SharedPreferences baseSettings;
    private TabBarListener tabBarListener;
    private Toolbar toolbar;
    private TextView toolbarTitle;
    private TextView txtDistance;
    private TextView pointTargetTo;
    private TextView distanceTargetTo;
    private TextView distanceTargetToInPontonMode;
    private TextView compassHeadingPontonMode;
    private ImageView measurePoints, measurePointsLock, doneTargetPoint, rasterPointsToolsIcon,
            greenDotPontonMode, whiteDotPontonMode;

    private ImageView targetPointImage, interPointImage, saveBoatPlaceButton,
            menuHomeBack, menuHomeSave, interPointButton, backToBaseButton;
    private TextView txtDistanceFromHome;
    private JoyStick joyStick;
    private LinearLayout sideMenuHome, sideMenu;
    private LinearLayout navigationbarTablet, navigationbarPhone;
    private SerialListener serialListener;
    private ControlListener controlListener;
    public Marker homeMarker;
    private ArrayList<PlaneItem> planeItemsList;
    private MediaPlayer oneClick, twoClick;
    private Integer lastXPos;
    private Vibrator v;
    private MapView mapBoxView;
    private PolylineAnnotationManager polylineAnnotationManager;
    private PointAnnotationManager pointAnnotationManager;
    Global global;
    private View layoutControlPonton, layoutPlanesBar, layoutControlAP;
    private ImageView btnLight2, btnSonar;
    private Button flapClosingBtn, releaseBaitBtn, btnStopNavInPonton,
            btnJoyShow, btnJoyHide, naviLockBtn, lockRotationBtn;
    private SeekBar seekbarMapTilt;
    private ViewGroup layoutJoystick, layoutPonton;
    private ImageView compassBg;
    private SonarDepth sonarDepth;
    private ChartDepth chartDepth;
    private TextView sonarDepthTxt;
    private ImageButton chartCloseBtn;
    private LinearLayout layoutFlap;
    private SeekBar seekBarFlap, seekBarFlap1, seekBarFlap2, seekBarLight1;
    private WaypointViewModel waypointViewModel;
    private List<Waypoint> waypointsList;
    private LatLng actualTargetPosInPontonMode, actualLocationFromGPSDevice;
    private boolean mapModeContours, mapModeSattelite;
    private ConstraintLayout rightSideJoystick;
    private SharedPreferences pontoonSubPref;
    private Boolean hasCompass;
    private View markerView, markerViewCurrent, markerViewCurrentArrow;
    private Boolean demoMode;
    private TextView markerTitle;
    private ImageView markerIcon;
    private IconGenerator iconGenerator, iconGeneratorCurrent, iconGeneratorCurrentArrow;
    private Context context;

    private ConstraintLayout joystickClickableArea;
    private Boolean measurementPointsLocked, interPointsDisabled;
    private Button demoInfobtn;
    private SharedPreferences loginSettings;

    /**
     * Wires every view, listener and stored setting of the map screen. The context, activity,
     * oneClick and twoClick fields are read here but never assigned here, so they must be set
     * before this runs.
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

        iconGenerator = new IconGenerator(activity);
        markerView = getLayoutInflater().inflate(R.layout.layout_map_marker, null);
        iconGenerator.setContentView(markerView);
        iconGenerator.setBackground(null);

        iconGeneratorCurrent = new IconGenerator(activity);
        iconGeneratorCurrentArrow = new IconGenerator(activity);
        markerViewCurrent = getLayoutInflater().inflate(R.layout.layout_map_marker_cur, null);
        iconGeneratorCurrent.setContentView(markerViewCurrent);
        iconGeneratorCurrent.setBackground(null);
        markerViewCurrentArrow = getLayoutInflater().inflate(R.layout.layout_map_marker_cur_arrow, null);
        iconGeneratorCurrentArrow.setContentView(markerViewCurrentArrow);
        iconGeneratorCurrentArrow.setBackground(null);

        markerTitle = (TextView) markerView.findViewById(R.id.txt_title);
        markerIcon = (ImageView) markerView.findViewById(R.id.image_marker);

        /*
         * Map related controls ...
         */
        planeItemsList = MyApplication.getInstance().planeItemsList;
        mapViewButton = view.findViewById(R.id.map_view_button);
        mapViewNormalButton = view.findViewById(R.id.map_view_normal_button);
        mapViewSatelliteButton = view.findViewById(R.id.map_view_satellite_button);
        mapViewContoursButton = view.findViewById(R.id.map_view_contours_button);

        mapLocationButton = view.findViewById(R.id.map_location_btn);
        navModeButtonGroup = (SegmentedButtonGroup) view.findViewById(R.id.nav_mode_segmented);
        mapNavigationButtons = (LinearLayout) view.findViewById(R.id.map_navigation_buttons);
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
        v = (Vibrator) getContext().getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);

        global = new Global(getContext());
        rightSideJoystick = view.findViewById(R.id.right_side_joystick);
        joystickClickableArea.setVisibility(View.INVISIBLE);

        baseSettings = getActivity().getApplicationContext().getSharedPreferences("BaseSettings", Context.MODE_PRIVATE);
        seekbarMapTilt = view.findViewById(R.id.map_tilt_seekbar);
        seekbarMapTilt.setOnSeekBarChangeListener(seekBarMapTiltChangeListener);
        // The tilt slider runs from 0 to 90.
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

        lockRotationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(lockRotationEnable){
                    setLockRotationCompass(false, true);
                } else {
                    // The explanatory warning appears whenever the lock key has never been stored.
                    if(!baseSettings.getAll().containsKey("lock_rotation_compass")) {
                        global.showAlertWarn(getResources().getString(R.string.pontoon_mode_title), getResources().getString(R.string.lock_rotation_compass_first_init));
                    }
                    setLockRotationCompass(true, true);
                }
            }
        });

        // Waits 6000 ms, then reapplies the stored compass rotation lock. If the key was never
        // saved, nothing changes.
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

        layoutJoystick = (ViewGroup) view.findViewById(R.id.layout_right_joystick);
        layoutJoystick.setVisibility(View.VISIBLE);

        layoutPonton = (ViewGroup) view.findViewById(R.id.layout_ponton_mode);
        layoutPonton.setVisibility(View.GONE);


        // One-shot listener, removed on its first call so it runs once after layout, when heights
        // are known. It overrides the 0.24 width set below for tablets, and only if the map keeps
        // more than 300 px above the joystick.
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
                        // Width bands: 1301 to 1799 px gives 30%, 901 to 1299 px gives 35%, and
                        // under 900 px gives 45%. Exactly 900 or 1300 px, and 1800 px or more,
                        // keep the earlier 0.24.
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

        // The joystick is built only after layout, and posted once more, so the pad's width and
        // height are no longer 0. For a 600×600 pad the stick is 200×200, the offset is 120 and
        // the centre is (300, 300).
        layoutJoystick.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                layoutJoystick.getViewTreeObserver().removeOnGlobalLayoutListener(this);


                layoutJoystick.post(new Runnable() {
                    @Override
                    public void run() {
                        joyStick = new JoyStick(context, layoutJoystick, R.drawable.stick);
                        int smax_width = (int) (layoutJoystick.getWidth() / 3);
                        int smax_height = (int) (layoutJoystick.getHeight() / 3);
                        // A 0 size means the pad has not been measured yet, and then the stick
                        // keeps its own default size.
                        if(smax_width > 0 && smax_height > 0) {
                            joyStick.setStickSize(smax_width, smax_height);
                        }
                        joyStick.setLayoutSize(layoutJoystick.getWidth(),layoutJoystick.getHeight());
                        joyStick.setMinimumDistance(0);
                        joyStick.setOffset((int) (layoutJoystick.getWidth() / 5));

                        // set stick position to center
                        float xPosition = layoutJoystick.getWidth() / 2.0f;
                        float yPosition = layoutJoystick.getHeight() / 2.0f;

                        joyStick.drawStickCenter(xPosition, yPosition);
                    }
                });

                    // On each touch the stick is redrawn, the background follows the direction,
                    // and x/y go to controlListener before the lock and detent handling.
                    layoutJoystick.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View arg0, MotionEvent arg1) {

                            joyStick.drawStick(arg1);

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

                            // Moving a stick that is not locked shows the lock button and reports
                            // continuous control. Moving a locked stick unlocks it.
                            if(arg1.getAction() == MotionEvent.ACTION_MOVE) {
                                if(!joyStick.isLock) {
                                    naviLockBtn.setVisibility(View.VISIBLE);
                                    controlListener.onJoystickContinue(true, false);
                                } else {
                                    setUnlockJoystick(false);
                                }
                            } else if(arg1.getAction() == MotionEvent.ACTION_UP) {
                                // Lifting the finger releases control only when the stick is not
                                // locked, so a locked stick keeps its last command.
                                if(!joyStick.isLock) {
                                    controlListener.onJoystickContinue(false, false);
                                    naviLockBtn.setVisibility(View.GONE);
                                }
                            }

                            // Detent feedback at x = ±20. Crossing outward past 20 plays the
                            // two-click sound and vibrates twice, 350 ms apart. For example,
                            // lastXPos 15 and x 25 gives two clicks.
                            if(lastXPos < 20 && joyStick.getX() >= 20){
                                System.out.println("TWO CLICK");
                                // The two sounds never overlap: each starts only while the other
                                // is silent, and seekTo(0) restarts a sound that is already
                                // playing.
                                if(!oneClick.isPlaying()){
                                    twoClick.seekTo(0);
                                    twoClick.start();
                                }
                                // Any vibration still running is cancelled first, so a fast sweep
                                // gives separate 70 ms pulses rather than a stacked buzz.
                                v.cancel();
                                v.vibrate(70);

                                // The second pulse of the two-click fires on a Timer thread 350 ms
                                // after the first.
                                Timer timer = new Timer();
                                TimerTask task = new TimerTask() {
                                    @Override
                                    public void run() {
                                        v.vibrate(70);
                                    }
                                };
                                timer.schedule(task, 350);
                            }

                            // Coming back inside 20 from beyond it plays a single click and one
                            // pulse, e.g. lastXPos 25 and x 10. Landing exactly on 0 is excluded,
                            // so snapping back to centre gives no click.
                            if(lastXPos > 20 && joyStick.getX() <= 20 && joyStick.getX() > 0){
                                System.out.println("ONE CLICK");
                                if(!twoClick.isPlaying()){
                                    oneClick.seekTo(0);
                                    oneClick.start();
                                }
                                v.cancel();
                                v.vibrate(70);
                            }

                            // Mirror of the outward check on the left side. Going from -15 to -25
                            // gives two clicks.
                            if(lastXPos > -20 && joyStick.getX() <= -20){
                                System.out.println("TWO CLICK");
                                if(!oneClick.isPlaying()){
                                    twoClick.seekTo(0);
                                    twoClick.start();
                                }
                                v.cancel();
                                v.vibrate(70);

                                Timer timer = new Timer();
                                TimerTask task = new TimerTask() {
                                    @Override
                                    public void run() {
                                        v.vibrate(70);
                                    }
                                };
                                timer.schedule(task, 350);
                            }

                            // Mirror of the inward check on the left side. Going from -25 to -10
                            // gives one click, and reaching 0 gives none.
                            if(lastXPos < -20 && joyStick.getX() >= -20 && joyStick.getX() < 0){
                                System.out.println("ONE CLICK");
                                if(!twoClick.isPlaying()){
                                    oneClick.seekTo(0);
                                    oneClick.start();
                                }
                                v.cancel();
                                v.vibrate(70);
                            }

                            // The new x is kept for the next touch event, since every crossing
                            // check compares the previous x with the current one.
                            lastXPos = joyStick.getX();
                            return true;
                        }
                    });
            }
        });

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

        doneTargetPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The inter-point crosshair takes precedence over the target crosshair. In raster
                // mode the tap places a target at the centre, and the crosshair and tools stay
                // open.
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

        rasterPointsToolsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
           public void onClick(View v) {
                // Raster tools open only with a GPS fix, which checkGpsFix(true) tests first, or
                // in demo mode.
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

        mapZoomRotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (googleMap != null) {
                    CameraPosition cameraPosition = googleMap.getCameraPosition();
                    // Each tap turns the bearing by 45 degrees and keeps target, zoom and tilt.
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

        mapViewNormalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                mapModeSattelite = false;
                mapModeContours = false;
                if(mapFragment != null) {
                    mapFragment.getView().setVisibility(View.VISIBLE);
                }
                hideMapsView();
                mapContoursEnable(false);
            }
        });

        mapViewSatelliteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the normal button, satellite fetches the map fragment again and asks for
                // the map, which is then passed to googleMapReady. The mode flags are set here as
                // well.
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

        if(login.equals("tester.one@mail.example") || login.equals("tester.two@mail.example") || login.equals("tester.three@mail.example")){
            mapViewContoursButton.setVisibility(View.VISIBLE);
        }

        mapViewContoursButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapContoursEnable(true);
            }
        });

        mapLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Auto-zoom is switched on before zooming to the current location.
                autoZoomingRegion(true);
                zoomToLocation();
            }
        });

        // All three quick-point buttons behave the same and choose the ponton or normal save by
        // pontonMode.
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

        // On tablets the joystick and quick-point columns take 24% of the width and the side menu
        // 12% × 75%. Phones hide the quick-point column.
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
        // The joystick column ends up visible on phones too, after hideJoystick above.
        rightSideJoystick.setVisibility(View.VISIBLE);

        // One editor is shared by the mute button, and commit() writes the change synchronously on
        // every toggle.
        SharedPreferences.Editor editor = baseSettings.edit();

        // Restores the saved mute state by setting both click sounds to volume 0 or 1.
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

        muteBtn.setOnClickListener(view1 -> {
            // The toggle reads the stored preference rather than muteAudio, so the preference
            // decides the next state.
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

        view.findViewById(R.id.btn_stop_ap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In demo mode a second stop message follows the normal one.
                serialListener.writeBleTelemetry("{\"ap-stop\": \"1\"}");
                if(demoMode) {
                    serialListener.writeBleTelemetry("{\"ap-demo-stop\": \"1\"}");
                }
            }
        });

        view.findViewById(R.id.btn_plans).setOnClickListener(view1 -> {
            tabBarListener.onChangeTab(2);
        });

        view.findViewById(R.id.btn_menu_target_point).setOnClickListener(view12 -> {
            addTargetPoint();
            if(!global.isTablet() && !pontonMode){
                hideJoystick(true);
            }
            if(isRasterModeEnabled) rasterModeEnabled(false);
        });

        view.findViewById(R.id.btn_menu_navipoints_list).setOnClickListener(view12 -> {
            Intent intent = new Intent(getActivity(), PointsActivity.class);
            intent.putExtra("SHOW_FROM_MAPS", true);
            ((MainActivity)view12.getContext()).startActivityForResult(intent, 10001);
        });

        interPointButton = view.findViewById(R.id.btn_menu_interpoints);
        interPointButton.setOnClickListener(view13 -> {
            // Inter-points are refused in ponton mode before any view changes.
            if(pontonMode){
                global.showAlertWarn("Warning", getResources().getString(R.string.option_not_available_in_ponton_mode));
                return;
            }
            if(!global.isTablet() && !pontonMode){
                hideJoystick(true);
            }
            // The first tap shows the crosshair and tools, and the second tap adds the
            // inter-point. While inter-points are disabled, an alert is shown instead.
            if(!interPointsDisabled) {
                if (interPointImage.getVisibility() != View.VISIBLE) {
                    interPointImage.setVisibility(View.VISIBLE);
                    targetPointToolsLayout.setVisibility(View.VISIBLE);
                } else {
                    interPointImage.setVisibility(View.INVISIBLE);
                    addInterPointToPlan();
                }
            } else {
                new IonAlert(getContext(), 3)
                        .setTitleText("Uwaga !")
                        .setContentText("Aby wyznaczyć punkt pośredni, zaznacz punkt docelowy.")
                        .setConfirmText("Zamknij")
                        .show();
            }
            // The target crosshair and its distance are hidden in every branch that reaches here.
            targetPointImage.setVisibility(View.INVISIBLE);
            txtDistance.setVisibility(View.INVISIBLE);
        });

        saveBoatPlaceButton = view.findViewById(R.id.btn_menu_saveboatplace);
        saveBoatPlaceButton.setOnClickListener( view15 -> {
            if(checkGpsFix(true)) {
                addTargetBoat();
            }
        });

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
            // In ponton mode, going home only retargets the local line from the device position to
            // home. Otherwise a GPS fix is required, the plan is replaced by the home point alone,
            // and tab 2 opens.
            if(pontonMode){
                if(homeMarker == null) {
                    global.showAlertWarn("Home",getResources().getString(R.string.home_not_added));
                } else {
                    actualTargetPosInPontonMode = new LatLng(homeMarker.getPosition().latitude, homeMarker.getPosition().longitude);
                    addPolyLineInPontonMode(actualLocationFromGPSDevice, new LatLng(homeMarker.getPosition().latitude, homeMarker.getPosition().longitude));
                    updateTargetInPontonMode(new LatLng(homeMarker.getPosition().latitude, homeMarker.getPosition().longitude));
                }
                showJoystick();
            } else if(checkGpsFix(true)) {
                if(homeMarker == null){
                    global.showAlertWarn("Home",getResources().getString(R.string.home_not_added));
                } else {
                    clearAllPlans();
                    System.out.println("-- 1");
                    addPointToPlane(homeMarker);
                    tabBarListener.onChangeTab(2);
                }
            }
        });

        menuHomeSave = view.findViewById(R.id.btn_menu_home_save);
        menuHomeSave.setOnClickListener( view18 -> {
            // Both paths ask for confirmation before saving. Home is always stored with id 1,
            // group 0 and icon -1.
            if(pontonMode){
                if(actualLocationFromGPSDevice != null){
                    new IonAlert(getContext(), 3)
                            .setTitleText("Pozycja domowa")
                            .setContentText("<b>Uwaga !!!</b><br /> Potwierdzenie spowoduje zapisanie nowej pozycji domowej. </br>Zamienia to wcześniejszą pozycję domową.")
                            .setConfirmText("Tak")
                            .setCancelText("NIE")
                            .setConfirmClickListener(new IonAlert.ClickListener() {
                                @Override
                                public void onClick(IonAlert sDialog) {
                                    sDialog.cancel();

                                    // The ponton path saves the device-reported position as it is
                                    // and sends nothing to the base station.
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
                new IonAlert(getContext(), 3)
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
                                // String.format uses the default locale, which may write a comma
                                // as the decimal mark, so the comma is swapped for a dot before
                                // parsing. The result is rounded to 7 decimals, e.g. 52.123456789
                                // becomes "52,1234568" and then 52.1234568, about a centimetre of
                                // latitude.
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
        // The Mapbox view stays visible only in demo mode.
        if(baseSettings.getBoolean("demo_mode", false)) {
            demoMode = true;
            demoInfobtn.setVisibility(View.GONE);
            mapContoursEnable(false);
        } else {
            demoMode = false;
            demoInfobtn.setVisibility(View.GONE);
            mapBoxView.setVisibility(View.INVISIBLE);
        }

        // The field starts false, so the Google map is requested here with this fragment as the
        // callback.
        if(!mapModeContours){
            mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_fragment);
            if(mapFragment != null)
                mapFragment.getMapAsync((OnMapReadyCallback) this);
        }

        transmitterBattery = (BatteryView) view.findViewById(R.id.battery_transmitter);
        receiverBattery = (BatteryView) view.findViewById(R.id.battery_receiver);
        signalRssi = (ImageView) view.findViewById(R.id.status_bar_image_signal);
        gpsSatNum = (TextView) view.findViewById(R.id.txt_gps_signal);
        txtDistanceFromHome = view.findViewById(R.id.txt_distance_from_home);

        layoutControlAP.setVisibility(View.INVISIBLE);

        btnLight2 = view.findViewById(R.id.sb_btn_light2);

        // Each hardware command is two writes: the JSON ctrl message first, then the command
        // string.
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

        // Starts at 0,0 so it is never null before the device reports a position.
        actualLocationFromGPSDevice = new LatLng(0,0);
        String bluetoothDevice = getActivity().getSharedPreferences(
                "BLEPreferences", Context.MODE_PRIVATE).getString("device","");

        // With no saved Bluetooth device, normal mode is used when the stored flag is set or there
        // is no compass. Otherwise nav mode position 1 is selected, unless the login contains PFWK
        // or ARENA.
        boolean isNotPlatinum = pontoonSubPref.getBoolean("SUB_TRIAL_FIRST_QUERTY", false);

        if(bluetoothDevice.equals("")){
            if( isNotPlatinum || !hasCompass) {
                enableNormalMode();
            } else {
                if(!login.toUpperCase().contains("PFWK") && !login.toUpperCase().contains("ARENA")) {
                    navModeButtonGroup.setPosition(1, true);
                }
            }
        }

        // In app mode 2 the joystick is hidden and a tappable area is shown that brings it back.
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
                                        String name = features.get(0).getQueriedFeature().getFeature().getProperty("name").toString();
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
                return true;
            }
        });

        // Polylines draw the route and point annotations draw the waypoint markers.
        AnnotationPlugin annotationApi = mapBoxView.getPlugin("MAPBOX_ANNOTATION_PLUGIN_ID");

        // Managers for route lines and point markers
        polylineAnnotationManager = (PolylineAnnotationManager) annotationApi.createAnnotationManager(AnnotationType.PolylineAnnotation, new AnnotationConfig());
        pointAnnotationManager = (PointAnnotationManager) annotationApi.createAnnotationManager(AnnotationType.PointAnnotation, new AnnotationConfig());

        // Setup ends with the joystick hidden.
        hideJoystick(true);
    }
}
