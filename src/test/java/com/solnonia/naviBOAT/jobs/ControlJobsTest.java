/*
 * Drives MainActivity through Robolectric against a simulated boat. Each test starts the activity
 * bound to a real SerialService and swaps the fake GATT's callback for a proxy that logs every
 * characteristic write before passing it on. Boat notifications are then injected through that
 * same callback. Helpers advance real time and main-looper time together in 100 ms steps and, when
 * a feed is set, replay it once per idled second so the link stays alive. Tests clear the log with
 * take() before the action under test, then assert exact frames, view states, drawables, banners,
 * dialogs and saved waypoints.
 */
package com.solnonia.naviBOAT.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.*;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.test.core.app.ApplicationProvider;
import com.solnonia.naviBOAT.R;
import com.solnonia.naviBOAT.TestBoat;
import com.solnonia.naviBOAT.TestServer;
import com.solnonia.naviBOAT.bluetooth.SerialService;
import com.solnonia.naviBOAT.bluetooth.SerialSocket;
import com.solnonia.naviBOAT.database.AppDatabase;
import com.solnonia.naviBOAT.database.WaypointDao;
import com.solnonia.naviBOAT.model.Waypoint;
import com.solnonia.naviBOAT.ui.activity.MainActivity;
import com.solnonia.naviBOAT.utils.Global;
import com.solnonia.naviBOAT.utils.IonAlert;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.*;
import java.util.stream.Collectors;

