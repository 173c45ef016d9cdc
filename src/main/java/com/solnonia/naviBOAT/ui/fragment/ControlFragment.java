/*
 * Drives the boat's manual control screen: a touch joystick, flap, light and sonar controls, and a
 * status bar fed by activity-scoped LiveData. Pong sections, telemetry lines and control-state
 * strings arrive through observers registered in onCreateView and are parsed into battery, signal,
 * GPS, home-distance and depth widgets. Input flows the other way: the joystick reports X/Y
 * through ControlListener, while buttons and sliders send JSON or command strings through
 * SerialListener.writeBleTelemetry. Connection status changes recolour the toolbar, and a delayed
 * runnable later restores it. Joystick lock state, the flap latch flags and the last X position
 * are shared between touch handlers, timers and slider listeners.
 */
package com.solnonia.naviBOAT.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.maps.model.LatLng;
import com.solnonia.naviBOAT.R;
import com.solnonia.naviBOAT.bluetooth.SerialListener;
import com.solnonia.naviBOAT.database.AppDatabase;
import com.solnonia.naviBOAT.database.WaypointDao;
import com.solnonia.naviBOAT.database.WaypointRepository;
import com.solnonia.naviBOAT.interfaces.ConnectionStatus;
import com.solnonia.naviBOAT.interfaces.ControlListener;
import com.solnonia.naviBOAT.ui.activity.MainActivity;
import com.solnonia.naviBOAT.ui.view.BatteryView;
import com.solnonia.naviBOAT.ui.view.ChartDepth;
import com.solnonia.naviBOAT.ui.view.JoyStick;
import com.solnonia.naviBOAT.ui.view.SonarDepth;
import com.solnonia.naviBOAT.utils.AddQuickPoint;
import com.solnonia.naviBOAT.utils.Global;
import com.solnonia.naviBOAT.utils.IonAlert;
import com.solnonia.naviBOAT.utils.RetrofitClient;
import com.solnonia.naviBOAT.viewmodel.CtrlViewModel;
import com.solnonia.naviBOAT.viewmodel.PongViewModel;
import com.solnonia.naviBOAT.viewmodel.TelemetryViewModel;
import com.solnonia.naviBOAT.viewmodel.WaypointViewModel;
import com.solnonia.naviBOAT.viewmodel.WaypointViewModelFactory;
import com.tapadoo.alerter.Alerter;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements ConnectionStatus so the host can push link states into onStatusChange; onAttach also
 * requires the host to implement ControlListener and SerialListener, which carry every outgoing
 * command.
 */
public class ControlFragment extends Fragment implements ConnectionStatus {

    private BatteryView transmitterBattery;
    private BatteryView receiverBattery;
    private TextView receiverBatteryPercent;
    private TextView transmitterBatteryPercent;
    private ImageView signalRssi;
    private TextView heading_compass_view;
    private TextView gpsSatNum;
    private ImageView gpsSignalIcon;
    private Button releaseBaitBtn;
    private Button flapClosingBtn;

    private TextView txtDistanceFromHome;

    private ConstraintLayout layout_joystick;
    private ControlListener controlListener;
    private SerialListener serialListener;
    private SharedPreferences baseSettings;

    public StringBuilder log;
    private Button saveLogs;
    private Toolbar toolbar;
    private TextView toolbarTitle;

    // Handler that resets the flap sliders
    public Handler mHandlerFlaps;
    private MediaPlayer mpFlaps;
    private Vibrator vibrator;
    private Button btnFastNaviPoint;
    private SeekBar seekBarFlap;
    private SeekBar seekBarLight1;
    private SeekBar seekBarFlap1;
    private SeekBar seekBarFlap2;
    private Button btnLight2;
    private Button btnSonar;
    private Button btnStopGps;
    private MediaPlayer oneClick;
    private MediaPlayer twoClick;
    /**
     * X position from the previous touch event, truncated to int; the haptic logic compares it
     * with the new X to detect crossings of the plus and minus 20 thresholds.
     */
    private Integer lastXPos = 0;
    /**
     * Set once a disconnect or BLE-disabled banner is shown, so repeated rxDisconnected or
     * txDisconnected statuses do not show it again; txConnected and rxConnected clear it.
     */
    private Boolean disconnectNotify = false;
    private TextView bearingView;
    /**
     * Loaded from the demo_mode preference in onCreate; when true, onStatusChange ignores every
     * status and the stop-GPS button also sends the demo stop message.
     */
    private Boolean demoMode = false;

    /**
     * The four Set fields below hold the 0/1 preference values read by setSettingsValues.
     */
    private Integer flapNumSet;
    private Integer flapClosingSet;
    private Integer releaseBaitSet;
    private Integer compassHeadingViewSet;
    /**
     * Latch flags: set when a flap slider reaches its trigger zone so the open command goes out
     * once per pass, cleared when the slider leaves the zone. flap2Block is read and written by
     * both seekBarFlap2ChangeListener and seekBarFlapChangeListener.
     */
    private Boolean flap1Block = false;
    private Boolean flap2Block = false;
    Global global;
    /**
     * Cleared on a wrongPin status and never set again in this class, which stops
     * changeToDisconnectStatus from posting its banner.
     */
    private Boolean disconnectStatusAllow = true;
    private ImageButton chartCloseBtn;
    /**
     * Mirrors the mute_joy preference; naviLockActiveAlert reads it to decide whether the first
     * lock alert may vibrate.
     */
    private Boolean muteAudio = false;
    private Button muteBtn;
    private Button naviLockBtn;
    private JoyStick joyStick;
    /**
     * Repeating reminder while naviLOCK is on; created lazily in setLockJoystick, then cancelled
     * and nulled on unlock, by its own task once the lock is gone, and in onDestroy.
     */
    private Timer naviLockAlertTimer;
    /**
     * Wall-clock time of the last lock, used for the 1500 ms grace period in setUnlockJoystick.
     */
    private Long joyLockTimeStart;
    private WaypointDao waypointDao;
    private WaypointViewModel waypointViewModel;
    private ChartDepth chartDepth;
    private SonarDepth sonarDepth;
    private TextView sonarDepthTxt;
    /**
     * Last sonar depth parsed from pong field 9, reset to 0.0 when no depth is reported; the
     * quick-navipoint dialog receives it as a float.
     */
    private Double actualSonarDepth = 0.0;
    private Button btnRefreshBle;
    private Context context;

