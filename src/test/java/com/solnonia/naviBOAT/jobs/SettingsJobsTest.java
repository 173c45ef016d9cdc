/*
 * Robolectric tests of the Settings tab, the firmware update over BLE, the Advanced config screen,
 * the scales and the echosounder, with the boat played through the shadow BLE stack. start
 * launches MainActivity with a stored boat address and a bound SerialService, offers the serial
 * service with a characteristic that copies each telemetry write into sent, connects, and can then
 * send pongs and a version report. boat and boatBytes hand length-prefixed frames to the app's
 * GATT callback, and sendFile delivers a config as a head plus 100-byte parts. dfuBoat plays the
 * boat in DFU mode, recording writes in dfuWrites and delivering most answers later through the
 * main looper. Tests drive views by id and check sent, stored preferences, alert text and the
 * restart intent. Every launched MainActivity is kept so tearDown can stop them all.
 */
package com.solnonia.naviBOAT.jobs;

import static android.bluetooth.BluetoothGattCharacteristic.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.*;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.solnonia.naviBOAT.R;
import com.solnonia.naviBOAT.TestBoat;
import com.solnonia.naviBOAT.TestServer;
import com.solnonia.naviBOAT.bluetooth.SerialService;
import com.solnonia.naviBOAT.bluetooth.SerialSocket;
import com.solnonia.naviBOAT.ui.activity.BluetoothActivity;
import com.solnonia.naviBOAT.ui.activity.MainActivity;
import com.solnonia.naviBOAT.ui.activity.SplashActivity;
import com.solnonia.naviBOAT.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Jobs 41-44: Settings, firmware update over BLE, Advanced, scales and echosounder, with the boat played through the BLE shadows. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Each entry drops the first byte of the written value, so it compares as plain message text.
     */
    private final List<String> sent = new ArrayList<>();      // telemetry the app wrote to the boat
    /**
     * Whole written frames, first byte included; frameText reads that byte as the frame type.
     */
    private final List<byte[]> dfuWrites = new ArrayList<>(); // frames the app wrote to the boat in DFU mode
    private Application app;
    private MainActivity main;
    /**
     * Holds every MainActivity launched in a test, not only the current one, because each has
     * timers that tearDown must stop.
     */
    private final List<MainActivity> mains = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;
    /**
     * Set by dfuBoat to the latest DFU link, where the final [SUCCESS] notification is delivered.
     */
    private BluetoothGatt dfuGatt;                 // the boat in DFU mode, as the update reaches it
    private BluetoothGattCharacteristic dfuNotify;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        // Any media the app plays gets a 300 ms duration and no preparation delay, so the shadow
        // player can prepare it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        app = ApplicationProvider.getApplicationContext();
        // Granting the permissions and the Bluetooth feature up front lets scanning and connecting
        // go ahead without prompts.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // a spinner tells its listener on layout, as on a phone
        // These static fields survive from one test to the next in the same JVM, so each test
        // starts with both sides disconnected.
        MainActivity.rxconnected = MainActivity.RxConnected.False;
        MainActivity.txconnected = MainActivity.TxConnected.False;
    }

    /** The activities' own timers outlive a test: reconnects off (the app's ctrlVal(1)), the receive watchdog stopped. */
    @After
    public void tearDown() throws Exception {
        System.clearProperty("robolectric.useRealSpinnerSelection");
        for (MainActivity activity : mains) TestBoat.stopMain(activity);
    }

    // ---- Settings (41) ----

    @Test
    public void settingsStoreTheirChoicesSendSensitivityAndTrimReadAndSaveTheConfigAndCalibrate() throws Exception {
        start(2.2, true);
        tab(4);
        // The version report from start gives rx_fw 2.2 and rx_mb 1.0; the transmitter line
        // likewise shows tx_fw 1.4 and tx_mb 1.0.
        assertEquals("2.2, board: 1.0", text(R.id.txt_receiver_version));
        assertEquals("1.4, board: 1.0", text(R.id.txt_transmitter_version));
        // start clears sent at its end, so this request was written when the Settings tab opened.
        assertTrue(sent.contains("{\"config_value\": [{\"control\": \"ytrim\"}]}"));
        boat("[CONFIG]{\"control\": {\"sensitivity_ctrl\": -2, \"sensitivity_throttle\": 40, \"ytrim\": 3}}");
        waitFor(() -> text(R.id.txt_joy).equals("-2"));
        int[] groups = {R.id.flaps_num_segmented, R.id.flaps_closing_group, R.id.flaps_bait_release_group,
                R.id.segmented_compass_heading_view, R.id.segmented_autoback};
        // Each group's second child is tapped, and the keys checked next pair up with the groups
        // in the same order, each storing 1.
        for (int id : groups) tap(id, 1);
        for (String key : new String[]{"flaps_num", "flaps_closing", "release_bait", "compass_heading_view", "auto_back"}) {
            assertEquals(key, 1, prefs("BaseSettings").getInt(key, 0));
        }
        assertEquals("!FS_STOP", last());
        // One step right on the seek bar moves the sensitivity from the boat's -2 to -1, sent at
        // once as a user config value.
        main.findViewById(R.id.seek_sensitivity_ctrl).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("!CONFIG_SET;{\"t\": \"user\", \"s\": {\"control\": [{\"sensitivity_ctrl\": -1}]}}", last());
        assertEquals("40", text(R.id.txt_throttle));
        main.findViewById(R.id.seek_throttle).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("!CONFIG_SET;{\"t\": \"user\", \"s\": {\"control\": [{\"sensitivity_throttle\": 41}]}}", last());
        assertEquals("41", text(R.id.txt_throttle));
        // plus raises ytrim from the boat's 3 to 4.
        plus(main.findViewById(R.id.numberpicker_ctrl_power));
        assertEquals("!CONFIG_SET;{\"t\": \"user\", \"s\": {\"control\": [{\"ytrim\": 4}]}}", last());
        click(R.id.btn_save_user_settings);
        assertEquals("{\"config_save\": 1}", last());
        click(R.id.btn_calibration_start);
        // Calibration needs two confirmations before the command is written.
        confirm();
        confirm();
        assertEquals("!CALIBRATION", last());
    }

    @Test
    public void withoutTheReceiverSaveCalibrationAndAdvancedOnlyWarnAndSyncOffWarns() throws Exception {
        // Without the receiver, start sends no pongs and no versions.
        start(2.2, false);
        tab(4);
        for (int id : new int[]{R.id.btn_save_user_settings, R.id.btn_calibration_start, R.id.txt_label_advanced}) {
            click(id);
            // Each of the three actions only shows this alert; sent stays empty.
            assertEquals(app.getString(R.string.general_connect_rx_required), alertText());
        }
        assertTrue(sent.isEmpty());
        tap(R.id.segmented_sync, 1);
        assertEquals(app.getString(R.string.settings_disabling_sync), alertText());
        // Turning sync off warns, and the stored value stays 1.
        assertEquals(1, prefs("BaseSettings").getInt("syncNaviPoints", 0));
    }

    @Test
    public void languageAndInterfaceAreStoredAndRestartTheAppWhichThenUsesThem() throws Exception {
        start(2.2, true);
        tab(4);
        ((Spinner) main.findViewById(R.id.language_spinner)).setSelection(2);
        // With real spinner selection the listener fires on layout; position 2 stores the locale
        // "it" and asks for a restart.
        waitFor(() -> app.getString(R.string.settings_change_interface_restart).equals(alertText()));
        confirm();
        // The activity is rebuilt from the ProcessPhoenix intent that restarted() captured.
        Activity splash = TestBoat.reborn(app, restarted()); // the new start
        assertTrue(splash instanceof SplashActivity);
        assertEquals("it", prefs("BaseSettings").getString("user_locale", ""));
        assertEquals("it", splash.getResources().getConfiguration().getLocales().get(0).getLanguage());

        tap(R.id.segmented_device_type, 1);
        confirm();
        assertTrue(TestBoat.reborn(app, restarted()) instanceof SplashActivity);
        assertEquals(2, prefs("BaseSettings").getInt("device_type", 0));
        // A freshly launched MainActivity reads the stored device type and locale: four tabs, and
        // the fourth labelled in Italian.
        ViewGroup tabs = launchMain().findViewById(R.id.tabbar);
        assertEquals(4, tabs.getChildCount());
        assertEquals("Impostazioni", ((TextView) ((ViewGroup) tabs.getChildAt(3)).getChildAt(1)).getText().toString());
    }

    @Test
    public void demoModeIsOfferedOnlyToTheDemoAccountsAndRestarts() throws Exception {
        prefs("LOGIN").edit().putString("email_login", "demo@navi.local").commit();
        start(2.2, true);
        tab(4);
        // For the first login the demo switch is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.demo_view).getVisibility());
        tap(R.id.segmented_demo, 1);
        // Tapping the hidden switch shows no restart alert and stores no demo mode.
        assertFalse(app.getString(R.string.settings_change_interface_restart).equals(alertText()));
        assertFalse(prefs("BaseSettings").getBoolean("demo_mode", false));

        prefs("LOGIN").edit().putString("email_login", "demo.user2@mail.example").commit();
        // A new activity is needed for the changed login to be read.
        main = launchMain();
        tab(4);
        assertEquals(View.VISIBLE, main.findViewById(R.id.demo_view).getVisibility());
        tap(R.id.segmented_demo, 1);
        confirm();
        restarted();
        assertTrue(prefs("BaseSettings").getBoolean("demo_mode", false));
    }

    // ---- Firmware update (42) ----

    @Test
    public void firmwareUpdateOfferedOnConnectIsCheckedDownloadedAndWrittenToTheBoatInDfuMode() throws Exception {
        // Receiver firmware 2.1 is offered an update on connect.
        start(2.1, true);
        waitFor(() -> alertText().contains("Odbiornik"));
        // The server lists 2.2 for this board, so the Settings check offers it.
        confirm();                                   // "update now": the Settings tab checks the server again
        waitFor(() -> alertText().startsWith(app.getString(R.string.settings_update_available) + " 2.2"));
        confirm();
        // The app asks the boat to switch to DFU mode, then scans for it.
        assertEquals("!DFU_RX", last());
        BluetoothDevice dfu = dfuDevice();
        // The scan result makes the app open a GATT to the DFU device, which is the first GATT of
        // that device.
        scanFinds(dfu);
        // Board "1.0" matches the receiver/1.0 folder that holds the firmware file checked
        // afterwards.
        dfuBoat(shadowOf(dfu).getBluetoothGatts().get(0), "1.0");
        assertFirmwareWrittenThenExitDfuAndRestart();
    }

    @Test
    public void updateIsRefusedWhenUpToDateWithoutFirmwareForTheBoardOrOnAnotherBoard() throws Exception {
        start(2.2, true);
        tab(4);
        click(R.id.txt_rx_update);
        // 2.2 is already the newest, so the app reports it up to date.
        waitFor(() -> app.getString(R.string.settings_update_isuptodate).equals(alertText()));
        // A board version of 3.0 has no firmware on the server.
        boat("{\"ver_devices\": {\"tx_fw\": 1.4, \"rx_fw\": 2.1, \"tx_mb\": 1.0, \"rx_mb\": 3.0}}");
        // Leaving the tab and coming back re-reads the versions.
        tab(0);
        tab(4);
        click(R.id.txt_rx_update);
        waitFor(() -> app.getString(R.string.settings_no_available_versions).equals(alertText()));
        boat("{\"ver_devices\": {\"tx_fw\": 1.4, \"rx_fw\": 2.1, \"tx_mb\": 1.0, \"rx_mb\": 1.0}}");
        tab(0);
        tab(4);
        click(R.id.txt_rx_update);
        waitFor(() -> alertText().startsWith(app.getString(R.string.settings_update_available)));
        confirm();
        BluetoothDevice dfu = dfuDevice();
        scanFinds(dfu);
        // The DFU boat reports board 2.0 while the versions said 1.0, so the app alerts about the
        // main board and writes nothing.
        dfuBoat(shadowOf(dfu).getBluetoothGatts().get(0), "2.0");
        waitFor(() -> alertText().contains("płyty głównej"));
        assertTrue(dfuWrites.isEmpty());
    }

    @Test
    public void dfuScreenRestoresExitsAndDownloadsTheNewestFirmwareThroughSettings() throws Exception {
        // The versions are stored as the raw long bits of the doubles; 2.1 on board 1.0 makes an
        // update available.
        prefs("VERSION_DEVICES").edit().putLong("rx_fw", Double.doubleToRawLongBits(2.1))
                .putLong("rx_mb", Double.doubleToRawLongBits(1.0)).commit();
        BluetoothDevice dfu = dfuDevice();
        BluetoothActivity devices = openDfuScreen(dfu);
        dfuBoat(shadowOf(dfu).getBluetoothGatts().get(0), "1.0");
        RecyclerView commands = devices.findViewById(R.id.recycle_cmd);
        // Command rows are used in this order: 0 downloads the newest firmware, 1 restores, 2
        // exits DFU.
        commands.getChildAt(1).performClick();       // restore, after confirming
        confirm();
        // frameText drops the type byte and the second byte and trims the rest.
        assertEquals("!RESTORE", frameText(dfuWrites.get(0)));
        confirm();
        restarted();
        commands.getChildAt(2).performClick();       // exit DFU
        assertEquals("!EXIT_DFU", frameText(dfuWrites.get(1)));
        dfuWrites.clear();
        commands.getChildAt(0).performClick();       // download the newest: Settings takes the stored request
        // The download goes through Settings and opens a second GATT to the same DFU device; the
        // test waits until it exists.
        waitFor(() -> shadowOf(dfu).getBluetoothGatts().size() == 2);
        dfuBoat(shadowOf(dfu).getBluetoothGatts().get(1), "1.0");
        assertFirmwareWrittenThenExitDfuAndRestart();
    }

    @Test
    public void dfuScreenRefusesACommandBeforeTheBoatIsFoundAndLetsTheLinkGoWhenTheBoatDrops() throws Exception {
        BluetoothDevice dfu = dfuDevice();
        BluetoothActivity devices = openDfuScreen(dfu);
        ((RecyclerView) devices.findViewById(R.id.recycle_cmd)).getChildAt(2).performClick();   // exit DFU, services not yet found
        idle();
        // The exit command is refused while no DFU services are known.
        assertEquals("Brak połączenia z urządzeniem w trybie DFU!", alertText());
        BluetoothGatt link = shadowOf(dfu).getBluetoothGatts().get(0);
        dfuBoat(link, "1.0");
        assertTrue(dfuWrites.isEmpty());
        // This goes through the dfuBoat wrapper, which posts to the main looper, so the idle is
        // needed before the alert shows.
        shadowOf(link).getGattCallback().onConnectionStateChange(link, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertEquals("Błąd. Połączenie z bluetooth zostało przerwane!", alertText());
        assertTrue(devices.findViewById(R.id.layout_bluetooth_devices).isShown());
        // The GATT is closed once the boat drops.
        assertTrue("the link is released with the screen", shadowOf(link).isClosed());
    }

    // ---- Advanced (43), scales and echosounder (44) ----

    @Test
    public void advancedLoadsTheSystemConfigSendsEachValueAndTheDirectCommandsAndSaves() throws Exception {
        // The checksum matches the exact text sent, so the config is accepted.
        openAdvanced(CONFIG, sha1(CONFIG));
        // Child 1 of the number picker is its value text, loaded from CONFIG's autopilot power.
        assertEquals("40", ((TextView) ((ViewGroup) main.findViewById(R.id.numberpicker_ap_power)).getChildAt(1)).getText().toString());
        plus(main.findViewById(R.id.numberpicker_ap_power));
        assertEquals("!CONFIG_SET;{\"t\": \"system\", \"s\": {\"autopilot\": [{\"power\": 41}]}}", last());
        plus(main.findViewById(R.id.numberpicker_ap_pid_kp));
        // pid_kp steps by a tenth: 1.5 becomes 1.6.
        assertEquals("!CONFIG_SET;{\"t\": \"system\", \"s\": {\"autopilot\": [{\"pid_kp\": 1.6}]}}", last());
        tap(R.id.segmented_engineTest, 1);
        assertEquals("{\"test_engine\": 1}", last());
        click(R.id.btn_gps_reset);
        assertEquals("!GPS_RESET", last());
        click(R.id.batt_max_val);
        confirm();
        assertEquals("!SET_BATT_VMAX", last());
        click(R.id.batt_min_val);
        confirm();
        assertEquals("!SET_BATT_VMIN", last());
        click(R.id.btn_save_advanced);
        idle();
        // Saving is found by index because other writes may come before it; two SET_NEUTRAL
        // commands must follow it.
        int save = sent.indexOf("{\"config_save\": 2}");
        assertEquals(Arrays.asList("{\"config_save\": 2}", "!SET_NEUTRAL", "!SET_NEUTRAL"), sent.subList(save, save + 3));
        // After saving, the user settings view is shown again.
        assertTrue(main.findViewById(R.id.btn_save_user_settings).isShown());
    }

    @Test
    public void aConfigWithAWrongChecksumIsRefusedAndOneWithoutEchosounderCannotManageIt() throws Exception {
        // The text is changed but the checksum is of the original, so the file is refused with an
        // alert.
        openAdvanced(CONFIG.replace("\"power\": 40", "\"power\": 41"), sha1(CONFIG));
        assertEquals("Błędna suma kontrolna pliku !", alertText());
        assertTrue(main.findViewById(R.id.btn_save_user_settings).isShown());
        click(R.id.txt_label_advanced);   // shown again: asks again
        idle();
        assertEquals("{\"get_config\": \"system\"}", last());
        // The config is cut before the echosounder section and closed with a brace, giving valid
        // JSON without it.
        String noEcho = CONFIG.substring(0, CONFIG.indexOf(", \"echosounder\"")) + "}";
        sendFile(noEcho, sha1(noEcho));
        waitFor(() -> main.findViewById(R.id.advanced_settings).isShown());
        click(R.id.echosounder_manage_btn);
        assertEquals(app.getString(R.string.echosounder_manage_version_rx_not_compatible), alertText());
    }

    @Test
    public void scalesSendEachValueInItsRangeAndTenthsAndTheEchosounderTestSendsItsParameters() throws Exception {
        openAdvanced(CONFIG, sha1(CONFIG));
        click(R.id.esc_set_scales_btn);
        idle();
        plus(scaleRow("min").findViewById(R.id.numberpicker_scale));
        // The esc value 10 is shown in tenths as 1.0, so one step sends 1.1.
        assertEquals("!CONFIG_SET;{\"t\": \"system\", \"s\": {\"esc\": [{\"min\": 1.1}]}}", last());
        back();
        // Back removes the scales fragment.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("SCALES_FRAGMENT"));
        click(R.id.func_button_set_scales_btn);
        idle();
        int before = sent.size();
        plus(scaleRow("func_max").findViewById(R.id.numberpicker_scale));   // 100 is the func_button limit
        assertEquals(before, sent.size());
        plus(scaleRow("func_min").findViewById(R.id.numberpicker_scale));
        // func_min starts at -100, so one step sends -99.0.
        assertEquals("!CONFIG_SET;{\"t\": \"system\", \"s\": {\"func_button\": [{\"func_min\": -99.0}]}}", last());
        back();
        click(R.id.echosounder_manage_btn);
        idle();
        View echo = main.getSupportFragmentManager().findFragmentByTag("ECHO_PARAM_FRAGMENT").getView();
        assertEquals("Deeper CHIRP+2 0042", ((TextView) echo.findViewById(R.id.ssid_text)).getText().toString());
        echo.findViewById(R.id.btn_test_start).performClick();
        // The test sends device type, connection type, SSID and password from the config, with the
        // password's escaped quote kept.
        assertEquals("!EP;{\"d\":2,\"c\":1,\"s\":\"Deeper CHIRP+2 0042\",\"p\": \"pa\\\"ss\"}", last());
        ((Spinner) echo.findViewById(R.id.device_type_spinner)).setSelection(0);
        idle();
        before = sent.size();
        echo.findViewById(R.id.btn_test_start).performClick();
        assertEquals(before, sent.size());
    }

    // ---- the boat ----

    private static final String CONFIG = "{\"autopilot\": {\"power\": 40, \"ap_sensitivity_ctrl\": 2, \"pid_kp\": 1.5, \"compass_rotate\": 0, \"soft_start\": 1},"
            + " \"esc\": {\"soft_break\": 1, \"reverse\": 0, \"min\": 10, \"neutral\": 15, \"max\": 20}, \"flaps\": {\"num_servos\": 2},"
            + " \"power\": {\"battery_type\": 3}, \"pwm\": {\"frequency\": 150}, \"control\": {\"mixer_type\": 1},"
            + " \"func_button\": {\"func_min\": -100, \"func_max\": 100},"
            + " \"echosounder\": {\"device_type\": 2, \"conn_type\": 1, \"ssid\": \"Deeper CHIRP+2 0042\", \"psw\": \"pa\\\"ss\"}}";

    /** MainActivity as the app opens it with a stored boat; the boat links up, answers pongs (the receiver) and its versions. */
    private void start(double rxFw, boolean receiver) throws Exception {
        // A stored address makes the app connect to this boat when it launches.
        prefs("BLEPreferences").edit().putString("device", "00:11:22:33:44:55").commit();
        SerialService service = Robolectric.buildService(SerialService.class).create().get();
        // The service is built by Robolectric and registered so that the app's bindService gets
        // its binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SerialService.class), service.onBind(null));
        main = launchMain();
        idle();
        gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")).getBluetoothGatts().get(0);
        // The telemetry characteristic is a recorder, so every value the app writes lands in sent
        // without its length byte.
        notify = TestBoat.offerSerial(shadowOf(gatt), recorder(SerialSocket.CHAR_TELE, v -> sent.add(new String(v, 1, v.length - 1))));
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
        if (!receiver) return;
        // Three pongs mark the receiver as present; their field values are arbitrary.
        for (int i = 0; i < 3; i++) boat("[PONG];1;2;3;4;5;6;7;8;9");
        boat("{\"ver_devices\": {\"tx_fw\": 1.4, \"rx_fw\": " + rxFw + ", \"tx_mb\": 1.0, \"rx_mb\": 1.0}}");
        // Clearing here leaves each test only the writes that follow its own actions.
        sent.clear();
    }

    private MainActivity launchMain() {
        // DEVICE_EXIST is set true, and setup() runs create, start and resume.
        mains.add(Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("DEVICE_EXIST", true)).setup().get());
        return mains.get(mains.size() - 1);
    }

    private void boat(String message) throws Exception {
        boatBytes(message.getBytes("UTF-8"));
    }

    private void boatBytes(byte[] payload) throws Exception {
        byte[] frame = new byte[payload.length + 1];
        // The first byte holds the payload length, so a 5-byte payload becomes a 6-byte frame
        // starting with 5.
        frame[0] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 1, payload.length);
        // Delivered on the test thread through the app's callback; idle then runs whatever the app
        // posted.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, frame);
        idle();
    }

    /** Settings → Advanced asks for the system config; the boat sends its head and parts (byte 21, part number, text). */
    private void openAdvanced(String config, String sha) throws Exception {
        start(2.2, true);
        tab(4);
        click(R.id.txt_label_advanced);
        idle();
        assertEquals("{\"get_config\": \"system\"}", last());
        sendFile(config, sha);
    }

    private void sendFile(String config, String sha) throws Exception {
        byte[] text = config.getBytes("UTF-8");
        // Ceiling division: a 250-byte config gives 3 parts of 100, 100 and 50 bytes.
        int parts = (text.length + 99) / 100;
        boat("[FILE-HEAD],system,config.json," + parts + "," + sha);
        for (int i = 0; i < parts; i++) {
            ByteArrayOutputStream part = new ByteArrayOutputStream();
            // Each part starts with 21, 0 and its number counted from 1, in one byte.
            part.write(new byte[]{21, 0, (byte) (i + 1)});
            part.write(text, i * 100, Math.min(100, text.length - i * 100));
            boatBytes(part.toByteArray());
        }
        // Waits for either the Advanced screen or any alert, so a refused checksum also returns.
        waitFor(() -> main.findViewById(R.id.advanced_settings).isShown() || !alertText().isEmpty());
    }

    /** BluetoothActivity finds the boat in DFU mode and the user picks it: the DFU screen opens over the list. */
    private BluetoothActivity openDfuScreen(BluetoothDevice dfu) throws Exception {
        BluetoothActivity devices = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
        // The name lets the device list show the device as the boat in DFU mode.
        shadowOf(dfu).setName("naviBOAT_DFU");
        scanFinds(dfu);
        shadowOf((ListView) devices.findViewById(R.id.list_bluetooth_devices)).performItemClick(0);
        idle();
        return devices;
    }

    private static void scanFinds(BluetoothDevice device) {
        // The result goes to the first registered scan callback with an RSSI of -50.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next()
                .onScanResult(1, new ScanResult(device, null, -50, 0));
    }

    private static BluetoothDevice dfuDevice() {
        // A different address from the serial boat, so its GATTs are counted separately.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
    }

    /** The boat in DFU mode: device info (board) and the DFU service; its answers come later, as over the radio. */
    private void dfuBoat(BluetoothGatt g, String board) throws Exception {
        dfuGatt = g;
        // The device info service carries the board version that the app reads before writing.
        BluetoothGattService info = new BluetoothGattService(Constants.BLE_DFU_RX_SERVICE_DEVINFO, 0);
        BluetoothGattCharacteristic boardChar = new BluetoothGattCharacteristic(Constants.BLE_DFU_RX_CHAR_DEVINFO_BOARD, PROPERTY_READ, PERMISSION_READ);
        boardChar.setValue(board);
        info.addCharacteristic(boardChar);
        BluetoothGattService dfu = new BluetoothGattService(Constants.BLE_DFU_RX_SERVICE, 0);
        // Writes to the DFU write characteristic are copied into dfuWrites.
        dfu.addCharacteristic(recorder(Constants.BLE_DFU_RX_CHAR_WRITE, dfuWrites::add));
        dfuNotify = new BluetoothGattCharacteristic(Constants.BLE_DFU_RX_CHAR_READ, PROPERTY_NOTIFY, 0);
        dfu.addCharacteristic(dfuNotify);
        ShadowBluetoothGatt shadow = shadowOf(g);
        shadow.addDiscoverableService(info);
        shadow.addDiscoverableService(dfu);
        // Notifications are allowed so the app can subscribe to the boat's answers.
        shadow.allowCharacteristicNotification(dfuNotify);
        BluetoothGattCallback app = shadow.getGattCallback();
        // Posting to the main looper makes the answers arrive after the app's call returns, as
        // over the radio; MTU and notifications are passed on at once.
        Handler radio = new Handler(Looper.getMainLooper());
        shadow.setGattCallback(new BluetoothGattCallback() {
            public void onConnectionStateChange(BluetoothGatt g, int s, int n) { radio.post(() -> app.onConnectionStateChange(g, s, n)); }
            public void onServicesDiscovered(BluetoothGatt g, int s) { radio.post(() -> app.onServicesDiscovered(g, s)); }
            public void onMtuChanged(BluetoothGatt g, int m, int s) { app.onMtuChanged(g, m, s); }
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v, int s) { radio.post(() -> app.onCharacteristicRead(g, c, v, s)); }
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) { radio.post(() -> app.onCharacteristicWrite(g, c, s)); }
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v) { app.onCharacteristicChanged(g, c, v); }
        });
        // The connection goes straight to the app's original callback, which starts service
        // discovery.
        app.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
    }

    /** Header 0x02 0x30, chunk count, SHA-1 text; 0x03, length, up to 98 bytes per chunk; [SUCCESS] → confirm → exit DFU, restart. */
    private void assertFirmwareWrittenThenExitDfuAndRestart() throws Exception {
        byte[] firmware = Files.readAllBytes(new File(TestServer.ROOT, "stubs/server/firmware/receiver/1.0/navi_rx_2.2.bin").toPath());
        // Ceiling division by 98 bytes: a 200-byte file gives 3 chunks.
        int chunks = (firmware.length + 97) / 98;
        // One header frame plus one frame per chunk.
        waitFor(() -> dfuWrites.size() == chunks + 1);
        byte[] head = dfuWrites.get(0);
        assertArrayEquals(new byte[]{2, 0x30, (byte) chunks}, Arrays.copyOf(head, 3));
        // The SHA-1 hex text sits at offset 10 and is 40 characters long.
        assertEquals(sha1(firmware), new String(head, 10, 40, "US-ASCII"));
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        for (byte[] chunk : dfuWrites.subList(1, dfuWrites.size())) {
            assertEquals(3, chunk[0]);
            // The length byte is read unsigned, and the data starts at offset 2.
            written.write(chunk, 2, chunk[1] & 0xff);
        }
        assertArrayEquals(firmware, written.toByteArray());
        dfuNotify.setValue("[SUCCESS]");
        // The boat's [SUCCESS] notification makes the app show the success alert.
        shadowOf(dfuGatt).getGattCallback().onCharacteristicChanged(dfuGatt, dfuNotify, "[SUCCESS]".getBytes());
        waitFor(() -> app.getString(R.string.settings_update_success).equals(alertText()));
        confirm();
        // After the alert is confirmed, the last write tells the boat to leave DFU mode.
        assertEquals("!EXIT_DFU", frameText(dfuWrites.get(dfuWrites.size() - 1)));
        restarted();
    }

    private static String frameText(byte[] frame) {
        // A command frame starts with type 1; its text follows after the second byte, with padding
        // trimmed.
        assertEquals(1, frame[0]);
        return new String(frame, 2, frame.length - 2).trim();
    }

    private static BluetoothGattCharacteristic recorder(UUID id, java.util.function.Consumer<byte[]> out) {
        // The subclass captures each setValue(byte[]) call, which is how the app hands a value
        // over before writing it.
        return new BluetoothGattCharacteristic(id, PROPERTY_WRITE, 0) {
            @Override
            public boolean setValue(byte[] value) {
                // A copy is stored so a reused array cannot change what was recorded.
                out.accept(value.clone());
                return super.setValue(value);
            }
        };
    }

    private static String sha1(String text) throws Exception {
        return sha1(text.getBytes("UTF-8"));
    }

    private static String sha1(byte[] data) throws Exception {
        // Signum 1 keeps the digest positive, and %040x pads it to 40 hex digits with leading
        // zeros.
        return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(data)));
    }

    // ---- the user ----

    private void tab(int index) throws Exception {
        tap(R.id.tabbar, index);
        idle();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
    }

    /**
     * Taps the child at index, as the tab bar and the segmented groups lay out one child per
     * choice.
     */
    private void tap(int group, int index) {
        ((ViewGroup) main.findViewById(group)).getChildAt(index).performClick();
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, 0);
    }

    private void back() throws Exception {
        main.onBackPressed();
        idle();
    }

    /**
     * Child 2 of a number picker is its increment button.
     */
    private static void plus(View picker) {
        ((ViewGroup) picker).getChildAt(2).performClick();
    }

    private View scaleRow(String name) {
        RecyclerView rows = main.getSupportFragmentManager().findFragmentByTag("SCALES_FRAGMENT").getView().findViewById(R.id.recycle_points);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i).findViewById(R.id.txt_name)).getText().toString().equals(name)) return rows.getChildAt(i);
        }
        // Only rows laid out in the RecyclerView can be found.
        throw new AssertionError("no row " + name);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private String last() {
        return sent.get(sent.size() - 1);
    }

    private static String alertText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives an empty string when no dialog exists or the latest one is no longer showing.
        TextView content = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.ion_alert_content);
        return content == null ? "" : content.getText().toString();
    }

    private void confirm() throws Exception {
        ShadowDialog.getLatestDialog().findViewById(R.id.ion_alert_confirm).performClick();
        idle();
    }

    /** ProcessPhoenix was started: the app restarts; returns its intent. */
    private Intent restarted() throws Exception {
        // An array lets the lambda below store the intent it finds.
        Intent[] phoenix = {null};
        waitFor(() -> {
            // Drains every started activity and keeps the last ProcessPhoenix intent.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().endsWith("ProcessPhoenix")) phoenix[0] = i;
            }
            return phoenix[0] != null;
        });
        return phoenix[0];
    }

    private static void idle() throws Exception {
        // Five steps of 20 ms advance the main looper by 100 ms.
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        boolean done = false;
        // Up to 300 rounds, about 6 s of looper time, with a short real sleep so other threads can
        // run.
        for (int i = 0; i < 300 && !(done = condition.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        // The failure message includes the current alert text, which shows where the flow stopped.
        assertTrue("timed out, alert: " + alertText(), done);
    }
}