/**
 * Control jobs (shared/JOBS.md 21-24, 35): MainActivity opened as BluetoothActivity opens it, bound to the
 * SerialService, linked to a Robolectric GATT that plays the boat. Frames the app writes are recorded as
 * "C x,y" (CHAR_CTRL) and "T text" (CHAR_TELE, channel 1); the boat answers with length-prefixed notifications.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ControlJobsTest {

    /**
     * Pong template; callers append the last field, "None" or a depth. In these tests it yields
     * SAT: 12, a 70% receiver battery, heading 123.0 and a fix at 50.1, 19.2. The field after the
     * heading marks the autopilot as running when set to 1.
     */
    private static final String PONG = "[PONG];45;12,2,50.1,19.2,None;123.0;0;0;0;70;None;";
    /**
     * Filled by the GATT proxy in start() and drained by take().
     */
    private final List<String> writes = Collections.synchronizedList(new ArrayList<>());
    private Application app;
    private ActivityController<MainActivity> screen;
    private MainActivity activity;
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    /**
     * The characteristic TestBoat.offerSerial returned; boat() passes it as the source of every
     * notification.
     */
    private BluetoothGattCharacteristic read;
    /** What the boat keeps sending each second while the test waits (its pong); null: silent. */
    private String feed;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        // Gives every media source a 300 ms duration and no preparation delay, so sounds the app
        // plays can prepare and complete under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // These statics outlive an activity instance, so each test starts with both links marked
        // down and no boat or home position.
        MainActivity.txconnected = MainActivity.TxConnected.False;
        MainActivity.rxconnected = MainActivity.RxConnected.False;
        Global.actCoordinates = null;
        Global.homeCoordinates = null;
        app = ApplicationProvider.getApplicationContext();
        // Granted so the app's Bluetooth connect calls pass the runtime permission check.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** MainActivity keeps its timers after a test: stop its reconnects and its receive watchdog. */
    @After
    public void tearDown() throws Exception {
        // Null when a test never called start(), so nothing needs stopping then.
        if (activity != null) TestBoat.stopMain(activity);
    }

    /**
     * The adapter state is set first, the saved address in BLEPreferences gives the app a device,
     * and bindService is answered with a real SerialService's binder. With Bluetooth off it
     * returns once the activity settles, leaving device, gatt and read null, so boat() must not be
     * used afterwards.
     */
    private void start(boolean bluetoothOn) throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        app.getSharedPreferences("BLEPreferences", 0).edit().putString("device", "00:11:22:33:44:55").commit();
        SerialService service = Robolectric.buildService(SerialService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SerialService.class), service.onBind(null));
        // setup() runs create, start, post-create, resume and visible in one go.
        screen = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("DEVICE_EXIST", true));
        activity = screen.setup().get();
        idle(300);
        if (!bluetoothOn) return;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // The first GATT opened on the saved address; this needs the app to have started
        // connecting during setup.
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        ShadowBluetoothGatt boat = shadowOf(gatt);
        // The app's own socket callback, kept so the proxy can forward each event after logging
        // it.
        BluetoothGattCallback socket = boat.getGattCallback();
        // Installed before the connection change below, so writes made while the link comes up are
        // logged too. Only these five callbacks are forwarded.
        boat.setGattCallback(new BluetoothGattCallback() {
            public void onConnectionStateChange(BluetoothGatt g, int s, int n) { socket.onConnectionStateChange(g, s, n); }
            public void onMtuChanged(BluetoothGatt g, int m, int s) { socket.onMtuChanged(g, m, s); }
            public void onServicesDiscovered(BluetoothGatt g, int s) { socket.onServicesDiscovered(g, s); }
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int s) { socket.onDescriptorWrite(g, d, s); }
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v) { socket.onCharacteristicChanged(g, c, v); }
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
                byte[] v = c.getValue();
                // Writes to any characteristic other than CHAR_CTRL are logged without their first
                // byte, so a channel byte followed by "!FUNC_SET" is logged as "T !FUNC_SET".
                writes.add(SerialSocket.CHAR_CTRL.equals(c.getUuid()) ? "C " + new String(v) : "T " + new String(v, 1, v.length - 1));
                socket.onCharacteristicWrite(g, c, s);
            }
        });
        read = TestBoat.offerSerial(boat);
        // Reports a successful connection to the app's socket; the 200 ms idle lets the follow-up
        // steps queued on the main looper run.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle(200);
    }

    /** The boat sends one message (length byte + text). */
    private void boat(String msg) throws Exception {
        byte[] text = msg.getBytes();
        byte[] frame = new byte[text.length + 1];
        // The length is cast to a single byte, so only messages up to 255 bytes keep their true
        // length. "[CTRL_BATTERY]87" is 16 bytes, giving a 17-byte frame that starts with 16; a
        // pong with a depth is about 53.
        frame[0] = (byte) text.length;
        System.arraycopy(text, 0, frame, 1, text.length);
        // Goes through the logging proxy to the app's socket as a real notification; the 100 ms
        // idle runs the resulting UI updates before assertions.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, read, frame);
        idle(100);
    }

    /** Real time and the main looper's time go on together (the app reads both). */
    private void idle(int ms) throws Exception {
        // The step count is ms / 100 rounded down, so idle(250) advances 200 ms and anything under
        // 100 does nothing. Sleeping and idling together keep wall-clock and SystemClock time in
        // step.
        for (int t = 100; t <= ms; t += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // t restarts at 100 in each call, so the feed goes out once per whole second within a
            // single call: idle(3500) sends it three times, idle(300) never. The idle(100) inside
            // boat() can never reach a feed tick, which ends the recursion.
            if (feed != null && t % 1000 == 0) boat(feed);
        }
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Compares by the resource id the shadow recorded when the drawable was loaded.
     */
    private static int res(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    private String banner() {
        // The Alerter banner is found by its tag, and its second child is read as the message; an
        // empty string means no banner is showing.
        ViewGroup b = activity.getWindow().getDecorView().findViewWithTag("com.tapadoo.alerter");
        return b == null ? "" : ((TextView) b.getChildAt(1)).getText().toString();
    }

    /**
     * Each assertion therefore sees only the frames sent since the previous take().
     */
    private List<String> take() {
        List<String> taken = new ArrayList<>(writes);
        writes.clear();
        return taken;
    }

    /**
     * Counts exact matches only, so "C 0,2" would not count as "C 0,25".
     */
    private static long count(List<String> frames, String frame) {
        return frames.stream().filter(frame::equals).count();
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Dispatched straight to the view rather than through the window; the event is recycled
        // once handled.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger goes down and slides across a slider, through the given fractions of its width, and lifts. */
    private static void slide(View bar, float... at) {
        // at needs at least one fraction; with exactly one, the finger goes down and lifts on the
        // same spot, a tap, as slide(flap, 0.97f) uses.
        float y = bar.getHeight() / 2f;
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() * at[0], y);
        for (int i = 1; i < at.length; i++) touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() * at[i], y);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * at[at.length - 1], y);
    }

    @Test
    public void job21_joystickDrivesWhileHeld_naviLockKeepsItGoing_muteToggles() throws Exception {
        start(true);
        // A boat that answers every second keeps the link up through the long idles below.
        feed = PONG + "None";
        boat(feed);
        boat(feed);
        // Drops the frames from connecting so only joystick frames remain.
        take();
        View pad = view(R.id.layout_joystick);
        float cx = pad.getWidth() / 2f, cy = pad.getHeight() / 2f;
        // Down 20 px above centre, then dragged to the top edge: a full push up, logged as "C
        // 0,25".
        touch(pad, MotionEvent.ACTION_DOWN, cx, cy - 20);
        touch(pad, MotionEvent.ACTION_MOVE, cx, 0);
        idle(3500);
        List<String> held = take();
        assertEquals("C 0,25", held.get(held.size() - 1));
        // 3.5 s of holding, so at least three repeats of the same frame are expected.
        assertTrue("resent each second while held: " + held, count(held, "C 0,25") >= 3);
        touch(pad, MotionEvent.ACTION_UP, cx, 0);
        idle(2000);
        // After the finger lifts, a single stop frame goes out and nothing repeats for two
        // seconds.
        assertEquals(List.of("C 0,0"), take());

        // naviLOCK: lock while driving right, lift the finger, the boat keeps going until unlocked
        touch(pad, MotionEvent.ACTION_DOWN, cx + 20, cy);
        // A full push right, the "C 25,0" that the lock then keeps sending.
        touch(pad, MotionEvent.ACTION_MOVE, pad.getWidth(), cy);
        View lock = view(R.id.navi_lock_btn);
        assertEquals(View.VISIBLE, lock.getVisibility());
        lock.performClick();
        touch(pad, MotionEvent.ACTION_UP, pad.getWidth(), cy);
        assertEquals("naviLOCK aktywny.", banner());
        idle(2500);
        List<String> locked = take();
        // Until the boat confirms, the app repeats the drive frame and also asks for the lock with
        // !JOY_LOCK.
        assertTrue(locked.toString(), count(locked, "C 25,0") >= 2 && locked.contains("T !JOY_LOCK"));
        boat("[INFO][LOCK]");
        idle(2000);
        locked = take();
        // After [INFO][LOCK] the lock request stops while the drive frame still repeats.
        assertTrue("the boat confirmed the lock: " + locked, count(locked, "C 25,0") >= 1 && !locked.contains("T !JOY_LOCK"));
        lock.performClick();
        assertEquals("naviLOCK został wyłączony", banner());
        idle(2000);
        // Unlocking sends one stop frame; only C frames are compared, telemetry frames are
        // filtered out.
        assertEquals(List.of("C 0,0"), take().stream().filter(w -> w.startsWith("C")).collect(Collectors.toList()));
        assertEquals(View.GONE, lock.getVisibility());

        View mute = view(R.id.muteBtn);
        mute.performClick();
        // The two reads use opposite defaults, so each check also fails if mute_joy was never
        // written.
        assertTrue(app.getSharedPreferences("BaseSettings", 0).getBoolean("mute_joy", false));
        assertEquals(R.drawable.mute_btn_on, res(mute.getBackground()));
        mute.performClick();
        assertFalse(app.getSharedPreferences("BaseSettings", 0).getBoolean("mute_joy", true));
        assertEquals(R.drawable.mute_btn_off, res(mute.getBackground()));
    }

    @Test
    public void leavingTheScreenWithNaviLockOnAndAStatusShownLeavesNothingToFailLater() throws Exception {
        start(true);
        boat(PONG + "None");                  // "connected with the boat", back to the title 5 s later
        View pad = view(R.id.layout_joystick);
        touch(pad, MotionEvent.ACTION_DOWN, pad.getWidth() / 2f + 20, pad.getHeight() / 2f);
        touch(pad, MotionEvent.ACTION_MOVE, pad.getWidth(), pad.getHeight() / 2f);
        // Locks while the stick is pushed right, so a lock reminder is pending when the screen
        // goes away.
        view(R.id.navi_lock_btn).performClick();
        TestBoat.stopMain(activity);
        screen.pause().stop().destroy();
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        // Kept so the finally block can restore it for later tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));   // on a phone: the app ends
        try {
            // Runs main-thread tasks due within 16 s, including the status reset 5 s after the
            // pong; the real sleep lets wall-clock timers reach their turn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
            Thread.sleep(12500);              // the naviLOCK reminder's first turn
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Any exception caught by the handler during the waits fails the test here.
        assertEquals(List.of(), crashes);
    }

    @Test
    public void autopilotRunning_joystickAsksToTakeControl_stopGpsStopsIt() throws Exception {
        start(true);
        // A 1 after the heading marks the autopilot as running.
        boat(PONG.replace("123.0;0;", "123.0;1;") + "None");
        take();
        View pad = view(R.id.layout_joystick);
        touch(pad, MotionEvent.ACTION_DOWN, pad.getWidth() / 2f + 20, pad.getHeight() / 2f);
        // A tap off centre: with the autopilot running no drive frame is sent and a prompt is
        // shown instead.
        touch(pad, MotionEvent.ACTION_UP, pad.getWidth() / 2f + 20, pad.getHeight() / 2f);
        assertTrue(take().isEmpty());
        IonAlert prompt = (IonAlert) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        View stop = view(R.id.btn_stop_gps);
        assertEquals(View.VISIBLE, stop.getVisibility());
        stop.performClick();
        // The stop button sends one telemetry frame and stays visible; it hides only when the next
        // pong brings the field back to 0.
        assertEquals(List.of("T {\"ap-stop\": \"1\"}"), take());
        boat(PONG + "None");
        assertEquals(View.GONE, stop.getVisibility());
    }

    @Test
    public void job22_buttonsAndSlidersSendTheirCommands() throws Exception {
        // Stored before start so the activity builds the flap-closing and bait-release buttons
        // clicked below.
        app.getSharedPreferences("BaseSettings", 0).edit().putInt("flaps_closing", 1).putInt("release_bait", 1).commit();
        start(true);
        boat(PONG + "None");
        boat(PONG + "None");
        take();
        for (int id : new int[]{R.id.btn_flap_closing, R.id.btn_bait_release, R.id.btn_light2, R.id.btn_sonar}) {
            view(id).performClick();
        }
        String ctrl = "T {\"ctrl\": \"1\"}";
        // Each button sends {"ctrl": "1"} first and then its own command, in click order.
        assertEquals(List.of(ctrl, "T !F2_3_SET_MAX", ctrl, "T !F2_3_SET_MIN", ctrl, "T !LIGHT2_SET", ctrl, "T !FUNC_SET"), take());
        // This state report turns the second light's icon on and leaves sonar off.
        boat("[INFO-CTRL]0,1,0");
        assertEquals(R.drawable.ic_f1_on, res(view(R.id.btn_light2).getBackground()));
        assertEquals(R.drawable.ic_sonar_btn, res(view(R.id.btn_sonar).getBackground()));

        // one flap: a slide to the end opens it once, a tap far from the thumb does nothing
        SeekBar flap = view(R.id.seek_flap_open);
        // The thumb passes several positions on the way to the end, yet only one open frame is
        // sent.
        slide(flap, 0.02f, 0.2f, 0.5f, 0.8f, 0.95f, 0.99f);
        assertEquals(List.of("T {\"flap_open\": \"1\"}"), take());
        // After 1.2 s the slider has sprung back to 0.
        idle(1200);
        assertEquals(0, flap.getProgress());
        // A tap at 97% lands far from a thumb at 0, so the slider neither moves nor sends.
        slide(flap, 0.97f);
        assertTrue(take().isEmpty());
        assertEquals(0, flap.getProgress());

        SeekBar light = view(R.id.slider_light);
        slide(light, 0.02f, 0.5f);
        // The value sent is the progress where the finger lifted.
        assertEquals(List.of("T {\"light_value\": " + light.getProgress() + "}"), take());

        // two flaps (settings): flap 1 slides from the right end to the left, flap 2 from the left to the right
        app.getSharedPreferences("BaseSettings", 0).edit().putInt("flaps_num", 1).commit();
        ((ViewGroup) view(R.id.tabbar)).getChildAt(1).performClick();
        // Leaving the first tab and coming back makes the controls pick up the new flaps_num.
        idle(200);
        ((ViewGroup) view(R.id.tabbar)).getChildAt(0).performClick();
        idle(200);
        SeekBar flap1 = view(R.id.seek_flap_open1), flap2 = view(R.id.seek_flap_open2);
        assertFalse(flap.isShown());
        // Flap 1 rests at its right end and opens when dragged to the left end.
        assertEquals(100, flap1.getProgress());
        // Starts at 1%, far from its thumb at 100, so the drag is ignored.
        slide(flap1, 0.01f, 0.04f, 0.02f);
        assertTrue("a touch at the far end does not open flap 1", take().isEmpty());
        slide(flap1, 0.99f, 0.8f, 0.5f, 0.2f, 0.05f, 0.01f);
        slide(flap2, 0.01f, 0.2f, 0.5f, 0.8f, 0.95f);
        assertEquals(List.of("T {\"flap_open\": \"1\"}", "T {\"flap_open\": \"2\"}"), take());
        idle(1200);
        // Both sprang back to their resting ends.
        assertEquals(100, flap1.getProgress());
        assertEquals(0, flap2.getProgress());
    }

    @Test
    public void job23_telemetryFromPongsAndBatteryIsShown() throws Exception {
        // Enables the heading text checked below.
        app.getSharedPreferences("BaseSettings", 0).edit().putInt("compass_heading_view", 1).commit();
        WaypointDao dao = AppDatabase.getInstance(app).waypointDao();
        // Home lies 0.001° of longitude east of the boat's fix at 50.1°, about 111.32 km × cos
        // 50.1° × 0.001 ≈ 71 m, the distance DOM shows.
        Waypoint home = new Waypoint("Home");
        home.setId(1);
        home.setLatitude(50.1);
        home.setLongitude(19.201);
        dao.insert(home);
        // Home is removed even when an assertion fails, so later tests do not find it.
        try {
            start(true);
            boat(PONG + "4.5");
            boat(PONG + "4.5");
            // Sets the transmitter percentage; the receiver's comes from the pong.
            boat("[CTRL_BATTERY]87");
            assertEquals("87%", text(R.id.battery_transmitter_percent));
            assertEquals("70%", text(R.id.battery_receiver_percent));
            assertEquals(R.drawable.ic_signal_5, res(((ImageView) view(R.id.image_signal)).getDrawable()));
            assertEquals("SAT: 12", text(R.id.txt_gps_signal));
            assertEquals(R.drawable.ic_gps_green, res(((ImageView) view(R.id.gpsSignalIcon)).getDrawable()));
            assertEquals("DOM: 71 m.", text(R.id.txt_distance_from_home));
            assertEquals("123.0", text(R.id.heading_compass_view));
            assertEquals("4.5m", text(R.id.depth_txt));
            view(R.id.sonar_depth).performClick();
            assertTrue(view(R.id.depth_line_chart).isShown());
            // The chart's depth text ends with a dot, unlike depth_txt.
            boat(PONG + "6.25");
            assertEquals("6.25m.", text(R.id.depth_txt_in_chart_depth));
            view(R.id.chart_close).performClick();
            assertFalse(view(R.id.depth_line_chart).isShown());

            // Here 85 gives the lowest signal icon, 5 satellites an orange GPS icon, and a None
            // depth reads 0.0m and hides the sonar button.
            boat("[PONG];85;5,2,50.1,19.2,None;200.0;0;0;0;15;None;None");
            assertEquals(R.drawable.ic_signal_1, res(((ImageView) view(R.id.image_signal)).getDrawable()));
            assertEquals("15%", text(R.id.battery_receiver_percent));
            assertEquals("SAT: 5", text(R.id.txt_gps_signal));
            assertEquals(R.drawable.ic_gps_orange, res(((ImageView) view(R.id.gpsSignalIcon)).getDrawable()));
            assertEquals("0.0m", text(R.id.depth_txt));
            assertFalse(view(R.id.sonar_depth).isShown());
            // Empty coordinates hide the satellite count and turn the GPS icon grey.
            boat("[PONG];45;3,2,,,None;200.0;0;0;0;15;None;0");
            assertFalse(view(R.id.txt_gps_signal).isShown());
            assertEquals(R.drawable.ic_gps_grey, res(((ImageView) view(R.id.gpsSignalIcon)).getDrawable()));
            boat("[PONG];45;12;200.0;0;0;0;15;None");
            assertEquals("a pong without ten fields is dropped", "15%", text(R.id.battery_receiver_percent));
            boat("[PONG];45;12,2,50.1,19.2,None;200.0;;0;0;15;None;2.5");
            assertEquals("an empty stop-GPS flag hides the button only", "2.5m", text(R.id.depth_txt));
            assertFalse(view(R.id.btn_stop_gps).isShown());

            // [NO_SIGNAL] clears only the receiver side; the transmitter side clears only when the
            // GATT link drops below.
            boat("[NO_SIGNAL]");
            assertEquals("brak poł.", text(R.id.battery_receiver_percent));
            assertEquals("87%", text(R.id.battery_transmitter_percent));
            shadowOf(device).simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED);
            idle(200);
            assertEquals("brak poł.", text(R.id.battery_transmitter_percent));
        } finally {
            dao.removeWaypoint(1);
        }
    }

    @Test
    public void job24_quickNavipointAtTheBoatWithDepthAndSide_andFromTheDepthChart() throws Exception {
        start(true);
        // No satellites and empty coordinates, with a 3.0 m depth that becomes the first chart
        // sample.
        boat("[PONG];45;0,2,,,None;123.0;0;0;0;70;None;3.0");
        view(R.id.btn_fast_navipoint).performClick();
        assertEquals("No GPS signal", ShadowToast.getTextOfLatestToast());
        view(R.id.sonar_depth).performClick();
        // Down and up at the middle picks a sample, but with no fix the app shows a banner instead
        // of the add dialog.
        slide(view(R.id.seekbar_target_depth), 0.5f, 0.5f);
        idle(100);
        assertNull("a depth sample without a fix", ShadowDialog.getLatestDialog());
        assertEquals("No GPS position yet.", banner());

        boat(PONG + "4.5");
        boat(PONG + "6.0");
        boat(PONG + "5.0");
        // Samples are now 3.0, 4.5, 6.0 and 5.0; the quick button takes the latest.
        view(R.id.btn_fast_navipoint).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("5.0m.", ((TextView) dialog.findViewById(R.id.dialog_add_quick_point_depth_txt)).getText().toString());
        ((ViewGroup) dialog.findViewById(R.id.dialog_point_direction_segmented)).getChildAt(1).performClick();
        // The second segment picked above is what the name records as Left.
        dialog.findViewById(R.id.dialog_add).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(((IonAlert) ShadowDialog.getLatestDialog()).isShowing());
        Waypoint saved = newest();
        assertTrue(saved.getName(), saved.getName().startsWith("5.0m. Left Quick naviPOINT ["));
        assertEquals(50.1, saved.getLatitude(), 1e-9);
        assertEquals(19.2, saved.getLongitude(), 1e-9);
        // Quick points are saved in group 0.
        assertEquals(Integer.valueOf(0), saved.getGroupId());

        // the chart's slider picks a sample (of 3.0, 4.5, 6.0, 5.0: the third at 60 %) with the position charted with it
        slide(view(R.id.seekbar_target_depth), 0.3f, 0.6f);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("6.0m.", ((TextView) dialog.findViewById(R.id.dialog_add_quick_point_depth_txt)).getText().toString());
        ViewGroup sides = dialog.findViewById(R.id.dialog_point_direction_segmented);
        sides.getChildAt(3).performClick();
        // Clicking the first segment after the fourth replaces that choice, so no Right reaches
        // the name.
        sides.getChildAt(0).performClick();
        dialog.findViewById(R.id.dialog_add).performClick();
        assertEquals("Depth point saved.", banner());
        saved = newest();
        assertTrue(saved.getName(), saved.getName().startsWith("6.0m. ") && !saved.getName().contains("Right"));
        assertEquals(50.1, saved.getLatitude(), 1e-9);
    }

    private Waypoint newest() {
        List<Waypoint> all = AppDatabase.getInstance(app).waypointDao().getAllWaypoints();
        // get() throws when no waypoint exists, so callers use it only after a save.
        return all.stream().max(Comparator.comparing(Waypoint::getAddDate)).get();
    }

    @Test
    public void job24_quickNavipointFromTheMap() throws Exception {
        start(true);
        ((ViewGroup) view(R.id.tabbar)).getChildAt(3).performClick();
        idle(300);
        // The fourth tab holds the map with its own quick naviPOINT button.
        View quick = view(R.id.fast_navipoint);
        assertTrue(quick.isShown());
        quick.performClick();
        // Before any pong the button refuses with an IonAlert instead of opening the dialog.
        assertEquals("Aby wykonać tą czynność wymagane jest połączenie z łódką !", ((IonAlert) ShadowDialog.getLatestDialog()).getContentText());
        boat(PONG + "2.5");
        quick.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("2.5m.", ((TextView) dialog.findViewById(R.id.dialog_add_quick_point_depth_txt)).getText().toString());
        dialog.findViewById(R.id.dialog_add).performClick();
        Waypoint saved = newest();
        // With no side picked, the name carries no side word.
        assertTrue(saved.getName(), saved.getName().startsWith("2.5m. Quick naviPOINT ["));
        assertEquals(19.2, saved.getLongitude(), 1e-9);
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void job35_tabletShowsLinkStatusAndDrivesActuators() throws Exception {
        app.getSharedPreferences("BaseSettings", 0).edit().putInt("flaps_closing", 1).putInt("release_bait", 1).commit();
        start(true);
        View status = view(R.id.toolbar_status);
        TextView title = status.findViewById(R.id.toolbar_title);
        // Before any pong the status line shows it is connecting.
        assertEquals("Connecting to the boat…", title.getText().toString());
        feed = PONG + "None";
        boat(feed);
        assertEquals("Connected to the boat", title.getText().toString());
        // The status line hides about 5 s after connecting; the feed keeps the boat answering
        // through the wait.
        idle(5100);
        assertEquals(View.GONE, status.getVisibility());
        take();

        // The tablet layout uses the sb_ light and sonar buttons; each must be visible before its
        // click counts.
        for (int id : new int[]{R.id.btn_flap_closing, R.id.btn_bait_release, R.id.sb_btn_light2, R.id.sb_btn_sonar}) {
            assertTrue(activity.getResources().getResourceEntryName(id), view(id).isShown());
            view(id).performClick();
        }
        boat("[INFO-CTRL]0,0,1");
        // The third value of the state report turns the sonar icon on.
        assertEquals(R.drawable.ic_sonar_btn_on, res(((ImageView) view(R.id.sb_btn_sonar)).getDrawable()));
        slide(view(R.id.seek_flap_open), 0.02f, 0.2f, 0.5f, 0.8f, 0.95f);
        slide(view(R.id.sb_slider_light), 0.02f, 0.5f);
        String ctrl = "T {\"ctrl\": \"1\"}";
        // The light slider, lifted at the middle, reports 50.
        assertEquals(List.of(ctrl, "T !F2_3_SET_MAX", ctrl, "T !F2_3_SET_MIN", ctrl, "T !LIGHT2_SET", ctrl, "T !FUNC_SET",
                "T {\"flap_open\": \"1\"}", "T {\"light_value\": 50}"), take());

        // The feed stops first so no later pong undoes the lost-signal state.
        feed = null;
        boat("[NO_SIGNAL]");
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals("Disconnected from the boat", title.getText().toString());
        shadowOf(device).simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED);
        idle(200);
        assertEquals("only the first disconnect is told", "Disconnected from the boat", title.getText().toString());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletWithBluetoothOffTellsSo() throws Exception {
        // start returns before any GATT is used, so only the status line is checked.
        start(false);
        TextView title = view(R.id.toolbar_status).findViewById(R.id.toolbar_title);
        assertEquals("Bluetooth is off", title.getText().toString());
    }
}
