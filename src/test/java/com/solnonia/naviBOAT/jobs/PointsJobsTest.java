/*
 * Tests the point form, the points list, the trash and the Groups tab by opening each activity
 * directly with the intents the app would pass. They click its views and check the results in the
 * shared database through the DAOs. Results between screens are handed over by hand: a started
 * intent is opened as the next activity, and its result is fed back with receiveResult. The
 * helpers are static, so they work without an instance and all read the context that setUp stores.
 */
package com.solnonia.naviBOAT.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.*;
import android.widget.*;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import com.solnonia.naviBOAT.*;
import com.solnonia.naviBOAT.bluetooth.SerialService;
import com.solnonia.naviBOAT.database.*;
import com.solnonia.naviBOAT.interfaces.Api;
import com.solnonia.naviBOAT.model.*;
import com.solnonia.naviBOAT.ui.activity.*;
import com.solnonia.naviBOAT.utils.*;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 36–39: a point, the points list, the trash and the Groups tab. The database outlives each test: own ids. */
@RunWith(RobolectricTestRunner.class)
public class PointsJobsTest {

    /**
     * Application context kept static so the static helpers can reach it; setUp assigns it before
     * any helper runs.
     */
    static Context ctx;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ctx = ApplicationProvider.getApplicationContext();
        // The link flags and coordinates are static, so resetting them keeps an earlier test's
        // connection state out of this one.
        MainActivity.rxconnected = MainActivity.RxConnected.False;
        MainActivity.txconnected = MainActivity.TxConnected.False;
        Global.actCoordinates = null;
    }

    // ---- helpers (PointsPlanJobsTest uses them too) ----

    static void idle(long ms) throws InterruptedException {
        // Advances the main looper in 20 ms steps, each with a matching real sleep, so background
        // work can finish. idle(300) makes 15 steps, and a value under 20 still makes one.
        for (long t = 0; t < ms; t += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        // Polls up to 150 times, 40 ms each (about 6 s of looper time), then asserts the
        // condition, so a timeout fails the test.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) idle(40);
        assertTrue(done.getAsBoolean());
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) throws InterruptedException {
        // setup() takes the activity through create, start and resume before the short wait.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle(100);
        return activity;
    }

    static Intent edit(int id) {
        // Intent carrying the id of the stored waypoint that AddPointActivity should show.
        return new Intent().putExtra("WAYPOINT_ID", id);
    }

    static WaypointDao dao() {
        return AppDatabase.getInstance(ctx).waypointDao();
    }

    static Waypoint point(int id, String name, int group) {
        Waypoint w = new Waypoint(name);
        w.setId(id);
        w.setGroupId(group);
        // Latitude comes from the id's last two digits, e.g. 36101 gives 54.01 and 37002 gives
        // 54.02, so points in one test sit apart; longitude is fixed at 18.25.
        w.setLatitude(54 + id % 100 / 100.0);
        w.setLongitude(18.25);
        dao().insert(w);
        return w;
    }

    static void group(int id, String name) {
        Group g = new Group(name);
        g.setId(id);
        AppDatabase.getInstance(ctx).groupDao().insert(g);
    }

    static Waypoint named(String name) {
        // Returns null when no waypoint has that exact name, which tests use to check that nothing
        // was saved.
        return dao().getAllWaypoints().stream().filter(w -> w.getName().equals(name)).findFirst().orElse(null);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static IntentForResult nextForResult(Activity a) {
        return shadowOf(a).getNextStartedActivityForResult();
    }

    static void dialogButton(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    /** The row of a shown list that shows the text (null when none does). */
    static View row(Activity a, String shown) {
        return find(a.getWindow().getDecorView(), shown, false);
    }

    /**
     * A TextView matches only inside a RecyclerView, so titles and buttons outside lists are
     * ignored, and hidden groups are skipped. Each RecyclerView is laid out at 1080×20000 so its
     * adapter binds every row before the search. A hit inside it returns the list's direct child,
     * the row, rather than the text view.
     */
    static View find(View view, String shown, boolean inList) {
        if (view instanceof TextView) return inList && ((TextView) view).getText().toString().equals(shown) ? view : null;
        if (!(view instanceof ViewGroup) || !view.isShown()) return null;
        boolean list = view instanceof RecyclerView;
        if (list) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 1080, 20000);
        }
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i), hit = find(child, shown, inList || list);
            if (hit != null) return list ? child : hit;
        }
        return null;
    }

    /** A stored boat; LoginActivity opens MainActivity by the stored token (auto-login) or, without one, by Skip. */
    static ActivityController<MainActivity> startMain(String token, String email) throws Exception {
        if (token != null) ctx.getSharedPreferences("LOGIN", 0).edit().putString("token_login", token).putString("email_login", email).commit();
        // A boat address is stored, and Bluetooth and location permissions are granted, so
        // MainActivity starts with a boat and no permission request.
        ctx.getSharedPreferences("BLEPreferences", 0).edit().putString("device", "00:11:22:33:44:55").commit();
        Application app = (Application) ctx;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // Binding to SerialService returns a real service instance's binder.
        SerialService service = Robolectric.buildService(SerialService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SerialService.class), service.onBind(new Intent()));
        LoginActivity login = open(LoginActivity.class, new Intent());
        if (token == null) click(login, R.id.skipLabel);
        Intent main;
        // Started intents are taken in order until MainActivity's appears, and the activity is
        // then built with that intent.
        do {
            main = shadowOf(login).getNextStartedActivity();
        } while (!main.getComponent().getClassName().equals(MainActivity.class.getName()));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main).setup();
        idle(300);
        return controller;
    }

    /** Robolectric keeps each test's MainActivity and its timers in the JVM: stop its reconnects and watchdogs. */
    static void stopMain(MainActivity main) throws Exception {
        TestBoat.stopMain(main);
        new PointsJobsTest().setUp(); // and the link's static state
    }

    static void tab(Activity main, int index) throws InterruptedException {
        ((ViewGroup) main.findViewById(R.id.tabbar)).getChildAt(index).performClick();
        idle(300);
    }

    // ---- job 36 ----

    @Test
    public void pointFromTheMapIsSavedEditedWithANoteCopiedPastedInDmsGroupedAndDeleted() throws Exception {
        // The group is created first, so the later group pick has a named row to tap.
        group(36001, "Lily pads");
        // the map's crosshair opens the form as MapsFragment.showPointDetail does; only DD is filled
        AddPointActivity add = open(AddPointActivity.class, new Intent().putExtra("FROM_MAP", true).putExtra("POSITION_TARGET_TYPE", 0)
                .putExtra("WAYPOINT_NAME", "Reed bed").putExtra("WAYPOINT_LATITUDE", 54.3521).putExtra("WAYPOINT_LONGITUDE", 18.6466));
        ((Spinner) add.findViewById(R.id.spinner_icon_waypoint)).setSelection(2);
        // Saving a form opened from the map finishes it, and the third icon in the spinner is
        // stored as icon id 12.
        click(add, R.id.btn_save_edit);
        assertTrue(add.isFinishing());
        Waypoint saved = named("Reed bed");
        assertEquals(54.3521, saved.getLatitude(), 1e-9);
        assertEquals(12, (int) saved.getIconId());

        // Reopened by id, the form shows the stored latitude as decimal text.
        AddPointActivity change = open(AddPointActivity.class, edit(saved.getId()));
        assertEquals("54.3521", text(change, R.id.edt_latitude));
        click(change, R.id.txt_waypoint_details);
        // The note screen is opened from the form's result request, and its result is fed back by
        // hand, as the framework would deliver it.
        IntentForResult request = nextForResult(change);
        NotePointActivity note = open(NotePointActivity.class, request.intent);
        type(note, R.id.edt_point_note, "carp at dusk");
        click(note, R.id.btn_note_save);
        shadowOf(change).receiveResult(request.intent, shadowOf(note).getResultCode(), shadowOf(note).getResultIntent());
        assertEquals("Note: carp at dusk", text(change, R.id.txt_waypoint_details));
        // Copying puts the coordinates on the clipboard for the paste below; renaming and saving
        // keep the note.
        click(change, R.id.btn_copy_coordinates);
        type(change, R.id.edt_waypoint_name, "Reed bed east");
        click(change, R.id.btn_save_edit);
        assertEquals("carp at dusk", named("Reed bed east").getDetails());

        // a new point: paste the copied coordinates, correct the latitude in the DMS view, put it in a group
        AddPointActivity paste = open(AddPointActivity.class, new Intent());
        click(paste, R.id.btn_paste_coordinates);
        ((ViewGroup) paste.findViewById(R.id.segmented_coordinate)).getChildAt(1).performClick();
        // The DMS view splits 54.3521: 0.3521 × 60 = 21.126, so the minutes show 21.
        assertEquals("21", text(paste, R.id.edt_latitude_minutes));
        // With minutes 30 and seconds 0 the latitude becomes 54 + 30/60 = 54.5, while empty
        // seconds are refused as missing coordinates.
        type(paste, R.id.edt_latitude_minutes, "30");
        type(paste, R.id.edt_latitude_seconds, ""); // left empty: no coordinates
        click(paste, R.id.btn_save_edit);
        assertEquals("Nie podałeś koordynatów !", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.ion_alert_content)).getText().toString());
        type(paste, R.id.edt_latitude_seconds, "0");
        type(paste, R.id.edt_waypoint_name, "Pasted");
        // Adding to a group saves the point before GroupsActivity opens. Tapping a group row
        // returns to a new form, and the group id may be stored later, hence until().
        click(paste, R.id.btn_add_to_group); // saves it first
        assertEquals(54.5, named("Pasted").getLatitude(), 1e-9);
        assertEquals(18.6466, named("Pasted").getLongitude(), 1e-6);
        GroupsActivity groups = open(GroupsActivity.class, shadowOf(paste).getNextStartedActivity());
        row(groups, "Lily pads").performClick();
        AddPointActivity back = open(AddPointActivity.class, shadowOf(groups).getNextStartedActivity());
        until(() -> named("Pasted").getGroupId() == 36001);
        assertEquals("Lily pads", ((Spinner) back.findViewById(R.id.spinner_group)).getSelectedItem().toString());

        ((ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("note", "Meet at dock #5"));
        AddPointActivity empty = open(AddPointActivity.class, new Intent()); // harmless mistakes: no coordinates, a note pasted
        // Pasting while note text is on the clipboard fills nothing, so saving is refused and no
        // point is stored.
        click(empty, R.id.btn_paste_coordinates);
        type(empty, R.id.edt_waypoint_name, "Nowhere");
        click(empty, R.id.btn_save_edit);
        assertEquals("Nie podałeś koordynatów !", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.ion_alert_content)).getText().toString());
        assertNull(named("Nowhere"));
        type(empty, R.id.edt_latitude, "54.1");
        type(empty, R.id.edt_longitude, "18.1");
        ((ViewGroup) empty.findViewById(R.id.segmented_coordinate)).getChildAt(1).performClick();
        ((ViewGroup) empty.findViewById(R.id.segmented_coordinate)).getChildAt(0).performClick();
        type(empty, R.id.edt_latitude, "54.2"); // corrected in DD after a look at DMS
        click(empty, R.id.btn_save_edit);
        assertEquals(54.2, named("Nowhere").getLatitude(), 1e-9);

        // The first form is still open. Show-on-map starts a screen with the point's id under
        // SHOW_ON_MAP, and confirmed trashing moves the point to the trash rather than deleting
        // it.
        click(change, R.id.btn_show_on_map);
        assertEquals(saved.getId(), shadowOf(change).getNextStartedActivity().getIntExtra("SHOW_ON_MAP", 0));
        click(change, R.id.btn_trash);
        dialogButton(R.id.ion_alert_confirm);
        assertTrue(dao().isWaypointTrashed(saved.getId()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void qrImageOfAPointScansIntoANewPointAndUnreadableTextChangesNothing() throws Exception {
        // A stored point's form renders its coordinates as a QR bitmap, which is later drawn into
        // a camera frame.
        Waypoint shown = point(36101, "Jetty", 0);
        AddPointActivity source = open(AddPointActivity.class, edit(36101));
        Bitmap qr = ((BitmapDrawable) ((ImageView) source.findViewById(R.id.coordinate_dd_qrcode)).getDrawable()).getBitmap();
        AddPointActivity add = open(AddPointActivity.class, new Intent());
        click(add, R.id.coordinate_dd_qrcode_add);
        IntentForResult scan = nextForResult(add);
        // A scan result whose text is not a coordinate leaves the latitude field empty.
        shadowOf(add).receiveResult(scan.intent, 10006, new Intent().putExtra("QR_COORDINATES", "not a place"));
        assertEquals("", text(add, R.id.edt_latitude));

        // The camera permission is granted before the scanner screen opens.
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.CAMERA);
        QrScannerActivity scanner = open(QrScannerActivity.class, scan.intent);
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame is sized like an NV21 preview, a full luma plane followed by a half-size
        // chroma plane; e.g. 640×480 gives 460800 bytes. Only the luma plane is drawn into, and
        // the chroma bytes keep the fill value.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 150); // around the code: as light as its background
        // The code is scaled to a square 20 px shorter than the preview height and placed 10 px in
        // from the top-left, leaving a light margin around it.
        Bitmap seen = Bitmap.createScaledBitmap(qr, size.height - 20, size.height - 20, false);
        for (int y = 0; y < seen.getHeight(); y++) {
            for (int x = 0; x < seen.getWidth(); x++) {
                int p = seen.getPixel(x, y);
                // Opaque pixels become luma (3R + 6G + B) / 10, e.g. 0 for black and 255 for
                // white; transparent pixels keep the background.
                if (Color.alpha(p) > 127) frame[(y + 10) * size.width + x + 10] = (byte) ((Color.red(p) * 3 + Color.green(p) * 6 + Color.blue(p)) / 10);
            }
        }
        // One preview frame makes the scanner decode it and set its result, which is then handed
        // to the form.
        shadowOf(camera).invokePreviewCallback(frame);
        shadowOf(add).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // The form shows the scanned latitude as the same text that String.valueOf gives for the
        // stored value.
        assertEquals(String.valueOf(shown.getLatitude()), text(add, R.id.edt_latitude));
        type(add, R.id.edt_waypoint_name, "Jetty again");
        click(add, R.id.btn_save_edit);
        assertEquals(shown.getLatitude(), named("Jetty again").getLatitude(), 1e-9);
    }

    @Test
    public void pointGoesToThePlanOrBecomesThePontonTarget() throws Exception {
        point(36401, "First", 0);
        point(36402, "Second", 0);
        AddPointActivity first = open(AddPointActivity.class, edit(36401));
        ((ViewGroup) first.findViewById(R.id.segmented_flap)).getChildAt(1).performClick();
        // With flaps set to the second choice, adding to the plan ends the form with result 10003
        // and stores flaps open 1 on the plan item.
        click(first, R.id.btn_add_plan);
        assertEquals(10003, shadowOf(first).getResultCode());
        // Adding when a plan already exists asks first: cancel appends the point, giving two
        // items, and confirm starts a new plan holding only this point.
        click(open(AddPointActivity.class, edit(36402)), R.id.btn_add_plan);
        dialogButton(R.id.ion_alert_cancel); // keep the plan
        List<PlaneItem> plan = MyApplication.getInstance().planeItemsList;
        assertEquals(2, plan.size());
        assertEquals(1, plan.get(0).getFlapsOpen());
        click(open(AddPointActivity.class, edit(36402)), R.id.btn_add_plan);
        dialogButton(R.id.ion_alert_confirm); // a new plan
        assertEquals(36402, plan.get(0).getId());
        assertEquals(1, plan.size());

        // In app mode 2 the same button reads Navigate and returns the point's id as the pontoon
        // target.
        MyApplication.getInstance().setAppMode(2);
        AddPointActivity target = open(AddPointActivity.class, edit(36401));
        assertTrue(target.findViewById(R.id.btn_add_plan).isShown());
        assertEquals("Navigate", text(target, R.id.btn_add_plan));
        click(target, R.id.btn_add_plan);
        assertEquals(10003, shadowOf(target).getResultCode());
        assertEquals(36401, shadowOf(target).getResultIntent().getIntExtra("PONTON_TARGET_ID", 0));
    }

    // ---- job 37 ----

    @Test
    public void pointsListOfAGroupAddsTrashesAndTakesPointsFromAllGroups() throws Exception {
        group(37001, "Bay 37");
        point(37001, "Buoy", 37001);
        point(37002, "Quick", 37001); // as AddQuickPoint saves it: no icon
        point(37003, "Wreck", 0);
        // Only the group's points are listed, so Wreck from group 0 is absent; rows appear once
        // the list loads, hence until().
        PointsActivity list = open(PointsActivity.class, new Intent().putExtra("GROUP_ID", 37001).putExtra("GROUP_NAME", "Bay 37"));
        until(() -> row(list, "Quick") != null);
        assertNull(row(list, "Wreck"));
        click(list, R.id.btn_add_new);
        assertEquals(AddPointActivity.class.getName(), nextForResult(list).intent.getComponent().getClassName());

        // In trash mode each row shows a remove button; removing moves the point to the trash and
        // drops its row.
        click(list, R.id.btn_trash);
        row(list, "Buoy").findViewById(R.id.btn_remove).performClick();
        assertTrue(dao().isWaypointTrashed(37001));
        until(() -> row(list, "Buoy") == null);

        // The take-from-all screen is opened with the intent the list starts. Tapping a point
        // there adds it to the group, and it then appears in the first list.
        click(list, R.id.btn_group_add);
        PointsActivity take = open(PointsActivity.class, shadowOf(list).getNextStartedActivity());
        assertEquals("Dodaj do: Bay 37", text(take, R.id.toolbar_title));
        until(() -> row(take, "Wreck") != null);
        row(take, "Wreck").findViewById(R.id.layout_item).performClick();
        until(() -> row(list, "Wreck") != null);

        // Group 0 lists every point, and its title reads All although "Wszystkie" is passed.
        // Tapping a row opens the point form for result with the point's id.
        PointsActivity all = open(PointsActivity.class, new Intent().putExtra("GROUP_ID", 0).putExtra("GROUP_NAME", "Wszystkie"));
        assertEquals("All", text(all, R.id.toolbar_title));
        until(() -> row(all, "Quick") != null);
        row(all, "Quick").findViewById(R.id.layout_item).performClick();
        assertEquals(37002, nextForResult(all).intent.getIntExtra("WAYPOINT_ID", 0));
    }

    // ---- job 38 ----

    @Test
    public void trashRestoresDeletesAndEmpties() throws Exception {
        // Points are trashed through the DAO, so the trash screen shows them without going through
        // other screens.
        for (int id = 38001; id <= 38003; id++) {
            point(id, "Gone " + id, 0);
            dao().waypointTrash(id);
        }
        Intent trash = new Intent().putExtra("GROUP_ID", -1).putExtra("GROUP_NAME", "Usunięte");
        TrashedActivity screen = open(TrashedActivity.class, trash);
        row(screen, "Gone 38001").findViewById(R.id.layout_item).performClick();
        // Restoring finishes the trash screen, so it is reopened for each later step.
        row(screen, "Gone 38001").findViewById(R.id.btn_restore).performClick();
        assertFalse(dao().isWaypointTrashed(38001));
        assertTrue(screen.isFinishing());

        screen = open(TrashedActivity.class, trash);
        // Deleting one row removes only that point, and the others stay trashed.
        row(screen, "Gone 38002").findViewById(R.id.btn_delete).performClick();
        assertFalse(dao().isWaypointExists(38002));
        assertTrue(dao().isWaypointTrashed(38003));

        screen = open(TrashedActivity.class, trash);
        // Emptying the trash asks first. Cancel keeps 38003, and confirm removes every trashed
        // point while the restored 38001 stays.
        click(screen, R.id.delete_trashed_all);
        dialogButton(R.id.ion_alert_cancel);
        assertTrue(dao().isWaypointExists(38003));
        click(screen, R.id.delete_trashed_all);
        dialogButton(R.id.ion_alert_confirm);
        assertTrue(dao().getAllTrashedWaypoints().isEmpty());
        assertTrue(dao().isWaypointExists(38001));
    }

    // ---- job 39 ----

    @Test
    public void groupsTabAddsSyncsDeletesOpensAndShowsTheTrash() throws Exception {
        // A fresh account is registered and a token fetched, so MainActivity starts logged in and
        // can sync.
        Api api = new RetrofitClient(Global.apiUrl).getService();
        api.registerUser("groups39@navi.local", "pass3939", "groups39", "G", "T", "groups39").execute();
        String token = api.getToken("groups39%40navi.local", "x", "groups39@navi.local", "pass3939").execute().body().getToken();
        MainActivity main = startMain(token, "groups39@navi.local").get();
        // Tab 1 is the Groups tab, and the base group's row shows as All once loaded.
        tab(main, 1);
        until(() -> row(main, "All") != null);

        click(main, R.id.btn_add_new);
        // The empty-name attempt is checked below: no stored group may have an empty name.
        dialogButton(R.id.btn_add); // an empty name adds nothing
        click(main, R.id.btn_add_new);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_group)).setText("Cove 39");
        dialogButton(R.id.btn_add);
        until(() -> row(main, "Cove 39") != null);
        GroupDao groupDao = AppDatabase.getInstance(ctx).groupDao();
        List<Group> groups = groupDao.getAllActiveGroupsList();
        assertFalse(groups.stream().anyMatch(g -> g.getName().isEmpty()));
        int cove = groups.stream().filter(g -> g.getName().equals("Cove 39")).findFirst().get().getId();
        point(39001, "Cove rock", cove);

        // Sync uploads the groups with their points; the server's list must then hold Cove 39 with
        // Cove rock in its GeoJSON.
        click(main, R.id.btn_sync);
        idle(3000);
        assertTrue(api.listNavipoints("Bearer " + token).execute().body().stream()
                .anyMatch(n -> n.getCollectionName().equals("Cove 39") && n.getGeoJson().contains("Cove rock")));

        row(main, "Cove 39").performClick();
        // Tapping a group opens its points for result; the default of -5 tells a missing extra
        // apart from group 0 and the trash's -1.
        assertEquals(cove, nextForResult(main).intent.getIntExtra("GROUP_ID", -5));

        click(main, R.id.btn_trash);
        // In trash mode the base group's delete is refused, while trashing Cove 39 moves its point
        // back to group 0.
        row(main, "All").findViewById(R.id.btn_delete).performClick(); // refused: the base group
        assertFalse(groupDao.isGroupTrashed(0));
        row(main, "Cove 39").findViewById(R.id.btn_delete).performClick();
        assertTrue(groupDao.isGroupTrashed(cove));
        assertEquals(0, (int) named("Cove rock").getGroupId());

        click(main, R.id.group_trashed);
        IntentForResult trash = nextForResult(main);
        assertEquals(-1, trash.intent.getIntExtra("GROUP_ID", 0));
        assertEquals(10008, trash.requestCode);
        // stopMain ends the activity's timers so they do not run into later tests.
        stopMain(main);
    }
}
