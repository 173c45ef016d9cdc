package com.solnonia.naviBOAT.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.*;
import android.bluetooth.le.*;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.*;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.solnonia.naviBOAT.MyApplication;
import com.solnonia.naviBOAT.R;
import com.solnonia.naviBOAT.TestBoat;
import com.solnonia.naviBOAT.TestServer;
import com.solnonia.naviBOAT.bluetooth.SerialService;
import com.solnonia.naviBOAT.bluetooth.SerialSocket;
import com.solnonia.naviBOAT.database.AppDatabase;
import com.solnonia.naviBOAT.interfaces.Api;
import com.solnonia.naviBOAT.model.*;
import com.solnonia.naviBOAT.ui.activity.*;
import com.solnonia.naviBOAT.utils.*;
import com.solnonia.naviBOAT.viewmodel.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;

/** Jobs 12–20 (MainActivity): Robolectric's BLE shadows play the boat, the server stand-in the backend. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {

    private final List<ActivityController<MainActivity>> mains = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The host's part: MainActivity's bind reaches a started SerialService.
        SerialService service = Robolectric.buildService(SerialService.class).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SerialService.class), service.onBind(null));
        MainActivity.txconnected = MainActivity.TxConnected.False;
        MainActivity.rxconnected = MainActivity.RxConnected.False;
        Global.actCoordinates = null;
        Global.homeCoordinates = null;
    }

    /** What the end of the process would stop: the activities' reconnect timers and the demo feed outlive them here. */
    @After
    @SuppressWarnings("deprecation")
    public void tearDown() {
        for (ActivityController<MainActivity> c : mains) TestBoat.stopMain(c.get());
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("Thread-") && Arrays.stream(t.getStackTrace()).anyMatch(e -> e.getClassName().startsWith(MainActivity.class.getName() + "$"))) t.stop();
        }
    }

    // ---- jobs ----

    @Test
    public void job12_phoneTabsOpenTheirScreensAndPlanIsRefusedInPontonMode() throws Exception {
        MainActivity m = launch(new Intent()).get();
        assertEquals("Control Points Plan Map Settings ", texts(m.findViewById(R.id.tabbar)));
        assertEquals("ControlFragment", shown(m));
        String[] screens = {"ControlFragment", "GroupsFragment", "PlanFragment", "MapsFragment", "SettingsFragment"};
        for (int i = 4; i >= 0; i--) {
            tab(m, i);
            assertEquals(screens[i], shown(m));
        }
        MyApplication.getInstance().setAppMode(2); // as the map sets it once the ponton subscription check passes
        tab(m, 2);
        assertEquals("MapsFragment", shown(m));
        assertTrue(banner(m).contains("not available in pontoon mode"));
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp")
    public void job12_tabletHasNoMapTabOpensTheMapFirstAlsoInArenaModeAndRefusesPlanInPontonMode() throws Exception {
        app.getSharedPreferences("LOGIN", 0).edit().putBoolean("arena_mode", true).putString("email_login", "arena-peg7").commit();
        MainActivity m = launch(new Intent()).get();
        assertEquals("Control Points Plan Settings ", texts(m.findViewById(R.id.tabbar)));
        assertEquals("MapsFragment", shown(m));
        tab(m, 2);
        assertEquals("PlanFragment", shown(m));
        MyApplication.getInstance().setAppMode(2);
        tab(m, 2);
        assertEquals("MapsFragment", shown(m));
        assertTrue(banner(m).contains("not available in pontoon mode"));
    }

    @Test
    public void job13_chooseTheBoatFromTheScanAndADfuDeviceOpensDfuFragment() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothActivity b = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
        for (String[] d : new String[][]{{"AA:86:02:13:00:01", "naviBOAT 7"}, {"AA:86:02:13:00:02", null}, {"AA:86:02:13:00:03", "naviBOAT_DFU"}}) {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(d[0]);
            shadowOf(device).setName(d[1]);
            for (ScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
                scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
            }
        }
        ListView list = b.findViewById(R.id.list_bluetooth_devices);
        assertEquals("unnamed devices are not listed", 2, list.getAdapter().getCount());
        shadowOf(list).performItemClick(1);
        idle(300);
        Fragment dfu = b.getSupportFragmentManager().findFragmentByTag("DFU_FRAGMENT");
        assertEquals("AA:86:02:13:00:03", dfu.getArguments().getString("DFU_DEVICE_ADDRESS"));
        assertEquals(View.GONE, b.findViewById(R.id.layout_bluetooth_devices).getVisibility());
        assertEquals("", app.getSharedPreferences("BLEPreferences", 0).getString("device", ""));
        b.getSupportFragmentManager().popBackStack();
        idle(300);
        assertEquals(View.VISIBLE, b.findViewById(R.id.layout_bluetooth_devices).getVisibility());
        shadowOf(list).performItemClick(0);
        assertEquals("AA:86:02:13:00:01", app.getSharedPreferences("BLEPreferences", 0).getString("device", ""));
        Intent next = shadowOf(b).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("DEVICE_EXIST", false) && b.isFinishing());
    }

    @Test
    public void job14_connectsOverGattExchangesThePinAndAsksForANewOneWhenRefused() throws Exception {
        Boat boat = storedBoat("14");
        ActivityController<MainActivity> c = launch(new Intent().putExtra("DEVICE_EXIST", true));
        boat.up();
        boat.send("[INFO]!PIN");
        assertEquals(List.of("3:!PIN:0000"), boat.written);
        boat.send("[PIN_CODE]FALSE");
        assertNull(ShadowToast.getTextOfLatestToast());
        Intent pinIntent = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        assertEquals(PinActivity.class.getName(), pinIntent.getComponent().getClassName());
        c.pause();
        PinActivity pin = Robolectric.buildActivity(PinActivity.class, pinIntent).setup().get();
        pin.findViewById(R.id.btn_pin_confirm).performClick();
        assertFalse("an empty PIN is refused", pin.isFinishing());
        ((EditText) pin.findViewById(R.id.edt_pin_code)).setText("4321");
        pin.findViewById(R.id.btn_pin_confirm).performClick();
        assertEquals(10007, shadowOf(pin).getResultCode());
        shadowOf(c.get()).receiveResult(pinIntent, 10007, shadowOf(pin).getResultIntent());
        assertEquals("4321", app.getSharedPreferences("preferences", 0).getString("PIN_CODE", ""));
        c.resume();
        boat.awaitConnect(20000); // the 3 s reconnect timer, running from 10 s after the start
        boat.up();
        boat.send("[INFO]!PIN");
        assertEquals(List.of("3:!PIN:0000", "3:!PIN:4321"), boat.written);
        boat.send("[PIN_CODE]FALSE");
        assertEquals("Wrong PIN code", ShadowToast.getTextOfLatestToast().toString());
    }

    @Test
    public void job15_deviceMessagesReachTheirScreens() throws Exception {
        Boat boat = storedBoat("15");
        MainActivity m = launch(new Intent().putExtra("DEVICE_EXIST", true)).get();
        boat.up();
        boat.send("[PONG];40;12,2,50.8,19.08,None;250.0;0;0;0;70;None;3.5");
        boat.send("[CTRL_BATTERY]80");
        assertTrue(texts(m.findViewById(R.id.layout_main)).contains("80% 70% SAT: 12 3.5m "));
        boat.send("[PONG];40;12,2,50.8,19.08,None;250.0;0;0;0;70;None;3.5");
        assertEquals("the second pong asks for the versions", List.of("1:!VERSION"), boat.written);
        boat.send("{\"ver_devices\":{\"tx_fw\":1.4,\"rx_fw\":2.2,\"tx_mb\":1.0,\"rx_mb\":1.0}}");
        tab(m, 4);
        boat.send("[CONFIG]{\"control\":{\"sensitivity_throttle\":3}}");
        assertEquals(3, ((SeekBar) m.findViewById(R.id.seek_throttle)).getProgress());
        String settings = texts(m.findViewById(R.id.layout_main));
        assertTrue(settings, settings.contains("Transmitter: 1.4, board: 1.0 Update Receiver: 2.2, board: 1.0"));
        m.findViewById(R.id.txt_label_advanced).performClick(); // Advanced has no tab: Settings opens it
        idle(300);
        assertEquals("AdvancedFragment", shown(m));
        boat.send("[FILE-HEAD]system,1,14,2,9f89c7");
        boat.send("\u0015\u0000\u0001{\"a\":1}");
        boat.send("[INFO-CTRL]0,1,0");
        SettingsAdvancedViewModel advanced = new ViewModelProvider(m).get(SettingsAdvancedViewModel.class);
        assertEquals("[FILE-HEAD]system,1,14,2,9f89c7", advanced.getFileHead().getValue());
        assertEquals("{\"a\":1}", new String(advanced.getFileData().getValue(), 3, 7));
        assertEquals("[INFO-CTRL]0,1,0", new ViewModelProvider(m).get(CtrlViewModel.class).getCtrlSections().getValue());
        assertNull("no update offer for current firmware", ionAlert());
    }

    @Test
    public void job16_demoModePlaysTheBoatAndRunsAPlanToItsEnd() throws Exception {
        app.getSharedPreferences("BaseSettings", 0).edit().putBoolean("demo_mode", true).commit();
        AppDatabase.getInstance(app).waypointDao().removeWaypoint(1); // no home saved: the demo boat starts where it is
        MainActivity m = launch(new Intent()).get();
        idle(4500); // the demo boat answers from 3 s on
        assertEquals(MainActivity.RxConnected.True, MainActivity.rxconnected);
        assertTrue(texts(m.findViewById(R.id.layout_main)).contains("90% 70% SAT: 1"));
        PlaneItem spot = new PlaneItem(86160);
        spot.setName("Spot");
        spot.setLatitude(50.806365); // 11 m north of the demo boat
        spot.setLongitude(19.081020);
        spot.setFlapsOpen(1);
        MyApplication.getInstance().planeItemsList.add(spot);
        tab(m, 2);
        m.findViewById(R.id.btn_autopilot_start).performClick();
        List<String> banners = new ArrayList<>();
        for (int i = 0; i < 600 && !(banners.size() > 2 && "0".equals(pong(m)[4])); i++) {
            idle(100);
            String b = banner(m);
            if (!b.isEmpty() && (banners.isEmpty() || !banners.get(banners.size() - 1).equals(b))) banners.add(b);
        }
        assertEquals(List.of("Plan Approaching the point. ", "Plan Target reached. ", "Information Flap opened. "), banners.subList(0, 3));
        assertEquals("the autopilot is off again", "0", pong(m)[4]);
    }

    @Test
    public void job17_navipointsImportExportOnStopOnReturnAndOnDemandWithATrashedGroup() throws Exception {
        Api api = new RetrofitClient(Global.apiUrl).getService();
        String email = "main17-" + System.nanoTime() + "@navi.local", token = account(api, email);
        api.createNavipoints("Bearer " + token, "Lake", features("86171", "86172t"), "x", "8617", "Publish").execute();
        Integer old = api.createNavipoints("Bearer " + token, "Old", features(), "x", "8618", "Publish").execute().body().getData().id;
        api.editNavipoints("Bearer " + token, old, "Old", features(), "x", "8618", "Trash").execute();
        AppDatabase db = AppDatabase.getInstance(app);
        group(db, 8618, "Old");
        app.getSharedPreferences("LOGIN", 0).edit().putString("token_login", token).putString("email_login", email).commit();
        freshProcess();
        ActivityController<MainActivity> c = launch(new Intent().putExtra("TOKEN_LOGIN", token));
        assertEquals("a signed-in user without a boat starts on the map", "MapsFragment", shown(c.get()));
        for (int i = 0; i < 100 && db.waypointDao().getAllWaypointsByGroup(8617).size() < 2; i++) idle(100);
        assertEquals("Lake", db.groupDao().getAllGroupsList().stream().filter(g -> g.getId() == 8617).findFirst().get().getName());
        assertEquals(List.of("86171 true deep 3", "86172 false deep 3"), points(db, 8617));
        assertFalse("a trashed collection empties its group", db.groupDao().isGroupExists(8618));
        assertEquals(List.of("86181 true null null"), points(db, 0).stream().filter(p -> p.startsWith("86181")).toList());

        group(db, 8619, "Pier");
        c.pause().stop();
        idle(2500); // the app leaves the foreground: export
        assertTrue(server(api, token), server(api, token).contains("8619/Pier/publish/1;"));
        api.createNavipoints("Bearer " + token, "Bay", features("86201"), "x", "8620", "Publish").execute();
        c.start().resume();
        for (int i = 0; i < 60 && !db.groupDao().isGroupExists(8620); i++) idle(100);
        assertTrue("back in the foreground the token is checked again and the points imported", db.groupDao().isGroupExists(8620));

        db.groupDao().groupTrash(8619);
        tab(c.get(), 1);
        c.get().findViewById(R.id.group_trashed).performClick();
        shadowOf(c.get()).receiveResult(shadowOf(c.get()).getNextStartedActivityForResult().intent, 0, null); // back from the trash
        idle(2500);
        assertTrue(server(api, token), server(api, token).contains("8619/Pier/trash/1;"));
        c.get().findViewById(R.id.btn_sync).performClick();
        for (int i = 0; i < 60 && db.groupDao().isGroupExists(8619); i++) idle(100);
        assertFalse(db.groupDao().isGroupExists(8619));
        assertTrue(points(db, 0).stream().anyMatch(p -> p.startsWith("86191 true")));
    }

    @Test
    public void job18_newerFirmwareOnTheServerOffersAnUpdateThatOpensSettings() throws Exception {
        Boat boat = storedBoat("18");
        ActivityController<MainActivity> c = launch(new Intent().putExtra("DEVICE_EXIST", true));
        boat.up();
        String versions = "{\"ver_devices\":{\"tx_fw\":1.2,\"rx_fw\":2.2,\"tx_mb\":1.0,\"rx_mb\":1.0}}";
        boat.send(versions);
        IonAlert offer = awaitAlert();
        assertEquals("A new firmware version is available for Nadajnik. Update now?", offer.getContentText());
        offer.findViewById(R.id.ion_alert_cancel).performClick();
        boat.send(versions);
        idle(1500);
        assertEquals("one check until the screen comes back", 1, alerts());
        c.pause().resume();
        boat.send(versions);
        offer = awaitAlert();
        assertEquals(2, alerts());
        offer.findViewById(R.id.ion_alert_confirm).performClick();
        idle(500);
        assertEquals("SettingsFragment", shown(c.get()));
        assertFalse("reconnects wait for the update", c.get().allowBleReconnect);
    }

    @Test
    public void job19_appUpdateCheckFindsNoPlayStoreQuietlyAndOffersAFlexibleUpdateWhenOneIsThere() throws Exception {
        freshProcess();
        ActivityController<MainActivity> c = launch(new Intent());
        idle(1000);
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        FakeAppUpdateManager fake = new FakeAppUpdateManager(app);
        fake.setUpdateAvailable(9999);
        set(c.get(), MainActivity.class, "appUpdateManager", fake); // Play's own test double where no Play Store answers
        c.pause().stop();
        idle(1000);
        c.start().resume();
        idle(500);
        assertTrue("the flexible update is offered on return", fake.isConfirmationDialogVisible());
        fake.userAcceptsUpdate();
        fake.downloadStarts();
        fake.downloadCompletes();
        idle(300);
        assertTrue("a downloaded update is installed", fake.isInstallSplashScreenVisible());
        fake.installCompletes();
        idle(300);
        IonAlert restart = ionAlert();
        assertEquals(app.getString(R.string.general_update_success_text), restart.getContentText());
        assertNotNull("the restart offer has the activity's window to show in", restart.getWindow().getAttributes().token);
    }

    @Test
    public void job20_backOnTheRootAsksThenDisconnectsAndLeaves() throws Exception {
        Boat boat = storedBoat("20");
        MainActivity m = launch(new Intent().putExtra("DEVICE_EXIST", true)).get();
        boat.up();
        m.onBackPressed();
        IonAlert ask = ionAlert();
        assertEquals("Do you want to close the app?", ask.getContentText());
        ask.findViewById(R.id.ion_alert_cancel).performClick();
        assertFalse(shadowOf(boat.gatt).isClosed());
        m.onBackPressed();
        ionAlert().findViewById(R.id.ion_alert_confirm).performClick();
        idle(300);
        assertTrue(shadowOf(boat.gatt).isClosed());
        assertEquals(MainActivity.TxConnected.False, MainActivity.txconnected);
    }

    // ---- rules the jobs rest on ----

    @Test
    public void refusedConnectionsAreRetriedEvery3sOnlyWhileAllowed() throws Exception {
        Boat boat = storedBoat("21");
        MainActivity m = launch(new Intent().putExtra("DEVICE_EXIST", true)).get();
        for (int i = 0; i < 3; i++) {
            boat.refuse();
            boat.awaitConnect(i == 0 ? 15000 : 6000);
        }
        m.ctrlVal(1);
        boat.refuse();
        int attempts = boat.gatts();
        idle(4000);
        assertEquals(attempts, boat.gatts());
    }

    @Test
    public void infoMessagesAlertByKindAndBadFramesAreDropped() throws Exception {
        Boat boat = storedBoat("22");
        MainActivity m = launch(new Intent().putExtra("DEVICE_EXIST", true)).get();
        boat.up();
        String[][] cases = {{"[INFO][TASK]1", "Plan Approaching the point. "}, {"[INFO][TASK]2", "Plan Target reached. "},
                {"[INFO][TASK]3", "Information Flap opened. "}, {"[INFO]#9999", "INFO [INFO]#9999 "}, {"[INFO] Ready", "Information [INFO] Ready "},
                {"[INFO][LOCK]", "Information [INFO] Ready "}, {"[INFO]#1016", "INFO Settings saved on the boat. "}};
        tab(m, 4);
        for (String[] k : cases) {
            boat.send(k[0]);
            assertEquals(k[0], k[1], banner(m));
        }
        assertEquals("1016 returns to the first tab", "ControlFragment", shown(m));
        boat.frame("\u0005[INFO] X".getBytes()); // the length byte does not match: dropped
        assertEquals("INFO Settings saved on the boat. ", banner(m));
        boat.send("[INFO][FS]#1012");
        IonAlert fs = ionAlert();
        assertEquals("Compass calibration started: rotate the boat slowly through a full circle.", fs.getContentText());
        fs.findViewById(R.id.ion_alert_confirm).performClick();
        boat.send("[INFO][FS] lost #77");
        assertEquals("an unknown code shows the message", "[INFO][FS] lost #77", ionAlert().getContentText());
        assertEquals(List.of("1:!FS_STOP"), boat.written);
    }

    @Test
    public void syncWithoutALoginSaysSoAndSyncSwitchedOffDoesNothing() throws Exception {
        MainActivity m = launch(new Intent().putExtra("DEVICE_EXIST", true)).get();
        tab(m, 1);
        m.findViewById(R.id.btn_sync).performClick();
        for (int i = 0; i < 50 && banner(m).isEmpty(); i++) idle(100);
        assertEquals("Synchronisation Log in to synchronise your points. ", banner(m));
        app.getSharedPreferences("BaseSettings", 0).edit().putInt("syncNaviPoints", 1).commit();
        Api api = new RetrofitClient(Global.apiUrl).getService();
        String email = "main23-" + System.nanoTime() + "@navi.local", token = account(api, email);
        api.createNavipoints("Bearer " + token, "Far", features("86231"), "x", "8623", "Publish").execute();
        m = launch(new Intent().putExtra("TOKEN_LOGIN", token).putExtra("DEVICE_EXIST", true)).get();
        tab(m, 1);
        assertEquals(View.GONE, m.findViewById(R.id.btn_sync).getVisibility());
        idle(2000);
        assertFalse(AppDatabase.getInstance(app).groupDao().isGroupExists(8623));
    }

    // ---- the boat, the app, the server ----

    /** The boat's side of the GATT link: offers the serial service, records what the app writes, notifies frames. */
    class Boat extends BluetoothGattCallback {
        final BluetoothDevice device;
        final List<String> written = Collections.synchronizedList(new ArrayList<>());
        BluetoothGatt gatt;
        BluetoothGattCallback socket;
        BluetoothGattCharacteristic read;

        Boat(String address) {
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        }

        int gatts() {
            return shadowOf(device).getBluetoothGatts().size();
        }

        void awaitConnect(long ms) throws Exception {
            int n = gatt == null ? 0 : shadowOf(device).getBluetoothGatts().indexOf(gatt) + 1;
            for (long t = 0; t < ms && gatts() <= n; t += 100) idle(100);
            assertTrue("the app connects", gatts() > n);
            gatt = shadowOf(device).getBluetoothGatts().get(gatts() - 1);
            socket = shadowOf(gatt).getGattCallback();
            shadowOf(gatt).setGattCallback(this);
        }

        void up() throws Exception {
            if (socket == null) awaitConnect(20000);
            read = TestBoat.offerSerial(shadowOf(gatt));
            onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            idle(300);
        }

        void refuse() throws Exception {
            if (socket == null) awaitConnect(5000);
            onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            idle(100);
        }

        void send(String msg) throws Exception {
            byte[] payload = msg.getBytes(), frame = new byte[payload.length + 1];
            frame[0] = (byte) payload.length;
            System.arraycopy(payload, 0, frame, 1, payload.length);
            frame(frame);
        }

        void frame(byte[] frame) throws Exception {
            socket.onCharacteristicChanged(gatt, read, frame);
            idle(300);
        }

        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) { socket.onConnectionStateChange(g, status, state); }
        @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) { socket.onMtuChanged(g, mtu, status); }
        @Override public void onServicesDiscovered(BluetoothGatt g, int status) { socket.onServicesDiscovered(g, status); }
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { socket.onDescriptorWrite(g, d, status); }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] b = shadowOf(g).getLatestWrittenBytes();
            written.add(c.getUuid().equals(SerialSocket.CHAR_TELE) ? b[0] + ":" + new String(b, 1, b.length - 1) : new String(b));
            socket.onCharacteristicWrite(g, c, status);
        }
    }

    private Boat storedBoat(String id) {
        String address = "AA:86:02:00:00:" + id;
        app.getSharedPreferences("BLEPreferences", 0).edit().putString("device", address).commit();
        return new Boat(address);
    }

    private ActivityController<MainActivity> launch(Intent extras) throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtras(extras)).setup();
        mains.add(c);
        idle(500);
        return c;
    }

    /** A fresh process for ProcessLifecycleOwner: Robolectric neither runs the manifest's provider nor resets the singleton. */
    private static void freshProcess() throws Exception {
        ProcessLifecycleOwner owner = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
        Object[][] state = {{"mRegistry", new LifecycleRegistry(owner)}, {"mStartedCounter", 0}, {"mResumedCounter", 0}, {"mPauseSent", true}, {"mStopSent", true}};
        for (Object[] s : state) set(owner, ProcessLifecycleOwner.class, (String) s[0], s[1]);
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
    }

    private static void set(Object owner, Class<?> type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(owner, value);
    }

    private static void idle(long ms) throws Exception {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static void tab(MainActivity m, int index) throws Exception {
        ((ViewGroup) m.findViewById(R.id.tabbar)).getChildAt(index).performClick();
        idle(300);
    }

    private static String shown(MainActivity m) {
        StringBuilder b = new StringBuilder();
        for (Fragment f : m.getSupportFragmentManager().getFragments()) if (f.isVisible()) b.append(b.length() > 0 ? " " : "").append(f.getClass().getSimpleName());
        return b.toString();
    }

    private static String texts(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) return "";
        String s = view instanceof TextView && ((TextView) view).getText().length() > 0 ? ((TextView) view).getText() + " " : "";
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) s += texts(((ViewGroup) view).getChildAt(i));
        return s;
    }

    private static String banner(MainActivity m) {
        return texts(m.getWindow().getDecorView().findViewWithTag("com.tapadoo.alerter"));
    }

    private static String[] pong(MainActivity m) {
        return new ViewModelProvider(m).get(PongViewModel.class).getPongSections().getValue();
    }

    private static IonAlert ionAlert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i) instanceof IonAlert) return (IonAlert) shown.get(i);
        return null;
    }

    private static long alerts() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof IonAlert).count();
    }

    private static IonAlert awaitAlert() throws Exception {
        long before = alerts();
        for (int i = 0; i < 50 && alerts() == before; i++) idle(100);
        return ionAlert();
    }

    private static String account(Api api, String email) throws Exception {
        api.registerUser(email, "pw1234", email, "A", "B", "AB").execute();
        return api.getToken(email, "android_phone", email, "pw1234").execute().body().getToken();
    }

    private static String features(String... ids) {
        StringBuilder b = new StringBuilder("{\"type\":\"FeatureCollection\",\"features\":[");
        for (String id : ids) {
            b.append(b.charAt(b.length() - 1) == '[' ? "" : ",").append("{\"geometry\":{\"type\":\"Point\",\"coordinates\":[19.1,50.8]},\"type\":\"Feature\","
                    + "\"properties\":{\"notice\":\"deep\",\"name\":\"P\",\"iconId\":3,\"trashed\":\"" + id.endsWith("t") + "\",\"createdAt\":\"2024-05-01 10:00:00\"},\"id\":" + id.replace("t", "") + "}");
        }
        return b.append("]}").toString();
    }

    /** Each collection of the account: id/name/status/number of points. */
    private static String server(Api api, String token) throws Exception {
        StringBuilder b = new StringBuilder();
        for (NaviPoints p : api.listNavipoints("Bearer " + token).execute().body()) {
            b.append(p.getCollectionId()).append('/').append(p.getCollectionName()).append('/').append(p.getStatus()).append('/')
                    .append(p.getGeoJson().split("\"Feature\"").length - 1).append("; ");
        }
        return b.toString();
    }

    /** A group with one point, as the user makes them. */
    private static void group(AppDatabase db, int id, String name) {
        Group g = new Group(name);
        g.setId(id);
        g.setActive(1);
        db.groupDao().insert(g);
        Waypoint w = new Waypoint("P" + id);
        w.setId(id * 10 + 1);
        w.setGroupId(id);
        w.setActive(true);
        w.setAddDate(new Date());
        db.waypointDao().insert(w);
    }

    private static List<String> points(AppDatabase db, int groupId) {
        List<String> out = new ArrayList<>();
        for (Waypoint w : db.waypointDao().getAllWaypointsByGroup(groupId)) out.add(w.getId() + " " + w.getActive() + " " + w.getDetails() + " " + w.getIconId());
        Collections.sort(out);
        return out;
    }
}
