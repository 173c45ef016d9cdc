/*
 * Settings screen for the boat controller. It keeps the local toggles in the "BaseSettings"
 * preferences, sends live control settings as CONFIG_SET text commands through the host's
 * SerialListener, and fills the seek bars from replies that arrive through SettingsUserViewModel.
 * It also runs the firmware update. updateDevice asks the update API whether a newer build exists,
 * and startUpdate switches the unit into DFU mode over the serial link and scans for it by name.
 * connectToBLE then drives the GATT session: it reads the board number, downloads the file and
 * checks its SHA-1, and streams a header followed by 98-byte chunks. The fields messageQueue,
 * isSending, bleUpdateWriteNumber and totalChunks are shared across these callbacks so that only
 * one characteristic write is in flight at a time.
 */
package com.solnonia.naviBOAT.ui.fragment;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.addisonelliott.segmentedbutton.SegmentedButton;
import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.solnonia.naviBOAT.R;
import com.solnonia.naviBOAT.bluetooth.SerialListener;
import com.solnonia.naviBOAT.bluetooth.SerialService;
import com.solnonia.naviBOAT.interfaces.Api;
import com.solnonia.naviBOAT.interfaces.BleControlListener;
import com.solnonia.naviBOAT.interfaces.TabBarListener;
import com.solnonia.naviBOAT.model.FirmwareDevices;
import com.solnonia.naviBOAT.ui.activity.BluetoothActivity;
import com.solnonia.naviBOAT.ui.activity.LoginActivity;
import com.solnonia.naviBOAT.ui.activity.MainActivity;
import com.solnonia.naviBOAT.ui.activity.TutorialActivity;
import com.solnonia.naviBOAT.ui.view.FloatSeekBar;
import com.solnonia.naviBOAT.ui.view.NumberPicker;
import com.solnonia.naviBOAT.utils.Constants;
import com.solnonia.naviBOAT.utils.Global;
import com.solnonia.naviBOAT.utils.IonAlert;
import com.solnonia.naviBOAT.utils.LanguagesVal;
import com.solnonia.naviBOAT.utils.RetrofitClient;
import com.solnonia.naviBOAT.viewmodel.PongViewModel;
import com.solnonia.naviBOAT.viewmodel.SettingsUserViewModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The fragment is its own seek-bar listener, so both sensitivity bars go through one
 * onProgressChanged, which tells them apart by object reference.
 */
public class SettingsFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {

    Global global;
    private Spinner languageSpinner;
    /**
     * Number of 98-byte firmware slices in the current upload, set in onCharacteristicRead. It is
     * the stop bound in continueSendToBle and the divisor of the upload percentage.
     */
    public int totalChunks;
    /**
     * 1-based number of the next queued chunk. continueSendToBle reads messageQueue at this value
     * minus one, and onCharacteristicWrite increments it after each completed write.
     */
    public int bleUpdateWriteNumber;
    private BleControlListener mBleControlCallback;
    private BluetoothGattCallback mGattCallback;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private BluetoothGattCharacteristic dfuRxCharWrite, dfuRxCharRead, dfuTxCharWrite, dfuTxCharRead, dfuRxFirmware, dfuRxBoard, dfuTxBoard;
    private String shaCheckSum;
    private Context context;
    private SerialService service;
    private TabBarListener tabBarListener;
    private DeviceType actualUpdatingDevice;
    private Api apiService;
    private FirmwareDevices firmwareDevices;
    private byte[] dataInBytes;
    private KProgressHUD hud, hudProgress;
    private SerialListener serialListener;
    /**
     * Filled by getVersions from stored long bits. updateDevice puts the board values into its API
     * request and compares the firmware values with the server version; onCharacteristicRead
     * compares the board values with the number read from the device.
     */
    private Double rxVerFirmwareDouble, txVerFirmwareDouble, txVerBoardDouble, rxVerBoardDouble;
    private Integer compassHeadingViewSet;
    private SharedPreferences baseSettings, loginSettings;
    private TextView txtSensitivityCtrl;
    private SeekBar seekSensitivityThrottle;
    private FloatSeekBar seekSensitivityCtrl;
    private TextView txtThrottle, versionApp, txtAdvenced, updateRxBtn, updateTxBtn, demoTitle, tutorialTitle;
    private LinearLayout demoView, tutorialView;
    private Button tutorialStart, loginLogoutBtn, saveSettings;
    private TextView txtTransmitterVersion, txtReceiverVersion, txtEmailLogin;
    private SegmentedButtonGroup demoSegmentatedGroup;
    private SegmentedButtonGroup syncSegmentedGroup, headingViewSegmentedGroup;
    private SegmentedButtonGroup flapSegmentedGroup, deviceTypeSegmentedGroup;
    private NumberPicker numberPickerCtrlPower;
    /**
     * Latch set by the first settings message. From then on, pong updates no longer trigger a
     * settings request; no code in this file sets it back.
     */
    private Boolean isGetSettings = false;
    private SegmentedButton flapOneSegmented, flapTwoSegmented;
    private SegmentedButton autoBackOnSegmented, autoBackOffSegmented;
    private SegmentedButtonGroup flapClosingGroup, releaseBaitGroup, autoBackSegmentedGroup;
    private SegmentedButton flapClosingOnSegmented, flapClosingOffSegmented;
    private SegmentedButton releaseBaitOnSegmented, releaseBaitOffSegmented;
    private SegmentedButton headingViewOnSegmented, headingViewOffSegmented;
    private Integer flapNumSet, flapClosingSet, releaseBaitSet, autoBackSet, deviceTypeSet, syncSet;
    private MediaPlayer mpCalibration;
    private BluetoothAdapter bluetoothAdapter;
    private Handler handler;
    private Boolean demoModeSet;

    private Handler leScanStopHandler = new Handler();
    /**
     * Packets that waited because a GATT write was still outstanding. Only writeToBle adds to it,
     * and continueSendToBle takes entries by index, not by removal.
     */
    private ArrayList<byte[]> messageQueue = new ArrayList<byte[]>();
    /**
     * True while a characteristic write is outstanding. It is read and set inside synchronized
     * blocks on the fragment, so only one caller at a time can start a write.
     */
    private boolean isSending = false;
    /**
     * Set by startUpdate and cleared on success or on either error path. While it is true, a GATT
     * disconnect restarts the DFU procedure.
     */
    private Boolean UpdateInProgress = false;
    private Boolean priorityNegotiated = false;
    /**
     * These flags are held false while initView restores saved positions. The demo, auto-back and
     * device-type listeners then stay silent for changes the user did not make.
     */
    private Boolean demoModeAlertAllow = false;
    private Boolean autoBackAlertAllow = false;
    private Boolean deviceTypeAlertAllow = false;

    private Boolean updateDeviceReinit = false;
    /**
     * Limits the disconnect, cache refresh and reconnect step in onConnectionStateChange to the
     * first connection. No code here resets it.
     */
    private Boolean refreshAfterDfuMode = false;
    /**
     * Counts restarts after a lost connection during an update. With the "< 5" test, values 0 to 4
     * allow five restarts and a sixth disconnect is ignored.
     */
    private Integer retryingUpdateNum = 0;
    /**
     * One-shot gate for onCharacteristicRead within an attempt. startUpdate clears it, and the
     * first read that gets past it sets it again.
     */
    private Boolean updateInProgressNow = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is cached as the context for dialogs and HUDs.
        context = getActivity();
        // On hardware without the Bluetooth feature, bluetoothAdapter stays null.
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {


        // Both view models are scoped to the host activity, so they are shared with it. The
        // observers are bound to the view lifecycle and stop when the view is destroyed.
        SettingsUserViewModel model = new ViewModelProvider(requireActivity()).get(SettingsUserViewModel.class);
        PongViewModel pongModel = new ViewModelProvider(requireActivity()).get(PongViewModel.class);
        model.getSettingsUser().observe(getViewLifecycleOwner(), settings -> {
            // The first eight characters of each settings message are dropped before JSON parsing.
            // A message shorter than eight characters would throw StringIndexOutOfBoundsException
            // inside the observer.
            String _settings = settings.substring(8);
            isGetSettings = true;
            setConfigValues(_settings);
        });

        // Each pong re-requests the settings until one settings message has arrived. This covers
        // the case where the link came up after the view was built.
        pongModel.getPongSections().observe(getViewLifecycleOwner(), pongSections -> {
            if (!isGetSettings) {
                getSettingsUser();
            }
        });

        final View view = inflater.inflate(R.layout.fragment_settings, container, false);

        initView(view);
        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The casts run in order. If one fails, that listener and every later one stay null, and
        // the exception is swallowed.
        try {
            tabBarListener = (TabBarListener) context;
            serialListener = (SerialListener) context;
            mBleControlCallback = (BleControlListener) context;
        } catch (final ClassCastException e) {
            // The context does not implement the listener.
        }
    }

