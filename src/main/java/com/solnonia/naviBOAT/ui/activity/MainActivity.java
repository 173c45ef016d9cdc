/*
 * Runs the app's main screen: it switches tab fragments, keeps a Bluetooth link to the transmitter
 * through a bound SerialService, and syncs locally stored waypoint groups with a web API. Incoming
 * frames reach onSerialRead, which checks a one-byte length prefix and hands the payload to
 * receive. receive matches text markers and fans the data out to view models, alerts, PIN handling
 * and PONG status parsing, which updates the static link states, the Global coordinates and the
 * shared plan items. Outgoing commands from fragments arrive through the listener methods and are
 * written to the service on its control or telemetry channel. Startup order matters: onCreate
 * builds views and view models, onStart binds the service, onServiceConnected attaches this
 * activity and makes the first connect, and a timer then retries connect every three seconds while
 * the transmitter state is False.
 */
package com.solnonia.naviBOAT.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.Observer;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ViewModelProvider;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.kongzue.tabbar.Tab;
import com.kongzue.tabbar.TabBarView;
import com.kongzue.tabbar.interfaces.OnTabChangeListener;
import com.solnonia.naviBOAT.MyApplication;
import com.solnonia.naviBOAT.R;
import com.solnonia.naviBOAT.bluetooth.SerialListener;
import com.solnonia.naviBOAT.bluetooth.SerialService;
import com.solnonia.naviBOAT.bluetooth.SerialSocket;
import com.solnonia.naviBOAT.database.AppDatabase;
import com.solnonia.naviBOAT.database.GroupDao;
import com.solnonia.naviBOAT.database.GroupRepository;
import com.solnonia.naviBOAT.database.WaypointDao;
import com.solnonia.naviBOAT.database.WaypointRepository;
import com.solnonia.naviBOAT.interfaces.Api;
import com.solnonia.naviBOAT.interfaces.BleControlListener;
import com.solnonia.naviBOAT.interfaces.ConnectionStatus;
import com.solnonia.naviBOAT.interfaces.ControlListener;
import com.solnonia.naviBOAT.interfaces.TabBarListener;
import com.solnonia.naviBOAT.model.FirmwareDevices;
import com.solnonia.naviBOAT.model.Group;
import com.solnonia.naviBOAT.model.JsonResponse;
import com.solnonia.naviBOAT.model.NaviPoints;
import com.solnonia.naviBOAT.model.PlaneItem;
import com.solnonia.naviBOAT.model.PlaneItem.TypePoint;
import com.solnonia.naviBOAT.model.Waypoint;
import com.solnonia.naviBOAT.ui.fragment.AdvancedFragment;
import com.solnonia.naviBOAT.ui.fragment.ControlFragment;
import com.solnonia.naviBOAT.ui.fragment.GroupsFragment;
import com.solnonia.naviBOAT.ui.fragment.MapsFragment;
import com.solnonia.naviBOAT.ui.fragment.PlanFragment;
import com.solnonia.naviBOAT.ui.fragment.SettingsFragment;
import com.solnonia.naviBOAT.utils.Constants;
import com.solnonia.naviBOAT.utils.DemoMode;
import com.solnonia.naviBOAT.utils.Global;
import com.solnonia.naviBOAT.utils.IonAlert;
import com.solnonia.naviBOAT.utils.RetrofitClient;
import com.solnonia.naviBOAT.viewmodel.CtrlViewModel;
import com.solnonia.naviBOAT.viewmodel.GroupViewModel;
import com.solnonia.naviBOAT.viewmodel.GroupViewModelFactory;
import com.solnonia.naviBOAT.viewmodel.PongViewModel;
import com.solnonia.naviBOAT.viewmodel.SettingsAdvancedViewModel;
import com.solnonia.naviBOAT.viewmodel.SettingsUserViewModel;
import com.solnonia.naviBOAT.viewmodel.TelemetryViewModel;
import com.solnonia.naviBOAT.viewmodel.WaypointViewModel;
import com.solnonia.naviBOAT.viewmodel.WaypointViewModelFactory;
import com.tapadoo.alerter.Alerter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves at once as the ServiceConnection handed to bindService in onStart, the SerialListener
 * attached to the service in onServiceConnected, and the lifecycle observer registered with
 * ProcessLifecycleOwner in onCreate, so its ON_START and ON_STOP handlers follow the whole app
 * rather than this activity alone.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, ServiceConnection, SerialListener, ControlListener, TabBarListener, LifecycleObserver, BleControlListener {

    private static final int FLEXIBLE = 1;
    /**
     * Request code given to startUpdateFlowForResult in checkForUpdate when a flexible in-app
     * update is offered.
     */
    private static final int REQUEST_APP_UPDATE = 11;

    /**
     * Silence watchdog created in onSerialConnect; after 8 s with no received frame it cancels
     * itself and is set to null, so the next successful connect builds a new one.
     */
    Timer timerCheckRecvTx;
    /**
     * One-shot timer from setTxConnectedToPending that drops a still-Pending transmitter state to
     * False; onSerialConnect cancels and clears it so a late task cannot undo a good connection.
     */
    Timer timerPending;

    private static final String TAG = "MainActivity";

    private TabBarView myTabbar;
    private Global global;

    /**
     * Raw task number from field 6 of the last PONG, used unchanged as a list index when an
     * [INFO][TASK] message looks up the point type; lastTaskNum keeps the last value above zero so
     * a reached message can tell whether the final plan item was hit.
     */
    private Integer actualTaskNum;
    private Integer lastTaskNum;
    private StringBuilder log;
    private Fragment pinFragment;
    private CtrlViewModel ctrlViewModel;

    /**
     * Assigned in initViews from the application's list, so the running and reached flags set here
     * change the same item objects that other screens read.
     */
    private ArrayList<PlaneItem> planeItemsList;
    /**
     * Fragments in tab order. Phones hold Control, Groups, Plan, Maps, Settings, Advanced; tablets
     * put Maps first and have no separate map entry, so the same index means a different screen on
     * each device class.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private PongViewModel pongViewModel;

    /**
     * Last attached fragment that implements ConnectionStatus; status pushes are skipped while it
     * is null. isSendStatusRxConnected makes the rxConnected status go out once per link and is
     * cleared when connect starts or a transmitter or receiver loss is pushed.
     */
    private ConnectionStatus connectionStatus;
    private Boolean isSendStatusRxConnected = false;

    /**
     * Process-wide link states shared with the timer threads and the demo thread. connect only
     * starts when txconnected is False, so Pending blocks the background retry until its timer
     * expires or the link comes up.
     */
    public static TxConnected txconnected = TxConnected.False;
    public static RxConnected rxconnected = RxConnected.False;

    public enum TxConnected {False, Pending, True}
    public enum RxConnected {False, True}

    private WaypointViewModel waypointViewModel;
    private SettingsUserViewModel settingsUserViewModel;
    private SettingsAdvancedViewModel settingsAdvancedViewModel;
    private GroupViewModel groupModel;
    private TelemetryViewModel telemetryViewModel;
    private String deviceAddress;

    private SerialService service;
    private Api apiService;
    private Api apiServiceUpdate;
    private FirmwareDevices firmwareDevices;
    private PlaneItem planeItem;
    private SharedPreferences pref;
    private SharedPreferences loginSettings;
    private SharedPreferences baseSettings;
    private String bleDevice;

    private boolean initialStart = true;

    /**
     * Handler driving mRunnable, the once-per-second repeat of the last joystick position while a
     * drag continues; joyLastX and joyLastY hold that position and also tell the tab listener
     * whether the stick is centred.
     */
    public Handler mHandler;
    public Integer joyLastX = 0;
    public Integer joyLastY = 0;

    private Integer showOnMapId;
    private String tokenLogin;

    /**
     * Set after !VERSION is sent on the second PONG and cleared when a PONG arrives while the
     * receiver was marked disconnected, so versions are asked for again after the receiver
     * returns.
     */
    private Boolean isVersionChecked = false;
    /**
     * Makes the auto_back !FS_STOP command go out at most once per activity instance.
     */
    private Boolean isFailSafeStatusSended = false;
    /**
     * Gate for the background reconnect timer; cleared by ctrlVal(1), a rejected PIN and the
     * firmware update prompt, and set again by onResume, foregrounding, ctrlVal(2) and an accepted
     * PIN.
     */
    public Boolean allowBleReconnect = true;
    /**
     * Limits firmware queries: checkFirmwareUpdate sets it as soon as the requests are queued and
     * onResume clears it, so each resume allows one check per ver_devices reply.
     */
    private Boolean isFirmwareChecked = false;
    private MapsFragment mapsFragment;
    /**
     * Tablet map fragment created in onConfigurationChanged; once set, setTabSelection(0) shows it
     * instead of the list entry and hideAllFragment hides it too.
     */
    private Fragment lastMapsFragment;
    private Boolean appLaunched = false;
    private Boolean appInBackground = false;
    private String username = "none";
    public Integer signalLevel;
    /**
     * Set by the first PONG fix with at least eight satellites and never cleared, so the
     * home-distance logic runs once per activity instance.
     */
    private Boolean gpsFirstGoodFix = false;
    /**
     * Autopilot flag from PONG field 4; while true, sendBleCtrl shows the take-control dialog
     * instead of writing joystick data.
     */
    private Boolean apRunning = false;

    private MediaPlayer mpReached;
    private MediaPlayer mpDelay;
    private MediaPlayer mpCalibration;
    private MediaPlayer mpFlaps;

    private Boolean apTakingControlDialogOpened = false;
    private DemoMode demoMode;
    private Boolean demoModeEnabled = false;

    /**
     * Stored PIN, reloaded by sendPin before each send. sendPinConfirmed ends the PIN resend loop
     * started in onSerialConnect, and pinRequestNum counts rejections so the wrong-PIN toast is
     * skipped on the first one.
     */
    private String pinCode;
    private Boolean sendPinConfirmed = false;
    private Integer pinRequestNum = 0;
    /**
     * Maps a local group id to the server post id seen on import or returned by create, so
     * sendNaviPoints edits known collections rather than creating them again.
     */
    Hashtable<Integer, Integer> groupsPostId = new Hashtable<Integer, Integer>();
    /**
     * Progress HUD shown only when syncNaviPoints runs with showNotice true; every dismiss call is
     * guarded by the same flag.
     */
    KProgressHUD hudSync;

    /**
     * Set once an import response has been processed; syncNow then exports instead of importing
     * again.
     */
    private Boolean navipointsImported = false;
    /**
     * Sensitivity update state: while the processing flag is set, the head frame's count and the
     * following file chunks are collected into sensUpdateFileDataContent; the success flag
     * swallows the next generic [INFO] reply after the config is saved.
     */
    private Boolean isSensitivityUpdateProcessing = false;
    private Boolean isSensitivityUpdateSuccess = false;
    private Integer sensUpdateFilePartsNum;
    private String sensUpdateFileDataContent = "";
    /**
     * PONG count since start; the version request waits for the second one.
     */
    private Integer pingReceivedCnt = 0;
    /**
     * Joystick lock state: isJoyLocked is the requested lock, isJoyLockedConfirmRecv becomes true
     * on an [INFO][LOCK] reply, and the send counter drives a warning after five unconfirmed lock
     * requests while the receiver is up.
     */
    private Boolean isJoyLocked = false;
    private Boolean isJoyLockedConfirmRecv = false;
    private Integer isJoyLockedConfirmSendNum = 0;
    /**
     * Time of the last joystick write, used to throttle unchanged positions to one repeat per
     * second.
     */
    private long timeLastSendCtrlRetry = 0;

    /**
     * Reconnect dialog kept so onSerialConnect can dismiss it when the link returns.
     */
    private IonAlert dialogBleReconnect;

    /**
     * Sets up the screen in a fixed order: initViews must run first because it creates
     * waypointViewModel and groupModel, which the home waypoint observer and the sync calls below
     * use. It then reads demo, device and login state from shared preferences, starts the
     * reconnect timer, validates a passed token, registers the update listener and loads the
     * stored PIN.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Get App in background or foreground status
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        setContentView(R.layout.activity_main);
        global = new Global(context);
        loginSettings = getApplicationContext().getSharedPreferences("LOGIN", MODE_PRIVATE);

        initViews();

        // Seeded with the start time so the silence check compares against a real value before any
        // frame has arrived.
        timestampLastReceivedFromTx = System.currentTimeMillis();
        pongViewModel = new ViewModelProvider(this).get(PongViewModel.class);
        telemetryViewModel = new ViewModelProvider(this).get(TelemetryViewModel.class);

        settingsUserViewModel = new ViewModelProvider(this).get(SettingsUserViewModel.class);
        settingsAdvancedViewModel = new ViewModelProvider(this).get(SettingsAdvancedViewModel.class);
        ctrlViewModel = new ViewModelProvider(this).get(CtrlViewModel.class);

        baseSettings = getApplicationContext().getSharedPreferences("BaseSettings", MODE_PRIVATE);
        demoModeEnabled = baseSettings.getBoolean("demo_mode", false);

        // In demo mode a DemoMode source is built, with fixed start coordinates only for two
        // specific demo logins and null otherwise, and its feeder thread is started with a 1.0 s
        // period.
        if (demoModeEnabled) {
            demoModeEnabled = true;
            String emailLogin = loginSettings.getString("email_login", "");
            LatLng demoCoordinates = null;
            if (emailLogin.equals("demo1@mail.example") || emailLogin.equals("demo2@mail.example")) {
                demoCoordinates = new LatLng(45.3616107, 11.0229017);
            }

            demoMode = new DemoMode(demoCoordinates);
            demoModeSrv(1d);
        }

        pref = getApplicationContext().getSharedPreferences("BLEPreferences", MODE_PRIVATE);
        bleDevice = pref.getString("device", "");

        Boolean arenaSync = loginSettings.getBoolean("arena_mode", false);

        //Device exists or demo mode - enable BLE connect
        if (!bleDevice.equals("") || demoModeEnabled || arenaSync) {
            deviceAddress = bleDevice;

            System.out.println(deviceAddress);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkAndRequestPermissions();
                System.out.println("Check permissions...");
            }
        }

        //BLE background check and reconnect
        Timer bleConnectionTimeout = new Timer();
        bleConnectionTimeout.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (!allowBleReconnect) {
                    return;
                }
                if (txconnected == TxConnected.False) {
                    System.out.println("Trying to reconnect BLE");
                    String getDevice = getApplicationContext().getSharedPreferences("BLEPreferences", MODE_PRIVATE).getString("device", "");
                    if (!getDevice.equals("")) {
                        deviceAddress = getDevice;
                        connect();
                    }
                }
            }
        }, 10000, 3000);

        mpReached = MediaPlayer.create(context, R.raw.beep_finish);
        mpDelay = MediaPlayer.create(context, R.raw.beep_delay);

        // The client uses the main API URL; syncNaviPoints only falls back to the updates URL when
        // this field is still null.
        if (apiService == null) {
            this.apiService = new RetrofitClient(Global.apiUrl).getService();
        }

        // A TOKEN_LOGIN extra triggers validation, whose status 200 answer starts an import; a
        // login_success extra instead reads token_login and imports straight away without a
        // progress HUD.
        tokenLogin = getIntent().getStringExtra("TOKEN_LOGIN");

        if (tokenLogin != null) {
            checkTokenValidate(tokenLogin);
        } else {
            cleanNaviPoints();
        }

        Boolean successLogin = getIntent().getBooleanExtra("login_success", false);

        if (successLogin) {
            tokenLogin = getIntent().getStringExtra("token_login");
            syncNaviPoints(false, false);
        }

        // Keeps Global.homeCoordinates in step with the stored home waypoint, or null when there
        // is none; PONG handling reads it on the first good GPS fix.
        final Observer<Waypoint> waypointObserver = waypoint -> {
            if (waypoint != null) {
                Global.homeCoordinates = new LatLng(waypoint.getLatitude(), waypoint.getLongitude());
            } else {
                Global.homeCoordinates = null;
            }
        };
        waypointViewModel.getHomeWaypoint().observe(this, waypointObserver);

        mpCalibration = MediaPlayer.create(context, R.raw.beep_calib);

        // The install listener is registered before the first check so a download that finishes
        // during the session is completed; onStop and backgrounding unregister it and
        // foregrounding registers it again.
        appUpdateManager = AppUpdateManagerFactory.create(context);
        appUpdateManager.registerListener(installStateUpdatedListener);
        checkForUpdate();

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("preferences", MODE_PRIVATE);
        pinCode = prefs.getString("PIN_CODE", "");

        //Initialize google MAPS
        MapsInitializer.initialize(this);
    }

    /**
     * Location Permission
     */
    public boolean checkAndRequestPermissions() {
        // Collects the permissions still missing and asks for all of them in one request with code
        // 0, returning true only when nothing was asked. On Android 12 and above the two Bluetooth
        // permissions are added without checking their grant state, so there the request is always
        // made and false is returned.
        int permissionFineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionCoarseLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        int permissionForegroundService = ContextCompat.checkSelfPermission(this, Manifest.permission.FOREGROUND_SERVICE);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listPermissionsNeeded.add(Manifest.permission.BLUETOOTH_CONNECT);
            listPermissionsNeeded.add(Manifest.permission.BLUETOOTH_SCAN);
        }
        if (permissionFineLocation != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (permissionCoarseLocation != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (permissionForegroundService != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.FOREGROUND_SERVICE);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new
                    String[listPermissionsNeeded.size()]), 0);
            return false;
        }
        return true;
    }

    /*
     *  demoModeSrv - extract demo data and inject to process receive BLE data
     */
    private void demoModeSrv(Double timeRepeat) {
        // Feeds canned demo traffic into receive as if it came from the link: after a 3 s start
        // delay the thread loops without end, passing the demo PONG and then each queued telemetry
        // reply, and sleeps timeRepeat seconds per round, so 1.0 gives 1000 ms. An exception in a
        // round is printed and the loop goes on; receive therefore runs on this thread for demo
        // data.
        Thread.UncaughtExceptionHandler exceptionHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread th, Throwable ex) {
                System.out.println("Uncaught exception: " + ex);
            }
        };

        Thread demoThread = new Thread(new Runnable() {
            public void run() {
                long timeRepeatMill = (long) (timeRepeat * 1000);

                try {
                    Thread.sleep(3000);
                } catch (Exception e) {
                }

                while (true) {
                    try {
                        byte[] pongMsgBytes = demoMode.pongResponse.getBytes();
                        receive(pongMsgBytes);

                        // Each queued reply is removed as it is replayed, so it is delivered once.
                        for (Object teleMsg : demoMode.queueTeleMsg) {
                            demoMode.queueTeleMsg.remove(teleMsg);
                            byte[] teleMsgBytes = teleMsg.toString().getBytes();
                            receive(teleMsgBytes);
                        }
                        Thread.sleep(timeRepeatMill);
                    } catch (Exception e) {
                        System.out.println("Exception: " + e);
                    }
                }
            }
        });

        if (demoThread.getState() == Thread.State.NEW) {
            demoThread.setUncaughtExceptionHandler(exceptionHandler);
            demoThread.start();
        }
    }

    /**
     * Each fragment implementing ConnectionStatus replaces the previous one, so link status goes
     * only to the most recently attached such fragment.
     */
    @Override
    public void onAttachFragment(@NonNull Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof ConnectionStatus) {
            connectionStatus = (ConnectionStatus) fragment;
        }
    }

    /**
     * The appInBackground guard drops repeated ON_STOP events. Going to the background syncs
     * waypoints through syncNow, sets initialStart so the next foregrounding reconnects, stops
     * listening for update installs and abandons any sensitivity file collection in progress.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onAppBackgrounded() {
        if (appInBackground) {
            return;
        }
        appInBackground = true;
        Log.e("AppLog", "App in background");
        syncNow();
        System.out.println("SYNCED");
        initialStart = true;
        appUpdateManager.unregisterListener(installStateUpdatedListener);
        isSensitivityUpdateProcessing = false;
    }

    /**
     * Runs only after onAppBackgrounded has set appInBackground, so the first ON_START at launch
     * is ignored. On return it re-allows reconnecting, connects on the UI thread if the service is
     * bound, and, when initViews got past its arena-mode return, revalidates the token and checks
     * for an app update again.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onAppForegrounded() {
        if (!appInBackground) {
            return;
        }
        Log.e("AppLog", "App in foreground");
        appInBackground = false;
        allowBleReconnect = true;
        if ((initialStart && service != null)) {
            initialStart = false;
            runOnUiThread(this::connect);
        }

        if (appLaunched) {
            if (tokenLogin != null) {
                checkTokenValidate(tokenLogin);
            }
            appUpdateManager.registerListener(installStateUpdatedListener);
            checkForUpdate();
        }
    }

    //In app - disable/enable BLE auto reconnect
    @Override
    public void ctrlVal(Integer val) {
        // Value 1 stops the background reconnect timer from connecting and value 2 lets it resume;
        // other values change nothing.
        if (val == 1) {
            allowBleReconnect = false;
            System.out.println("Disallow Ble Reconnecting...");
        }

        if (val == 2) {
            allowBleReconnect = true;
            System.out.println("Disallow Ble Reconnecting...");
        }
    }

    //After change config conf - make reload Fragment when is Tablet type
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Only tablets rebuild. The layout is inflated again, a new MapsFragment with
        // SPLIT_MODE_VAL 1 replaces the main container content and is remembered in
        // lastMapsFragment, and the tab bar is rebuilt because the new layout holds a new tabbar
        // view.
        super.onConfigurationChanged(newConfig);
        if (global.isTablet()) {
            setContentView(R.layout.activity_main);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            hideAllFragment(transaction);
            Bundle data = new Bundle();//Use bundle to pass data
            data.putInt("SPLIT_MODE_VAL", 1);//put string, int, etc in bundle with a key value
            mapsFragment = new MapsFragment();
            mapsFragment.setArguments(data);
            transaction.replace(R.id.layout_main, mapsFragment);
            transaction.commit();
            lastMapsFragment = mapsFragment;
            createTabBars();
        }
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Allows reconnecting, lets the next ver_devices reply check firmware again, and keeps the
     * screen on while the activity is visible.
     */
    @Override
    protected void onResume() {
        super.onResume();
        allowBleReconnect = true;
        isFirmwareChecked = false;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * With an empty back stack, back asks before leaving; confirming disconnects the link and
     * moves the task to the background instead of finishing the activity.
     */
    @Override
    public void onBackPressed() {
        int count = getSupportFragmentManager().getBackStackEntryCount();

        //Back to app pressed
        if (count <= 0) {
            new IonAlert(this, IonAlert.WARNING_TYPE)
                    .setTitleText(getString(R.string.general_config_exit_app))
                    .setContentText(getString(R.string.general_exit_app_question))
                    .setConfirmText(getString(R.string.general_yes))
                    .setCancelText(getString(R.string.general_no))
                    .setConfirmClickListener(new IonAlert.ClickListener() {
                        @Override
                        public void onClick(IonAlert sDialog) {
                            disconnect();
                            sDialog.dismiss();
                            moveTaskToBack(true);
                        }
                    }).show();
        } else {
            super.onBackPressed();
        }
    }

    /*
     *  BLE section START
     */

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Attaches this activity as the service's listener; only on the first bind after start or
        // after backgrounding does it start a connect, posted to the UI thread.
        service = ((SerialService.SerialBinder) binder).getService();
        service.attach(this);
        if (initialStart) {
            initialStart = false;
            runOnUiThread(this::connect);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // With the reference cleared, later send calls throw, and the send methods route that to
        // onSerialIoError.
        service = null;
    }

    /**
     * Stops receiving install-state updates while the activity is not visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        appUpdateManager.unregisterListener(installStateUpdatedListener);

    }

    /**
     * Marks the transmitter connected and cancels the pending timer so it cannot downgrade the new
     * link. It then arms the silence watchdog, starts the PIN resend loop when a PIN is stored,
     * and tells the status fragment, closing any reconnect dialog.
     */
    @Override
    public void onSerialConnect() {
        status("connected");
        txconnected = TxConnected.True;

        if(timerPending!=null) {
            timerPending.cancel();
            timerPending.purge();
            timerPending = null;
        }

        if(timerCheckRecvTx == null) {
            timerCheckRecvTx = new Timer();
        }

        if(timerCheckRecvTx!=null) {
            // Runs first after 1 s, then every 5 s. If the last frame came at the moment of
            // connecting, the checks at 1 s and 6 s pass and the one at 11 s finds a gap above
            // 8000 ms, sets the state to Pending for 5 s, reports the loss and stops this timer.
            timerCheckRecvTx.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (System.currentTimeMillis() - timestampLastReceivedFromTx > 8000) {
                        System.out.println("NO SIGNAL RECV TX");
                        setTxConnectedToPending(5000);
                        noSignalTxDetect();
                        timerCheckRecvTx.cancel();
                        timerCheckRecvTx.purge();
                        timerCheckRecvTx = null;
                    }
                }
            }, 1000, 5000);
        }

        // The loop runs on its own thread and sends the PIN every 2 s until receive sees a
        // [PIN_CODE] TRUE or FALSE reply.
        if (!pinCode.isEmpty()) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (sendPinConfirmed != true) {
                        try {
                            Thread.sleep(2000);
                            sendPin(false);
                            Log.d(TAG, "Sending PIN_CODE in progress...");
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            thread.start();
        }

        if (connectionStatus != null) {
            connectionStatus.onStatusChange(ConnectionStatus.Status.txConnected);

            if(dialogBleReconnect!=null) {
                dialogBleReconnect.dismiss();
            }
        }
    }

    @Override
    public void onSerialConnectError(Exception e) {
        // A failed connect goes through disconnect, which resets the state to False so the
        // reconnect timer can try again.
        status("connection failed: " + e.getMessage());
        disconnect();
    }

    @Override
    public void onSerialRead(byte[] data) {
        // Frames carry their payload length in the first byte, so {3, 'a', 'b', 'c'} passes and
        // receive gets "abc", while a frame whose prefix does not match is dropped without notice.
        // Since the prefix is a signed byte, only payloads up to 127 bytes can match. Exceptions
        // thrown by receive for this frame are caught and printed here.
        try {
            if (data.length == 0) {
                return;
            }
            if (data[0] == data.length - 1) {
                receive(Arrays.copyOfRange(data, 1, data.length));
            }
        } catch (Exception e) {
            System.out.println("OnSerialRead problem: " + e);
        }
    }

    @Override
    public void onSerialIoError(Exception e) {
        // Lost links and failed writes both end in disconnect; in demo mode disconnect returns at
        // once and the state is left as it was.
        status("connection lost: " + e.getMessage());
        disconnect();
    }

    @Override
    public void onWriteFailed(Exception e) {
        Log.d(TAG, "BLE write failed !!!");
    }

    @Override
    public void onDisconnect() {
        Log.e("BLE", "Disconnected!");
        // Closes the service side of the link without touching txconnected.
        service.disconnect();
    }

    /**
     * Sends the position as "x,y", so -20 and 55 become "-20,55". A changed position is written at
     * once; the same position is written again only when more than 1000 ms have passed since the
     * last write, which the one-second repeat in mRunnable relies on. The last position is stored
     * in both cases.
     */
    @Override
    public void onJoystickChange(Integer leftRight, Integer forwardBackward) {
        if (Objects.equals(joyLastX, leftRight) && Objects.equals(joyLastY, forwardBackward)) {
            if (System.currentTimeMillis() - timeLastSendCtrlRetry > 1000) {
                sendBleCtrl(leftRight + "," + forwardBackward);
                timeLastSendCtrlRetry = System.currentTimeMillis();
            }
        } else {
            sendBleCtrl(leftRight + "," + forwardBackward);
            timeLastSendCtrlRetry = System.currentTimeMillis();
        }
        joyLastX = leftRight;
        joyLastY = forwardBackward;
    }

    /**
     * Outside demo mode every message is written as type 1 telemetry, and "!DFU_TX" is written a
     * second time as type 2. In demo mode the message goes to the demo source, and also to the
     * link when a real receiver is reporting.
     */
    @Override
    public void writeBleTelemetry(String msg) {
        if (demoModeEnabled != true) {
            sendBleTele(msg);
            if (msg.equals("!DFU_TX")) {
                sendBleDfuTxRequest(msg);
            }
        } else {
            if (demoMode != null) {
                demoMode.teleMsg(msg);
            }

            if (rxconnected == RxConnected.True) {
                sendBleTele(msg);
            }
        }
    }

    /**
     * When locked, starts the lock confirm loop 700 ms later on a new handler; when unlocked,
     * resets the confirm flag and counter so a later lock starts counting from zero.
     */
    private void sendInfoLocked() {
        if (isJoyLocked) {
            mHandlerJoyLockConfirm = new Handler();
            mHandlerJoyLockConfirm.postDelayed(mRunnableLockConfirm, 700);
        } else {
            isJoyLockedConfirmRecv = false;
            isJoyLockedConfirmSendNum = 0;
        }
    }

    /**
     * Called while a drag continues or ends. On continue it records the lock state and restarts
     * the one-second repeat, removing any earlier callback first so only one repeat loop runs. On
     * end it clears all lock state and stops the repeat.
     */
    @Override
    public void onJoystickContinue(Boolean isContinue, Boolean isLocked) {
        if (isContinue) {
            if (isLocked) {
                isJoyLocked = true;
                sendInfoLocked();
            } else {
                isJoyLocked = false;
                isJoyLockedConfirmRecv = false;
                isJoyLockedConfirmSendNum = 0;
            }
            if (mHandler != null) {
                mHandler.removeCallbacks(mRunnable);
            }
            mHandler = new Handler();
            mHandler.postDelayed(mRunnable, 1000);
        } else {
            isJoyLocked = false;
            isJoyLockedConfirmRecv = false;
            isJoyLockedConfirmSendNum = 0;
            if (mHandler != null) {
                mHandler.removeCallbacks(mRunnable);
            }
        }
    }

    /**
     * Handler for the lock confirm loop; sendInfoLocked replaces it on each lock request.
     */
    public Handler mHandlerJoyLockConfirm;
    /**
     * Repeats !JOY_LOCK every 1.5 s until [INFO][LOCK] arrives or the lock is released. Sends only
     * count while the receiver is connected, and the warning appears exactly at the fifth counted
     * send outside demo mode: with the receiver up throughout, sends at 0.7, 2.2, 3.7, 5.2 and 6.7
     * s put it at 6.7 s.
     */
    private Runnable mRunnableLockConfirm = new Runnable() {
        @Override
        public void run() {
            if (isJoyLocked && !isJoyLockedConfirmRecv) {
                sendBleTele("!JOY_LOCK");
                mHandlerJoyLockConfirm.postDelayed(mRunnableLockConfirm, 1500);
                if (rxconnected == RxConnected.True) {
                    isJoyLockedConfirmSendNum += 1;
                    if (isJoyLockedConfirmSendNum == 5 && demoModeEnabled != true) {
                        global.showAlertWarn("naviLOCK", getString(R.string.navilock_problem_locked));
                    }
                }
            } else {
                if (mHandlerJoyLockConfirm != null) {
                    mHandlerJoyLockConfirm.removeCallbacks(mRunnableLockConfirm);
                }
            }
        }
    };

    /**
     * Feeds the last position back through onJoystickChange every second, whose throttle decides
     * whether the repeat is actually written, then reschedules itself until removed.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            onJoystickChange(joyLastX, joyLastY);
            mHandler.postDelayed(mRunnable, 1000);
        }
    };

    /*
     *  BLE section END
     */

    @Override
    public void onChangeTab(Integer pos) {
        // Shows the fragment for pos and moves the tab highlight to match.
        setTabSelection(pos);
        myTabbar.setNormalFocusIndex(pos);
    }

    /**
     * Does nothing while connected. Otherwise shows the reconnect dialog on the UI thread and
     * keeps it in dialogBleReconnect so onSerialConnect can close it; its button calls connect
     * directly, which is ignored while the state is Pending.
     */
    private void alertBleReconnect() {
        if (txconnected == TxConnected.True) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialogBleReconnect = new IonAlert(context, IonAlert.WARNING_TYPE);
                dialogBleReconnect.setTitleText(getString(R.string.general_connection_title));
                dialogBleReconnect.setContentText("Połączenie Bluetooth zostało utracone. Upewnij się że jesteś w pobliżu nadajnika naviBOAT oraz że jest włączony.");
                dialogBleReconnect.setConfirmText("Połącz ponownie");
                dialogBleReconnect.setConfirmClickListener(new IonAlert.ClickListener() {
                    @Override
                    public void onClick(IonAlert alertDialog) {
                        connect();
                        alertDialog.dismiss();
                    }
                });
                dialogBleReconnect.show();
            }
        });
    }

    /**
     * Created in onCreate; used for the flexible update check and for registering the install
     * listener.
     */
    private AppUpdateManager appUpdateManager;

    /**
     * Starts the flexible update flow only when an update is available and that type is allowed;
     * otherwise the result is dropped.
     */
    private void checkForUpdate() {
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener((AppUpdateInfo appUpdateInfo) -> {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                try {
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, MainActivity.this, REQUEST_APP_UPDATE);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A downloaded update is installed at once through completeUpdate. Once installed, the
     * listener removes itself and offers a restart that relaunches the process; other states are
     * only logged.
     */
    InstallStateUpdatedListener installStateUpdatedListener = new
            InstallStateUpdatedListener() {
                @Override
                public void onStateUpdate(InstallState state) {
                    if (state.installStatus() == InstallStatus.DOWNLOADED) {
                        appUpdateManager.completeUpdate();
                    } else if (state.installStatus() == InstallStatus.INSTALLED) {
                        if (appUpdateManager != null) {
                            appUpdateManager.unregisterListener(installStateUpdatedListener);
                        }

                        new IonAlert(MainActivity.this, IonAlert.WARNING_TYPE)
                                .setTitleText(getString(R.string.general_update_title))
                                .setContentText(getString(R.string.general_update_success_text))
                                .setConfirmText(getString(R.string.general_restart_now))
                                .setConfirmClickListener(new IonAlert.ClickListener() {
                                    @Override
                                    public void onClick(IonAlert sDialog) {
                                        ProcessPhoenix.triggerRebirth(getApplicationContext());
                                    }
                                }).show();
                    } else {
                        Log.i("MainActivity", "InstallStateUpdatedListener: state: " + state.installStatus());
                    }
                }
            };

    /**
     * Imports the server's waypoint collections into the local database, returning early in arena
     * mode or when the syncNaviPoints setting is 1. Each collection becomes a group and each point
     * feature a waypoint; sendPoints then pushes local groups back, and showNotice controls the
     * progress HUD with its error alerts and whether existing waypoints are left untouched.
     */
    public void syncNaviPoints(Boolean sendPoints, Boolean showNotice) {
        Boolean isArenaMode = loginSettings.getBoolean("arena_mode", false);

        if (isArenaMode) {
            System.out.println("ARENA_MODE DETECTED!");
            return;
        }
        int extractNaviPointsDone = baseSettings.getInt("syncNaviPoints", 0);

        if (extractNaviPointsDone == 1) {
            return;
        }

        if (showNotice) {
            hudSync = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel(getString(R.string.general_sync_in_progress))
                    .setCancellable(true)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
        }

        if (apiService == null) {
            this.apiService = new RetrofitClient(Global.apiUpdatesUrl).getService();
        }

        apiService.listNavipoints("Bearer " + tokenLogin).enqueue(new Callback<List<NaviPoints>>() {
            @Override
            public void onResponse(Call<List<NaviPoints>> call, Response<List<NaviPoints>> response) {
                if (response.isSuccessful()) {
                    System.out.println("============= SYNC IMPORT ==============");
                    for (NaviPoints naviPoints : response.body()) {
                        try {
                            // A collection id that is the literal text null or not a number maps
                            // to group 0, so "17" gives 17 and "abc" gives 0; the post id is
                            // recorded for the export either way.
                            String rawCollectionId = naviPoints.getCollectionId();
                            Integer collectionId;

                            if (rawCollectionId.equals("null")) {
                                collectionId = 0;
                            } else {
                                try {
                                    collectionId = Integer.parseInt(rawCollectionId);
                                } catch (NumberFormatException e) {
                                    collectionId = 0;
                                }
                            }
                            groupsPostId.put(collectionId, naviPoints.getPostId());

                            String rawCollectionName = naviPoints.getCollectionName();
                            String collectionName;

                            if (rawCollectionName.equals("null")) {
                                collectionName = "Bez nazwy ( import z navipoints )";
                            } else {
                                collectionName = rawCollectionName;
                            }

                            Group group = new Group(collectionName);
                            group.setId(collectionId);

                            // A trashed collection deletes the local group and moves its waypoints
                            // into group 0 instead of importing its features.
                            if (naviPoints.getStatus().equals("trash")) {
                                System.out.println("clean group id:" + collectionId);
                                AppDatabase.getInstance(context).groupDao().cleanGroupById(collectionId);
                                AppDatabase.getInstance(context).waypointDao().changeWaypointsGroup(collectionId, 0L);
                            } else {
                                // Group activity follows the local trashed flag, so a group
                                // trashed on this device stays inactive after import. Group 0 is
                                // not inserted here, as initViews creates it.
                                if (AppDatabase.getInstance(context).groupDao().isGroupTrashed(collectionId)) {
                                    group.setActive(0);
                                } else {
                                    group.setActive(1);
                                }
                                if (collectionId != 0) {
                                    groupModel.insert(group);
                                }
                                Log.e("group id ", "" + collectionId);
                                // Only the features array of the stored GeoJSON is read; each
                                // feature is re-parsed with Jackson, which here tolerates a
                                // trailing comma.
                                String geoJsonData = new JSONObject(naviPoints.getGeoJson()).get("features").toString();
                                JSONArray jsonArray = new JSONArray(geoJsonData);

                                ObjectMapper objectMapper = new ObjectMapper();
                                objectMapper.configure(JsonParser.Feature.ALLOW_TRAILING_COMMA, true);

                                for (int mx = 0; mx < jsonArray.length(); mx++) {
                                    JSONObject jsonobject = jsonArray.getJSONObject(mx);
                                    Log.e("feature ", "" + jsonobject.toString());
                                    JsonNode jsonNode = objectMapper.readTree(jsonobject.toString());
                                    Integer featureId = jsonNode.get("id").intValue();
                                    String name;
                                    try {
                                        name = jsonNode.get("properties").get("name").toString().replace("\"", "");
                                    } catch (Exception e) {
                                        name = "Bez nazwy ( import z navipoints ) id:" + featureId;
                                    }

                                    // After the flip below, isTrashed holds the active state: a
                                    // feature with trashed false, or with no readable trashed
                                    // value, gives true.
                                    Boolean isTrashed = false;
                                    try {
                                        isTrashed = jsonNode.get("properties").get("trashed").asBoolean();
                                    } catch (Exception e) {
                                    }

                                    if (isTrashed) {
                                        isTrashed = false;
                                    } else {
                                        isTrashed = true;
                                    }

                                    // GeoJSON lists coordinates as longitude then latitude, hence
                                    // index 1 for latitude and index 0 for longitude below.
                                    ArrayNode arrayNode = (ArrayNode) jsonNode.get("geometry").get("coordinates");
                                    String date = jsonNode.get("properties").get("createdAt").toString().replace("\"", "");
                                    Integer iconId;

                                    try {
                                        iconId = jsonNode.get("properties").get("iconId").intValue();
                                    } catch (Exception e) {
                                        iconId = null;
                                    }

                                    String details;
                                    try {
                                        details = jsonNode.get("properties").get("notice").toString().replace("\"", "");
                                    } catch (Exception e) {
                                        details = null;
                                    }

                                    // createdAt must match yyyy-MM-dd HH:mm:ss; a parse failure
                                    // throws to the catch around the whole collection, so the
                                    // remaining features of that collection are skipped.
                                    Date dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(date);

                                    // Only two-value point coordinates become waypoints, and a
                                    // feature id of 1 is skipped.
                                    if (arrayNode.size() == 2 && featureId != 1) {
                                        Waypoint waypoint = new Waypoint(name);
                                        waypoint.setId(featureId);
                                        waypoint.setGroupId(collectionId);
                                        waypoint.setLatitude(arrayNode.get(1).asDouble());
                                        waypoint.setLongitude(arrayNode.get(0).asDouble());
                                        waypoint.setAddDate(dt);

                                        // When the server sends no icon or notice, the value
                                        // already stored for that waypoint is kept, if the
                                        // waypoint exists.
                                        if(iconId!=null) {
                                            waypoint.setIconId(iconId);
                                        } else {
                                            Boolean isWaypointExist = AppDatabase.getInstance(context).waypointDao().isWaypointExists(featureId);
                                            if(isWaypointExist) {
                                                waypoint.setIconId(AppDatabase.getInstance(context).waypointDao().getIconIdFromWaypoint(featureId));
                                            }
                                        }

                                        if(details!=null && !details.isEmpty()) {
                                            waypoint.setDetails(details);
                                        } else {
                                            Boolean isWaypointExist = AppDatabase.getInstance(context).waypointDao().isWaypointExists(featureId);
                                            if(isWaypointExist) {
                                                waypoint.setDetails(AppDatabase.getInstance(context).waypointDao().getWaypointDetail(featureId));
                                            }
                                        }

                                        // A waypoint trashed on this device stays inactive
                                        // whatever the server says.
                                        Boolean isTrashedOnApp = AppDatabase.getInstance(context).waypointDao().isWaypointTrashed(featureId);
                                        if(isTrashedOnApp) {
                                            waypoint.setActive(false);
                                        } else {
                                            waypoint.setActive(isTrashed);
                                        }

                                        // With showNotice only waypoints not yet stored are
                                        // inserted; otherwise every parsed waypoint is passed to
                                        // insert.
                                        if(showNotice) {
                                            Boolean isWaypointExists = AppDatabase.getInstance(context).waypointDao().isWaypointExists(featureId);
                                            if(isWaypointExists==false) {
                                                waypointViewModel.insert(waypoint);
                                            }
                                        } else {
                                            waypointViewModel.insert(waypoint);
                                        }
                                        setResult(Activity.RESULT_OK);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // A failure in one collection is logged and the loop moves on to the
                            // next.
                            Log.e("Error ", "" + e);
                        }
                    }
                    // Export runs only after the import has been applied, so the post ids gathered
                    // above are available to it.
                    navipointsImported = true;
                    if (sendPoints) {
                        sendNaviPoints(groupsPostId);
                    }
                    if (showNotice) {
                        hudSync.dismiss();
                    }
                } else {
                    if (showNotice) {
                        hudSync.dismiss();
                        // HTTP 403 asks the user to log in; other failures show a generic sync
                        // error.
                        if (response.code() == 403) {
                            global.showAlertWarn(getString(R.string.general_synchronisation), getString(R.string.general_sync_must_login));
                        } else {
                            global.showAlertWarn(getString(R.string.general_synchronisation), getString(R.string.general_sync_error));
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                Log.d("Error", "Error: " + t);
                if (showNotice) {
                    hudSync.dismiss();
                    global.showAlertWarn(getString(R.string.general_synchronisation), getString(R.string.general_sync_error));
                }
            }
        });
    }

    /**
     * Exports every local group on a background thread as a GeoJSON FeatureCollection built by
     * string joining, skipped once the syncNaviPoints setting is 1. A group with a known post id
     * is edited; an unknown one is created only if active, and its new id is stored so later
     * exports edit it. Both calls run asynchronously and their errors are ignored.
     */
    private void sendNaviPoints(Hashtable groupsPostId) {
        int importNaviPointsDone = baseSettings.getInt("syncNaviPoints", 0);
        if (importNaviPointsDone == 1) {
            return;
        }
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                System.out.println("============= SYNC EXPORT ==============");
                List<Group> groups = AppDatabase.getInstance(context).groupDao().getAllGroupsList();

                CharSequence dateTime;
                DateFormat dateFormat = new DateFormat();

                WaypointDao waypointDao = AppDatabase.getInstance(context).waypointDao();
                for (int i = 0; i < groups.size(); i++) {
                    Integer groupId = groups.get(i).getId();
                    String nameGroup = groups.get(i).getName();
                    Integer isActiveGroup = groups.get(i).getActive();

                    List<Waypoint> waypointsInGroup = waypointDao.getAllWaypointsByGroup(groupId);
                    String geoJsonLoop = "";

                    for (int x = 0; x < waypointsInGroup.size(); x++) {
                        Integer pointId = waypointsInGroup.get(x).getId();
                        String pointName = waypointsInGroup.get(x).getName();
                        Integer pointIcon = waypointsInGroup.get(x).getIconId();
                        String pointNotice = waypointsInGroup.get(x).getDetails();

                        Double pointLat = waypointsInGroup.get(x).getLatitude();
                        Double pointLon = waypointsInGroup.get(x).getLongitude();
                        Date pointDate = waypointsInGroup.get(x).getAddDate();

                        dateTime = DateFormat.format("yyyy-MM-dd HH:mm:ss", pointDate);

                        boolean isActive = waypointsInGroup.get(x).getActive();
                        // Features after the first are prefixed with a comma. For one waypoint at
                        // longitude 1.5, latitude 2.5 the body starts
                        // {"type":"FeatureCollection","features":[{"geometry":{"type":"Point","coordinates":[1.5,2.5]},
                        // and ends with the closing brackets.
                        String childrenComma = "";
                        if (x > 0) {
                            childrenComma = ",";
                        }
                        // The flag is inverted into the trashed property, so an active waypoint is
                        // written as trashed false, the reverse of the flip done on import.
                        if (!isActive) {
                            isActive = true;
                        } else {
                            isActive = false;
                        }
                        // Values are inserted as they are, so a null notice or icon appears as the
                        // text null.
                        String geoJson = childrenComma + "{\"geometry\":{\"type\":\"Point\",\"coordinates\":[" + pointLon + "," + pointLat + "]},\"type\":\"Feature\",\"properties\":{\"notice\":\"" + pointNotice + "\",\"name\":\"" + pointName + "\",\"iconId\":" + pointIcon + ",\"trashed\":\"" + isActive + "\",\"createdAt\":\"" + dateTime + "\"},\"id\":" + pointId + "}";

                        geoJsonLoop += geoJson;
                        Log.e("geoJSON", "" + geoJson);
                    }

                    String geoJSON = "{\"type\":\"FeatureCollection\",\"features\":[" + geoJsonLoop + "]}";
                    Integer postId = (Integer) groupsPostId.get(groupId);
                    // The hash covers only the joined features, not the surrounding
                    // FeatureCollection wrapper.
                    String hex = global.stringToSHA1(geoJsonLoop);
                    String status;

                    // Group activity 1 maps to Publish and anything else to Trash.
                    if (isActiveGroup == 1) {
                        status = "Publish";
                    } else {
                        status = "Trash";
                    }

                    if (postId != null) {
                        apiService.editNavipoints("Bearer " + tokenLogin, postId, nameGroup, geoJSON, hex, "" + groupId, status).enqueue(new Callback() {
                            @Override
                            public void onResponse(Call call, Response response) {
                            }

                            @Override
                            public void onFailure(Call call, Throwable t) {
                            }
                        });
                    } else {
                        if (isActiveGroup == 1) {
                            apiService.createNavipoints("Bearer " + tokenLogin, nameGroup, geoJSON, hex, "" + groupId, status).enqueue(new Callback<NaviPoints.Response>() {
                                @Override
                                public void onResponse(Call<NaviPoints.Response> call, Response<NaviPoints.Response> response) {
                                    if (response.isSuccessful()) {
                                        NaviPoints.Response createResponse = response.body();
                                        if (createResponse.isSuccess()) {
                                            if (createResponse.getData().id != null) {
                                                groupsPostId.put(groupId, createResponse.getData().id);
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call call, Throwable t) {
                                }
                            });
                        }
                    }
                }
                cleanNaviPoints();
            }
        });
    }

    private void cleanNaviPoints() {
    }

    /**
     * Does nothing without a token. If this session already imported, it exports; otherwise it
     * imports without exporting, so on a first sync local changes go out only on a later call.
     */
    public void syncNow() {
        if (tokenLogin == null) {
            return;
        }
        if (navipointsImported) {
            sendNaviPoints(groupsPostId);
        } else {
            syncNaviPoints(false, false);
        }
    }

    /**
     * Removes the stored token and email, then offers to restart the process so the app starts
     * without a session.
     */
    private void tokenInvalidateNotice() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("LOGIN", MODE_PRIVATE);
        prefs.edit().remove("token_login").commit();
        prefs.edit().remove("email_login").commit();
        new IonAlert(this, IonAlert.WARNING_TYPE)
                .setTitleText(getString(R.string.general_login_alert))
                .setContentText(getString(R.string.general_login_session_expired))
                .setConfirmText(getString(R.string.general_yes))
                .setCancelText(getString(R.string.general_no))
                .setConfirmClickListener(new IonAlert.ClickListener() {
                    @Override
                    public void onClick(IonAlert sDialog) {
                        ProcessPhoenix.triggerRebirth(getApplicationContext());
                    }
                }).show();
    }

    /**
     * Sends the login, device class, stored receiver versions and app version with the bearer
     * token. A 403 in either the body status or the HTTP code clears the session via
     * tokenInvalidateNotice; a body status of 200 starts an import. Arena mode skips the call.
     */
    private void checkTokenValidate(String token) {

        Boolean isArenaMode = loginSettings.getBoolean("arena_mode", false);
        if (isArenaMode) {
            System.out.println("ARENA_MODE DETECTED!");
            System.out.println(loginSettings.getString("arena_login", ""));
            return;
        }
        String getLogin = loginSettings.getString("email_login", "");
        if (!getLogin.equals("")) {
            // username keeps its initial value none when no email is stored.
            username = getLogin;
        }

        String divice;
        if (global.isTablet()) {
            divice = "android_tablet";
        } else {
            divice = "android_phone";
        }

        Double rxFw;
        Double rxMb;
        String appVer = "1.2.134";

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("VERSION_DEVICES", MODE_PRIVATE);
        // Versions are stored as raw double bits by receive, so 0L, the default before any
        // ver_devices reply, reads back as 0.0.
        rxFw = Double.longBitsToDouble(prefs.getLong("rx_fw", 0L));
        rxMb = Double.longBitsToDouble(prefs.getLong("rx_mb", 0L));

        apiService.checkValidateToken(username, divice, rxMb, rxFw, appVer, "Bearer " + token).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                if (response.isSuccessful()) {
                    JsonResponse body = response.body();
                    if (body.getData().getStatus() == 403) {
                        tokenInvalidateNotice();
                    } else if (body.getData().getStatus() == 200) {
                        syncNaviPoints(false, false);
                    }
                } else {
                    if (response.code() == 403) {
                        tokenInvalidateNotice();
                    }
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                Log.e("Error: ", "" + t);
            }
        });
    }

    /**
     * Marks the link Pending and schedules a one-shot drop to False after waitTime ms, which takes
     * effect only if nothing has changed the state meanwhile. With connect's 15000, the 3 s
     * reconnect timer skips about five ticks and the first tick after the drop tries again.
     * onSerialConnect cancels the timer.
     */
    private void setTxConnectedToPending(int waitTime) {
        txconnected = TxConnected.Pending;

        if (connectionStatus != null) {
            connectionStatus.onStatusChange(ConnectionStatus.Status.pendingTx);
        }

        if(timerPending == null) {
            timerPending = new Timer();
        }

        if(timerPending!=null) {
            timerPending.schedule(new TimerTask() {
                @Override
                public void run() {
                    System.out.println("TIMER ON --");
                    if (txconnected == TxConnected.Pending) {
                        Log.d("TxConnection", "Set TxConnection Status to FALSE.");
                        txconnected = TxConnected.False;
                    }
                }
            }, waitTime);
        }
    }

    /**
     * Starts a connection only from the False state. Pending is set before the socket is opened,
     * so the background timer cannot start a second attempt meanwhile, and an existing service
     * connection is closed first. An invalid address, a null service or any other exception goes
     * to onSerialConnectError.
     */
    private void connect() {
        if (txconnected != TxConnected.True && txconnected != TxConnected.Pending) {
            try {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
                status("connecting...");

                setTxConnectedToPending(15000);

                // A disabled adapter is reported to the status fragment, but the socket is still
                // created and handed to the service.
                if (!bluetoothAdapter.isEnabled()) {
                    if (connectionStatus != null) {
                        connectionStatus.onStatusChange(ConnectionStatus.Status.txBleDisabled);
                    }
                } else {
                    if (connectionStatus != null) {
                        connectionStatus.onStatusChange(ConnectionStatus.Status.pendingTx);
                        isSendStatusRxConnected = false;
                    }
                }

                SerialSocket socket = new SerialSocket(getApplicationContext(), device);
                if (service.connected) {
                    service.disconnect();
                }
                service.connect(socket);
            } catch (Exception e) {
                onSerialConnectError(e);
            }
        } else {
            return;
        }
    }

    /**
     * Ignored in demo mode. Otherwise resets the state to False, closes the service link and, when
     * a device was saved at start, clears autopilot, battery and receiver state through
     * noSignalTxDetect.
     */
    private void disconnect() {
        if (demoModeEnabled == true) {
            return;
        }
        txconnected = TxConnected.False;
        if (service != null) {
            service.disconnect();
        }
        if (!bleDevice.equals("")) {
            noSignalTxDetect();
        }
    }

    /**
     * Opened when joystick data is sent while the autopilot runs. The flag keeps a single dialog
     * open; confirming sends an ap-stop telemetry command and both buttons clear the flag.
     */
    private void apTakingControl() {
        if (apTakingControlDialogOpened) {
            return;
        }
        apTakingControlDialogOpened = true;
        new IonAlert(this, IonAlert.WARNING_TYPE)
                .setTitleText(getString(R.string.general_control_at_title))
                .setContentText(getString(R.string.general_not_allowed_in_ap_mode))
                .setConfirmText(getString(R.string.general_yes))
                .setCancelText(getString(R.string.general_no))
                .setConfirmClickListener(new IonAlert.ClickListener() {
                    @Override
                    public void onClick(IonAlert sDialog) {
                        writeBleTelemetry("{\"ap-stop\": \"1\"}");
                        apTakingControlDialogOpened = false;
                        sDialog.dismiss();
                    }
                })
                .setCancelClickListener(new IonAlert.ClickListener() {
                    @Override
                    public void onClick(IonAlert sDialog) {
                        apTakingControlDialogOpened = false;
                        sDialog.dismiss();
                    }
                }).show();
    }

    /**
     * Formats the string's bytes as one positive number in hex, zero-padded to at least 40 digits,
     * so "A" gives 38 zeros followed by 41. Longer input gives more digits rather than a truncated
     * result.
     */
    public String toHex(String arg) {
        return String.format("%040x", new BigInteger(1, arg.getBytes()));
    }

    /**
     * Writes the int in big-endian order, so 258 becomes {0, 0, 1, 2}.
     */
    private byte[] intToByteArray(final int i) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        dos.writeInt(i);
        dos.flush();
        return bos.toByteArray();
    }

    /**
     * Joystick data goes on the control channel; while the autopilot runs it is replaced by the
     * take-control dialog. Any exception, including a missing service, is handled as a lost link.
     */
    private void sendBleCtrl(String str) {
        try {
            if (apRunning) {
                apTakingControl();
            } else {
                byte[] dataBytes = new byte[0];
                dataBytes = str.getBytes();
                service.writeCtrl(dataBytes);
            }
        } catch (Exception e) {
            onSerialIoError(e);
        }
    }

    /**
     * Writes a telemetry message with type 1; sendBleDfuTxRequest and sendBlePin pass types 2 and
     * 3 to the same call and handle errors the same way.
     */
    private void sendBleTele(String str) {
        System.out.println(str);
        try {
            byte[] dataBytes = new byte[0];
            dataBytes = str.getBytes();
            service.writeTele(dataBytes, 1);
        } catch (Exception e) {
            onSerialIoError(e);
        }
    }

    private void sendBleDfuTxRequest(String str) {
        System.out.println(str);
        try {
            byte[] dataBytes = new byte[0];
            dataBytes = str.getBytes();
            service.writeTele(dataBytes, 2);
        } catch (Exception e) {
            onSerialIoError(e);
        }
    }

    private void sendBlePin(String str) {
        try {
            byte[] dataBytes = new byte[0];
            dataBytes = str.getBytes();
            service.writeTele(dataBytes, 3);
        } catch (Exception e) {
            onSerialIoError(e);
        }
    }

    /**
     * Rereads the stored PIN so a code saved from PinActivity is used at once. With no PIN,
     * infoError true sends !PIN:0000 and false sends nothing; the connect-time loop passes false.
     */
    private void sendPin(boolean infoError) {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("preferences", MODE_PRIVATE);
        pinCode = prefs.getString("PIN_CODE", "");
        if (!pinCode.isEmpty()) {
            sendBlePin("!PIN:" + pinCode);
        } else {
            if (infoError) {
                sendBlePin("!PIN:0000");
            }
        }
    }

    /**
     * Returns a value from min up to but not including max; receive uses 1000 to 1999 to tag its
     * log lines.
     */
    private int getRandomNumber(int min, int max) {
        return (int) ((Math.random() * (max - min)) + min);
    }

    /**
     * Posts to the main looper so it can be called from any thread, including the demo and timer
     * threads. Empty or null text is ignored; the text is shown centred in a bold coloured font
     * for the long duration.
     */
    @Override
    public void showToastMessage(final String msg) {
        // Checks if a toastMessage is valid or not
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        // A handler to post messages
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // ToastDuration of Toast
                int toastDuration = Toast.LENGTH_LONG;

                // Creating a toast
                Toast toast = Toast.makeText(
                        context,
                        Html.fromHtml("<font color='#e3f2fd' ><b>" + msg + "</b></font>"),
                        toastDuration
                );

                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);

                // Showing the toast
                toast.show();
            }
        });
    }

    /**
     * Same as showToastMessage, with a different font colour.
     */
    public void showToastFlaps(final String msg) {
        // Checks if a toastMessage is valid or not
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        // A handler to post messages
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // ToastDuration of Toast
                int toastDuration = Toast.LENGTH_LONG;

                // Creating a toast
                Toast toast = Toast.makeText(
                        context,
                        Html.fromHtml("<font color='#31b775' ><b>" + msg + "</b></font>"),
                        toastDuration
                );

                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);

                // Showing the toast
                toast.show();
            }
        });
    }

    /**
     * Returns null instead of throwing, so "1" gives 1 and "x" or null gives null.
     */
    private static Integer tryParse(String a) {
        try {
            return Integer.parseInt(a);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Time of the last frame passed to receive, including demo frames; the watchdog in
     * onSerialConnect compares it with the clock.
     */
    private long timestampLastReceivedFromTx;

    /**
     * Called when the transmitter link is lost. It clears the autopilot flag, sends a battery
     * value of -1 to the telemetry view model, clears receiver state without the receiver-lost
     * status, and reports txDisconnected.
     */
    private void noSignalTxDetect() {
        apRunning = false;
        telemetryViewModel.setMsg("[CTRL_BATTERY]-1");
        noSignalRxDetect(false);
        if (connectionStatus != null) {
            connectionStatus.onStatusChange(ConnectionStatus.Status.txDisconnected);
            isSendStatusRxConnected = false;
        }
    }

    /**
     * Replaces the PONG sections with none and clears the current coordinates. The rxDisconnected
     * status is pushed only when the receiver had been connected and the call comes from a
     * [NO_SIGNAL] frame.
     */
    private void noSignalRxDetect(Boolean byTXStopping) {
        apRunning = false;
        String[] data = {"none"};
        pongViewModel.setPongSections(data);
        if (rxconnected == RxConnected.True) {
            if (connectionStatus != null && byTXStopping) {
                connectionStatus.onStatusChange(ConnectionStatus.Status.rxDisconnected);
                isSendStatusRxConnected = false;
            }
        }
        rxconnected = RxConnected.False;
        Global.actCoordinates = null;
    }

    /**
     * Only prints to standard output.
     */
    private void status(String str) {
        System.out.println("Status: " + str);
    }

    /**
     * Type 1 queries transmitter firmware and type 2 receiver firmware for the given board number;
     * other types send an empty query. When the server's version is higher than deviceVersion, a
     * dialog offers the settings tab, index 4 on phones and 3 on tablets, stores the device type
     * as updated_device_request and stops reconnecting. isFirmwareChecked is set as soon as the
     * request is queued, not when it answers.
     */
    private void checkFirmwareUpdate(Integer deviceType, Double deviceBoard, Double deviceVersion) {
        String queryFirmware = "";
        String divName = "";
        if (deviceType == 1) {
            queryFirmware = "{\"firmwareType\": \"transmitter\", \"board_number\": " + deviceBoard + "}";
            divName = "Nadajnik";
        }
        if (deviceType == 2) {
            queryFirmware = "{\"firmwareType\": \"receiver\", \"board_number\": " + deviceBoard + "}";
            divName = "Odbiornik";
        }

        if (apiServiceUpdate == null) {
            this.apiServiceUpdate = new RetrofitClient(Global.apiUpdatesUrl).getService();
        }
        String finalUpdateDeviceName = divName;
        apiServiceUpdate.checkFirmware(global.apiUpdateKey, global.apiUpdateToken, global.queryUpdate, queryFirmware).enqueue(new Callback<FirmwareDevices>() {
            @Override
            public void onResponse(Call<FirmwareDevices> call, Response<FirmwareDevices> response) {
                if (response.isSuccessful()) {
                    firmwareDevices = response.body();
                    if (firmwareDevices.getDataArray().getIsVersionAvailable()) {
                        Double versionServer = firmwareDevices.getDataArray().getVersionNumber();
                        if (deviceVersion < versionServer) {
                            Log.d("UpdateFirmware", "New firmware for: \"" + finalUpdateDeviceName + "\" is available !!!");
                            new IonAlert(context, IonAlert.WARNING_TYPE)
                                    .setTitleText(getString(R.string.general_update_available_title))
                                    .setContentText(getString(R.string.general_update_device_for) + finalUpdateDeviceName + getString(R.string.general_update_device_info))
                                    .setConfirmText(getString(R.string.general_update_now))
                                    .setCancelText(getString(R.string.general_update_later))
                                    .setConfirmClickListener(new IonAlert.ClickListener() {
                                        @Override
                                        public void onClick(IonAlert sDialog) {
                                            SharedPreferences.Editor editor = baseSettings.edit();
                                            editor.putInt("updated_device_request", deviceType);
                                            editor.apply();
                                            allowBleReconnect = false;
                                            if (!global.isTablet()) {
                                                myTabbar.setNormalFocusIndex(4);
                                                setTabSelection(4);
                                            } else {
                                                myTabbar.setNormalFocusIndex(3);
                                                setTabSelection(3);
                                            }
                                            sDialog.dismiss();
                                        }
                                    })
                                    .setCancelClickListener(new IonAlert.ClickListener() {
                                        @Override
                                        public void onClick(IonAlert sDialog) {
                                            sDialog.dismiss();
                                        }
                                    }).show();
                        } else {
                            System.out.println("Firmware for for: \"" + finalUpdateDeviceName + "\" is actual!");
                            Log.d("UpdateFirmware", "Firmware for Receiver is actual!");
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                System.out.println("Error: " + t);
            }
        });
        isFirmwareChecked = true;
    }

    /**
     * Runs once per installation: the stored flag is set right after the system config request is
     * sent, whether or not the later chunk handling succeeds.
     */
    private void checkSensitivityUpdateProcedure() {
        Boolean sensCtrlUpdated = baseSettings.getBoolean("sensitivity_ctrl_updated", false);
        if (sensCtrlUpdated == false) {
            System.out.println("Start sens ctrl add procedure...");
            isSensitivityUpdateProcessing = true;
            writeBleTelemetry("{\"get_config\": \"system\"}");
            SharedPreferences.Editor editor = baseSettings.edit();
            editor.putBoolean("sensitivity_ctrl_updated", true);
            editor.apply();
        }
    }

    /**
     * Central dispatcher for every payload, from the link or the demo thread. Checks are mostly
     * independent, so one message can trigger several; only the [INFO] family forms an else-if
     * chain, where specific markers must come before the generic [INFO] case. A PONG with a wrong
     * field count returns early and skips the checks after it.
     */
    private void receive(byte[] dataBytes) {
        int randomId = getRandomNumber(1000, 2000);
        String dataString = new String(dataBytes);
        Log.d(TAG + " id: " + randomId, "receive ble data: " + dataString);
        timestampLastReceivedFromTx = System.currentTimeMillis();
        System.out.println("MSG INCOMING: " + dataString);

        //BLE check new firmware update
        if (dataString.substring(0, 1).equals("{")) {
            try {
                // A payload starting with { is parsed as JSON for a ver_devices object. All four
                // versions must be JSON decimals: a whole number such as 2 comes back as Integer,
                // the cast fails, and the versions are neither stored nor checked. An empty
                // payload makes the substring call throw, which the caller's catch handles.
                JSONObject json = new JSONObject(dataString);
                String msgName = "ver_devices";

                if (json.has(msgName)) {
                    JSONObject object = json.getJSONObject(msgName);

                    Double version_tx_fw = (Double) object.get("tx_fw");
                    Double version_rx_fw = (Double) object.get("rx_fw");
                    Double version_tx_mb = (Double) object.get("tx_mb");
                    Double version_rx_mb = (Double) object.get("rx_mb");

                    SharedPreferences prefs = getApplicationContext().getSharedPreferences("VERSION_DEVICES", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("tx_fw", Double.doubleToRawLongBits(version_tx_fw));
                    editor.putLong("rx_fw", Double.doubleToRawLongBits(version_rx_fw));
                    editor.putLong("tx_mb", Double.doubleToRawLongBits(version_tx_mb));
                    editor.putLong("rx_mb", Double.doubleToRawLongBits(version_rx_mb));
                    editor.commit();

                    // Transmitter and receiver are checked together, once until the next onResume.
                    if (!isFirmwareChecked) {
                        checkFirmwareUpdate(1, version_tx_mb, version_tx_fw);
                        checkFirmwareUpdate(2, version_rx_mb, version_rx_fw);
                    }
                }
            } catch (Exception e) {
                System.out.println("Problem in parse ver_devices in json.");
            }
        }
        //End check new firmware update

        if (dataString.contains("[CONFIG]")) {
            // [CONFIG] frames go to the user settings view model and battery frames to telemetry;
            // [NO_SIGNAL] below, unlike a transmitter loss, reports rxDisconnected.
            settingsUserViewModel.setSettingsUser(dataString);
        }

        if (dataString.contains("[CTRL_BATTERY]")) {
            telemetryViewModel.setMsg(dataString);
        }
        if (dataString.contains("[NO_SIGNAL]")) {
            noSignalRxDetect(true);
        }

        // In demo mode a message containing Przerwano skips the whole [INFO] chain.
        if (dataString.contains("Przerwano") && demoModeEnabled) {
        } else {
            // substring(12) is the text after the 12-character [INFO][TASK] prefix, so
            // [INFO][TASK]2 gives 2; this relies on the prefix being at the start. Points of type
            // TEMP produce no alert, and a failed lookup of the current point keeps the type
            // NORMAL.
            if (dataString.contains("[INFO][TASK]")) {
                TypePoint typePoint = TypePoint.NORMAL;
                try {
                    typePoint = planeItemsList.get(actualTaskNum).getTypePoint();
                } catch (Exception e) {
                }

                // Status 1 shows the approaching alert with the delay beep, 2 the reached alert
                // with the finish beep, and 3 the flap alert without sound.
                if (dataString.substring(12).equals("1") && typePoint != TypePoint.TEMP) {
                    Alerter.create(this)
                            .setTitle(getString(R.string.general_plane_title))
                            .setBackgroundColorRes(R.color.color_light_orange)
                            .setText(getString(R.string.general_info_point_approaching))
                            .show();
                    mpDelay.start();
                    mpDelay.setLooping(false);
                }
                if (dataString.substring(12).equals("2") && typePoint != TypePoint.TEMP) {
                    // When the last task number equals the plan size, the reached flags on all
                    // items are cleared before the success alert.
                    if (lastTaskNum != null && planeItemsList.size() == lastTaskNum) {
                        allToReached();
                    }

                    Alerter.create(this)
                            .setTitle(getString(R.string.general_plane_title))
                            .setBackgroundColorRes(R.color.alert_success)
                            .setText(getString(R.string.general_target_reached))
                            .show();
                    mpReached.start();
                    mpReached.setLooping(false);
                }
                if (dataString.substring(12).equals("3") && typePoint != TypePoint.TEMP) {
                    Alerter.create(this)
                            .setTitle(getString(R.string.general_information_title))
                            .setBackgroundColorRes(R.color.color_light_orange)
                            .setText(getString(R.string.general_flap_open))
                            .show();
                }
            } else if (dataString.contains("[INFO][FS]")) {
                System.out.println("--- AAA");
                // A #code suffix is looked up as the string resource error_code, so
                // [INFO][FS]#1005 uses error_1005; an unknown code makes getString fail and the
                // raw text is shown. The dialog is closed after 12 s from a timer thread.
                String errorMsg = dataString;
                if (dataString.contains("#")) {
                    String code = dataString.substring(dataString.lastIndexOf("#") + 1);
                    try {
                        errorMsg = getString(getResources().getIdentifier("error_" + code, "string", getPackageName()));
                    } catch (Exception e) {
                    }
                }

                final IonAlert alert = new IonAlert(this, IonAlert.WARNING_TYPE);
                alert.setTitleText("Failsafe");
                alert.setContentText(errorMsg);
                alert.setConfirmText(getString(R.string.general_take_control));
                alert.setConfirmClickListener(new IonAlert.ClickListener() {
                    @Override
                    public void onClick(IonAlert sDialog) {
                        writeBleTelemetry("!FS_STOP");
                        alert.dismiss();
                    }
                });
                alert.show();

                Timer t = new Timer();
                t.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        alert.dismiss();
                        t.cancel();
                    }
                }, 12000);
            } else if (dataString.contains("[INFO]") && dataString.contains("#")) {
                // Same lookup for other coded [INFO] messages. Code 1012 beeps only when its
                // resource exists, and 1016 shows a success alert, pops the back stack and returns
                // to tab 0.
                String code = dataString.substring(dataString.lastIndexOf("#") + 1);
                String errorMsg = dataString;
                try {
                    errorMsg = getString(getResources().getIdentifier("error_" + code, "string", getPackageName()));

                    // Calibration beep only when the message code is known
                    try {
                        if (code.equals("1012")) {
                            mpCalibration.start();
                        }
                    } catch (Exception e) {
                    }
                } catch (Exception e) {
                }

                if (code.equals("1016")) {
                    global.showAlertSuccess("INFO", errorMsg, 5000);
                    getSupportFragmentManager().popBackStack();
                    onChangeTab(0);
                } else {
                    global.showAlertWarn("INFO", errorMsg);
                }
            } else if (dataString.contains("[INFO] Kalibracja...")) {
                // This literal marker plays the calibration beep; a calibration message that also
                // contains # is handled by the coded branch above instead.
                mpCalibration.start();
                global.showAlertSuccess(getString(R.string.general_plane_title), getString(R.string.general_rotate_now), 5000);
            } else if (dataString.contains("[INFO]!PIN")) {
                // The device asks for the PIN, so it is sent with infoError true and 0000 goes out
                // when none is stored.
                sendPin(true);
            } else if (dataString.contains("[INFO][LOCK]")) {
                // Ends the !JOY_LOCK resend loop.
                isJoyLockedConfirmRecv = true;
            } else if (dataString.contains("[INFO]")) {
                // Generic [INFO] text is shown as a warning, except the one reply after a
                // sensitivity config save, which only clears the success flag, and demo text
                // containing [INFO] Blad.
                if (isSensitivityUpdateSuccess == false) {
                    if (demoModeEnabled != true || !dataString.contains("[INFO] Blad")) {
                        global.showAlertWarn(getString(R.string.general_information_title), dataString);
                    }
                } else {
                    isSensitivityUpdateSuccess = false;
                }
            }
        }
        // [INFO-TASK-ACK] and [INFO-CTRL] are outside the [INFO] chain and do not contain the
        // [INFO] marker, so they are handled even when the chain is skipped.
        if (dataString.contains("[INFO-TASK-ACK]")) {
            telemetryViewModel.setMsg(dataString);
        }
        if (dataString.contains("[INFO-CTRL]")) {
            ctrlViewModel.setCtrlSections(dataString);
        }

        // A rejected PIN stops reconnecting, ends the PIN loop, disconnects and opens PinActivity
        // with request code 101; the new code comes back through onActivityResult. The wrong-PIN
        // toast is shown from the second rejection on.
        if (dataString.contains("[PIN_CODE]FALSE")) {
            allowBleReconnect = false;
            disconnect();
            if (pinRequestNum > 0) {
                showToastMessage(getString(R.string.general_wrong_pin_code));
            }
            pinRequestNum += 1;
            sendPinConfirmed = true;
            connectionStatus.onStatusChange(ConnectionStatus.Status.wrongPin);

            allowBleReconnect = false;
            disconnect();
            Intent intent = new Intent(this, PinActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, 101);

        }

        // An accepted PIN ends the resend loop and lets the reconnect timer work again.
        if (dataString.contains("[PIN_CODE]TRUE")) {
            sendPinConfirmed = true;
            allowBleReconnect = true;
        }

        // The head frame is always forwarded; during a sensitivity update its fourth comma field
        // is the chunk count, so [FILE-HEAD],a,b,5 expects five chunks.
        if (dataString.contains("[FILE-HEAD]")) {
            settingsAdvancedViewModel.setFileHead(dataString);
            if (isSensitivityUpdateProcessing) {
                sensUpdateFilePartsNum = Integer.valueOf(dataString.split(",")[3]);
            }
        }

        // Frames whose first byte is 21 are file chunks: byte 2 is the chunk counter and the bytes
        // from 3 on are text appended to the collected content. When the counter reaches the
        // head's count, the text is parsed as JSON.
        if (dataBytes[0] == 21) {
            settingsAdvancedViewModel.setFileData(dataBytes);
            if (isSensitivityUpdateProcessing) {
                Integer counter = (int) dataBytes[2];
                byte[] array = Arrays.copyOfRange(dataBytes, 3, dataBytes.length);
                String chunk = new String(array, StandardCharsets.UTF_8);
                sensUpdateFileDataContent += chunk;
                if (counter >= sensUpdateFilePartsNum) {
                    isSensitivityUpdateProcessing = false;

                    try {
                        ObjectMapper objectMapper = new ObjectMapper();
                        objectMapper.configure(JsonParser.Feature.ALLOW_TRAILING_COMMA, true);
                        JsonNode jsonNode = objectMapper.readTree(sensUpdateFileDataContent);
                        Integer currentSens = jsonNode.get("autopilot").get("ap_sensitivity_ctrl").intValue();
                        System.out.println("AP SENS CTRL IS: " + currentSens);
                        // A sensitivity value of -2 is replaced by -1 through CONFIG_SET; 2 s
                        // later another thread sends config_save and sets the success flag, so the
                        // next generic [INFO] reply is not shown.
                        if (currentSens == -2) {
                            writeBleTelemetry("!CONFIG_SET;{\"t\": \"system\", \"s\": {\"autopilot\": [{\"ap_sensitivity_ctrl\": -1}]}}");
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(2000);
                                        writeBleTelemetry("{\"config_save\": 2}");
                                        isSensitivityUpdateSuccess = true;
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            thread.start();
                        }
                    } catch (Exception e) {
                        System.out.println("Update sens ctrl exception: " + e);
                    }
                }
            }
        }

        // Real PONG status frames; demo frames use [PONG-DEMO], which does not contain [PONG], so
        // a frame is handled by only one of the two branches.
        if (dataString.contains("[PONG]") && !demoModeEnabled) {

            pingReceivedCnt += 1;
            if (isSendStatusRxConnected == false) {
                if (connectionStatus != null) {
                    connectionStatus.onStatusChange(ConnectionStatus.Status.rxConnected);
                    isSendStatusRxConnected = true;
                }
            }

            // !VERSION is sent on the second PONG, since the first only raises the count to 1.
            // Once sent, a PONG that finds the receiver marked disconnected clears the flag to ask
            // again; otherwise an auto_back setting of 1 sends !FS_STOP once.
            if (isVersionChecked == false) {
                if (!demoModeEnabled) {
                    if (pingReceivedCnt > 1) {
                        writeBleTelemetry("!VERSION");
                        isVersionChecked = true;
                        System.out.println("!version request send!");
                    }
                }
            } else {
                if (rxconnected == RxConnected.False) {
                    isVersionChecked = false;
                } else {
                    if (isFailSafeStatusSended == false) {
                        int getAutoBack = baseSettings.getInt("auto_back", 0);
                        if (getAutoBack == 1) {
                            writeBleTelemetry("!FS_STOP");
                            isFailSafeStatusSended = true;
                        }
                    }
                }
            }
            // Set after the checks above so they see the state from before this PONG.
            rxconnected = RxConnected.True;

            // A PONG must split into exactly ten ;-separated fields. Field 2 is a five-part comma
            // list with satellites at 0, latitude at 2 and longitude at 3, so 9,a,54.1,18.6,b
            // gives 9 satellites at 54.1, 18.6.
            String[] datas = dataString.split(";");
            if (datas.length != 10) {
                return;
            }
            pongViewModel.setPongSections(datas);
            String[] gpsData = datas[2].split(",");
            if (gpsData.length == 5 && !gpsData[2].equals("") && !gpsData[3].equals("")) {
                Double latitude = Double.parseDouble(gpsData[2]);
                Double longitude = Double.parseDouble(gpsData[3]);
                Global.actCoordinates = new LatLng(latitude, longitude);
                try {
                    Integer sats = Integer.parseInt(gpsData[0]);
                    // The first fix with eight or more satellites compares the boat position with
                    // home.
                    if (sats >= 8 && gpsFirstGoodFix == false) {
                        gpsFirstGoodFix = true;
                        if (Global.homeCoordinates != null) {
                            float[] result = new float[1];
                            Location.distanceBetween(latitude, longitude, Global.homeCoordinates.latitude, Global.homeCoordinates.longitude, result);
                            Integer distance = (int) result[0];
                            if (distance < 500) { //500 meters - always setup base on first fix gps
                                sendBleTele("{\"ap-base\": [{\"lat\": " + Global.homeCoordinates.latitude + ", \"lon\": " + Global.homeCoordinates.longitude + ", \"type\": 2}]}");
                                sendBleTele("{\"ap-base\": [{\"lat\": " + Global.homeCoordinates.latitude + ", \"lon\": " + Global.homeCoordinates.longitude + ", \"type\": 2}]}");
                            }

                            SharedPreferences prefs = getApplicationContext().getSharedPreferences("preferences", MODE_PRIVATE);
                            long timestampAlert = prefs.getLong("timestamp_alert_home", 0);
                            long timestampNow = System.currentTimeMillis();
                            // Hours since the last home alert, by integer division: 11 h 59 min
                            // counts as 11, so no alert; the stored default of 0 gives a large
                            // value, so the first check qualifies. With home 100 m away, both the
                            // base commands are sent and the alert is shown.
                            int timeLimitHours = (int) ((timestampNow - timestampAlert) / (1000 * 60 * 60));

                            if (distance > 60 && timeLimitHours >= 12) { //60 meters - alert info about home distance away from you
                                timestampNow = System.currentTimeMillis();
                                prefs.edit().putLong("timestamp_alert_home", timestampNow).apply();

                                new IonAlert(this, IonAlert.WARNING_TYPE)
                                        .setTitleText(getString(R.string.general_home_confirm))
                                        .setContentText(getString(R.string.general_home_more_than) + distance + " " + getString(R.string.general_home_meteres_from))
                                        .setConfirmText(getString(R.string.general_home_save_ok))
                                        .setCancelText(getString(R.string.general_delete_btn))
                                        .setConfirmClickListener(new IonAlert.ClickListener() {
                                            @Override
                                            public void onClick(IonAlert sDialog) {
                                                sDialog.dismiss();
                                            }
                                        })
                                        .setCancelClickListener(new IonAlert.ClickListener() {
                                            @Override
                                            public void onClick(IonAlert sDialog) {
                                                // Deleting removes waypoint 1, clears the home
                                                // coordinates and resets the alert time so the
                                                // 12-hour wait does not apply next time.
                                                waypointViewModel.remove(1);
                                                Global.homeCoordinates = null;
                                                prefs.edit().putLong("timestamp_alert_home", 0).apply();
                                                sDialog.dismiss();
                                            }
                                        }).show();
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
            String autoPilotStatus = datas[4];
            Integer autoPilotStatusVal = tryParse(autoPilotStatus);
            if (autoPilotStatusVal != null) {
                // Field 4 is the autopilot flag: 0 clears apRunning, 1 sets it, and any other
                // value, numeric or not, leaves it unchanged.
                if (autoPilotStatusVal == 0) {
                    apRunning = false;
                    // Stopping the autopilot only turns off looping of a playing finish beep; the
                    // current playback runs to its end.
                    if (mpReached.isPlaying())
                        mpReached.setLooping(false);
                } else if (autoPilotStatusVal == 1) {
                    apRunning = true;
                }
            }
            // Field 6 is a 1-based task number: 3 marks plan item 2 as running after clearing the
            // rest, and 0 clears all. A number beyond the list leaves the flags untouched, as the
            // lookup throws before clearing and the exception is swallowed.
            String currentNaviTask = datas[6];
            if (currentNaviTask != null) {
                Integer currentNaviTaskInt = Integer.parseInt(currentNaviTask);
                actualTaskNum = currentNaviTaskInt;
                if (currentNaviTaskInt > 0) {
                    lastTaskNum = currentNaviTaskInt;
                    try {
                        planeItem = planeItemsList.get(currentNaviTaskInt - 1);
                        clearAllRunning();
                        if (planeItem != null)
                            planeItem.setRunning(true);
                    } catch (Exception e) {
                    }
                } else {
                    clearAllRunning();
                }
            }
        }

        /*
         *  Send Demo Mode PONG process
         */
        if (dataString.contains("[PONG-DEMO]")) {

            // Same handling as [PONG] for demo frames, with two differences: the version request
            // is not sent while demo mode is on, and field 4 is parsed with Integer.parseInt, so a
            // non-numeric value throws out of receive.
            pingReceivedCnt += 1;
            if (isSendStatusRxConnected == false) {
                if (connectionStatus != null) {
                    connectionStatus.onStatusChange(ConnectionStatus.Status.rxConnected);
                    isSendStatusRxConnected = true;
                }
            }

            if (isVersionChecked == false) {
                if (!demoModeEnabled) {
                    if (pingReceivedCnt > 1) {
                        writeBleTelemetry("!VERSION");
                        isVersionChecked = true;
                        System.out.println("!version request send!");
                    }
                }
            } else {
                if (rxconnected == RxConnected.False) {
                    isVersionChecked = false;
                } else {
                    if (isFailSafeStatusSended == false) {
                        int getAutoBack = baseSettings.getInt("auto_back", 0);
                        if (getAutoBack == 1) {
                            writeBleTelemetry("!FS_STOP");
                            isFailSafeStatusSended = true;
                        }
                    }
                }
            }
            rxconnected = RxConnected.True;

            String[] datas = dataString.split(";");
            if (datas.length != 10) {
                return;
            }
            pongViewModel.setPongSections(datas);
            String[] gpsData = datas[2].split(",");
            if (gpsData.length == 5 && !gpsData[2].equals("") && !gpsData[3].equals("")) {
                Double latitude = Double.parseDouble(gpsData[2]);
                Double longitude = Double.parseDouble(gpsData[3]);
                Global.actCoordinates = new LatLng(latitude, longitude);
                try {
                    Integer sats = Integer.parseInt(gpsData[0]);
                    if (sats >= 8 && gpsFirstGoodFix == false) {
                        gpsFirstGoodFix = true;
                        if (Global.homeCoordinates != null) {
                            float[] result = new float[1];
                            Location.distanceBetween(latitude, longitude, Global.homeCoordinates.latitude, Global.homeCoordinates.longitude, result);
                            Integer distance = (int) result[0];
                            if (distance < 500) { //500 meters - always setup base on first fix gps
                                sendBleTele("{\"ap-base\": [{\"lat\": " + Global.homeCoordinates.latitude + ", \"lon\": " + Global.homeCoordinates.longitude + ", \"type\": 2}]}");
                                sendBleTele("{\"ap-base\": [{\"lat\": " + Global.homeCoordinates.latitude + ", \"lon\": " + Global.homeCoordinates.longitude + ", \"type\": 2}]}");
                            }

                            SharedPreferences prefs = getApplicationContext().getSharedPreferences("preferences", MODE_PRIVATE);
                            long timestampAlert = prefs.getLong("timestamp_alert_home", 0);
                            long timestampNow = System.currentTimeMillis();
                            int timeLimitHours = (int) ((timestampNow - timestampAlert) / (1000 * 60 * 60));

                            if (distance > 60 && timeLimitHours >= 12) { //60 meters - alert info about home distance away from you
                                timestampNow = System.currentTimeMillis();
                                prefs.edit().putLong("timestamp_alert_home", timestampNow).apply();

                                new IonAlert(this, IonAlert.WARNING_TYPE)
                                        .setTitleText(getString(R.string.general_home_confirm))
                                        .setContentText(getString(R.string.general_home_more_than) + distance + " " + getString(R.string.general_home_meteres_from))
                                        .setConfirmText(getString(R.string.general_home_save_ok))
                                        .setCancelText(getString(R.string.general_delete_btn))
                                        .setConfirmClickListener(new IonAlert.ClickListener() {
                                            @Override
                                            public void onClick(IonAlert sDialog) {
                                                sDialog.dismiss();
                                            }
                                        })
                                        .setCancelClickListener(new IonAlert.ClickListener() {
                                            @Override
                                            public void onClick(IonAlert sDialog) {
                                                waypointViewModel.remove(1);
                                                Global.homeCoordinates = null;
                                                prefs.edit().putLong("timestamp_alert_home", 0).apply();
                                                sDialog.dismiss();
                                            }
                                        }).show();
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
            String autoPilotStatus = datas[4];
            if (autoPilotStatus != null) {
                Integer autoPilotStatusVal = Integer.parseInt(autoPilotStatus);
                if (autoPilotStatusVal == 0) {
                    apRunning = false;
                    if (mpReached.isPlaying())
                        mpReached.setLooping(false);
                } else if (autoPilotStatusVal == 1) {
                    apRunning = true;
                }
            }
            String currentNaviTask = datas[6];
            if (currentNaviTask != null) {
                Integer currentNaviTaskInt = Integer.parseInt(currentNaviTask);
                actualTaskNum = currentNaviTaskInt;
                if (currentNaviTaskInt > 0) {
                    lastTaskNum = currentNaviTaskInt;
                    try {
                        planeItem = planeItemsList.get(currentNaviTaskInt - 1);
                        clearAllRunning();
                        if (planeItem != null)
                            planeItem.setRunning(true);
                    } catch (Exception e) {
                    }
                } else {
                    clearAllRunning();
                }
            }
        }
    }

    /**
     * Clears the running flag on every plan item.
     */
    private void clearAllRunning() {
        for (PlaneItem item : planeItemsList) {
            item.setRunning(false);
        }
    }

    /**
     * Clears the reached flag on every plan item; receive calls it when the final task is reached.
     */
    private void allToReached() {
        for (PlaneItem item : planeItemsList) {
            item.setPointReached(false);
        }
    }

    /**
     * Builds the bottom tabs: five on phones, four on tablets where the map is tab 0's fragment,
     * so tab indexes map straight onto the fragments list. Called again after a tablet
     * configuration change because the layout is re-inflated.
     */
    private void createTabBars() {
        myTabbar = findViewById(R.id.tabbar);

        List<Tab> tabDataList = new ArrayList<>();
        tabDataList.add(new Tab(this, getResources().getString(R.string.menu_control), R.drawable.ic_control));
        tabDataList.add(new Tab(this, getResources().getString(R.string.menu_groups), R.drawable.ic_pin));
        tabDataList.add(new Tab(this, getResources().getString(R.string.menu_plane), R.drawable.ic_plan));
        if (!global.isTablet()) {
            tabDataList.add(new Tab(this, getResources().getString(R.string.menu_map), R.drawable.ic_maps));
        }
        tabDataList.add(new Tab(this, getResources().getString(R.string.menu_settings), R.drawable.ic_settings));

        myTabbar.setTab(tabDataList)
                .setOnTabChangeListener(new OnTabChangeListener() {
                    @Override
                    public void onTabChanged(View view, int selectedIndex) {
                        // App mode 2 blocks tab 2. Phones are sent to the map tab, tablets to
                        // tab 0, and both stop here.
                        if (!global.isTablet() && selectedIndex == 2 && MyApplication.getInstance().getAppMode() == 2) {
                            global.showAlertWarn("Warning", getResources().getString(R.string.option_not_available_in_ponton_mode));
                            setTabSelection(3);
                            onChangeTab(3);
                            return;
                        } else if (global.isTablet() && selectedIndex == 2 && MyApplication.getInstance().getAppMode() == 2) {
                            global.showAlertWarn("Warning", getResources().getString(R.string.option_not_available_in_ponton_mode));
                            setTabSelection(0);
                            onChangeTab(0);
                            return;
                        }
                        // A tab switch is allowed when the stick is centred; with the stick off
                        // centre it is allowed only while locked, which also drops the lock, and
                        // otherwise the highlight goes back to tab 0 and the shown fragment does
                        // not change.
                        if (joyLastX == 0 && joyLastY == 0) {
                            setTabSelection(selectedIndex);
                        } else {
                            if (isJoyLocked) {
                                setTabSelection(selectedIndex);
                                isJoyLocked = false;
                            } else {
                                myTabbar.setNormalFocusIndex(0);
                            }
                        }
                    }
                })
                .setNormalFocusIndex(0);
    }

    /**
     * Creates the waypoint view model, links the shared plan list, sets the toolbar, builds the
     * tabs and the fragment list, and picks the first tab. Arena mode returns early, before
     * groupModel is created and appLaunched is set, so there foregrounding does not revalidate the
     * token or check for updates.
     */
    private void initViews() {
        WaypointDao waypointDao = AppDatabase.getInstance(this).waypointDao();
        WaypointRepository waypointRepository = WaypointRepository.getInstance(waypointDao);
        waypointViewModel = new WaypointViewModelFactory(waypointRepository).create(WaypointViewModel.class);

        planeItemsList = MyApplication.getInstance().planeItemsList;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        createTabBars();

        fragments.clear();

        // The same MapsFragment instance sits at index 0 on tablets and index 3 on phones;
        // onNewIntent and onActivityResult reach it through this field.
        mapsFragment = new MapsFragment();
        if (global.isTablet()) {
            fragments.add(mapsFragment);
        } else {
            fragments.add(new ControlFragment());
        }

        fragments.add(new GroupsFragment());
        fragments.add(new PlanFragment());
        if (!global.isTablet()) {
            fragments.add(mapsFragment);
        }
        fragments.add(new SettingsFragment());
        fragments.add(new AdvancedFragment());

        String getLogin = loginSettings.getString("email_login", "");

        // Arena mode opens the map: tab 3 on phones, tab 0 on tablets.
        if (loginSettings.getBoolean("arena_mode", false)) {
            if (!global.isTablet()) {
                setTabSelection(3);
                myTabbar.setNormalFocusIndex(3);
            } else {
                setTabSelection(0);
            }
            return;
        } else {
            // A logged-in start without the DEVICE_EXIST extra opens the map; the app mode becomes
            // 2 unless the login contains PFWK or ARENA in any letter case.
            if (!getIntent().getBooleanExtra("DEVICE_EXIST", false) && !getLogin.equals("")) {
                if (!getLogin.toUpperCase().contains("PFWK") && !getLogin.toUpperCase().contains("ARENA")) {
                    MyApplication.getInstance().setAppMode(2);
                }
                if (!global.isTablet()) {
                    setTabSelection(3);
                    myTabbar.setNormalFocusIndex(3);
                } else {
                    setTabSelection(0);
                    myTabbar.setNormalFocusIndex(0);
                }
            } else {
                setTabSelection(0);
            }
        }
        GroupDao groupDao = AppDatabase.getInstance(context).groupDao();
        GroupRepository groupRepository = GroupRepository.getInstance(groupDao);
        groupModel = new GroupViewModelFactory(groupRepository).create(GroupViewModel.class);

        appLaunched = true;

        // Ensures group 0 exists, checking and inserting on a background thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Integer defaultGroup = 0;
                Boolean isGroupExists = AppDatabase.getInstance(context).groupDao().isGroupExists(defaultGroup);
                if (!isGroupExists) {
                    Group group = new Group("Wszystkie");
                    group.setId(defaultGroup);
                    groupModel.insert(group);
                    System.out.println("===== Group 0 Created !");
                }
            }
        });
    }

    /**
     * Hides the visible fragments, then shows the one at index, adding it to the main container on
     * first use. On tablets index 0 shows lastMapsFragment once a configuration change has created
     * it. An index outside the fragments list throws.
     */
    private void setTabSelection(int index) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        hideAllFragment(ft);

        if (!fragments.get(index).isAdded()) {
            if (global.isTablet() && index == 0) {
                if (lastMapsFragment != null) {
                    ft.show(lastMapsFragment);
                } else {
                    ft.add(R.id.layout_main, fragments.get(index));
                    ft.show(fragments.get(index));
                }
            } else {
                ft.add(R.id.layout_main, fragments.get(index));
                ft.show(fragments.get(index));
            }
        } else {
            ft.show(fragments.get(index));
        }
        ft.commit();
    }

    /**
     * Hides each visible fragment in the list, and also the tablet map fragment once any visible
     * one is found.
     */
    private void hideAllFragment(FragmentTransaction ft) {
        for (Fragment frag : fragments) {
            if (frag.isVisible()) {
                ft.hide(frag);
                if (lastMapsFragment != null) {
                    ft.hide(lastMapsFragment);
                }
            }
        }
    }

    /**
     * Reattaches to an already bound service; otherwise binds and also starts it, so the service
     * keeps running when the binding ends. onServiceConnected completes the attach.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (service != null) {
            service.attach(this);
        } else {
            bindService(new Intent(this, SerialService.class), this, Context.BIND_AUTO_CREATE);
            startService(new Intent(this, SerialService.class));
        }
    }

    /**
     * The home button is consumed without any action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A SHOW_ON_MAP id above 0 is passed to the maps fragment as an argument and the map is shown;
     * phones add it on first use and highlight tab 3.
     */
    @Override
    protected void onNewIntent(Intent data) {
        super.onNewIntent(data);
        setIntent(data);

        showOnMapId = data.getIntExtra("SHOW_ON_MAP", 0);
        if (showOnMapId > 0) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Bundle args = new Bundle();
            args.putInt("SHOW_ON_MAP", showOnMapId);
            mapsFragment.setArguments(args);
            hideAllFragment(ft);
            if (!mapsFragment.isAdded() && !global.isTablet()) {
                ft.add(R.id.layout_main, mapsFragment);
                ft.show(mapsFragment);
            } else {
                ft.show(mapsFragment);
            }
            ft.commit();

            if (!global.isTablet())
                myTabbar.setNormalFocusIndex(3);
        }
    }

    /**
     * Handles three cases independently: a PIN result from any request, a finished plan add, and a
     * TRASHED_SYNC return.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The new PIN is saved and sent; a connect is also started when the link is down, the
        // service is bound and no first connect has happened since start or backgrounding.
        if (resultCode == Constants.PIN_CODE) {
            String pinCode = data.getStringExtra("pin_code");

            SharedPreferences prefs = getApplicationContext().getSharedPreferences("preferences", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("PIN_CODE", pinCode);
            editor.apply();

            if (txconnected == TxConnected.False) {
                if (initialStart && service != null) {
                    initialStart = false;
                    runOnUiThread(this::connect);
                }
            }
            sendPin(true);
        }

        if (requestCode == Constants.ADD_POINT_REQUEST_CODE && resultCode == Constants.ADD_PLAN_RESULT_CODE) {
            // App mode 1 goes to the plan tab. Mode 2 goes to the map, on phones passing the
            // PONTON_TARGET_ID from the result when it is not 0.
            if (MyApplication.getInstance().getAppMode() == 1) {
                myTabbar.setNormalFocusIndex(2);
                setTabSelection(2);
            } else if (MyApplication.getInstance().getAppMode() == 2) {

                if (!global.isTablet()) {
                    if (data != null) {
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            int targetId = extras.getInt("PONTON_TARGET_ID");
                            if (targetId != 0) {
                                System.out.println("TARGET: " + targetId);
                                Bundle args = new Bundle();
                                args.putInt("PONTON_TARGET_ID", targetId);
                                mapsFragment.setArguments(args);
                            }
                        }
                    }

                    myTabbar.setNormalFocusIndex(3);
                    setTabSelection(3);
                } else if (global.isTablet()) {
                    myTabbar.setNormalFocusIndex(0);
                    setTabSelection(0);
                }
            }
        }

        // A TRASHED_SYNC request triggers syncNow when it returns, whatever the result code.
        if (requestCode == Constants.TRASHED_SYNC) {
            syncNow();
        }

        Log.d(TAG, "Return request code: " + requestCode);
    }
}
