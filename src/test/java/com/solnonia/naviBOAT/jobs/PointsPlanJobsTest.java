/*
 * Robolectric tests of the Plan tab in MainActivity, with the boat played through the shadow BLE
 * stack. setUp reuses PointsJobsTest's setup and starts MainActivity. boatConnects offers the
 * serial service, records every telemetry write into sent, and starts a daemon thread that feeds
 * the current pong to the app every half second. Tests build the plan either through the Groups,
 * Points and AddPoint activities or directly in the application's planeItemsList. They then press
 * autopilot start and check the messages written. They change pong to move the boat's reported
 * autopilot state and task number, and tearDown clears boatOn so the thread ends.
 */
package com.solnonia.naviBOAT.jobs;

import static com.solnonia.naviBOAT.jobs.PointsJobsTest.*;
import static org.junit.Assert.*;
import static android.bluetooth.BluetoothGattCharacteristic.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.widget.*;
import com.solnonia.naviBOAT.MyApplication;
import com.solnonia.naviBOAT.R;
import com.solnonia.naviBOAT.TestBoat;
import com.solnonia.naviBOAT.bluetooth.SerialSocket;
import com.solnonia.naviBOAT.model.*;
import com.solnonia.naviBOAT.ui.activity.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Job 40: the Plan tab; Robolectric's BLE shadows are the boat (pongs, versions, task acks). */
@RunWith(RobolectricTestRunner.class)
public class PointsPlanJobsTest {

    /**
     * Each entry is one write to the telemetry characteristic without its first byte, so tests
     * compare plain message text.
     */
    private final List<String> sent = new ArrayList<>(); // the telemetry the boat got
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;
    private BluetoothGattCallback app;
    /**
     * Volatile because the boat thread reads it every cycle while the test thread replaces it
     * through pong(..).
     */
    private volatile String pong;
    /**
     * Loop condition of the boat thread; tearDown clears it so the thread stops at its next check,
     * at most half a second later.
     */
    private volatile boolean boatOn;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * The same list object the app holds, so entries added or marked reached here are seen by the
     * Plan tab and the other way round.
     */
    private List<PlaneItem> plan;

    @Before
    public void setUp() throws Exception {
        // A fresh PointsJobsTest instance prepares the shared fixture; its static helpers
        // (startMain, tab, row, click and the rest) come in through the static import.
        new PointsJobsTest().setUp();
        controller = startMain(null, null);
        main = controller.get();
        plan = MyApplication.getInstance().planeItemsList;
    }

    @After
    public void tearDown() throws Exception {
        boatOn = false;
        stopMain(main);
        // Waypoint 1 is the stored home created by the home test; removing it keeps later tests on
        // the plain start point.
        dao().removeWaypoint(1);
    }