    public ControlFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach precedes onCreate in the fragment lifecycle, so the activity is available here;
        // it serves as the context for the media players, the vibrator service, Global and the
        // joystick.
        context = getActivity();
        // Flaps closing sound
        mpFlaps = MediaPlayer.create(context, R.raw.flap_open);
        // Two click sounds for joystick threshold feedback: twoClick when the stick enters an
        // outer zone and oneClick when it falls back from one.
        oneClick = MediaPlayer.create(context, R.raw.one_click);
        twoClick = MediaPlayer.create(context, R.raw.two_click);

        baseSettings = getActivity().getApplicationContext().getSharedPreferences("BaseSettings", Context.MODE_PRIVATE);
        // Read once per fragment instance; nothing else in this class changes demoMode afterwards.
        if (baseSettings.getBoolean("demo_mode", false)) {
            demoMode = true;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Both view models are scoped to the activity, so this fragment observes the same LiveData
        // instances that the activity and other fragments post to.
        PongViewModel model = new ViewModelProvider(requireActivity()).get(PongViewModel.class);
        CtrlViewModel modelCtrl = new ViewModelProvider(requireActivity()).get(CtrlViewModel.class);
        final Observer<String[]> observer = new Observer<String[]>() {
            @Override
            public void onChanged(@Nullable final String[] pongSections) {
                onUpdateStatusBar(pongSections);
            }
        };
        final Observer<String> observerTelemetryData = new Observer<String>() {
            @Override
            public void onChanged(@Nullable final String telemetryData) {
                onUpdateTelemetryData(telemetryData);
            }
        };
        final Observer<String> observerCtrlSections = new Observer<String>() {
            @Override
            public void onChanged(@Nullable final String ctrlSections) {
                controlSwitchSet(ctrlSections);
            }
        };
        // Observers use the view lifecycle owner: LiveData delivers only while that owner is
        // started, which is after initViews has bound the widgets, and drops the observers when
        // the view is destroyed.
        model.getPongSections().observe(getViewLifecycleOwner(), observer);
        TelemetryViewModel modelTelemetryData = new ViewModelProvider(requireActivity()).get(TelemetryViewModel.class);
        modelTelemetryData.getMsg().observe(getViewLifecycleOwner(), observerTelemetryData);
        modelCtrl.getCtrlSections().observe(getViewLifecycleOwner(), observerCtrlSections);

        View rootView = inflater.inflate(R.layout.fragment_control, container, false);
        initViews(rootView);

        return rootView;
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        try {
            // Both casts must succeed; a host that implements only one of the two interfaces makes
            // the attach fail with a ClassCastException.
            controlListener = (ControlListener) context;
            serialListener = (SerialListener) context;
        }catch (ClassCastException e){
            throw new ClassCastException(context.toString() + " must implement onViewSelected");
        }
    }


