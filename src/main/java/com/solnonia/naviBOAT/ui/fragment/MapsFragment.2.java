package com.solnonia.naviBOAT.ui.fragment;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.mapbox.maps.CameraOptions;
import com.mapbox.maps.MapView;
import com.solnonia.naviBOAT.R;
import com.solnonia.naviBOAT.SubscriptionManager;
import com.solnonia.naviBOAT.bluetooth.SerialListener;
import com.solnonia.naviBOAT.interfaces.Api;
import com.solnonia.naviBOAT.interfaces.ConnectionStatus;
import com.solnonia.naviBOAT.interfaces.ControlListener;
import com.solnonia.naviBOAT.interfaces.SubscriptionListener;
import com.solnonia.naviBOAT.interfaces.TabBarListener;
import com.solnonia.naviBOAT.model.Waypoint;
import com.solnonia.naviBOAT.ui.activity.MainActivity;
import com.solnonia.naviBOAT.utils.GeoJsonPoints;
import com.solnonia.naviBOAT.utils.Global;
import com.solnonia.naviBOAT.utils.RetrofitClient;
import com.solnonia.naviBOAT.viewmodel.CtrlViewModel;
import com.solnonia.naviBOAT.viewmodel.PongViewModel;
import com.solnonia.naviBOAT.viewmodel.TelemetryViewModel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MapsFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnMapClickListener, ConnectionStatus, SubscriptionListener {

    private MainActivity activity;
    private Api apiService;
    private Context context;
    private ControlListener controlListener;
    private GeoJsonPoints geoJsonPoints;
    private GoogleMap googleMap;
    private Boolean hasCompass;
    public Handler mHandlerFlaps;
    private MapView mapBoxView;
    private MediaPlayer oneClick;
    private SeekBar seekBarFlap;
    private SeekBar seekBarFlap1;
    private SeekBar seekBarFlap2;
    private SerialListener serialListener;
    private SubscriptionManager subscriptionManager;
    private TabBarListener tabBarListener;
    private MediaPlayer twoClick;
    private Vibrator v;
    private Boolean interPointsDisabled = true;
    private List<Waypoint> waypointsList = new ArrayList<>();
    private ArrayList<Polyline> polylineList = new ArrayList<>();
    private Boolean firstZooming = false;
    private Boolean firstInitMaps = false;
    private Boolean flap1Block = false;
    private Boolean flap2Block = false;
    private Integer lastXPos = 0;
    private boolean mapModeSattelite = true;
    private boolean mapModeContours = false;
    private Boolean disconnectNotify = false;
    private Boolean demoMode = false;
    private Boolean isJoyShown = true;
    private Boolean allowJoystickHide = true;
    private Boolean googleMapReady = false;
    private Boolean isMeasurementPointsEnabled = false;
    private Boolean measurementPointsLocked = false;
    private LatLng nearestLastPoint = null;
    private String nearestLastPointName = null;
    private Boolean isRasterModeEnabled = false;
    private Integer rasterMarkerNumBasePoint = 1;
    private ArrayList<LatLng> rasterPolylinesList = new ArrayList<>();
    private ArrayList<LatLng> rasterPointsList = new ArrayList<>();
    private Boolean muteAudio = false;
    private Boolean arenaMode = false;
    private Integer arenaMobileDeviceId = 0;
    private Integer arenaNaviDeviceId = 0;
    private Boolean arenaFirstRequestLocUpdates = false;
    private final HashMap<String, Marker> arenaMarkersHashMap = new HashMap<>();
    private Boolean noGrantedDetectInPotnon = false;
    private Boolean checkSubsInDatabaseInPgs = false;
    private Boolean pontonMode = false;
    private double bearingToTargetInPontonMode = 0.0;
    private double compassHeadingDevice = 0.0;
    private boolean compassEnabled = false;


  private double lastDirectionCalc = 0;
  private boolean allowChangeLastDirectionCalc = false;
  private float lastAzimuthInCatchDirection = 0;
  private float lastAzimuthInCheck = 0;
  private long beepTimeIntervalPontonModeDefault = 3000;
  /**
   * Java runs field initializers in order, so the default above must stay declared before this
   * line.
   */
  private long beepTimeIntervalPontonMode = beepTimeIntervalPontonModeDefault;

  private boolean pointReachedPlayerSaid = false;
  private boolean pointReachedDonePlayerSaid = false;
  private boolean allowBeepInPonton = false;
  private Boolean autoZoomingToRegion = false;
  private Float actualGreenDotPosition = 0.0F;
  private Float lastGreenDotPosition = 0.0F;
  private Float actualGreenDotToPosition = 0.0F;
  private Float lastBearingFromGps = 0.0F;
  private Integer distanceToPointInPonton = 100;
  private float lastAngleCalcDir = 0;
  private float distanceFromLastGpsStampDirCalcPonton = 0;
  private Boolean lockRotationEnable = false;

    //auto-pilot mode
    private Boolean autoPilotIsRunning = false;

    //sonar depth
    private Boolean isChartEnabled = false;
    private Double actualSonarDepth = 0.0;


    /**
     * Resets the three flap sliders once, 1 second after a flap opens: flap 1 goes to 100 and the
     * others to 0. The re-post at the start is cancelled by the removeCallbacks at the end, so it
     * does not repeat.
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

    /**
     * Tilt is kept at 2 or more. If the Google map is still null or not ready, the exception is
     * caught and logged, so the slider never crashes the fragment.
     */
    SeekBar.OnSeekBarChangeListener seekBarMapTiltChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (progress <= 2) {
                progress = 2;
            }
            try {
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                        .target(googleMap.getCameraPosition().target)
                        .zoom(googleMap.getCameraPosition().zoom)
                        .bearing(googleMap.getCameraPosition().bearing).tilt(progress).build()));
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
        private boolean mIsDrag;
        private int mOriginProgress;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The local copy keeps the touch-down value for the jump check, even though the open
            // branch overwrites the field.
            int mOriginProgress = this.mOriginProgress;
            if (mOriginProgress == progress) {
                return;
            }
            if (mIsDrag) {
                if (progress < 10) {
                    // Matching the rest value of 100 means the delayed reset hits the early return
                    // above. That reset then leaves flap1Block unchanged.
                    this.mOriginProgress = 100;
                    // The open command is sent once per crossing below 10. Another command needs
                    // the slider to go back to 10 or above first.
                    if (!flap1Block) {
                        v.vibrate(100);
                        // Any pending reset is cancelled before the handler is replaced, so an
                        // older reset cannot fire early.
                        if (mHandlerFlaps != null) {
                            mHandlerFlaps.removeCallbacks(mRunnableFlaps);
                        }
                        mHandlerFlaps = new Handler();
                        mHandlerFlaps.postDelayed(mRunnableFlaps, 1000);
                        serialListener.writeBleTelemetry("{\"flap_open\": \"1\"}");
                    }
                    flap1Block = true;
                } else {
                    flap1Block = false;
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
            if (!flap1Block) {
                seekBar.setProgress(100);
            }
        }
    };

    /**
     * Mirror of the flap 1 slider: it rests at 0, opens above 90 and sends flap_open 2.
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
                    // Matching the rest value of 0 keeps the delayed reset from touching
                    // flap2Block.
                    this.mOriginProgress = 0;
                    if (!flap2Block) {
                        v.vibrate(100);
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
     * Same gesture rules as the flap 2 slider, but it sends flap_open 1. It shares flap2Block with
     * that slider, so an open from either one blocks a repeat from both.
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
                        v.vibrate(100);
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
     * Sends a telemetry line on every progress step, including changes made in code. A drag from 0
     * to 50 can send dozens of writes.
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

  public MapsFragment() {
  }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = ((MainActivity) getActivity());
        context = getActivity();
        MapsInitializer.initialize(getContext());

        subscriptionManager = new SubscriptionManager(context);
        geoJsonPoints = new GeoJsonPoints(context);

        // The API client is built only once, so a repeated onCreate on the same instance reuses
        // it.
        if(this.apiService == null) {
          this.apiService = new RetrofitClient(Global.apiUrl).getService();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(subscriptionManager != null) {
            subscriptionManager.setSubscriptionListener(this);
        }

        // hasCompass stays null until this runs, so it must not be unboxed before the view is
        // first created.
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

        PongViewModel pongModel = new ViewModelProvider(requireActivity()).get(PongViewModel.class);
        // The observers are bound to the view lifecycle. They stop when the view is destroyed and
        // are registered once again for each new view, without piling up.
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

        oneClick = MediaPlayer.create(getContext(), R.raw.one_click);
        twoClick = MediaPlayer.create(getContext(), R.raw.two_click);


        // If there are no arguments, the exception is swallowed and no waypoint is selected. If
        // the key is missing, 0 is passed. This runs before the layout is inflated.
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
        // The casts run in order. If the host lacks TabBarListener, the other two listeners are
        // not assigned either. A listener left null makes later calls such as writeBleTelemetry
        // throw NullPointerException.
        try {
            tabBarListener = (TabBarListener) context;
            serialListener = (SerialListener) context;
            controlListener = (ControlListener) context;

        } catch (ClassCastException ignored) {

        }
    }


}