    /** The boat offers the serial service and pongs every half second from a thread of its own, as Bluetooth does. */
    private void boatConnects() throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // The first GATT opened to the boat's address is the link the app made when it started.
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        notify = TestBoat.offerSerial(shadow);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle(100);
        // The app's own callback is kept before the wrapper replaces it, so the wrapper and the
        // boat thread can call it directly.
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // Only telemetry writes are recorded; every write is still forwarded so the app
                // sees its write complete and can send the next message.
                if (c.getUuid().equals(SerialSocket.CHAR_TELE)) sent.add(new String(c.getValue(), 1, c.getValue().length - 1));
                app.onCharacteristicWrite(g, c, status);
            }
        });
        // The pong is set before the thread starts, because frame(null) would fail on
        // msg.length().
        pong(0, 0);
        boatOn = true;
        Thread boat = new Thread(() -> {
            while (boatOn) {
                // Called on the boat thread rather than the main looper, as real notifications
                // arrive.
                app.onCharacteristicChanged(gatt, notify, frame(pong));
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // A daemon thread cannot keep the JVM alive if a test fails before tearDown.
        boat.setDaemon(true);
        boat.start();
        // Lets two or three pongs reach the app before the test goes on.
        idle(1200);
    }

    /** A message of the boat: a length byte and the (ASCII) text. */
    private static byte[] frame(String msg) {
        // The length is prepended as a char, so "[PONG]" becomes the bytes 6, '[', 'P', 'O', 'N',
        // 'G', ']' in the default charset.
        return ((char) msg.length() + msg).getBytes();
    }

    private void boat(String msg) throws InterruptedException {
        app.onCharacteristicChanged(gatt, notify, frame(msg));
        idle(20);
    }

    /** The boat's pong from now on: autopilot state and current task; its GPS at 54.35, 18.65. */
    private void pong(int autopilot, int task) {
        // Fields are split by ';': the autopilot state is the fifth field and the task number the
        // seventh, after the GPS field with latitude 54.35 and longitude 18.65.
        pong = "[PONG];-50;9,2,54.3500000,18.6500000,x;90;" + autopilot + ";0;" + task + ";80;x;0";
    }

    private void plan(String... names) {
        for (String name : names) {
            // The id is 40000 plus the first letter's code, and latitude rises by that code over
            // 10000, so "Alpha" gets id 40065 and latitude 54.3565. Names must start with
            // different letters to get different ids.
            PlaneItem item = new PlaneItem(40000 + name.charAt(0));
            item.setName(name);
            item.setLatitude(54.35 + name.charAt(0) / 10000.0);
            item.setLongitude(18.65);
            plan.add(item);
        }
    }

    @Test
    public void planFromGroupsWithReturnLegIsUploadedWithAcksFollowedByPongsAndStopped() throws Exception {
        group(40001, "Swim 40");
        point(40001, "Alpha", 40001);
        point(40002, "Bravo", 40001);
        boatConnects();
        boat("{\"ver_devices\":{\"tx_fw\":2.4,\"rx_fw\":2.4,\"tx_mb\":2.0,\"rx_mb\":2.0}}"); // newer: acknowledged upload
        tab(main, 2);
        for (String name : new String[]{"Alpha", "Bravo"}) { // Groups → the group's points → the point → add to plan
            // The first point is added through the empty-plan button; after that the plan is no
            // longer empty and the add button is used.
            click(main, name.equals("Alpha") ? R.id.empty_planes_add_to : R.id.btn_add_plan);
            IntentForResult groupsRequest = nextForResult(main);
            // Main is paused and stopped while the child screens run, and it is restarted only
            // after their results have been handed back.
            controller.pause().stop();
            GroupsActivity groups = open(GroupsActivity.class, groupsRequest.intent);
            row(groups, "Swim 40").performClick();
            IntentForResult pointsRequest = nextForResult(groups);
            PointsActivity points = open(PointsActivity.class, pointsRequest.intent);
            until(() -> row(points, name) != null);
            row(points, name).findViewById(R.id.layout_item).performClick();
            IntentForResult edit = nextForResult(points);
            AddPointActivity point = open(AddPointActivity.class, edit.intent);
            click(point, R.id.btn_add_plan);
            if (name.equals("Bravo")) dialogButton(R.id.ion_alert_cancel); // keep Alpha
            // Robolectric does not carry results between activities, so each result is passed up
            // the chain by hand, innermost screen first.
            shadowOf(points).receiveResult(edit.intent, shadowOf(point).getResultCode(), shadowOf(point).getResultIntent());
            shadowOf(groups).receiveResult(pointsRequest.intent, shadowOf(points).getResultCode(), shadowOf(points).getResultIntent());
            shadowOf(main).receiveResult(groupsRequest.intent, shadowOf(groups).getResultCode(), shadowOf(groups).getResultIntent());
            controller.restart().resume();
        }
        idle(300);
        // Two points give four rows: to Alpha, to Bravo, then the return leg back through Alpha to
        // the start point.
        assertNotNull(row(main, "(3) back Alpha"));
        assertNotNull(find(row(main, "(4) back Start point"), "Lat: 54.35 Lon: 18.65", true)); // the boat's GPS

        row(main, "(2) to Bravo").findViewById(R.id.layout_item).performClick();
        IntentForResult taskRequest = nextForResult(main);
        // Clicking a row opens AddTaskActivity for that leg; its saved result carries the flap
        // choice into the upload.
        AddTaskActivity task = open(AddTaskActivity.class, taskRequest.intent);
        assertEquals("Bravo", text(task, R.id.txt_task_point));
        ((RadioButton) task.findViewById(R.id.radio_flap_1)).setChecked(true);
        click(task, R.id.btn_task_save);
        shadowOf(main).receiveResult(taskRequest.intent, shadowOf(task).getResultCode(), shadowOf(task).getResultIntent());

        sent.clear();
        click(main, R.id.btn_autopilot_start);
        // In the acknowledged upload, each ack releases one more task. Before ack k, sent holds
        // ap-stop plus k tasks, and after the fourth ack nothing more follows.
        for (int ack = 1; ack <= 4; ack++) {
            idle(500);
            assertEquals(ack + 1, sent.size()); // ap-stop, then one task at a time
            boat("[INFO-TASK-ACK]:" + ack);
        }
        idle(1000);
        assertEquals("{\"ap-stop\": \"1\"}", sent.get(0));
        // The second of four tasks goes to Bravo and carries flap 1 from the radio button; in this
        // upload "c" is 0.
        assertEquals("{\"task_p\":[{\"n\":\"2:4\",\"c\":0,\"lat\":54.02,\"lon\":18.25,\"fp\":1,\"t\":0}]}", sent.get(2));
        // The last task returns to the boat's reported GPS position.
        assertTrue(sent.get(4).startsWith("{\"task_p\":[{\"n\":\"4:4\",\"c\":0,\"lat\":54.35,\"lon\":18.65,"));
        assertFalse(main.findViewById(R.id.layout_progress_tasks).isShown());

        pong(1, 3); // the boat runs task 3: tasks 1 and 2 are reached
        idle(1000);
        tab(main, 2);
        assertTrue(main.findViewById(R.id.layout_plan_control_ap).isShown());
        assertNotNull(find(row(main, "(2) to Bravo"), "Cel osiągnięty.", true));
        sent.clear();
        // With the autopilot running the control buttons are shown, and stop writes only ap-stop.
        click(main, R.id.btn_autopilot_stop);
        assertEquals(List.of("{\"ap-stop\": \"1\"}"), sent);

        pong(0, 0);
        idle(1000);
        click(main, R.id.btn_trash);
        // Trash mode gives each row a remove button; removing Alpha shifts Bravo to the head of
        // the list.
        row(main, "(1) to Alpha").findViewById(R.id.btn_remove).performClick();
        assertEquals("Bravo", plan.get(0).getName());
        for (String shown : new String[]{"(2) back Alpha", "(3) back Start point"}) // rows reused from reached points
            assertEquals(shown, main.getColor(R.color.grey_circle), ((TextView) row(main, shown).findViewById(R.id.txt_detail)).getCurrentTextColor());
        click(main, R.id.btn_clear);
        assertTrue(plan.isEmpty());
        assertTrue(main.findViewById(R.id.empty_planes_layout).isShown());
    }

    @Test
    public void withoutReceiverStartIsRefusedAndOlderFirmwareGetsEveryUnreachedTaskAtOnce() throws Exception {
        plan("Alpha", "Bravo", "Charlie");
        tab(main, 2);
        click(main, R.id.btn_autopilot_start);
        // Without pongs there is no receiver, so start only shows this alert and writes nothing.
        assertEquals("Connect to the boat (receiver) first.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.ion_alert_content)).getText().toString());

        boatConnects(); // no versions: plain upload
        // Alpha is marked reached, so the upload skips its leg and sends four tasks.
        plan.get(0).setPointReached(true);
        sent.clear();
        click(main, R.id.btn_autopilot_start);
        idle(600);
        assertEquals("{\"ap-stop\": \"1\"}", sent.get(0));
        assertEquals(5, sent.size()); // Bravo, Charlie, back Bravo, back Alpha
        // Takes the "c" value of the first task; each following task must carry the same value.
        String c = sent.get(1).replaceAll(".*\"c\":(\\d+),.*", "$1"); // one random c for the upload
        for (int n = 1; n <= 4; n++) assertTrue(sent.get(n).startsWith("{\"task\":[{\"n\":\"" + n + ":4\",\"c\":" + c + ","));
        assertFalse(main.findViewById(R.id.layout_plan_buttons).isShown()); // on to the map tab
    }

    @Test
    public void missedAcksResendTheTaskAndTheThirdAbortsTheUpload() throws Exception {
        plan("Alpha");
        boatConnects();
        boat("{\"ver_devices\":{\"tx_fw\":1.9,\"rx_fw\":1.9,\"tx_mb\":1.2,\"rx_mb\":1.2}}"); // board 1.2 above 1.84: acknowledged
        tab(main, 2);
        sent.clear();
        click(main, R.id.btn_autopilot_start);
        assertTrue(main.findViewById(R.id.layout_progress_tasks).isShown());
        // Gives time for the first send, two resends without an ack and the abort that hides the
        // progress view.
        idle(6700);
        assertEquals(4, sent.size()); // ap-stop, the task, twice again
        assertEquals(sent.get(1), sent.get(3));
        assertFalse(main.findViewById(R.id.layout_progress_tasks).isShown());
        assertTrue(main.findViewById(R.id.btn_autopilot_start).isEnabled());
    }

    @Test
    public void storedHomeIsTheReturnPointAndArrivingThereResetsTheReachedPoints() throws Exception {
        // A waypoint named DOM with id 1, stored at the boat's own coordinates, becomes the return
        // point.
        Waypoint home = point(1, "DOM", 0);
        home.setLatitude(54.35);
        home.setLongitude(18.65);
        dao().update(home);
        plan("Alpha", "Bravo");
        boatConnects();
        tab(main, 2);
        // With a stored home the return leg ends at "Home" instead of the start point.
        assertNotNull(row(main, "(4) back Home"));
        pong(1, 3);
        idle(1000);
        assertTrue(plan.get(1).isPointReached());
        // Task 4 is the last leg and the boat reports the home coordinates, so every reached mark
        // is cleared.
        pong(1, 4); // the last task, and the boat is at home
        idle(1000);
        assertTrue(plan.stream().noneMatch(PlaneItem::isPointReached));
    }
}