    /**
     * Finds the views and attaches the listeners, then restores saved positions from preferences.
     * Listeners are attached before the restore, which is why each restore that could prompt runs
     * with its alert-allow flag turned off.
     */
    private void initView(final View view) {
        // "BaseSettings" holds the screen's toggles and the update hand-off keys. "LOGIN" holds
        // the login token, email and arena keys that logout clears.
        baseSettings = getActivity().getApplicationContext().getSharedPreferences("BaseSettings", Context.MODE_PRIVATE);
        loginSettings = getActivity().getApplicationContext().getSharedPreferences("LOGIN", Context.MODE_PRIVATE);
        seekSensitivityCtrl = view.findViewById(R.id.seek_sensitivity_ctrl);
        seekSensitivityCtrl.setOnSeekBarChangeListener(this);
        txtSensitivityCtrl = view.findViewById(R.id.txt_joy);
        seekSensitivityThrottle = view.findViewById(R.id.seek_throttle);
        seekSensitivityThrottle.setOnSeekBarChangeListener(this);

        txtThrottle = view.findViewById(R.id.txt_throttle);

        flapSegmentedGroup = view.findViewById(R.id.flaps_num_segmented);

        flapOneSegmented = view.findViewById(R.id.flap_one_segmented);
        flapTwoSegmented = view.findViewById(R.id.flap_two_segmented);


        flapClosingGroup = view.findViewById(R.id.flaps_closing_group);
        flapClosingOnSegmented = view.findViewById(R.id.flap_closing_on);
        flapClosingOffSegmented = view.findViewById(R.id.flap_closing_off);

        releaseBaitGroup = view.findViewById(R.id.flaps_bait_release_group);
        releaseBaitOnSegmented = view.findViewById(R.id.flap_bait_release_on);
        releaseBaitOffSegmented = view.findViewById(R.id.flap_bait_release_off);


        autoBackSegmentedGroup = view.findViewById(R.id.segmented_autoback);
        autoBackOnSegmented = view.findViewById(R.id.segmented_autoback_on);
        autoBackOffSegmented = view.findViewById(R.id.segmented_autoback_off);


        headingViewSegmentedGroup = view.findViewById(R.id.segmented_compass_heading_view);
        syncSegmentedGroup = view.findViewById(R.id.segmented_sync);

        demoSegmentatedGroup = view.findViewById(R.id.segmented_demo);

        txtTransmitterVersion = view.findViewById(R.id.txt_transmitter_version);
        txtReceiverVersion = view.findViewById(R.id.txt_receiver_version);

        txtEmailLogin = view.findViewById(R.id.txt_email_login);
        loginLogoutBtn = view.findViewById(R.id.btn_login_logout);

        updateTxBtn = view.findViewById(R.id.txt_tx_update);
        updateRxBtn = view.findViewById(R.id.txt_rx_update);

        txtAdvenced = view.findViewById(R.id.txt_label_advanced);

        global = new Global(context.getApplicationContext());

        handler = new Handler();

        versionApp = view.findViewById(R.id.txt_app_version);
        demoTitle = view.findViewById(R.id.demo_title);
        demoView = view.findViewById(R.id.demo_view);
        tutorialTitle = view.findViewById(R.id.tutorial_title);
        tutorialView = view.findViewById(R.id.tutorial_view);
        tutorialStart = view.findViewById(R.id.tutorial_start);

        deviceTypeSegmentedGroup = view.findViewById(R.id.segmented_device_type);

        languageSpinner = view.findViewById(R.id.language_spinner);

        view.findViewById(R.id.btn_save_user_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each device action first checks the static receiver-link flag. When the link is
                // marked False, only a warning is shown and nothing is written.
                if (MainActivity.rxconnected == MainActivity.RxConnected.False) {
                    new IonAlert(getContext(), IonAlert.WARNING_TYPE)
                            .setTitleText(getString(R.string.general_warning_title))
                            .setContentText(getString(R.string.general_connect_rx_required))
                            .setConfirmText(getString(R.string.general_close))
                            .show();
                    return;
                }
                System.out.println("Save settings...");
                // This asks the device to persist its configuration. The individual CONFIG_SET
                // commands are sent earlier, as the controls change.
                serialListener.writeBleTelemetry("{\"config_save\": 1}");
            }
        });

        tutorialStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent tutorialIntent = new Intent(getActivity(), TutorialActivity.class);
                startActivity(tutorialIntent);
            }
        });


        // The flap, flap-closing and bait-release groups store their raw position, 0 or 1, under
        // the same keys that the restore block reads back.
        flapSegmentedGroup.setOnPositionChangedListener(new SegmentedButtonGroup.OnPositionChangedListener() {
            @Override
            public void onPositionChanged(int position) {
                SharedPreferences.Editor editor = baseSettings.edit();
                editor.putInt("flaps_num", position);
                editor.apply();
            }
        });

        flapClosingGroup.setOnPositionChangedListener(new SegmentedButtonGroup.OnPositionChangedListener() {
            @Override
            public void onPositionChanged(int position) {
                SharedPreferences.Editor editor = baseSettings.edit();
                editor.putInt("flaps_closing", position);
                editor.apply();
            }
        });


        releaseBaitGroup.setOnPositionChangedListener(new SegmentedButtonGroup.OnPositionChangedListener() {
            @Override
            public void onPositionChanged(int position) {
                SharedPreferences.Editor editor = baseSettings.edit();
                editor.putInt("release_bait", position);
                editor.apply();
            }
        });

        // The stored device_type maps 1 to position 0 and 2 to position 1. The first two checks
        // return early when the tapped position already matches the stored value, so no prompt
        // appears.
        deviceTypeSegmentedGroup.setOnPositionChangedListener(new SegmentedButtonGroup.OnPositionChangedListener() {
            @Override
            public void onPositionChanged(int position) {


                if (baseSettings.getInt("device_type", 0) == 1 && position == 0) {
                    return;
                }

                if (baseSettings.getInt("device_type", 0) == 2 && position == 1) {
                    return;
                }

                // While the initial position is being restored this flag is false, so the restore
                // never opens the restart dialog.
                if (!deviceTypeAlertAllow) {
                    return;
                }

                IonAlert alert = new IonAlert(context, IonAlert.WARNING_TYPE);
                alert.setTitleText(getString(R.string.settings_change_interface_title));
                alert.setContentText(getString(R.string.settings_change_interface_restart));
                alert.setConfirmText(getString(R.string.settings_confirm_action));
                alert.setCancelText(getString(R.string.general_abort));
                alert.setConfirmClickListener(new IonAlert.ClickListener() {
                    @Override
                    public void onClick(IonAlert sSheetDialog) {

                        SharedPreferences.Editor editor = baseSettings.edit();
                        // The preference is written only on confirm. Tapping position 1 stores 2,
                        // and any other position stores 1.
                        if (position == 1) {
                            editor.putInt("device_type", 2);
                        } else {
                            editor.putInt("device_type", 1);
                        }
                        editor.apply();

                        alert.dismiss();

                        // The one-second sleep runs on a separate thread. The main thread can then
                        // close the dialog and the preference write can proceed before
                        // ProcessPhoenix restarts the process.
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
                });
                // Cancelling leaves device_type unchanged, while the segmented group stays at the
                // tapped position until the screen is rebuilt.
                alert.setCancelClickListener(new IonAlert.ClickListener() {
                    @Override
                    public void onClick(IonAlert sSheetDialog) {
                        alert.dismiss();
                    }
                });
                alert.show();

            }
        });


        // The value is committed synchronously. Choosing position 1 immediately sends "!FS_STOP";
        // choosing 0 only warns that a restart is needed, and only outside the initial restore.
        autoBackSegmentedGroup.setOnPositionChangedListener(new SegmentedButtonGroup.OnPositionChangedListener() {
            @Override
            public void onPositionChanged(int position) {

                SharedPreferences.Editor editor = baseSettings.edit();
                editor.putInt("auto_back", position);
                editor.commit();

                if (position == 1) {
                    serialListener.writeBleTelemetry("!FS_STOP");
                } else {
                    if (autoBackAlertAllow) {
                        IonAlert alert = new IonAlert(context, IonAlert.WARNING_TYPE);
                        alert.setTitleText(getString(R.string.general_warning_title));
                        alert.setContentText(getString(R.string.settings_func_avail_after_restart));
                        alert.show();
                    }
                }


            }
        });


        headingViewSegmentedGroup.setOnPositionChangedListener(new SegmentedButtonGroup.OnPositionChangedListener() {
            @Override
            public void onPositionChanged(int position) {
                SharedPreferences.Editor editor = baseSettings.edit();
                editor.putInt("compass_heading_view", position);
                editor.commit();
            }
        });


        // The stored value is read before the new one is written. This lets the alert tell a
        // change apart from a re-selection: 0 to 1 shows a warning, 1 to 0 shows a success alert,
        // and an unchanged position shows nothing.
        syncSegmentedGroup.setOnPositionChangedListener(new SegmentedButtonGroup.OnPositionChangedListener() {
            @Override
            public void onPositionChanged(int position) {
                int intSync = baseSettings.getInt("syncNaviPoints", 0);
                if (position == 1 && intSync == 0) {
                    IonAlert alert = new IonAlert(context, IonAlert.WARNING_TYPE);
                    alert.setTitleText("Uwaga");
                    alert.setContentText(getString(R.string.settings_disabling_sync));
                    alert.show();
                }

                if (position == 0 && intSync == 1) {
                    IonAlert alert = new IonAlert(context, IonAlert.SUCCESS_TYPE);
                    alert.setTitleText("Uwaga");
                    alert.setContentText(getString(R.string.settings_enabling_sync));
                    alert.show();
                }

                SharedPreferences.Editor editor = baseSettings.edit();
                editor.putInt("syncNaviPoints", position);
                editor.commit();
            }
        });


        // This follows the same rules as the device-type group, but on the "demo_mode" boolean.
        // Position 1 means on, and a tap that matches the stored state returns at once.
        demoSegmentatedGroup.setOnPositionChangedListener(new SegmentedButtonGroup.OnPositionChangedListener() {
            @Override
            public void onPositionChanged(final int position) {

                if (baseSettings.getBoolean("demo_mode", false) && position == 1) {
                    return;
                }

                if (!baseSettings.getBoolean("demo_mode", false) && position == 0) {
                    return;
                }

                if (!demoModeAlertAllow) {
                    return;
                }

                String emailL = loginSettings.getString("email_login", "");

                // Demo mode is only available to selected accounts
                if (emailL.equals("") || (!emailL.equals("demo.user1@mail.example") && !emailL.equals("demo.user2@mail.example") && !emailL.equals("demo.user3@mail.example") && !emailL.equals("demo.user4@mail.example") && !emailL.equals("demo.user5@mail.example") && !emailL.equals("demo.user6@mail.example"))) {
                    return;
                }


                IonAlert alert = new IonAlert(context, IonAlert.WARNING_TYPE);
                alert.setTitleText(getString(R.string.settings_change_interface_title));
                alert.setContentText(getString(R.string.settings_change_interface_restart));
                alert.setConfirmText(getString(R.string.settings_confirm_action));
                alert.setCancelText(getString(R.string.general_abort));
                alert.setConfirmClickListener(new IonAlert.ClickListener() {
                    @Override
                    public void onClick(IonAlert sSheetDialog) {

                        SharedPreferences.Editor editor = baseSettings.edit();
                        if (position == 1) {
                            editor.putBoolean("demo_mode", true);
                        } else {
                            editor.putBoolean("demo_mode", false);
                        }
                        editor.apply();

                        alert.dismiss();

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
                });
                alert.setCancelClickListener(new IonAlert.ClickListener() {
                    @Override
                    public void onClick(IonAlert sSheetDialog) {
                        alert.dismiss();
                    }
                });
                alert.show();


            }
        });


        numberPickerCtrlPower = view.findViewById(R.id.numberpicker_ctrl_power);
        // Every picker change is sent straight away as a ytrim CONFIG_SET. The value is not stored
        // locally.
        numberPickerCtrlPower.setListener(new NumberPicker.Listener() {
            @Override
            public void onNumberChange(int value) {
                serialListener.writeBleTelemetry("!CONFIG_SET;{\"t\": \"user\", \"s\": {\"control\": [{\"ytrim\": " + value + "}]}}");
            }
        });


        loginLogoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each remove is committed synchronously in its own edit. This way the keys are
                // gone before the process exits a few lines later.
                loginSettings.edit().remove("token_login").commit();
                loginSettings.edit().remove("email_login").commit();

                SharedPreferences.Editor loginEditor = loginSettings.edit();
                // This applied false value for arena_mode is removed again at the next step, so
                // the key ends up absent.
                loginEditor.putBoolean("arena_mode", false);
                loginEditor.apply();

                loginSettings.edit().remove("arena_mode").commit();
                loginSettings.edit().remove("arena_login").commit();
                loginSettings.edit().remove("arena_password").commit();

                Intent login = new Intent(getActivity(), LoginActivity.class);
                // The flags clear the task so LoginActivity starts fresh. Runtime.exit(0) then
                // ends the process, dropping all in-memory state.
                login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(login);
                Runtime.getRuntime().exit(0);
            }
        });


        updateTxBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both update buttons go through updateDeviceCheck, which chooses between a normal
                // version check and a forced offer, depending on the link state.
                updateDeviceCheck(DeviceType.transmitter);
            }
        });

        updateRxBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateDeviceCheck(DeviceType.receiver);
            }
        });

        txtAdvenced.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.rxconnected == MainActivity.RxConnected.False) {
                    new IonAlert(getContext(), IonAlert.WARNING_TYPE)
                            .setTitleText(getString(R.string.general_warning_title))
                            .setContentText(getString(R.string.general_connect_rx_required))
                            .setConfirmText(getString(R.string.general_close))
                            .show();
                    return;
                }

                // The advanced screen sits at tab index 4 on tablets and 5 on phones. The index
                // depends on the host's tab layout.
                if (global.isTablet()) {
                    tabBarListener.onChangeTab(4);
                } else {
                    tabBarListener.onChangeTab(5);
                }
            }
        });


        view.findViewById(R.id.btn_calibration_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (MainActivity.rxconnected == MainActivity.RxConnected.False) {
                    new IonAlert(getContext(), IonAlert.WARNING_TYPE)
                            .setTitleText(getString(R.string.general_warning_title))
                            .setContentText(getString(R.string.general_connect_rx_required))
                            .setConfirmText(getString(R.string.general_close))
                            .show();
                    return;
                }


                // calibrationProcedure only opens two confirmation dialogs; the calibration
                // command is sent after the second one.
                calibrationProcedure();
            }
        });

        view.findViewById(R.id.txt_settings_list_devices).setOnClickListener(v -> startActivity(new Intent(getActivity(), BluetoothActivity.class)));

        // Saved values other than 0 or 1 leave the group at its layout default. The same holds for
        // each block below.
        flapNumSet = baseSettings.getInt("flaps_num", 0);
        if (flapNumSet == 0) {
            flapSegmentedGroup.setPosition(0, false);
        } else if (flapNumSet == 1) {
            flapSegmentedGroup.setPosition(1, false);
        }


        flapClosingSet = baseSettings.getInt("flaps_closing", 0);
        if (flapClosingSet == 0) {
            flapClosingGroup.setPosition(0, false);
        } else if (flapClosingSet == 1) {
            flapClosingGroup.setPosition(1, false);
        }


        releaseBaitSet = baseSettings.getInt("release_bait", 0);
        if (releaseBaitSet == 0) {
            releaseBaitGroup.setPosition(0, false);
        } else if (releaseBaitSet == 1) {
            releaseBaitGroup.setPosition(1, false);
        }


        syncSet = baseSettings.getInt("syncNaviPoints", 0);
        if (syncSet == 0) {
            syncSegmentedGroup.setPosition(0, false);
        } else if (syncSet == 1) {
            syncSegmentedGroup.setPosition(1, false);
        }


        deviceTypeAlertAllow = false;
        // A stored device_type of 0, the default when the key is missing, matches neither branch,
        // so the group keeps its layout default.
        deviceTypeSet = baseSettings.getInt("device_type", 0);
        if (deviceTypeSet == 1) {
            deviceTypeSegmentedGroup.setPosition(0, false);
        } else if (deviceTypeSet == 2) {
            deviceTypeSegmentedGroup.setPosition(1, false);
        }
        deviceTypeAlertAllow = true;


        demoModeAlertAllow = false;
        demoModeSet = baseSettings.getBoolean("demo_mode", false);
        if (!demoModeSet) {
            demoSegmentatedGroup.setPosition(0, false);
        } else if (demoModeSet) {
            demoSegmentatedGroup.setPosition(1, false);
        }
        demoModeAlertAllow = true;

        autoBackAlertAllow = false;
        autoBackSet = baseSettings.getInt("auto_back", 0);
        if (autoBackSet == 0) {
            autoBackSegmentedGroup.setPosition(0, false);
        } else if (autoBackSet == 1) {
            autoBackSegmentedGroup.setPosition(1, false);
        }
        autoBackAlertAllow = true;


        compassHeadingViewSet = baseSettings.getInt("compass_heading_view", 0);
        if (compassHeadingViewSet == 0) {
            headingViewSegmentedGroup.setPosition(0, false);
        } else if (compassHeadingViewSet == 1) {
            headingViewSegmentedGroup.setPosition(1, false);
        }
        demoModeAlertAllow = true;


        // The control sensitivity runs from -5 to 5. For example, dragging to -2 sends
        // "sensitivity_ctrl": -2 through onProgressChanged.
        seekSensitivityCtrl.setMax(5);
        seekSensitivityCtrl.setMin(-5);

        String email = loginSettings.getString("email_login", "");

        // An empty email means not logged in. The demo section is made visible only for the same
        // allow-listed accounts that the demo listener accepts.
        if (!email.equals("")) {
            txtEmailLogin.setText(email);
            loginLogoutBtn.setText(getString(R.string.settings_logout));

            if (email.equals("demo.user1@mail.example") || email.equals("demo.user2@mail.example") || email.equals("demo.user3@mail.example") || email.equals("demo.user4@mail.example") || email.equals("demo.user5@mail.example") || email.equals("demo.user6@mail.example")) {
                demoTitle.setVisibility(View.VISIBLE);
                demoView.setVisibility(View.VISIBLE);
            }

        } else {
            txtEmailLogin.setText(R.string.settings_not_logged);
            loginLogoutBtn.setText(R.string.settings_login);
        }

        // Loads the stored device versions into the fields that updateDevice later reads. This
        // must happen before any update check can use them.
        getVersions();

        mpCalibration = MediaPlayer.create(context, R.raw.beep_calib);


        ArrayList<LanguagesVal> listLang = new ArrayList<LanguagesVal>();

        listLang.add(new LanguagesVal("pl", "Polski"));
        listLang.add(new LanguagesVal("en", "English"));
        listLang.add(new LanguagesVal("it", "Italiano"));

        ArrayAdapter<LanguagesVal> adapter = new ArrayAdapter<LanguagesVal>(context, android.R.layout.simple_spinner_dropdown_item, listLang);
        languageSpinner.setAdapter(adapter);
        // The default selection is set before the listener is attached.
        languageSpinner.setSelection(0, false);

        String userLocale = baseSettings.getString("user_locale", "");

        // The saved locale, if any, is matched against the listed codes to select its entry. An
        // unknown code leaves the first entry selected.
        if (!userLocale.equals("")) {
            for (LanguagesVal dataLang : listLang) {
                if (dataLang.getLocaleCode().equals(userLocale)) {
                    languageSpinner.setSelection(adapter.getPosition(dataLang));
                }
            }
        }

        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                LanguagesVal itemLang = (LanguagesVal) parent.getSelectedItem();

                String userLocale = baseSettings.getString("user_locale", "");

                // Selecting the language already stored does nothing. Only a real change opens the
                // restart dialog.
                if (itemLang.getLocaleCode().equals(userLocale)) {
                    return;
                }


                IonAlert alert = new IonAlert(context, IonAlert.WARNING_TYPE);
                alert.setTitleText(getString(R.string.settings_change_interface_title));
                alert.setContentText(getString(R.string.settings_change_interface_restart));
                alert.setConfirmText(getString(R.string.settings_confirm_action));
                alert.setCancelText(getString(R.string.general_abort));
                alert.setConfirmClickListener(new IonAlert.ClickListener() {
                    @Override
                    public void onClick(IonAlert sSheetDialog) {

                        SharedPreferences.Editor editor = baseSettings.edit();
                        editor.putString("user_locale", itemLang.getLocaleCode());
                        editor.apply();

                        alert.dismiss();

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
                });
                alert.setCancelClickListener(new IonAlert.ClickListener() {
                    @Override
                    public void onClick(IonAlert sSheetDialog) {
                        alert.dismiss();
                    }
                });
                alert.show();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


    }

    /**
     * Consumes a one-time update request from preferences and resets it to 0 before acting, so the
     * request runs once. A value of 1 targets the transmitter and 2 the receiver, both with
     * checkNewVersion false, so the update is offered even when the versions match.
     */
    public void onResume() {
        super.onResume();
        getArguments();
        try {
            int updateRequest = baseSettings.getInt("updated_device_request", 0);
            SharedPreferences.Editor editor = baseSettings.edit();
            editor.putInt("updated_device_request", 0);
            editor.apply();

            if (updateRequest == 1) {
                updateDevice(DeviceType.transmitter, false);
            }

            if (updateRequest == 2) {
                updateDevice(DeviceType.receiver, false);
            }

        } catch (Exception e) {
        }

    }

    /**
     * On becoming visible again, the device settings are re-requested and the version labels
     * reloaded, since either may have changed while the fragment was hidden.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            getSettingsUser();
            getVersions();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic setProgress calls, such as those in setConfigValues, arrive with fromUser
        // false. They only update the label, so a value received from the device is not sent back
        // to it.
        if (seekBar == seekSensitivityCtrl) {
            txtSensitivityCtrl.setText(String.valueOf(progress));
            if (fromUser) {
                serialListener.writeBleTelemetry("!CONFIG_SET;{\"t\": \"user\", \"s\": {\"control\": [{\"sensitivity_ctrl\": " + progress + "}]}}");
            }
        } else if (seekBar == seekSensitivityThrottle) {
            txtThrottle.setText(String.valueOf(progress));
            if (fromUser) {
                serialListener.writeBleTelemetry("!CONFIG_SET;{\"t\": \"user\", \"s\": {\"control\": [{\"sensitivity_throttle\": " + progress + "}]}}");
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Selects the unit a firmware update targets. It picks the serial DFU command, which stored
     * versions are compared, and which pair of DFU characteristics receives the writes and
     * notifications.
     */
    public enum DeviceType {
        transmitter,
        receiver
    }

    /**
     * Two warning dialogs have to be confirmed in turn. "!CALIBRATION" goes out only from the
     * second OK; closing either dialog by other means sends nothing.
     */
    public void calibrationProcedure() {
        new IonAlert(getContext(), IonAlert.WARNING_TYPE)
                .setTitleText(getString(R.string.general_warning_title))
                .setContentText(getString(R.string.settings_calib_step_1))
                .setConfirmText("OK")
                .setConfirmClickListener(new IonAlert.ClickListener() {
                    @Override
                    public void onClick(IonAlert sDialog) {
                        sDialog.dismiss();

                        new IonAlert(getContext(), IonAlert.WARNING_TYPE)
                                .setTitleText("Uwaga !")
                                .setContentText(getString(R.string.settings_calib_step_2))
                                .setConfirmText("OK")
                                .setConfirmClickListener(
                                        new IonAlert.ClickListener() {
                                            @Override
                                            public void onClick(IonAlert sDialog) {
                                                sDialog.dismiss();

                                                serialListener.writeBleTelemetry("!CALIBRATION");
                                            }
                                        })
                                .show();
                    }
                })
                .show();
    }


    /**
     * The app version label is a fixed string. The device versions come from the "VERSION_DEVICES"
     * preferences, where each double is stored as its raw long bits.
     */
    public void getVersions() {
        String appVersionName = "1.2.134";
        versionApp.setText(appVersionName);


        SharedPreferences shared = getContext().getSharedPreferences("VERSION_DEVICES", Context.MODE_PRIVATE);

        // A missing key yields 0L. Its bit pattern decodes to 0.0, and the checks below treat that
        // as "no information".
        txVerFirmwareDouble = Double.longBitsToDouble(shared.getLong("tx_fw", 0));
        rxVerFirmwareDouble = Double.longBitsToDouble(shared.getLong("rx_fw", 0));
        txVerBoardDouble = Double.longBitsToDouble(shared.getLong("tx_mb", 0));
        rxVerBoardDouble = Double.longBitsToDouble(shared.getLong("rx_mb", 0));

        // The board number is appended only when the firmware version is known. A stored board
        // with no firmware still shows the fallback text.
        if (txVerFirmwareDouble != 0) {
            txtTransmitterVersion.setText(txVerFirmwareDouble.toString());
            if (txVerBoardDouble != 0) {
                txtTransmitterVersion.setText(txVerFirmwareDouble.toString() + ", board: " + txVerBoardDouble);
            }
        } else {
            txtTransmitterVersion.setText("brak info");
        }

        if (rxVerFirmwareDouble != 0) {
            txtReceiverVersion.setText(rxVerFirmwareDouble.toString());
            if (rxVerBoardDouble != 0) {
                txtReceiverVersion.setText(rxVerFirmwareDouble.toString() + ", board: " + rxVerBoardDouble);
            }
        } else {
            txtReceiverVersion.setText("brak info");
        }

    }


    /**
     * Sends three separate config_value queries, one per control. The replies arrive
     * asynchronously through SettingsUserViewModel and end up in setConfigValues.
     */
    public void getSettingsUser() {
        if (MainActivity.rxconnected == MainActivity.RxConnected.False) {
            return;
        }


        serialListener.writeBleTelemetry("{\"config_value\": [{\"control\": \"sensitivity_ctrl\"}]}");
        serialListener.writeBleTelemetry("{\"config_value\": [{\"control\": \"sensitivity_throttle\"}]}");
        serialListener.writeBleTelemetry("{\"config_value\": [{\"control\": \"ytrim\"}]}");

    }

    /**
     * With a connected receiver, this runs a normal version check. Otherwise the warning's confirm
     * button only closes it, while its cancel button goes on with updateDevice with
     * checkNewVersion false.
     */
    public void updateDeviceCheck(final DeviceType deviceType) {
        if (MainActivity.rxconnected == MainActivity.RxConnected.False) {
            final IonAlert alert = new IonAlert(context, IonAlert.WARNING_TYPE);
            alert.setTitleText(getString(R.string.general_warning_title));
            alert.setContentText(getString(R.string.general_connect_rx_required));
            alert.setConfirmText(getString(R.string.general_close));
            alert.setCancelClickListener(new IonAlert.ClickListener() {
                @Override
                public void onClick(IonAlert sSheetDialog) {
                    alert.dismiss();
                    updateDevice(deviceType, false);
                }
            });
            alert.setConfirmClickListener(new IonAlert.ClickListener() {
                @Override
                public void onClick(IonAlert sSheetDialog) {
                    alert.dismiss();
                }
            });
            alert.show();
        } else {
            updateDevice(deviceType, true);
        }
    }


    /**
     * Asks the update API for the latest firmware of the chosen unit and shows a spinner HUD that
     * later steps relabel. The outcome is one of: an "up to date" alert, a direct reconnect to a
     * remembered DFU device, a yes/no offer that leads to startUpdate, or onFailCheckVersions.
     */
    public void updateDevice(final DeviceType type, final Boolean checkNewVersion) {


        String args = "";
        if (type == DeviceType.receiver) {
            // The board number is sent as a Double in text form; a board of 2 becomes
            // "board_number": 2.0. It stays null until getVersions has run.
            args = "{\"firmwareType\": \"receiver\", \"board_number\": " + rxVerBoardDouble + "}";
        }
        if (type == DeviceType.transmitter) {
            args = "{\"firmwareType\": \"transmitter\", \"board_number\": " + txVerBoardDouble + "}";
        }

        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.settings_check_new_version))
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .setSize(300, 400)
                .setBackgroundColor(this.getResources().getColor(R.color.color_black))
                .show();


        // The Retrofit service is built once and reused for later checks.
        if (apiService == null) {
            apiService = new RetrofitClient(Global.apiUpdatesUrl).getService();
        }

        // Retrofit delivers these callbacks on the Android main thread, so the dialogs below can
        // be shown directly.
        apiService.checkFirmware(global.apiUpdateKey, global.apiUpdateToken, global.queryUpdate, args).enqueue(new Callback<FirmwareDevices>() {
            @Override
            public void onResponse(@NonNull Call<FirmwareDevices> call, @NonNull Response<FirmwareDevices> response) {

                if (response.isSuccessful()) {
                    firmwareDevices = response.body();

                    if (firmwareDevices.getDataArray().getIsVersionAvailable()) {
                        System.out.println("aktualna: " + String.valueOf(rxVerFirmwareDouble));
                        System.out.println("dostepna: " + firmwareDevices.getDataArray().getVersionNumber());

                        System.out.println(checkNewVersion);

                        Double firmwareDoubleFromServer = firmwareDevices.getDataArray().getVersionNumber();

                        Double firmwareDoubleForDevice = 0d;
                        if (type == DeviceType.transmitter) {
                            firmwareDoubleForDevice = txVerFirmwareDouble;
                        } else if (type == DeviceType.receiver) {
                            firmwareDoubleForDevice = rxVerFirmwareDouble;
                        }

                        // With checkNewVersion true, a device on 1.6 against a server version of
                        // 1.6 gets "up to date". A device on 1.5 falls through to the update path.
                        // With checkNewVersion false, the update path is taken in both cases.
                        if (firmwareDoubleForDevice >= firmwareDoubleFromServer && checkNewVersion) {
                            IonAlert alert = new IonAlert(context, IonAlert.SUCCESS_TYPE);
                            alert.setTitleText(getString(R.string.settings_update_title));
                            alert.setContentText(getString(R.string.settings_update_isuptodate));
                            hud.dismiss();
                            alert.show();
                            return;
                        } else {

                            try {
                                // The remembered device address is read and then cleared before
                                // use, so it is good for only one reconnect.
                                String updateActionAddress = baseSettings.getString("updateActionDeviceAddress", "");
                                SharedPreferences.Editor editor = baseSettings.edit();
                                editor.putString("updateActionDeviceAddress", "");
                                editor.apply();

                                if (!updateActionAddress.equals("")) {
                                    BluetoothDevice device = bluetoothAdapter.getRemoteDevice(updateActionAddress);
                                    getVersions();
                                    actualUpdatingDevice = type;
                                    // This connects straight to the remembered device and skips
                                    // startUpdate. No DFU command or scan is sent, and
                                    // UpdateInProgress and the read gate are not reset here.
                                    connectToBLE(device, type);
                                } else {
                                    final IonAlert alert = new IonAlert(context, IonAlert.WARNING_TYPE);
                                    alert.setTitleText(getString(R.string.settings_update_title));
                                    alert.setContentText(getString(R.string.settings_update_available) + " " + firmwareDoubleFromServer + " " + getString(R.string.settings_update_upodate_now_question));
                                    alert.setConfirmText(getString(R.string.general_yes));
                                    alert.setCancelText(getString(R.string.general_no));
                                    alert.setConfirmClickListener(new IonAlert.ClickListener() {
                                        @Override
                                        public void onClick(IonAlert sDialog) {
                                            // Only a yes starts the DFU switch. A no closes both
                                            // the HUD and the dialog.
                                            startUpdate(type);
                                            alert.dismiss();
                                        }
                                    });
                                    alert.setCancelClickListener(new IonAlert.ClickListener() {
                                        @Override
                                        public void onClick(IonAlert sSheetDialog) {
                                            hud.dismiss();
                                            alert.dismiss();
                                        }
                                    });
                                    alert.show();
                                }

                            } catch (Exception e) {

                            }
                        }


                    } else {
                        onFailCheckVersions();
                    }

                } else {
                    onFailCheckVersions();
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                onFailCheckVersions();
            }

        });


    }


    /**
     * Returns true only when nothing had to be requested. On API 31 and up the two Bluetooth
     * permissions are always added, whether granted or not, so there it always requests and
     * returns false.
     */
    public boolean checkAndRequestPermissions() {
        int locationPermissionFine = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int locationPermissionCoarse = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        List<String> listPermissionsNeeded = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listPermissionsNeeded.add(Manifest.permission.BLUETOOTH_CONNECT);
            listPermissionsNeeded.add(Manifest.permission.BLUETOOTH_SCAN);
        }

        if (locationPermissionFine != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (locationPermissionCoarse != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 0);
            return false;
        }
        return true;
    }


    /**
     * Tells the paired unit over the serial link to enter DFU mode, then scans for a BLE device
     * advertising under the DFU name. The first match is handed to connectToBLE. Reconnect retries
     * call it again, so it has to be safe to repeat.
     */
    public void startUpdate(DeviceType type) {


        // Reopens the one-shot gate in onCharacteristicRead so that the coming session can start a
        // download.
        updateInProgressNow = false;

        // ctrlVal(1) is sent to the host before the update; ctrlVal(2) follows on success.
        mBleControlCallback.ctrlVal(1);

        actualUpdatingDevice = type;


        UpdateInProgress = true;
        if (type == DeviceType.transmitter) {
            serialListener.writeBleTelemetry("!DFU_TX");
        }


        if (type == DeviceType.receiver) {
            serialListener.writeBleTelemetry("!DFU_RX");
        }

        changeStatusHud(getString(R.string.settings_checking_for_dfu));


        // The filter matches on the advertised name only. Any device advertising that name is
        // accepted.
        ScanFilter scanFilter = new ScanFilter.Builder().setDeviceName("naviBOAT_DFU").build();
        BluetoothLeScanner mBluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

        ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();


        List<ScanFilter> filters = new ArrayList<>();
        filters.add(scanFilter);

        // The scan callback is an anonymous instance that stops itself with stopScan(this). No
        // outside reference to it is kept.
        mBluetoothLeScanner.startScan(filters, scanSettings, new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();

                // The serial link is dropped before the GATT connection is opened. The scan is
                // stopped and classic discovery cancelled, since both could compete with the
                // connection.
                serialListener.onDisconnect();
                mBluetoothLeScanner.stopScan(this);
                bluetoothAdapter.cancelDiscovery();

                connectToBLE(device, type);
                changeStatusHud("Wykryto urządzenie w trybie DFU!");
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                final IonAlert alert = new IonAlert(context, 1);
                alert.setTitleText("Aktualizacja");
                alert.setContentText("Problem, kod błędu: " + errorCode);
                hud.dismiss();
                alert.show();
            }
        });

    }

    /**
     * Opens a GATT session to the unit in DFU mode. The callbacks run this chain: connect,
     * discover services, pick the DFU characteristics, read the board number, download and verify
     * the firmware, queue the packets, write them one by one, and track device progress through
     * notifications.
     */
    public void connectToBLE(BluetoothDevice device, final DeviceType type) {
        // Uuid for Transmitter device
        final UUID BLE_DFU_TX_SERVICE = Constants.BLE_DFU_TX_SERVICE;
        final UUID BLE_DFU_TX_CHAR_WRITE = Constants.BLE_DFU_TX_CHAR_WRITE;
        final UUID BLE_DFU_TX_CHAR_READ = Constants.BLE_DFU_TX_CHAR_READ;
        final UUID BLE_DFU_TX_SERVICE_DEVINFO = Constants.BLE_DFU_TX_SERVICE_DEVINFO;
        final UUID BLE_DFU_TX_CHAR_DEVINFO_FIRMWARE = Constants.BLE_DFU_TX_CHAR_DEVINFO_FIRMWARE;
        final UUID BLE_DFU_TX_CHAR_DEVINFO_BOARD = Constants.BLE_DFU_TX_CHAR_DEVINFO_BOARD;

        // Uuid for Receiver device
        final UUID BLE_DFU_RX_SERVICE = Constants.BLE_DFU_RX_SERVICE;
        final UUID BLE_DFU_RX_CHAR_WRITE = Constants.BLE_DFU_RX_CHAR_WRITE;
        final UUID BLE_DFU_RX_CHAR_READ = Constants.BLE_DFU_RX_CHAR_READ;
        final UUID BLE_DFU_RX_SERVICE_DEVINFO = Constants.BLE_DFU_RX_SERVICE_DEVINFO;
        final UUID BLE_DFU_RX_CHAR_DEVINFO_FIRMWARE = Constants.BLE_DFU_RX_CHAR_DEVINFO_FIRMWARE;
        final UUID BLE_DFU_RX_CHAR_DEVINFO_BOARD = Constants.BLE_DFU_RX_CHAR_DEVINFO_BOARD;
        ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT);
        // autoConnect true lets the stack keep reconnecting to the device; TRANSPORT_LE forces a
        // BLE link. GATT callbacks arrive off the main thread, which is why UI work in them is
        // posted to the main looper.
        device.connectGatt(getActivity().getApplicationContext(), true, new BluetoothGattCallback() {

            // Sends the next queued chunk after a completed write. An empty queue or a finished
            // upload clears isSending, which lets a later writeToBle call send directly.
            public void continueSendToBle(BluetoothGatt gatt) {
                byte[] message;
                synchronized (SettingsFragment.this) {
                    if (messageQueue.size() == 0) {
                        isSending = false;
                        return;
                    }

                    // With 11 chunks, the write callback that runs with number 11 sends queue
                    // entry 10, the last chunk, and the number becomes 12. On the next call, 12 >
                    // 11 ends the upload.
                    if (bleUpdateWriteNumber > totalChunks) {
                        isSending = false;
                        return;
                    }

                    try {
                        // An index outside the queue returns without clearing isSending. No
                        // further writes start from this path until the flag changes elsewhere.
                        message = messageQueue.get(bleUpdateWriteNumber - 1);
                    } catch (Exception e) {
                        return;
                    }
                }

                if (actualUpdatingDevice == DeviceType.receiver) {
                    dfuRxCharWrite.setValue(message);
                    gatt.writeCharacteristic(dfuRxCharWrite);
                } else if (actualUpdatingDevice == DeviceType.transmitter) {
                    dfuTxCharWrite.setValue(message);
                    gatt.writeCharacteristic(dfuTxCharWrite);
                }
            }


            // If packets are already queued when the MTU reply arrives, sending resumes from the
            // current chunk number. Otherwise this does nothing.
            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);
                System.out.println("MTU CHANGED ================");
                if (messageQueue.size() != 0) {
                    continueSendToBle(gatt);
                    changeStatusHud("Wynegocjowano długość pakietu");
                }
            }

            // Called on connection state changes of this GATT session. A connect leads to service
            // discovery; a disconnect during an update can restart the DFU procedure.
            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                changeStatusHud("onConnectionStateChange");

                if (newState == BluetoothProfile.STATE_CONNECTED) {

                    Log.d("DFU", "connect status " + status + ", discoverServices");
                    changeStatusHud("Sprawdzanie gotowości urządzenia... To może chwilę potrwać...");

                    // On the first connection only, the cached GATT table is cleared through the
                    // platform's non-public refresh method, called by reflection, and the
                    // connection is reopened. A failure is only printed.
                    if (!refreshAfterDfuMode) {
                        try {
                            gatt.disconnect();
                            Method localMethod = gatt.getClass().getMethod("refresh", new Class[0]);
                            if (localMethod != null) {
                                localMethod.invoke(gatt, new Object[0]);
                                gatt.connect();
                            }
                        } catch (Exception localException) {
                            System.out.println("refresh ble gatt problem: " + localException);
                        }

                        refreshAfterDfuMode = true;
                    }
                    // Discovery runs on every connect, including right after the refresh above.
                    // onServicesDiscovered picks up the characteristics of the session.
                    gatt.discoverServices();
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.d("DFU", "Loss BLE connection!");
                    // Each disconnect during an update, up to five, reruns startUpdate. That
                    // re-sends the DFU command and scans again, then this session is disconnected
                    // and its cache refreshed. After the fifth retry, further disconnects return
                    // silently.
                    if (UpdateInProgress) {
                        if (retryingUpdateNum < 5) {
                            updateDeviceReinit = true;
                        } else {
                            return;
                        }
                        changeStatusHud("Trwa ponowne nawiązywanie połączenia Bluetooth ... Może to zająść chwilę.");
                        startUpdate(actualUpdatingDevice);
                        retryingUpdateNum++;

                        try {
                            gatt.disconnect();
                            Method localMethod = gatt.getClass().getMethod("refresh", new Class[0]);
                            if (localMethod != null) {
                                localMethod.invoke(gatt, new Object[0]);
                            }
                        } catch (Exception localException) {
                            System.out.println("refresh ble gatt problem: " + localException);
                        }

                    }
                }
            }

            // Keeps the characteristics of the target unit by service UUID and starts the
            // board-number read. It then asks for high priority and an MTU of 100; a failed
            // notification setup returns before those requests.
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                Log.d("DFU", "servicesDiscovered, status " + status);
                for (BluetoothGattService service : gatt.getServices()) {

                    Log.d("DFU", "service " + service.getUuid());
                    for (BluetoothGattCharacteristic chara : service.getCharacteristics()) {
                        Log.d("DFU", "characteristic " + chara.getUuid());
                    }

                    // Only services for the chosen type are used. A receiver session ignores the
                    // transmitter UUIDs, and the other way round.
                    if (type == DeviceType.receiver) {
                        if (service.getUuid().equals(BLE_DFU_RX_SERVICE_DEVINFO)) {
                            dfuRxBoard = service.getCharacteristic(BLE_DFU_RX_CHAR_DEVINFO_BOARD);
                            dfuRxFirmware = service.getCharacteristic(BLE_DFU_RX_CHAR_DEVINFO_FIRMWARE);

                            // This read triggers onCharacteristicRead, which carries the rest of
                            // the update.
                            gatt.readCharacteristic(dfuRxBoard);
                        }

                        if (service.getUuid().equals(BLE_DFU_RX_SERVICE)) {
                            dfuRxCharRead = service.getCharacteristic(BLE_DFU_RX_CHAR_READ);
                            dfuRxCharWrite = service.getCharacteristic(BLE_DFU_RX_CHAR_WRITE);

                            // Notifications on the read characteristic bring the progress markers
                            // handled in onCharacteristicChanged.
                            boolean isSet = gatt.setCharacteristicNotification(dfuRxCharRead, true);
                            if (!isSet) {
                                System.out.println("Error: no notification for read characteristic.");
                                return;
                            }
                        }

                    } else if (type == DeviceType.transmitter) {

                        if (service.getUuid().equals(BLE_DFU_TX_SERVICE_DEVINFO)) {
                            dfuTxBoard = service.getCharacteristic(BLE_DFU_TX_CHAR_DEVINFO_BOARD);
                            dfuRxFirmware = service.getCharacteristic(BLE_DFU_TX_CHAR_DEVINFO_FIRMWARE);

                            gatt.readCharacteristic(dfuTxBoard);
                        }

                        if (service.getUuid().equals(BLE_DFU_TX_SERVICE)) {
                            dfuTxCharRead = service.getCharacteristic(BLE_DFU_TX_CHAR_READ);
                            dfuTxCharWrite = service.getCharacteristic(BLE_DFU_TX_CHAR_WRITE);

                            boolean isSet = gatt.setCharacteristicNotification(dfuTxCharRead, true);

                            if (!isSet) {
                                System.out.println("Error: no notification for read characteristic.");
                                return;
                            }
                        }
                    }
                }
                Log.d("DFU", "request max MTU");
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                gatt.requestMtu(100);
            }

            // Does the main update work on the GATT callback thread. It checks the board number,
            // downloads the firmware over HTTP, verifies its SHA-1 against the API value, and
            // queues the header and all chunk packets for writing.
            @Override
            // Result of a characteristic read operation
            public void onCharacteristicRead(BluetoothGatt gatt,
                                             BluetoothGattCharacteristic characteristic,
                                             int status) {

                if (updateInProgressNow) {
                    return;
                }
                // The gate is set before the UUID test. The first read of an attempt, whatever its
                // UUID, uses up the gate until startUpdate reopens it.
                updateInProgressNow = true;

                // The download starts only from a read whose UUID equals the receiver board
                // constant. The type then picks which stored board number it is compared with.
                if (characteristic.getUuid().equals(BLE_DFU_RX_CHAR_DEVINFO_BOARD)) {
                    changeStatusHud("Sprawadzenie zgodności wersji...");

                    String originRxBoard = new String(characteristic.getValue(), StandardCharsets.UTF_8);
                    String originTxBoard = new String(characteristic.getValue(), StandardCharsets.UTF_8);

                    Log.d("DFU", "DEVINFO-RX board number read: " + originRxBoard);

                    if (type == DeviceType.receiver) {
                        // The board text from the device is parsed as a double. A non-numeric
                        // value throws NumberFormatException, which this method does not catch. A
                        // mismatch stops the update and leaves the gate closed.
                        if (Double.parseDouble(originRxBoard) != rxVerBoardDouble) {
                            // Dialogs have to be shown on the main thread, so the alert is posted
                            // to the main looper.
                            final Looper looper = Looper.getMainLooper();
                            new Handler(looper).post(new Runnable() {
                                @Override
                                public void run() {
                                    final IonAlert alert = new IonAlert(context, 1);
                                    alert.setTitleText("Aktualizacja");
                                    alert.setContentText("Brak zgności oprogramowania z wersją płyty głównej !");
                                    hud.dismiss();
                                    alert.show();
                                }
                            });
                            return;
                        }
                    } else if (type == DeviceType.transmitter) {
                        if (Double.parseDouble(originTxBoard) != txVerBoardDouble) {
                            final Looper looper = Looper.getMainLooper();
                            new Handler(looper).post(new Runnable() {
                                @Override
                                public void run() {
                                    final IonAlert alert = new IonAlert(context, 1);
                                    alert.setTitleText("Aktualizacja");
                                    alert.setContentText("Brak zgności oprogramowania z wersją płyty głównej !");
                                    hud.dismiss();
                                    alert.show();
                                }
                            });
                            return;
                        }
                    }

                    InputStream inputStream;

                    System.out.println("--- Download Firmware ---");
                    changeStatusHud("Trwa pobieranie oprogramowania...");


                    try {
                        // The file URL is built from the update base URL plus the path and file
                        // name that the API returned in updateDevice. The download runs on this
                        // callback thread, so it does not block the UI.
                        String url = Global.apiUpdatesUrl + "/firmware/" + firmwareDevices.getDataArray().getPath() + "/" + firmwareDevices.getDataArray().getFileName();

                        URL urlClass = new URL(url);
                        HttpURLConnection connection = (HttpURLConnection) urlClass.openConnection();

                        connection.setRequestMethod("GET");
                        connection.setDoOutput(false);
                        connection.connect();
                        inputStream = connection.getInputStream();

                    } catch (Exception e) {
                        System.out.println("Error: " + e);
                        onErrorInUpdate("Wystapił bład podczas pobierania pliku. Zrestartuj nadajnik oraz odbiornik (łódkę), następnie uruchom aplikacje ponownie.");
                        return;
                    }


                    try {
                        // The whole file is read into memory, since it is hashed and then sliced
                        // from the same byte array.
                        dataInBytes = getBytes(inputStream);
                        shaCheckSum = SHAsum(dataInBytes);
                        System.out.println(shaCheckSum);

                        Log.d("DFU", "Checksum firmware file: " + shaCheckSum);

                    } catch (Exception e) {
                        onErrorInUpdate("Wystapił bład podczas pobierania pliku. Zrestartuj nadajnik oraz odbiornik (łódkę), następnie uruchom aplikacje ponownie.");
                        return;
                    }

                    // The comparison is a case-sensitive string equals, so the API checksum has to
                    // be lowercase hex like SHAsum's output.
                    if (!shaCheckSum.equals(firmwareDevices.dataArray.getCheckSum())) {
                        onErrorInUpdate("Błędna suma kontrolna !");
                        return;
                    }

                    changeStatusHud("Suma kontrolna zgodna.");
                    Log.d("DFU", "Checksum verified OK!");
                    // The spinner HUD is closed here, and the percentage HUD takes over for the
                    // upload.
                    hud.dismiss();

                    changeProgressHud("Trwa przygotowanie pliku...", 1);

                    isSending = false;

                    // 98 bytes per chunk, rounded up. For a 1000-byte file, 1000/98 = 10.2, which
                    // gives 11 chunks.
                    totalChunks = (int) Math.ceil((double) dataInBytes.length / 98);
                    Log.d("DFU", "Total chunks: " + totalChunks);


                    // Header packet: command 0x02, payload length, chunk count, checksum
                    ByteBuffer dataToWrite = ByteBuffer.allocate(50);
                    ByteBuffer totalToWrite = ByteBuffer.allocate(8);
                    // Little-endian order puts the low byte first. For 11 chunks, the first four
                    // bytes are 0B 00 00 00, and the last four of the 8-byte field stay zero.
                    totalToWrite.order(ByteOrder.LITTLE_ENDIAN);
                    totalToWrite.putInt(totalChunks).array();

                    byte[] bytesTotal = totalToWrite.array();
                    // A SHA-1 hex string is exactly 40 characters, so this buffer is filled
                    // completely.
                    byte[] bytesSum = ByteBuffer.allocate(40).put(shaCheckSum.getBytes()).array();
                    // The header is 1 + 1 + 8 + 40 = 50 bytes, which fills dataToWrite with no
                    // padding left.
                    dataToWrite.put((byte) 0x02);
                    dataToWrite.put((byte) 0x30);
                    dataToWrite.put(bytesTotal);
                    dataToWrite.put(bytesSum);

                    // The header goes out first and sets isSending. Every chunk packet written in
                    // the loop below is therefore queued rather than sent, and leaves in order
                    // from onCharacteristicWrite.
                    writeToBle(dataToWrite.array(), gatt);

                    int chunkSize = 98;
                    int begin = 0, end = chunkSize;

                    byte[][] arrays = new byte[totalChunks][];

                    // For a 1000-byte file the slices are 0–98, 98–196, and so on up to 980–1000.
                    // Only the last one is clamped, here to 20 bytes.
                    for (int i = 0; i < totalChunks; i++) {
                        if (end > dataInBytes.length) {
                            end = dataInBytes.length;
                        }
                        arrays[i] = Arrays.copyOfRange(dataInBytes, begin, end);
                        begin += chunkSize;
                        end += chunkSize;
                    }
                    changeProgressHud("Trwa przygotowanie pliku...", 1);

                    // The counter is set before queuing, so the first completed write sends queue
                    // entry 0.
                    bleUpdateWriteNumber = 1;
                    for (int i = 0; i < totalChunks; i++) {
                        // Each packet is 0x03, the real slice length, then the slice padded with
                        // zeros to 98 bytes: 100 bytes used. The buffer holds 102 bytes, so the
                        // whole 102-byte array, two trailing zeros included, is written.
                        ByteBuffer dataToWriteInside = ByteBuffer.allocate(102);

                        // A slice is at most 98 bytes, so its length fits in a signed byte without
                        // wrapping.
                        byte chunkFileLen = (byte) arrays[i].length;
                        byte[] chunkFileBytes = ByteBuffer.allocate(98).put(arrays[i]).array();

                        dataToWriteInside.put((byte) 0x03);
                        dataToWriteInside.put(chunkFileLen);
                        dataToWriteInside.put(chunkFileBytes);

                        Log.d("DFU", "Len of chunk: " + arrays[i].length);
                        writeToBle(dataToWriteInside.array(), gatt);
                    }

                }
            }

            // The device reports its stages as text. Each message is read from the stored read
            // characteristic of the unit being updated, not from the argument, and is mapped to
            // the progress values above 90 that the upload never uses.
            @Override
            // Characteristic notification
            public void onCharacteristicChanged(BluetoothGatt gatt,
                                                BluetoothGattCharacteristic characteristic) {
                byte[] data = new byte[0];
                if (actualUpdatingDevice == DeviceType.receiver) {
                    data = dfuRxCharRead.getValue();
                } else if (actualUpdatingDevice == DeviceType.transmitter) {
                    data = dfuTxCharRead.getValue();
                }

                String str = new String(data);
                Log.d("DFU", "Characteristics read message: " + str);

                // The markers are tested in this order, so a message holding several of them is
                // handled by the first that matches.
                if (str.contains("[1]")) {
                    changeProgressHud("Trwa dekompresja danych...", 92);
                } else if (str.contains("[2]")) {
                    changeProgressHud("Trwa zapisywanie plików...", 94);
                } else if (str.contains("[3]")) {
                    changeProgressHud("Trwa rozpakowywanie plików...", 98);
                } else if (str.contains("[SUCCESS]")) {
                    // On success, the restart dialog is posted, the host gets ctrlVal(2), and
                    // UpdateInProgress is cleared, so a later disconnect no longer starts a retry.
                    onSuccessUpdate(gatt);

                    if (mBleControlCallback != null) mBleControlCallback.ctrlVal(2); // null in BluetoothActivity (DfuFragment)

                    hudProgress.dismiss();
                    UpdateInProgress = false;
                }
            }

            // Each completed write sends the next queued packet before advancing the counter. The
            // write status is not checked.
            @Override
            // Result of a characteristic write operation
            public void onCharacteristicWrite(BluetoothGatt gatt,
                                              BluetoothGattCharacteristic characteristic,
                                              int status) {
                continueSendToBle(gatt);
                bleUpdateWriteNumber++;
                // Integer percentage of 90. With 11 chunks, after the header write the number
                // becomes 2, giving 2*90/11 = 16; at number 11, 990/11 = 90, which is no longer
                // shown.
                int percent = bleUpdateWriteNumber * 90 / totalChunks;

                // Values from 90 to 100 are left for the device-reported stages in
                // onCharacteristicChanged.
                if (percent < 90) {
                    String deviceName = "";
                    if (actualUpdatingDevice == DeviceType.transmitter) {
                        deviceName = "nadajnika";
                    } else if (actualUpdatingDevice == DeviceType.receiver) {
                        deviceName = "łódki";
                    }
                    changeProgressHud("( Zbliż telefon/tablet do: " + deviceName + ") \n\n Trwa wysyłanie pliku... ( " + percent + " % )", percent);
                    Log.d("DFU", "Sending chunk file: [" + bleUpdateWriteNumber + "] " + percent + "% from: " + totalChunks);
                }
            }

        }, BluetoothDevice.TRANSPORT_LE);

    }

    /**
     * Writes straight away when no write is outstanding. Otherwise it appends to messageQueue and
     * leaves continueSendToBle to send it later. The check and set of isSending are done under the
     * same lock that continueSendToBle uses.
     */
    void writeToBle(byte[] data, BluetoothGatt gatt) {
        synchronized (this) {
            if (isSending) {
                messageQueue.add(data);
                return;
            }
            isSending = true;
        }

        if (actualUpdatingDevice == DeviceType.receiver) {
            dfuRxCharWrite.setValue(data);
            gatt.writeCharacteristic(dfuRxCharWrite);
        } else if (actualUpdatingDevice == DeviceType.transmitter) {
            dfuTxCharWrite.setValue(data);
            gatt.writeCharacteristic(dfuTxCharWrite);
        }

    }


    /**
     * Reads the stream in 1024-byte blocks until read returns -1 and returns all bytes read. An
     * empty stream gives an empty array.
     */
    public byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }


    /**
     * Returns the SHA-1 digest as lowercase hex: 20 digest bytes become 40 characters.
     */
    public static String SHAsum(byte[] convertme) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        return byteArray2Hex(md.digest(convertme));
    }


    private static String byteArray2Hex(final byte[] hash) {
        Formatter formatter = new Formatter();
        for (byte b : hash) {
            // %02x on a negative Byte prints its unsigned value. A byte of -1 becomes "ff" and 10
            // becomes "0a", so each byte gives exactly two digits.
            formatter.format("%02x", b);
        }
        return formatter.toString();
    }


    /**
     * Posts the success dialog to the main thread. Confirming sends the DFU exit packet, returns
     * to the first tab, drops and refreshes the GATT session, and restarts the process.
     */
    public void onSuccessUpdate(final BluetoothGatt gatt) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final IonAlert alert = new IonAlert(context, IonAlert.SUCCESS_TYPE);
                alert.setTitleText(getString(R.string.general_update_title));
                alert.setContentText(getString(R.string.settings_update_success));
                alert.setConfirmText(getString(R.string.settings_restart_now));
                alert.setConfirmClickListener(new IonAlert.ClickListener() {
                    @Override
                    public void onClick(IonAlert sDialog) {
                        hudProgress.dismiss();

                        // The exit packet is 0x01, the text length, then the text: "!EXIT_DFU" is
                        // 9 bytes, so 11 bytes used, zero-padded to 100. isSending was cleared
                        // when the upload ended, so writeToBle sends it directly.
                        byte cmd = (byte) 0x01;
                        ByteBuffer dataToWrite = ByteBuffer.allocate(100);

                        String trxType = "!EXIT_DFU";
                        int length = trxType.getBytes().length;

                        dataToWrite.put(cmd);
                        dataToWrite.put((byte) length);
                        dataToWrite.put(trxType.getBytes());

                        writeToBle(dataToWrite.array(), gatt);
                        System.out.println("EXIT_DFU");

                        alert.dismiss();
                        if (tabBarListener != null) tabBarListener.onChangeTab(0);

                        try {
                            gatt.disconnect();
                            Method localMethod = gatt.getClass().getMethod("refresh", new Class[0]);
                            if (localMethod != null) {
                                localMethod.invoke(gatt, new Object[0]);
                            }
                            // This one-second sleep runs on the main thread inside the click
                            // handler. The screen stays frozen for that second before the process
                            // restarts.
                            Thread.sleep(1000);
                        } catch (Exception localException) {

                        }

                        ProcessPhoenix.triggerRebirth(getActivity().getApplicationContext());
                    }
                });
                alert.show();
            }
        });
    }

    /**
     * Used when the API call fails, the response is unsuccessful, or no version is available. It
     * is called from Retrofit's main-thread callbacks, so the alert is shown without posting.
     */
    public void onFailCheckVersions() {

        UpdateInProgress = false;
        final IonAlert alert = new IonAlert(context, IonAlert.WARNING_TYPE);
        alert.setTitleText(getString(R.string.general_update_title));
        alert.setContentText(getString(R.string.settings_no_available_versions));
        hud.dismiss();
        alert.show();
    }

    /**
     * The update flag is cleared at once, on the calling thread, so a disconnect that follows does
     * not start a retry. The dialog work is posted to the main thread, and either HUD may still be
     * null when an error happens.
     */
    public void onErrorInUpdate(final String msg) {

        UpdateInProgress = false;
        System.out.println("Error: " + msg);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final IonAlert alert = new IonAlert(context, 1);
                alert.setTitleText("Aktualizacja");
                alert.setContentText(msg);
                if (hud != null) {
                    hud.dismiss();
                }
                if (hudProgress != null) {
                    hudProgress.dismiss();
                }

                alert.show();
            }
        });
    }

    /**
     * Posts to the main thread. The percentage HUD is created on first use with a maximum of 100
     * and then reused: each call sets the label and progress and shows it again.
     */
    public void changeProgressHud(final String status, final Integer progress) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (hudProgress == null) {
                    hudProgress = KProgressHUD.create(context)
                            .setStyle(KProgressHUD.Style.ANNULAR_DETERMINATE)
                            .setLabel(status)
                            .setMaxProgress(100)
                            .setSize(300, 400)
                            .setCancellable(true)
                            .show();
                }

                hudProgress.setLabel(status);
                hudProgress.setProgress(progress);
                hudProgress.show();
            }
        });
    }

    /**
     * Posts to the main thread. The spinner is created only if updateDevice has not already made
     * one; otherwise only its label changes.
     */
    public void changeStatusHud(final String status) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (hud == null) {
                    hud = KProgressHUD.create(context)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel(getString(R.string.settings_check_new_version))
                            .setCancellable(true)
                            .setAnimationSpeed(2)
                            .setDimAmount(0.5f)
                            .setSize(300, 400)
                            .show();
                }

                hud.setLabel(status);
            }
        });
    }

    /**
     * Expects a JSON object whose "control" object holds integer values and sets the matching
     * control for each key it finds. A non-integer value throws ClassCastException after the
     * earlier keys have been applied; the error is caught and printed.
     */
    public void setConfigValues(String serialMsg) {
        try {
            JSONObject jObject = new JSONObject(serialMsg);

            if (jObject.has("control")) {
                JSONObject values = jObject.getJSONObject("control");

                if (values.has("sensitivity_ctrl")) {
                    Object sensitivity_ctrl = values.get("sensitivity_ctrl");
                    // setProgress calls onProgressChanged with fromUser false, so the label
                    // updates but nothing is written back to the device.
                    seekSensitivityCtrl.setProgress((Integer) sensitivity_ctrl);
                }

                if (values.has("sensitivity_throttle")) {
                    Object sensitivity_throttle = values.get("sensitivity_throttle");
                    seekSensitivityThrottle.setProgress((Integer) sensitivity_throttle);
                }

                if (values.has("ytrim")) {
                    Object ytrim = values.get("ytrim");
                    numberPickerCtrlPower.setCurrentValue((Integer) ytrim);
                }
            }

        } catch (Exception e) {
            System.out.println("Problem in parse ver_devices in json.");
        }

    }


}