    /**
     * Restores the default toolbar colour and title after the given delay. Each call posts its own
     * runnable on the main looper, and later calls do not cancel the earlier ones.
     */
    private void changeToNormalStatus(int timeInMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {

                toolbar.setBackgroundResource(R.color.color_toolbar);
                toolbarTitle.setText(R.string.control_title);

            }
        }, timeInMillis);

    }

    /**
     * Shows the transmitter-off banner after a delay, unless a wrongPin status has cleared
     * disconnectStatusAllow. The transmitter state is checked again when the runnable fires, so a
     * connection made during the delay leaves the toolbar untouched.
     */
    private void changeToDisconnectStatus(int timeInMillis) {
        if (!disconnectStatusAllow) {
            return;
        }

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (MainActivity.txconnected == MainActivity.TxConnected.True) {
                    return;
                }

                toolbar.setBackgroundResource(R.drawable.bg_gradient_conn_disconnected);
                toolbarTitle.setText("Włącz nadajnik !");

            }
        }, timeInMillis);

    }

    @Override
    public void onStatusChange(final ConnectionStatus.Status status) {
        // In demo mode the toolbar never reflects connection states, and wrongPin is not recorded
        // either.
        if (demoMode) {
            return;
        }

        // wrongPin only blocks the delayed disconnect banner; it has no toolbar branch of its own
        // below.
        if (status == Status.wrongPin) {
            disconnectStatusAllow = false;
        }
        // getActivity() is null once the fragment is detached; the resulting exception is
        // swallowed so a late status callback cannot crash the app.
        try {
            // All view changes are posted through runOnUiThread, so this method can be called from
            // any thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Each branch sets a colour and a title, then schedules the restore: 8 s for
                    // BLE disabled, 15 s for both connecting states, and 5 s for connected and
                    // disconnected.
                    if (status == Status.txBleDisabled) {
                        toolbar.setBackgroundResource(R.drawable.bg_gradient_conn_disconnected);
                        toolbarTitle.setText(R.string.status_warning_ble_disabled);
                        changeToNormalStatus(8000);

                        disconnectNotify = true;
                    }

                    if (status == Status.pendingTx) {
                        toolbar.setBackgroundResource(R.drawable.bg_gradient_conn_pending);
                        toolbarTitle.setText(R.string.connecting_to_tx);
                        changeToNormalStatus(15000);

                        // Every toolbar child gets the pulse animation while the connection is
                        // pending.
                        for (int i = 0; i < toolbar.getChildCount(); i++) {
                            View v = toolbar.getChildAt(i);
                            v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.pulse));

                        }
                    }

                    if (status == Status.txConnected) {
                        toolbar.setBackgroundResource(R.drawable.bg_gradient_conn_pending);
                        toolbarTitle.setText(R.string.connecting_to_rx);
                        changeToNormalStatus(15000);

                        for (int i = 0; i < toolbar.getChildCount(); i++) {
                            View v = toolbar.getChildAt(i);
                            v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.pulse));

                        }
                        // A fresh transmitter connection re-arms the disconnect banners.
                        disconnectNotify = false;
                    }

                    if (status == Status.rxConnected) {
                        toolbar.setBackgroundResource(R.drawable.bg_gradient_conn_connected);
                        toolbarTitle.setText(R.string.connected_with_rx);
                        changeToNormalStatus(5000);

                        disconnectNotify = false;
                    }

                    // Only the first disconnect after a connection shows a banner;
                    // disconnectNotify stays true until txConnected or rxConnected arrives.
                    if (status == Status.rxDisconnected && !disconnectNotify) {
                        toolbar.setBackgroundResource(R.drawable.bg_gradient_conn_disconnected);
                        toolbarTitle.setText(R.string.disconnected_from_boat);
                        changeToNormalStatus(5000);

                        disconnectNotify = true;

                    }

                    if (status == Status.txDisconnected && !disconnectNotify) {
                        toolbar.setBackgroundResource(R.drawable.bg_gradient_conn_disconnected);
                        toolbarTitle.setText(R.string.disconnected_from_transmitter);
                        changeToNormalStatus(5000);

                        disconnectNotify = true;


                    }

                }
            });
        }catch (Exception e){
        }
    }

    /**
     * Called when a show or hide transaction toggles this fragment. Preferences may have changed
     * while it was hidden, so they are re-applied on show. A locked joystick is released on both
     * show and hide, subject to the 1.5 s grace period.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden) {
            setSettingsValues();
        }

        if (joyStick != null && joyStick.isLock) {
            setUnlockJoystick(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the naviLOCK reminder thread so its task cannot run against a destroyed fragment.
        if (naviLockAlertTimer != null) {
            naviLockAlertTimer.cancel();
            naviLockAlertTimer = null;
        }
    }


    private void initViews(View rootView) {

        toolbar = rootView.findViewById(R.id.toolbar);
        toolbarTitle = rootView.findViewById(R.id.toolbar_title);

        // Re-read here; onCreate already loaded demoMode from the same preferences file.
        baseSettings = getActivity().getApplicationContext().getSharedPreferences("BaseSettings", Context.MODE_PRIVATE);
        if (!demoMode) {
            demoMode = false;
        }

        transmitterBattery = rootView.findViewById(R.id.battery_transmitter);
        receiverBattery = rootView.findViewById(R.id.battery_receiver);
        heading_compass_view = rootView.findViewById(R.id.heading_compass_view);

        transmitterBatteryPercent = rootView.findViewById(R.id.battery_transmitter_percent);
        receiverBatteryPercent = rootView.findViewById(R.id.battery_receiver_percent);
        signalRssi = rootView.findViewById(R.id.image_signal);

        gpsSatNum = rootView.findViewById(R.id.txt_gps_signal);
        gpsSignalIcon = rootView.findViewById(R.id.gpsSignalIcon);

        txtDistanceFromHome = rootView.findViewById(R.id.txt_distance_from_home);

        flapClosingBtn = rootView.findViewById(R.id.btn_flap_closing);
        releaseBaitBtn = rootView.findViewById(R.id.btn_bait_release);

        seekBarFlap = rootView.findViewById(R.id.seek_flap_open);
        seekBarFlap.setOnSeekBarChangeListener(seekBarFlapChangeListener);
        seekBarFlap1 = rootView.findViewById(R.id.seek_flap_open1);
        seekBarFlap1.setOnSeekBarChangeListener(seekBarFlap1ChangeListener);
        seekBarFlap2 = rootView.findViewById(R.id.seek_flap_open2);
        seekBarFlap2.setOnSeekBarChangeListener(seekBarFlap2ChangeListener);
        seekBarLight1 = rootView.findViewById(R.id.slider_light);
        seekBarLight1.setOnSeekBarChangeListener(seekBarLight1ChangeListener);

        btnLight2 = rootView.findViewById(R.id.btn_light2);
        btnSonar = rootView.findViewById(R.id.btn_sonar);
        btnStopGps = rootView.findViewById(R.id.btn_stop_gps);
        btnFastNaviPoint = rootView.findViewById(R.id.btn_fast_navipoint);

        bearingView = rootView.findViewById(R.id.bearing_view);


        muteBtn = rootView.findViewById(R.id.muteBtn);
        naviLockBtn = rootView.findViewById(R.id.navi_lock_btn);

        // The waypoint view model is built by calling the factory's create method directly, on top
        // of the singleton database and repository.
        AppDatabase db = AppDatabase.getInstance(getContext());
        waypointDao = db.waypointDao();
        WaypointRepository repository = WaypointRepository.getInstance(waypointDao);
        WaypointViewModelFactory viewModelFactory = new WaypointViewModelFactory(repository);
        waypointViewModel = viewModelFactory.create(WaypointViewModel.class);

        chartDepth = rootView.findViewById(R.id.depth_line_chart);
        sonarDepth = rootView.findViewById(R.id.sonar_depth);
        sonarDepthTxt = rootView.findViewById(R.id.depth_txt);
        chartCloseBtn = rootView.findViewById(R.id.chart_close);
        chartCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chartDepthEnabled();
            }
        });
        sonarDepth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chartDepthEnabled();
            }
        });

        // The vibrator and Global are obtained through the application context.
        vibrator = (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        global = new Global(context.getApplicationContext());

        // One editor is shared by the mute button handler, which commits it on each click.
        SharedPreferences.Editor prefEditor = baseSettings.edit();

        // Applies the stored mute state at start-up by zeroing or restoring the volume of all
        // three players and setting the matching button icon.
        Boolean muted = baseSettings.getBoolean("mute_joy", false);
        if (muted){
            muteAudio = true;
            mpFlaps.setVolume(0,0);
            oneClick.setVolume(0,0);
            twoClick.setVolume(0,0);
            muteBtn.setBackgroundResource(R.drawable.mute_btn_on);
        } else {
            muteAudio = false;
            mpFlaps.setVolume(1,1);
            oneClick.setVolume(1,1);
            twoClick.setVolume(1,1);
            muteBtn.setBackgroundResource(R.drawable.mute_btn_off);
        }

        // Toggles naviLOCK according to the joystick's isLock flag.
        naviLockBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!joyStick.isLock) {
                    setLockJoystick();
                } else {
                    setUnlockJoystick(true);
                }
            }
        });

        muteBtn.setOnClickListener(view -> {
            // The stored preference, not muteAudio, decides the direction of the toggle; the new
            // value is committed synchronously so the next click reads it.
            Boolean storedMuted = baseSettings.getBoolean("mute_joy", false);
            if(!storedMuted) {
                muteAudio = true;
                mpFlaps.setVolume(0,0);
                oneClick.setVolume(0,0);
                twoClick.setVolume(0,0);
                prefEditor.putBoolean("mute_joy", true);
                muteBtn.setBackgroundResource(R.drawable.mute_btn_on);
            } else {
                muteAudio = false;
                mpFlaps.setVolume(1,1);
                oneClick.setVolume(1,1);
                twoClick.setVolume(1,1);
                prefEditor.putBoolean("mute_joy", false);
                muteBtn.setBackgroundResource(R.drawable.mute_btn_off);
            }
            prefEditor.commit();
        });

        btnFastNaviPoint.setOnClickListener(view -> {

            // A quick point needs the current GPS fix held in Global.actCoordinates; without it a
            // centred toast is shown and nothing else happens.
            if (Global.actCoordinates == null){
                Toast message = Toast.makeText(context, R.string.general_no_gps_signal, Toast.LENGTH_SHORT);
                message.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                message.show();

                return;
            }

            getRandomNumber(10000, 90000);

            if (actualSonarDepth != 0){
                Objects.toString(actualSonarDepth);
            }
            String quickPointDesc = getResources().getString(R.string.quick_navi_txt);

            // The dialog receives the description text, the last sonar depth (0 when none is
            // reported) and the current latitude and longitude. Its ready callback shows a success
            // alert whatever the create flag is, and cancelling does nothing.
            AddQuickPoint alertDialog = new AddQuickPoint(getContext(), quickPointDesc, actualSonarDepth.floatValue(), Global.actCoordinates.latitude, Global.actCoordinates.longitude, new AddQuickPoint.DialogListener() {
                @Override
                public void ready(boolean create) {
                    IonAlert ionAlert = new IonAlert(getContext(), IonAlert.SUCCESS_TYPE);
                    ionAlert.setTitleText("GPS");
                    ionAlert.setContentText(getString(R.string.general_save_quick_navipoint));
                    ionAlert.show();
                }

                @Override
                public void cancelled() {

                }
            });
            alertDialog.show();
        });


        layout_joystick = rootView.findViewById(R.id.layout_joystick);

        // The joystick needs measured sizes, which are zero until the first layout pass. The
        // listener removes itself so the setup runs once, then posts the setup to run after layout
        // finishes.
        layout_joystick.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                layout_joystick.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                layout_joystick.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // If the first setup throws, it is retried once after 1 s with
                            // aroundPattern set, which prefers the size saved by an earlier
                            // successful run.
                            showJoystick(false);
                        } catch (Exception e){
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showJoystick(true);
                                }
                            }, 1000);
                        }
                    }
                });
            }
        });

        // Each action button first sends the ctrl JSON message and then its own command string, in
        // that order.
        flapClosingBtn.setOnClickListener(view -> {
            serialListener.writeBleTelemetry("{\"ctrl\": \"1\"}");
            serialListener.writeBleTelemetry("!F2_3_SET_MAX");

        });

        releaseBaitBtn.setOnClickListener(view -> {
            serialListener.writeBleTelemetry("{\"ctrl\": \"1\"}");
            serialListener.writeBleTelemetry("!F2_3_SET_MIN");

        });

        btnLight2.setOnClickListener(view -> {
            serialListener.writeBleTelemetry("{\"ctrl\": \"1\"}");
            serialListener.writeBleTelemetry("!LIGHT2_SET");

        });

        btnSonar.setOnClickListener(view -> {
            serialListener.writeBleTelemetry("{\"ctrl\": \"1\"}");
            serialListener.writeBleTelemetry("!FUNC_SET");

        });

        // Stops the autopilot; in demo mode a second message also stops the demo run.
        btnStopGps.setOnClickListener(view -> {

            serialListener.writeBleTelemetry("{\"ap-stop\": \"1\"}");
            if (demoMode) {
                serialListener.writeBleTelemetry("{\"ap-demo-stop\": \"1\"}");
            }
        });

        layout_joystick.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // drawStick updates the stick from the event before the direction, X and Y are
                // read below.
                joyStick.drawStick(event);

                // The layout background shows the four-way direction; with no direction it turns
                // grey and the stick image is reset.
                int direction = joyStick.get4Direction();
                if (direction == JoyStick.STICK_UP) {
                    layout_joystick.setBackgroundResource(R.drawable.joy_bg_flat_round_color_up);
                }else if (direction == JoyStick.STICK_RIGHT) {
                    layout_joystick.setBackgroundResource(R.drawable.joy_bg_flat_round_color_right);
                }else if (direction == JoyStick.STICK_DOWN) {
                    layout_joystick.setBackgroundResource(R.drawable.joy_bg_flat_round_color_down);
                }else if (direction == JoyStick.STICK_LEFT) {
                    layout_joystick.setBackgroundResource(R.drawable.joy_bg_flat_round_color_left);
                }else if (direction == JoyStick.STICK_NONE) {
                    layout_joystick.setBackgroundResource(R.drawable.joy_bg_flat_round_grey);
                    joyStick.setStick(R.drawable.stick);
                }

                System.out.println("X: "+joyStick.getX()+", Y: "+joyStick.getY());

                // The position is sent on every touch event, including down and up.
                controlListener.onJoystickChange(joyStick.getX(), joyStick.getY());
                // While dragging, an unlocked stick reveals the lock button and asks the listener
                // to keep sending, and moving a locked stick releases the lock without recentring.
                // On release, an unlocked stick stops the continuous send and hides the lock
                // button, while a locked one keeps sending.
                if(event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (!joyStick.isLock) {
                        naviLockBtn.setVisibility(View.VISIBLE);
                        controlListener.onJoystickContinue(true, false);
                    } else {
                        setUnlockJoystick(false);
                    }
                }else if(event.getAction() == MotionEvent.ACTION_UP) {
                    if (!joyStick.isLock) {
                        controlListener.onJoystickContinue(false, false);
                        //hide naviLockBtn
                        naviLockBtn.setVisibility(View.GONE);
                    }
                }
                // Joystick is on max position
                if ((lastXPos < 20 && joyStick.getX() >= 20)) {

                    // Entering the right outer zone means X crossed 20 upward since the last
                    // event, for example 15 then 25. twoClick plays unless oneClick is still
                    // playing, and two 70 ms pulses run 350 ms apart, the second from a Timer
                    // thread.
                    if (!oneClick.isPlaying()) {
                        twoClick.seekTo(0);
                        twoClick.start();
                    }

                    vibrator.cancel();
                    vibrator.vibrate(70);
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            vibrator.vibrate(70);
                        }
                    }, 350);
                }

                // Joystick is not on max level position
                if (lastXPos > 20 && joyStick.getX() <= 20 && joyStick.getX() > 0) {

                    // Falling back from the right outer zone into 1 to 20, for example 25 then 18,
                    // gives one click and one 70 ms pulse. X of 0 is excluded, so a jump straight
                    // back to centre gives no feedback here.
                    if (!twoClick.isPlaying()) {
                        oneClick.seekTo(0);
                        oneClick.start();
                    }
                    vibrator.cancel();
                    vibrator.vibrate(70);
                }

                // Joystick is on max position in left
                if ((lastXPos > -20 && joyStick.getX() <= -20)) {

                    // The left side mirrors the right with the threshold at -20; for example -15
                    // then -25 gives the double click and double pulse.
                    if (!oneClick.isPlaying()) {
                        twoClick.seekTo(0);
                        twoClick.start();
                    }
                    vibrator.cancel();
                    vibrator.vibrate(70);
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            vibrator.vibrate(70);
                        }
                    }, 350);
                }

                // Joystick is not in left level position
                if (lastXPos < -20 && joyStick.getX() >= -20 && joyStick.getX() < 0) {

                    // Back from the left outer zone into -20 to -1, for example -25 then -18,
                    // gives a single click and pulse.
                    if (!twoClick.isPlaying()) {
                        oneClick.seekTo(0);
                        oneClick.start();
                    }

                    vibrator.cancel();
                    vibrator.vibrate(70);

                }

                // Stored as int, so any fractional part of X is truncated before the next event's
                // comparisons.
                lastXPos = (int) joyStick.getX();

                // Returning true consumes the gesture, so move and up events keep arriving at this
                // listener.
                return true;
            }
        });

        // Applies the preference-driven visibility once all views are bound.
        setSettingsValues();
    }

    /**
     * Toggles the depth chart between VISIBLE and INVISIBLE; any other state, such as GONE,
     * becomes INVISIBLE on the first call.
     */
    private void chartDepthEnabled() {
        if (chartDepth == null) {
            chartDepth = new ChartDepth(context);
        }

        if (chartDepth.getVisibility()  == View.INVISIBLE) {
            chartDepth.setVisibility(View.VISIBLE);
        } else {
            chartDepth.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * The vibrate flag passed to showNaviAlert is true only for the first alert of a lock with
     * audio unmuted; the 100 ms vibration below runs on every call.
     */
    private void naviLockActiveAlert(Boolean first) {
        Boolean vibratorEnabled = false;
        if (!muteAudio && first) {
            vibratorEnabled = true;
        }

        global.showNaviAlert(getActivity(), "Sterowanie", "naviLOCK aktywny.", vibratorEnabled);
        vibrator.vibrate(100);
    }

    /**
     * Locking tells the listener to keep sending the current stick command, and it records the
     * time used by the unlock grace period. The reminder first fires after 12 s and then every 12
     * s. The task runs on the Timer thread and cancels itself once the lock is gone; the timer is
     * cancelled too when the fragment is destroyed.
     */
    private void setLockJoystick() {
        joyStick.isLock = true;
        naviLockBtn.setBackgroundResource(R.drawable.ic_lock_close);
        naviLockBtn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.color_light_orange)));

        // The time is taken before the listener call, so the grace period in setUnlockJoystick
        // counts from the moment of locking.
        joyLockTimeStart = System.currentTimeMillis();
        controlListener.onJoystickContinue(true, true);

        naviLockActiveAlert(true);

        if (joyStick.isLock) {
            // A timer left from an earlier lock is reused. Scheduling on a cancelled
            // java.util.Timer throws IllegalStateException, so every cancel path also nulls the
            // field.
            if (naviLockAlertTimer == null) {
                naviLockAlertTimer = new Timer();
            }
            naviLockAlertTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (joyStick.isLock) {
                        naviLockActiveAlert(false);
                    } else {
                        naviLockAlertTimer.cancel();
                        naviLockAlertTimer = null;
                    }
                }
            }, 12000, 12000);
        }

    }

    /**
     * Every caller checks joyStick.isLock first, so joyLockTimeStart has been set by
     * setLockJoystick. Within 1500 ms of locking the call is ignored; for example, a stick move
     * 800 ms after tapping lock keeps the lock on.
     */
    private void setUnlockJoystick(Boolean centerStick) {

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
        // The continuous send is stopped before the visuals are reset.
        controlListener.onJoystickContinue(false, false);

        layout_joystick.setBackgroundResource(R.drawable.joy_bg_flat_round_grey);
        joyStick.setStick(R.drawable.stick);
        // The button and show/hide paths pass true, so the stick is recentred and 0, 0 is sent;
        // the touch path passes false because the finger still sets the position.
        if (centerStick) {
            joyStick.setCenter();
            controlListener.onJoystickChange(0, 0);
        }
        System.out.println("X: 0, Y: 0");

        // A bottom banner confirms the unlock on every call that gets past the grace check.
        Alerter.create(getActivity())
                .setTitle("Sterowanie")
                .setContentGravity(Gravity.BOTTOM)
                .setText("naviLOCK został wyłączony")
                .show();

    }

    /**
     * Builds a fresh JoyStick sized from the layout and saves that size to preferences. With
     * aroundPattern the measured size is sent as a report through RetrofitClient, with the
     * response ignored, and the saved size is used instead when both saved values are non-zero.
     */
    private void showJoystick(Boolean aroundPattern) {
        joyStick = new JoyStick(context, layout_joystick, R.drawable.stick);

        int viewWidth = 0;
        int viewHeight = 0;

        if (!aroundPattern) {

            viewWidth = layout_joystick.getMeasuredWidth();
            viewHeight = layout_joystick.getMeasuredHeight();
        } else {
            viewWidth = layout_joystick.getMeasuredWidth();
            viewHeight = layout_joystick.getMeasuredHeight();

            RetrofitClient retrofitClient = new RetrofitClient(Global.apiUrl);
            Call call = retrofitClient.getService().sendReport(viewWidth + "," + viewHeight);
            call.enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {

                }

                @Override
                public void onFailure(Call call, Throwable t) {

                }
            });

            viewWidth = baseSettings.getInt("joy_layout_width", 0);
            viewHeight = baseSettings.getInt("joy_layout_height", 0);
            if (viewWidth != 0 && viewHeight != 0) {
                System.out.println("!!! Joy layout measure loaded from config.");
            } else {
                viewWidth = layout_joystick.getMeasuredWidth();
                viewHeight = layout_joystick.getMeasuredHeight();
            }
        }


        // The stick is the layout size divided by 2.8 in each direction, truncated, and the offset
        // is one fifth of the width by integer division. For example, a 560 by 560 layout gives a
        // 200 by 200 stick, offset 112 and centre at 280, 280.
        int stickWidth = (int)(viewWidth/2.8);
        int stickHeight = (int)(viewHeight/2.8);

        int offset = viewWidth/5;
        joyStick.setStickSize(stickWidth, stickHeight);
        joyStick.setLayoutSize(viewWidth, viewHeight);
        joyStick.setOffset(offset);

        joyStick.setMinimumDistance(0);

        float xPosition = viewWidth/2f;
        float yPosition = viewHeight/2f;

        // Draw and display the stick.
        joyStick.drawStickCenter(xPosition, yPosition);

        // The size actually used, whichever source it came from, is saved for the fallback path;
        // apply() writes asynchronously.
        SharedPreferences.Editor prefEditor = baseSettings.edit();
        prefEditor.putInt("joy_layout_width", viewWidth);
        prefEditor.putInt("joy_layout_height", viewHeight);
        prefEditor.apply();
    }

    /**
     * Drops the first 11 characters and splits the rest on commas; field 1 drives the light2 icon
     * and field 2 the sonar icon, each on only for exactly "1". For example, a remainder of
     * "0,1,0" shows light on and sonar off. A null or short string, or fewer than three fields, is
     * logged and leaves the icons unchanged.
     */
    private void controlSwitchSet(String ctrlSections) {

        try {
            String parsedPongStatus = ctrlSections.substring(11);
            String[] ctrlStatusParsed = parsedPongStatus.split(",");

            if (ctrlStatusParsed[1].equals("1")) {
                btnLight2.setBackgroundResource(R.drawable.ic_f1_on);
            } else {
                btnLight2.setBackgroundResource(R.drawable.ic_f1);
            }

            if (ctrlStatusParsed[2].equals("1")) {
                btnSonar.setBackgroundResource(R.drawable.ic_sonar_btn_on);
            } else {
                btnSonar.setBackgroundResource(R.drawable.ic_sonar_btn);
            }
        } catch (Exception e) {
            Log.e("controlSwitch", "Error in parsing: " + e);
        }
    }

    /**
     * Returns an int in [min, max): Math.random() lies in [0, 1), so with 10000 and 90000 the
     * result runs from 10000 to 89999.
     */
    private int getRandomNumber(int min, int max) {
        return (int) ((Math.random() * (max - min)) + min);
    }

    /**
     * Each preference is expected to be 0 or 1; any other stored value leaves that view's
     * visibility as it was. flaps_num 0 shows the single flap slider, and 1 shows the pair.
     */
    private void setSettingsValues() {
        // flaps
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

        // flaps closing
        flapClosingSet = baseSettings.getInt("flaps_closing", 0);
        if (flapClosingSet == 0) {
            flapClosingBtn.setVisibility(View.GONE);
        } else if (flapClosingSet == 1) {
            flapClosingBtn.setVisibility(View.VISIBLE);
        }

        // Release bait
        releaseBaitSet = baseSettings.getInt("release_bait", 0);
        if (releaseBaitSet == 0) {
            releaseBaitBtn.setVisibility(View.GONE);
        } else if (releaseBaitSet == 1) {
            releaseBaitBtn.setVisibility(View.VISIBLE);
        }

        // Compass heading value
        compassHeadingViewSet = baseSettings.getInt("compass_heading_view", 0);
        if (compassHeadingViewSet == 0) {
            heading_compass_view.setVisibility(View.GONE);
        } else if (compassHeadingViewSet == 1) {
            heading_compass_view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns null instead of throwing for anything Integer.parseInt rejects, including null,
     * blank text and decimals such as "3.5"; callers treat null as leaving the widget unchanged.
     */
    static private Integer tryParse(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Reads fixed positions of the pong array: 1 signal, 2 satellites, 3 heading, 4 stop-GPS flag,
     * 7 receiver battery and 9 sonar depth. An array shorter than ten entries makes this method
     * throw ArrayIndexOutOfBoundsException.
     */
    private void onUpdateStatusBar(String[] pongSections) {
        // No pong status from the receiver
        if (pongSections[0] == "none") {
            // No-pong state: signal 0, a near-empty receiver battery with a red label, GPS and
            // distance widgets hidden, and depth widgets reset; the early return skips all field
            // parsing.
            SignalSetLevel(0);
            receiverBattery.setPower(1);
            receiverBatteryPercent.setTextColor(getResources().getColor(R.color.color_light_red));
            receiverBatteryPercent.setText("brak poł.");

            gpsSatNum.setVisibility(View.GONE);
            gpsSatNum.setText("SAT: " + 0);
            gpsSatNum.setTextColor(Color.RED);
            txtDistanceFromHome.setVisibility(View.GONE);

            gpsSignalIcon.setImageResource(R.drawable.ic_gps_grey);

            sonarDepth.setVisibility(View.INVISIBLE);
            chartDepth.setVisibility(View.INVISIBLE);
            sonarDepthTxt.setText("0.0m");
            return;
        }

        // An unparseable field skips only its own widget, so one bad value does not blank the rest
        // of the bar.
        Integer receiverRssi = tryParse(pongSections[1]);
        if(receiverRssi != null) {
            // receiverRssi from pong status
            int rssiLevel = global.getRssiLevel(receiverRssi);
            this.SignalSetLevel(rssiLevel);
        }

        Integer receiverBatteryLevel = tryParse(pongSections[7]);
        if(receiverBatteryLevel != null) {
            // The percentage goes straight to BatteryView, and the label turns white again after a
            // no-connection state.
            receiverBattery.setPower(receiverBatteryLevel);
            receiverBatteryPercent.setTextColor(getResources().getColor(R.color.color_white));
            receiverBatteryPercent.setText(receiverBatteryLevel+"%");
        }

        // Field 2 may hold several comma-separated values; only the first is read as the satellite
        // count.
        String[] splittedGpsSat = pongSections[2].split(",");
        Integer satellitesCount = tryParse(splittedGpsSat[0]);

        if(satellitesCount != null) {
            // More than 3 satellites shows the count in orange, and 10 or more in green; for
            // example 7 gives orange and 12 green. 3 or fewer hides the count and shows a grey
            // icon.
            if (satellitesCount > 3) {
                gpsSatNum.setText("SAT: " + satellitesCount);
                gpsSatNum.setVisibility(View.VISIBLE);
                gpsSatNum.setTextColor(getResources().getColor(R.color.gps_sat_orange));
                gpsSignalIcon.setImageResource(R.drawable.ic_gps_orange);
                if (satellitesCount >= 10){
                    gpsSatNum.setTextColor(getResources().getColor(R.color.gps_sat_green));
                    gpsSignalIcon.setImageResource(R.drawable.ic_gps_green);
                }

                // Distance to home needs both fixes in Global. Location.distanceBetween writes
                // metres into results[0], which is truncated here; for example 152.8 shows as 152
                // m.
                if (Global.homeCoordinates != null && Global.actCoordinates != null) {
                    LatLng homePos = Global.homeCoordinates;
                    LatLng actPos = Global.actCoordinates;

                    float[] results = new float[1];
                    Location.distanceBetween(homePos.latitude, homePos.longitude,
                            actPos.latitude, actPos.longitude, results);
                    Integer distanceInMeters = (int) results[0];

                    txtDistanceFromHome.setVisibility(View.VISIBLE);
                    txtDistanceFromHome.setText("DOM: " + distanceInMeters + " m.");
                } else {
                    txtDistanceFromHome.setVisibility(View.GONE);
                    txtDistanceFromHome.setText("");
                }

            }else{
                gpsSatNum.setVisibility(View.GONE);
                gpsSignalIcon.setImageResource(R.drawable.ic_gps_grey);
            }
        } else {
            gpsSatNum.setVisibility(View.GONE);
            gpsSignalIcon.setImageResource(R.drawable.ic_gps_grey);
        }

        // Heading text is shown as received, without parsing.
        String headingCompass = pongSections[3];
        if (headingCompass != null) {
            heading_compass_view.setText(headingCompass);
        }

        String stopGpsField = pongSections[4];
        if (stopGpsField != null) {
            // This field is a flag: exactly 1 shows the stop-GPS button and anything else,
            // including text that is not an integer, hides it.
            Integer btnStopGpsFlag = tryParse(stopGpsField);
            if(btnStopGpsFlag != null && btnStopGpsFlag == 1) {
                btnStopGps.setVisibility(View.VISIBLE);
            }else{
                btnStopGps.setVisibility(View.GONE);
            }
        }

        String parsedSonarDepth = pongSections[9];
        // "None" and "0" hide the depth widgets and reset the stored depth; other zero forms such
        // as "0.0" go on to the parsing branch.
        if (parsedSonarDepth == null || parsedSonarDepth.equals("None") || pongSections[9].equals("0")) {
            sonarDepth.setVisibility(View.INVISIBLE);
            chartDepth.setVisibility(View.INVISIBLE);
            sonarDepthTxt.setText("0.0m");
            actualSonarDepth = 0.0;
        } else {
            try {
                // A value that Float cannot parse throws here and skips both the display and the
                // chart update.
                Float sonarDepthFl = Float.valueOf(pongSections[9]);
                sonarDepth.setVisibility(View.VISIBLE);
                sonarDepthTxt.setText(sonarDepthFl+"m");

                if (chartDepth != null) {
                    // Without a GPS fix the chart point is recorded at 0, 0.
                    double latitude = 0;
                    double longitude = 0;
                    if (Global.actCoordinates != null) {
                        latitude = Global.actCoordinates.latitude;
                        longitude = Global.actCoordinates.longitude;
                    }
                    chartDepth.updateChartValue(sonarDepthFl, latitude, longitude);
                }

            } catch (Exception e) {
                System.out.println("Exception: " + e);
            }

            try {
                // Parsed separately, so a failure here leaves the previous depth in place.
                actualSonarDepth = Double.valueOf(pongSections[9]);
            } catch (Exception e) {
            }
        }

    }


    /**
     * Handles only lines containing the [CTRL_BATTERY] marker; substring(14) skips its 14
     * characters on the assumption that the marker starts the line, so "[CTRL_BATTERY]87" gives
     * 87. A value of -1 means the transmitter is not connected and shows a red label.
     */
    private void onUpdateTelemetryData(String telegram) {

        if(telegram.contains("[CTRL_BATTERY]")) {
            Integer ctrlBatteryLevel = tryParse(telegram.substring(14));
            if(ctrlBatteryLevel != null) {
                if (ctrlBatteryLevel == -1) {
                    transmitterBattery.setPower(1);
                    transmitterBattery.setPower(ctrlBatteryLevel);
                    transmitterBatteryPercent.setText("brak poł.");
                    transmitterBatteryPercent.setTextColor(getResources().getColor(R.color.color_light_red));
                } else {
                    transmitterBattery.setPower(ctrlBatteryLevel);
                    transmitterBatteryPercent.setText(ctrlBatteryLevel + "%");
                    transmitterBatteryPercent.setTextColor(getResources().getColor(R.color.color_white));
                }
            }
        }
    }

    // Resets the flap sliders after a flap was opened
    private Runnable mRunnableFlaps = new Runnable() {
        @Override
        public void run() {
            // The repost at the top is removed again at the end, so each scheduling resets the
            // sliders once, to their rest positions of 0, 100 and 0.
            mHandlerFlaps.postDelayed(mRunnableFlaps, 1000);
            seekBarFlap.setProgress(0);
            seekBarFlap1.setProgress(100);
            seekBarFlap2.setProgress(0);

            mHandlerFlaps.removeCallbacks(mRunnableFlaps);

        }
    };

    /**
     * Sends the light level as JSON on every progress change, whether it comes from touch or from
     * code, with no throttling.
     */
    SeekBar.OnSeekBarChangeListener seekBarLight1ChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            String data = "{\"light_value\": "+progress+"}";
            serialListener.writeBleTelemetry(data);

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

    };

    /**
     * The flap 1 slider rests at 100 and fires when dragged below 10. Until a drag is confirmed, a
     * jump of more than 30 from the start value, such as a tap at 40 from 100, snaps back, while a
     * smaller step such as 95 starts the drag.
     */
    SeekBar.OnSeekBarChangeListener seekBarFlap1ChangeListener = new SeekBar.OnSeekBarChangeListener() {
        private int mOriginProgress;
        private boolean mIsDrag;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Also catches the snap-back call, whose setProgress reports the original value again.
            if (mOriginProgress == progress) return;

            if (mIsDrag) {
                // The flap sound plays on every change inside the zone, but the vibration, the 1 s
                // reset and "flap_open": "1" are sent only while flap1Block is clear, so one pass
                // below 10 sends the command once.
                if (progress < 10) {

                    mpFlaps.seekTo(0);
                    mpFlaps.start();


                    mOriginProgress = 100;
                    if (!flap1Block) {
                        vibrator.vibrate(100);

                        if (mHandlerFlaps != null) {
                            mHandlerFlaps.removeCallbacks(mRunnableFlaps);
                        }
                        // The pending reset of the old handler is removed first, so only the
                        // latest trigger's reset runs, on the UI thread where the slider callbacks
                        // arrive.
                        mHandlerFlaps = new Handler();
                        mHandlerFlaps.postDelayed(mRunnableFlaps, 1000);

                        String data = "{\"flap_open\": \"1\"}";
                        serialListener.writeBleTelemetry(data);

                    }
                    flap1Block = true;
                } else {
                    // Leaving the zone re-arms the trigger for the next pass.
                    flap1Block = false;
                }
            } else {
                if (Math.abs(mOriginProgress - progress) > 30) {
                    seekBar.setProgress(mOriginProgress);
                } else {
                    mIsDrag = true;
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // The start value is the reference for the more-than-30 snap-back check.
            mOriginProgress = seekBar.getProgress();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // On release the thumb shows 0 if the flap fired and returns to 100 otherwise;
            // mRunnableFlaps later restores 100.
            mIsDrag = false;
            if (flap1Block){
                seekBar.setProgress(0);
            }else {
                seekBar.setProgress(100);
            }
        }

    };

    /**
     * Works like flap 1 but for flap 2: it rests at 0, fires above 90 and sends "flap_open": "2",
     * latched by flap2Block.
     */
    SeekBar.OnSeekBarChangeListener seekBarFlap2ChangeListener = new SeekBar.OnSeekBarChangeListener() {
        private int mOriginProgress;
        private boolean mIsDrag;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (mOriginProgress == progress) return;

            if (mIsDrag) {
                if (progress > 90) {


                    mpFlaps.seekTo(0);
                    mpFlaps.start();

                    mOriginProgress = 0;
                    if (!flap2Block) {

                        vibrator.vibrate(100);

                        if (mHandlerFlaps != null) {
                            mHandlerFlaps.removeCallbacks(mRunnableFlaps);
                        }
                        mHandlerFlaps = new Handler();
                        mHandlerFlaps.postDelayed(mRunnableFlaps, 1000);

                        String data = "{\"flap_open\": \"2\"}";
                        serialListener.writeBleTelemetry(data);

                    }

                    flap2Block = true;
                } else {
                    flap2Block = false;

                }
            } else {
                if (Math.abs(mOriginProgress - progress) > 30) {
                    seekBar.setProgress(mOriginProgress);
                } else {
                    mIsDrag = true;
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mOriginProgress = seekBar.getProgress();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The release rule is the inverse of flap 1: 100 if the flap fired, 0 otherwise.
            mIsDrag = false;
            if (flap2Block){
                seekBar.setProgress(100);
            }else {
                seekBar.setProgress(0);
            }
        }

    };

    /**
     * The single-flap slider used when flaps_num is 0 follows the same rules as flap 2, resting at
     * 0 and firing above 90, but sends "flap_open": "1". It shares the flap2Block latch, and
     * setSettingsValues never shows it together with the flap 2 slider.
     */
    SeekBar.OnSeekBarChangeListener seekBarFlapChangeListener = new SeekBar.OnSeekBarChangeListener() {
        private int mOriginProgress;
        private boolean mIsDrag;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (mOriginProgress == progress) return;

            if (mIsDrag) {
                if (progress > 90) {

                    mpFlaps.seekTo(0);
                    mpFlaps.start();

                    mOriginProgress = 0;
                    if (!flap2Block) {

                        vibrator.vibrate(100);

                        if (mHandlerFlaps != null) {
                            mHandlerFlaps.removeCallbacks(mRunnableFlaps);
                        }
                        mHandlerFlaps = new Handler();
                        mHandlerFlaps.postDelayed(mRunnableFlaps, 1000);

                        String data = "{\"flap_open\": \"1\"}";
                        serialListener.writeBleTelemetry(data);

                    }
                    flap2Block = true;
                } else {
                    flap2Block = false;

                }
            } else {
                if (Math.abs(mOriginProgress - progress) > 30) {
                    seekBar.setProgress(mOriginProgress);
                } else {
                    mIsDrag = true;
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mOriginProgress = seekBar.getProgress();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mIsDrag = false;
            if (flap2Block){
                seekBar.setProgress(100);
            }else {
                seekBar.setProgress(0);
            }
        }

    };

    /**
     * Maps levels 0 to 5 to signal icons; any other value leaves the current icon. It receives the
     * level from Global.getRssiLevel, or 0 when there is no pong.
     */
    public void SignalSetLevel(Integer signalLevel) {
        if (signalLevel == 0) {
            signalRssi.setImageResource(R.drawable.ic_signal_0);
        } else if (signalLevel == 1) {
            signalRssi.setImageResource(R.drawable.ic_signal_1);
        } else if (signalLevel == 2) {
            signalRssi.setImageResource(R.drawable.ic_signal_2);
        } else if (signalLevel == 3) {
            signalRssi.setImageResource(R.drawable.ic_signal_3);
        } else if (signalLevel == 4) {
            signalRssi.setImageResource(R.drawable.ic_signal_4);
        } else if (signalLevel == 5) {
            signalRssi.setImageResource(R.drawable.ic_signal_5);
        }
    }

}
