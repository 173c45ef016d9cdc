/*
 * Drives the map tab of MainActivity end to end under Robolectric. Each test seeds two waypoints
 * and starts the activity with or without a stored boat. With a boat, the test takes over the
 * newest GATT connection, so it can feed position pongs and collect the telemetry texts the app
 * writes back. idle() is the only clock: it advances the main looper in 50 ms steps and resends
 * the current pong once a second has passed, so the app keeps seeing a live boat. Taps and drags
 * reach the map as raw touch events placed through the map's projection, and assertions read the
 * map's drawn markers, polylines and circles by reflection through field(). start() or launch()
 * must run before openMap(), tab() or any view lookup, since find() goes through the MapsFragment
 * of act.
 */
package com.solnonia.naviBOAT.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.bluetooth.*;
import android.content.*;
import android.graphics.Point;
import android.hardware.*;
import android.location.*;
import android.media.MediaPlayer;
import android.os.*;
import android.view.*;
import android.widget.*;
import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;
import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.*;
import com.mapbox.maps.MapView;
import com.mapbox.maps.ScreenCoordinate;
import com.solnonia.naviBOAT.*;
import com.solnonia.naviBOAT.bluetooth.*;
import com.solnonia.naviBOAT.database.*;
import com.solnonia.naviBOAT.model.*;
import com.solnonia.naviBOAT.ui.activity.*;
import com.solnonia.naviBOAT.ui.fragment.*;
import com.solnonia.naviBOAT.utils.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import java.time.Duration;
import java.util.*;
import java.util.stream.Collectors;

/**
 * Map tab jobs 25-34: MainActivity opened as LoginActivity opens it, the map tab from the tab bar, the boat as a
 * BLE GATT peer (Robolectric's shadow) that pongs its position and records what the app writes, the phone's GPS
 * through LocationManager, taps and drags on the map stand-in's view.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapJobsTest {

    /**
     * Address used both for the stored BLE preference and by launch(), which looks up the remote
     * device by it to find the GATT the app opened.
     */
    static final String MAC = "00:11:22:33:44:55";
    /**
     * Position that openMap() makes the boat report; the current-position marker, the boat-place
     * point and the saved home are all expected here.
     */
    static final double LAT = 52.40215, LON = 16.95112; // the boat
    /**
     * A lies 0.0003° north of the boat on the same meridian, about 33 m away, which job 28 expects
     * as Spot A's planned distance; B lies south-east of the boat.
     */
    static final LatLng A = new LatLng(52.40245, 16.95112), B = new LatLng(52.40200, 16.95150);

    /**
     * Each telemetry text the app writes to the boat, in write order and without its leading
     * length byte; tests look for exact JSON commands in it.
     */
    final List<String> written = new ArrayList<>();
    Application app;
    MainActivity act;
    BluetoothGatt gatt;
    ShadowBluetoothGatt sg;
    BluetoothGattCharacteristic read;
    /**
     * The current pong text. Once it is non-null, idle() keeps resending it, so assigning it
     * changes what the boat reports from then on.
     */
    String pong;
    /**
     * Looper uptime of the last pong sent; idle() compares against it to resend about every 1000
     * ms.
     */
    long lastPong;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        // Gives every media source a 300 ms duration and no preparation delay, so the app's
        // players can be prepared under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // The link flags and coordinates are static and survive earlier tests in the same JVM, so
        // each test resets them before the activity reads them.
        MainActivity.txconnected = MainActivity.TxConnected.False;
        MainActivity.rxconnected = MainActivity.RxConnected.False;
        Global.actCoordinates = null;
        Global.homeCoordinates = null;
        app = ApplicationProvider.getApplicationContext();
        // Granted up front so no runtime permission request interrupts the scan, the connection or
        // the GPS paths.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.FOREGROUND_SERVICE);
        // Binding to SerialService is answered with a real service instance's binder, so the
        // activity reaches the BLE link through the app's own service code.
        SerialService service = Robolectric.buildService(SerialService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SerialService.class), service.onBind(null));
        // Waypoint 1 is removed so that home starts unsaved in jobs 29 and 34, and the two spots
        // get fixed ids so tests can look for them by id.
        WaypointDao dao = AppDatabase.getInstance(app).waypointDao();
        dao.removeWaypoint(1);
        dao.insert(wp(7001, "Spot A", A, 0));
        dao.insert(wp(7002, "Spot B", B, 3));
    }

    /** The activity's timers outlive it: stop its link watchdog and reconnects. */
    @After
    public void tearDown() throws Exception {
        // A test that fails before start() leaves act null and has nothing to stop.
        if (act == null) return;
        TestBoat.stopMain(act);
    }

    // ---- jobs ----

    @Test
    public void job25_markerPerWaypointMapTypesCameraControls() throws Exception {
        start("tester.one@mail.example", true); // a login the contour maps are offered to
        openMap();
        // Every active waypoint in the database must have exactly one tagged marker; markers
        // without a tag, such as the position marker, are left out of the comparison.
        assertEquals(activeIds(), markers().stream().filter(m -> m.getTag() != null).map(m -> ((Waypoint) m.getTag()).getId()).collect(Collectors.toSet()));
        assertEquals(new LatLng(LAT, LON), marker("Aktualna pozycja GPS.").getPosition());
        // Panning away first shows that the location button moves the camera back to the boat,
        // rather than it having stayed there.
        pan(A);
        click(R.id.map_location_btn);
        assertEquals(new LatLng(LAT, LON), map().getCameraPosition().target);
        // The location button centres at zoom 18, and the plus button adds exactly one level.
        assertEquals(18f, map().getCameraPosition().zoom, 0);
        click(R.id.btn_map_zoom_plus);
        assertEquals(19f, map().getCameraPosition().zoom, 0);
        // Rotation adds 45° modulo 360, e.g. a bearing of 330 becomes 15.
        float bearing = map().getCameraPosition().bearing;
        click(R.id.btn_map_rotate);
        assertEquals((bearing + 45) % 360, map().getCameraPosition().bearing, 0.01);
        ((SeekBar) find(R.id.map_tilt_seekbar)).setProgress(30);
        assertEquals(30f, map().getCameraPosition().tilt, 0);
        ((SeekBar) find(R.id.map_tilt_seekbar)).setProgress(1);
        assertEquals("tilt stays 2 or more", 2f, map().getCameraPosition().tilt, 0);
        // Each map type is picked from the menu the view button opens, so the menu is reopened
        // before every choice; the satellite choice is expected to give the hybrid type.
        click(R.id.map_view_button);
        click(R.id.map_view_normal_button);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, field(map(), "mapType"));
        click(R.id.map_view_button);
        click(R.id.map_view_satellite_button);
        idle(200);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, field(map(), "mapType"));
        click(R.id.map_view_button);
        click(R.id.map_view_contours_button); // Mapbox: the waypoints as GeoJSON; a tap plans one
        idle(300);
        MapView mapbox = find(R.id.mapBoxView);
        assertTrue(mapbox.isShown());
        // In contour mode the markers source holds one feature per active waypoint. Tapping Spot
        // A's pixel in that view plans it and adds one line annotation.
        assertEquals(activeIds().size(), ((Map<?, List<?>>) field(mapbox.getMapboxMap(), "sources")).get("markers-source").size());
        ScreenCoordinate a = mapbox.getMapboxMap().pixelForCoordinate(com.mapbox.geojson.Point.fromLngLat(A.longitude, A.latitude));
        // Down and up at the same pixel make a tap with no move event.
        touch(mapbox, (int) a.getX(), (int) a.getY(), (int) a.getX(), (int) a.getY());
        assertEquals("Spot A", plan().get(0).getName());
        assertEquals(1, ((List<?>) field(field(maps(), "polylineAnnotationManager"), "annotations")).size());
    }

    @Test
    public void job26_markerTapAndInfoWindowOpenPointDetails() throws Exception {
        start(null, true);
        openMap();
        tap(marker("Spot A")); // the first tap on an empty plan plans the point (job 28)
        // Planning consumes the first tap, so no info window opens for Spot A; the second tap, on
        // B, opens B's window.
        assertNull(field(map(), "infoWindowMarker"));
        Marker b = marker("Spot B");
        tap(b);
        assertSame(b, field(map(), "infoWindowMarker"));
        View window = (View) field(field(map(), "infoWindowAdapter"), "mContents");
        assertEquals("Spot B", ((TextView) window.findViewById(R.id.title)).getText().toString());
        assertTrue(((TextView) window.findViewById(R.id.snippet)).getText().toString().startsWith("dodano: "));
        Point p = screen(b.getPosition());
        // The tap goes a quarter of the icon bitmap's height plus 4 px above the marker's screen
        // point, which the window covers; e.g. a 96 px icon puts it 24 + 4 = 28 px above.
        tapAt(p.x, p.y - Math.round(0.25f * b.getIcon().getBitmap(act).getHeight()) - 4); // on the window
        // started() skips intents for other packages, so this is the point form opened from the
        // window, carrying B's id.
        Intent details = started();
        assertEquals(AddPointActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(7002, details.getIntExtra("WAYPOINT_ID", 0));
    }

    @Test
    public void job27_newPointFromCrosshairBoatAndQuickPoint() throws Exception {
        start(null, true);
        openMap();
        // The crosshair button shows the centre mark. Done then opens the point form for the
        // camera target with type 0 and hides the mark again.
        click(R.id.btn_menu_target_point);
        assertTrue(find(R.id.image_target_point).isShown());
        pan(new LatLng(52.40232, 16.95090));
        LatLng centre = map().getCameraPosition().target;
        click(R.id.done_target_point);
        Intent point = started();
        assertEquals(0, point.getIntExtra("POSITION_TARGET_TYPE", -1));
        assertEquals(centre.latitude, point.getDoubleExtra("WAYPOINT_LATITUDE", 0), 1e-7);
        assertEquals(centre.longitude, point.getDoubleExtra("WAYPOINT_LONGITUDE", 0), 1e-7);
        assertFalse(find(R.id.image_target_point).isShown());
        // Saving the boat's place gives type 1 and the boat's reported position instead of the
        // camera centre.
        click(R.id.btn_menu_saveboatplace);
        Intent boatPoint = started();
        assertEquals(1, boatPoint.getIntExtra("POSITION_TARGET_TYPE", -1));
        assertEquals(new LatLng(LAT, LON), new LatLng(boatPoint.getDoubleExtra("WAYPOINT_LATITUDE", 0), boatPoint.getDoubleExtra("WAYPOINT_LONGITUDE", 0)));
        // The quick point opens as a dialog, not as a new screen.
        click(R.id.quick_navipoint);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AddQuickPoint && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void job28_planOnTheMapWithInterPointsStartClearAndStop() throws Exception {
        start(null, true);
        openMap();
        // With an empty plan a marker tap plans that waypoint. Its distance from the boat is kept
        // in whole metres: 0.0003° of latitude is about 33.4 m, giving 33. The route line runs
        // from the boat to A.
        tap(marker("Spot A"));
        assertEquals(List.of(7001L), ids());
        assertEquals(33, plan().get(0).getDistance());
        assertEquals(List.of(new LatLng(LAT, LON), A), polylines().get(0).getPoints());
        assertTrue(find(R.id.btn_start_to_planes).isShown() && find(R.id.btn_clear_plans).isShown());
        // Each round moves the camera further north-west of the boat. The first click shows the
        // crosshair and the second inserts an inter point owned by target 7001 just ahead of the
        // target, so after round i the newest inter point is at index i-1.
        for (int i = 1; i <= 3; i++) {
            pan(new LatLng(LAT + 0.0001 * i, LON - 0.0001));
            click(R.id.btn_menu_interpoints); // the crosshair
            click(R.id.btn_menu_interpoints); // the point
            assertEquals(PlaneItem.TypePoint.INTER, plan().get(i - 1).getTypePoint());
            assertEquals(7001L, plan().get(i - 1).getOwnerId());
        }
        // After three rounds the target is last, and the line has five vertices: the boat, three
        // inter points and A.
        assertEquals(7001L, plan().get(3).getId());
        assertEquals(5, polylines().get(0).getPoints().size());
        // A fourth inter point is refused with a dialog, and the crosshair is not shown; the plan
        // keeps its four items.
        click(R.id.btn_menu_interpoints); // a fourth is refused
        assertFalse(find(R.id.image_inter_point).isShown());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(4, plan().size());
        // A pong with the autopilot flag set shows the autopilot panel, and its stop button writes
        // the ap-stop command to the boat.
        boat(LAT, LON, 1); // the autopilot runs
        assertTrue(find(R.id.layout_control_ap).isShown());
        click(R.id.btn_stop_ap);
        assertTrue(written.contains("{\"ap-stop\": \"1\"}"));
        boat(LAT, LON, 0);
        // Starting the plan switches to the plan tab; tab 3 returns to the map for the clear
        // button.
        click(R.id.btn_start_to_planes);
        idle(100);
        assertTrue(fragment(PlanFragment.class).isVisible());
        tab(3);
        click(R.id.btn_clear_plans);
        // Clearing empties the shared plan list, removes the route line and hides the start
        // button.
        assertTrue(plan().isEmpty() && polylines().isEmpty());
        assertFalse(find(R.id.btn_start_to_planes).isShown());
    }

    @Test
    public void job29_homeSavedAsWaypointOneWithApBaseThenReturnHome() throws Exception {
        start(null, true);
        openMap();
        // The home button opens the home actions; returning home before any home is saved only
        // shows a banner.
        click(R.id.btn_menu_home);
        click(R.id.btn_menu_home_back);
        assertEquals(act.getString(R.string.home_not_added), banner());
        // Saving home needs a confirmation. It then stores waypoint 1 at the boat's position,
        // writes ap-base with the boat's coordinates and type 2, and draws a Home marker.
        click(R.id.btn_menu_home_save);
        answer(R.id.ion_alert_confirm);
        WaypointDao dao = AppDatabase.getInstance(app).waypointDao();
        assertEquals(new LatLng(LAT, LON), new LatLng(dao.getWaypointLatitude(1), dao.getWaypointLongitude(1)));
        assertTrue(written.contains("{\"ap-base\": [{\"lat\": " + LAT + ", \"lon\": " + LON + ", \"type\": 2}]}"));
        assertEquals(new LatLng(LAT, LON), marker("Home").getPosition());
        // The boat moves 0.0001° north, about 11.1 m, which the distance-from-home label shows as
        // 11.
        boat(LAT + 0.0001, LON, 0);
        assertEquals("Home: 11 m.", ((TextView) find(R.id.txt_distance_from_home)).getText().toString());
        // Returning home makes waypoint 1 the whole plan and opens the plan tab.
        click(R.id.btn_menu_home_back);
        idle(100);
        assertEquals(List.of(1L), ids());
        assertTrue(fragment(PlanFragment.class).isVisible());
    }

    @Test
    public void job30_measurementToNearestWaypointAndItsLock() throws Exception {
        start(null, true);
        openMap();
        // Measuring needs the crosshair open; it measures from the camera centre to the nearest
        // waypoint, here A.
        click(R.id.btn_menu_target_point);
        pan(new LatLng(52.40235, 16.95105));
        click(R.id.measure_points);
        LatLng centre = map().getCameraPosition().target;
        // The expected distance comes from Location.distanceBetween, and both the circle radius
        // and the label are checked against it. The label keeps at most one decimal, e.g. 11.23
        // shows as "11.2 m.".
        float metres = metres(centre, A);
        assertEquals(A, circles().get(0).getCenter());
        assertEquals(metres, circles().get(0).getRadius(), 0.01);
        assertTrue(polylines().stream().anyMatch(l -> l.getPoints().equals(List.of(centre, A))));
        assertEquals(new java.text.DecimalFormat("#.#").format(metres) + " m.", ((TextView) find(R.id.txt_distance)).getText().toString());
        click(R.id.measure_points_lock); // locked: it keeps measuring to A
        // While locked, a move right next to B still measures to A.
        pan(new LatLng(52.40205, 16.95140));
        assertEquals(A, circles().get(0).getCenter());
        // Unlocked, the next move picks B, now the nearer waypoint.
        click(R.id.measure_points_lock);
        pan(new LatLng(52.40200, 16.95160));
        assertEquals(B, circles().get(0).getCenter());
        // Closing the crosshair removes the measuring circle and line; no plan line exists in this
        // test.
        click(R.id.close_target_point);
        assertTrue(circles().isEmpty() && polylines().isEmpty());
    }

    @Test
    public void job31_rasterOutlineDialogBuildsAZigzagPlan() throws Exception {
        start(null, true);
        openMap();
        click(R.id.btn_menu_target_point); // the raster button stands among the crosshair's tools
        click(R.id.raster_points_icon);
        assertTrue(find(R.id.rasterHowToLayout).isShown() && find(R.id.done_target_point).isShown());
        // The outline spans 0.0005° of latitude, about 56 m, by 0.0008° of longitude. Its corners
        // go NW, NE, SE, SW, then a point 0.00002° north of NW, about 2 m from the start, which
        // closes the outline instead of adding a fifth corner.
        double n = 52.40240, s = 52.40190, w = 16.95080, e = 16.95160;
        for (LatLng corner : List.of(new LatLng(n, w), new LatLng(n, e), new LatLng(s, e), new LatLng(s, w), new LatLng(n + 0.00002, w))) {
            pan(corner);
            click(R.id.done_target_point);
        }
        assertEquals("the closing point is not planned", 4, plan().size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RasterDialog);
        ((Spinner) dialog.findViewById(R.id.dialog_raster_width)).setSelection(2); // 10 m.
        dialog.findViewById(R.id.dialog_raster_create).performClick(); // type 0: ZIG
        idle(300);
        // The zigzag replaces the plan with eight temporary points, R:0 to R:7. Each leg crosses
        // the full 0.0008° width, and no point lies north of the one before it.
        List<PlaneItem> raster = plan();
        assertEquals(8, raster.size());
        for (int i = 0; i < raster.size(); i++) {
            assertEquals("R:" + i, raster.get(i).getName());
            assertEquals(PlaneItem.TypePoint.TEMP, raster.get(i).getTypePoint());
            if (i == 0) continue;
            assertEquals("legs cross the outline", 0.0008, Math.abs(raster.get(i).getLongitude() - raster.get(i - 1).getLongitude()), 0.00002);
            assertTrue("row by row", raster.get(i).getLatitude() <= raster.get(i - 1).getLatitude() + 1e-9);
        }
        // The plan line has one vertex per raster point, and the how-to panel is hidden once the
        // raster exists.
        assertEquals(8, polylines().get(0).getPoints().size());
        assertFalse(find(R.id.rasterHowToLayout).isShown());
    }

    @Test
    public void job32_pontonModeStaysBehindSignInAndTheRefusingCheck() throws Exception {
        // The mode switch checks for a magnetometer before anything else, so one is added before
        // the activity starts; the no-boat test shows the refusal without it.
        addCompass();
        start(null, true);
        openMap();
        SegmentedButtonGroup modes = find(R.id.nav_mode_segmented);
        // Pontoon mode needs a stored login email; without one a banner appears and the selector
        // stays on normal.
        modes.getChildAt(1).performClick();
        assertEquals(act.getString(R.string.pontoon_mode_sign_in_required), banner());
        assertEquals(0, modes.getPosition());
        // Storing the email after start is enough for the next attempt to reach the subscription
        // check.
        app.getSharedPreferences("LOGIN", 0).edit().putString("email_login", "map-ponton@navi.local").commit();
        modes.getChildAt(1).performClick();
        idle(1500);
        // with a boat the refused trial asks the server to renew, which refuses too
        assertEquals(act.getString(R.string.sub_manager_problem_in_purchased), alertText());
        // The refusal leaves no active subscription flag and keeps normal mode; choosing normal
        // again changes nothing.
        assertFalse(app.getSharedPreferences("PONTOON_SUBSCRIPTION", 0).getBoolean("SUB_ACTIVE", false));
        assertNormalMode();
        modes.getChildAt(0).performClick();
        assertNormalMode();
    }

    @Test
    public void job33_arenaPegsLinesLabelsAndTrackUploads() throws Exception {
        // The arena account logs in through LoginActivity as a real login would. The loop polls up
        // to 100 times, 50 ms apart, for the MainActivity intent it starts.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.editTextEmailLogin)).setText("arena-peg7");
        ((TextView) login.findViewById(R.id.editTextPasswordLogin)).setText("peg7pass");
        login.findViewById(R.id.login_btn).performClick();
        Intent main = null;
        for (int i = 0; i < 100 && main == null; i++, idle(50)) main = shadowOf(login).getNextStartedActivity();
        // The boat is stored after login and before launch, so launch() connects to it.
        app.getSharedPreferences("BLEPreferences", 0).edit().putString("device", MAC).commit();
        launch(main, true);
        boat(LAT, LON, 0);
        idle(1500);
        assertTrue("arena opens on the map", maps().isVisible());
        // Pegs 6 and 8 appear at fixed positions, and peg 7, the login's own, gets a taller label
        // bitmap.
        assertEquals(new LatLng(52.40202, 16.95065), marker("6").getPosition());
        assertEquals(new LatLng(52.40228, 16.95160), marker("8").getPosition());
        assertTrue("own peg's label is larger", marker("7").getIcon().getBitmap(act).getHeight() > marker("6").getIcon().getBitmap(act).getHeight());
        // Two lines are drawn, and the first runs between the two given points.
        assertEquals(2, polylines().size());
        assertEquals(List.of(new LatLng(52.40190, 16.95088), new LatLng(52.40260, 16.95102)), polylines().get(0).getPoints());
        // After a phone GPS fix through LocationManager, the arena track from the server holds the
        // boat's position under the navi device id and the phone's position under the mobile
        // device id. Both ids are read from the login preferences.
        Location phone = new Location(LocationManager.GPS_PROVIDER);
        phone.setLatitude(52.4022);
        phone.setLongitude(16.9512);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(phone);
        idle(1500);
        String tracks = new RetrofitClient(Global.apiArenaUrl).getService().getTrackArena(17).execute().body().string(); // the app's fetch
        SharedPreferences arena = app.getSharedPreferences("LOGIN", 0);
        assertTrue(tracks, tracks.contains("\"id_device\":" + arena.getInt("arena_pegs_navi_device_id", 0) + ",\"coordinates\":\"" + LAT + "," + LON + "\""));
        assertTrue(tracks, tracks.contains("\"id_device\":" + arena.getInt("arena_pegs_mobile_device_id", 0) + ",\"coordinates\":\"52.4022,16.9512\""));
    }

    @Test
    public void job34_subscriptionCheckAtStartRefusesAndNormalModeRemains() throws Exception {
        addCompass();
        start("map-subs@navi.local", false); // no boat: the app offers pontoon mode at once
        tab(3);
        idle(1500);
        // At start the subscription check reports no account. Cancelling keeps normal mode, and
        // then the add-device question follows, which is cancelled too.
        assertEquals(act.getString(R.string.sub_manager_no_account_exists), alertText());
        answer(R.id.ion_alert_cancel); // No: normal mode and the add-a-device offer
        assertNormalMode();
        assertEquals(act.getString(R.string.add_new_device_query), alertText());
        answer(R.id.ion_alert_cancel);
        tab(3);
        ((SegmentedButtonGroup) find(R.id.nav_mode_segmented)).getChildAt(1).performClick();
        idle(1500);
        answer(R.id.ion_alert_confirm); // Yes, start: the server refuses the trial
        idle(1500);
        assertTrue(alertText().startsWith(act.getString(R.string.sub_manager_sub_trial_expired)));
        assertFalse("billing gives no price", alertText().contains(act.getString(R.string.general_price_name)));
        while (shadowOf(act).getNextStartedActivity() != null) ;
        answer(R.id.ion_alert_confirm); // buy
        idle(1000);
        assertNull("no purchase flow", shadowOf(act).getNextStartedActivity());
        assertNormalMode();
        assertEquals(0, ((SegmentedButtonGroup) find(R.id.nav_mode_segmented)).getPosition());
        assertFalse(app.getSharedPreferences("PONTOON_SUBSCRIPTION", 0).getBoolean("SUB_ACTIVE", false));
        assertFalse("no home at 0,0", AppDatabase.getInstance(app).waypointDao().isWaypointExists(1));
    }

    // ---- rules, branches, error paths ----

    @Test
    public void withoutBoatOrFixTheMapRefusesAndPontonNeedsACompass() throws Exception {
        // With no boat and no fix, each position-based tool answers with the same GPS alert. The
        // quick point asks for a boat connection, an inter point asks for a target first, and
        // pontoon mode without a magnetometer is refused with a banner.
        start(null, false);
        tab(3);
        idle(500);
        click(R.id.btn_menu_home);
        click(R.id.btn_menu_target_point);
        // Each dialog is dismissed, so the next click's alert becomes the latest one that
        // alertText() reads.
        for (int id : new int[]{R.id.btn_menu_saveboatplace, R.id.raster_points_icon, R.id.btn_menu_home_save, R.id.btn_menu_home_back}) {
            click(id);
            assertTrue(alertText().startsWith("Aby wykonać tą czynność, wymagany jest zasięg GPS."));
            ShadowDialog.getLatestDialog().dismiss();
        }
        assertFalse(find(R.id.rasterHowToLayout).isShown());
        click(R.id.quick_navipoint);
        assertEquals("Aby wykonać tą czynność wymagane jest połączenie z łódką !", alertText());
        click(R.id.btn_menu_interpoints);
        assertEquals("Aby wyznaczyć punkt pośredni, zaznacz punkt docelowy.", alertText());
        SegmentedButtonGroup modes = find(R.id.nav_mode_segmented);
        modes.getChildAt(1).performClick();
        assertEquals(act.getString(R.string.sub_manager_no_magnetometer_detect), banner());
        assertEquals(0, modes.getPosition());
        assertTrue(plan().isEmpty());
    }

    @Test
    public void autopilotPongWithoutAFixNamesTheRunningPoint() throws Exception {
        start(null, true);
        openMap();
        tap(marker("Spot A"));
        pong = "[NO_SIGNAL]"; // the receiver loses the boat, then hears it again with no fix, running task 1
        send();
        pong = "[PONG];-50;0,0,,,None;90;1;0;1;80;None;0";
        // The second pong is not sent directly: idle() sends it once a second has passed since the
        // first, and the second wait lets a repeat arrive.
        idle(1100);
        idle(1100);
        // The label names the planned Spot A even though the pong carries no coordinates.
        assertEquals("Spot A", ((TextView) find(R.id.txt_point_to)).getText().toString());
        assertTrue(find(R.id.layout_control_ap).isShown());
    }

    @Test
    public void aRecreatedScreenReleasesItsClickPlayers() throws Exception {
        // The click player is read before recreate; afterwards the old screen's player must be
        // released, which ShadowMediaPlayer reports as END.
        start(null, false);
        tab(3);
        MediaPlayer click = (MediaPlayer) field(maps(), "oneClick");
        act.recreate();
        idle(100);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(click).getState());
    }

    // ---- the app, the boat, the user ----

    void start(String email, boolean device) throws Exception {
        // The device preference is always written, and is empty when there is no boat; the email
        // is written only when one is given.
        app.getSharedPreferences("BLEPreferences", 0).edit().putString("device", device ? MAC : "").commit();
        if (email != null) app.getSharedPreferences("LOGIN", 0).edit().putString("email_login", email).commit();
        launch(new Intent(app, MainActivity.class).putExtra("DEVICE_EXIST", device), device);
    }

    /** Starts MainActivity; with a device the boat's GATT side offers the serial service and connects. */
    void launch(Intent intent, boolean device) throws Exception {
        act = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle(100);
        if (!device) return;
        // The newest GATT opened for the boat's address is the one the app's current connection
        // uses.
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        sg = shadowOf(gatt);
        // TestBoat gives the peer its serial service and returns the characteristic that send()
        // reports changes on.
        read = TestBoat.offerSerial(sg);
        BluetoothGattCallback socket = sg.getGattCallback();
        // Every callback is forwarded to the app's own. Only writes to the telemetry
        // characteristic are kept, with the first byte dropped, matching the length byte that
        // send() puts first.
        sg.setGattCallback(new BluetoothGattCallback() { // records each telemetry text the app writes
            public void onConnectionStateChange(BluetoothGatt g, int s, int n) { socket.onConnectionStateChange(g, s, n); }
            public void onMtuChanged(BluetoothGatt g, int m, int s) { socket.onMtuChanged(g, m, s); }
            public void onServicesDiscovered(BluetoothGatt g, int s) { socket.onServicesDiscovered(g, s); }
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int s) { socket.onDescriptorWrite(g, d, s); }
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v) { socket.onCharacteristicChanged(g, c, v); }
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
                byte[] b = sg.getLatestWrittenBytes();
                if (c.getUuid().equals(SerialSocket.CHAR_TELE)) written.add(new String(b, 1, b.length - 1));
                socket.onCharacteristicWrite(g, c, s);
            }
        });
        // Connecting only after the wrapper is in place means every later telemetry write is
        // recorded.
        shadowOf(gatt.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle(50);
    }

    /** The boat pongs its position (and autopilot state), then about once a second while the test idles. */
    void boat(double lat, double lon, int autopilot) throws Exception {
        // Only the position and the autopilot flag vary, e.g. boat(LAT + 0.0001, LON, 0) reports
        // the boat about 11 m north with the autopilot off.
        pong = "[PONG];-50;12,2," + lat + "," + lon + ",None;90;" + autopilot + ";0;0;80;None;0";
        send();
        idle(100);
        send();
        idle(100);
    }

    void send() {
        lastPong = SystemClock.uptimeMillis();
        // The frame is a length byte followed by the text, e.g. a 57-character pong becomes 58
        // bytes with 57 in the first.
        byte[] frame = (" " + pong).getBytes();
        frame[0] = (byte) (frame.length - 1);
        // The currently set callback, the recording wrapper from launch(), receives the frame as
        // if the boat had notified it.
        sg.getGattCallback().onCharacteristicChanged(gatt, read, frame);
    }

    void idle(int ms) throws Exception {
        // Each step advances the main looper 50 ms, with a short real sleep so background threads
        // can progress. idle(1500) makes 30 steps, and anything under 100 ms still makes one. A
        // pong is resent whenever 1000 ms of looper time have passed since the last one.
        for (int i = 0; i < Math.max(1, ms / 50); i++) {
            if (pong != null && SystemClock.uptimeMillis() - lastPong >= 1000) send();
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    void openMap() throws Exception {
        // The boat reports first, so the map tab opens on a known position.
        boat(LAT, LON, 0);
        tab(3);
        idle(1500); // the map is ready and a pong has placed the camera on the boat
    }

    void tab(int index) throws Exception {
        ((ViewGroup) act.findViewById(R.id.tabbar)).getChildAt(index).performClick();
        idle(100);
    }

    <T extends View> T find(int id) { return maps().requireView().findViewById(id); }

    void click(int id) { find(id).performClick(); }

    void addCompass() {
        // Robolectric's SensorManager offers a sensor only after it is added this way.
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }

    void assertNormalMode() throws Exception {
        // Normal mode here means app mode 1, the fragment's pontoon flag off, the pontoon panel
        // hidden and the status bar shown.
        assertEquals(1, MyApplication.getInstance().getAppMode());
        assertFalse((Boolean) field(maps(), "pontonMode"));
        assertFalse(find(R.id.layout_ponton_mode).isShown());
        assertTrue(find(R.id.status_bar_layout).isShown());
    }

    /** A user's drag that brings the point to the map's centre. */
    void pan(LatLng to) throws Exception {
        // Dragging from the centre to (width - x, height - y) moves the map by (centre - point),
        // which brings the point to the centre. E.g. with a width of 1000 and the point at x 700,
        // the finger goes from 500 to 300.
        View v = mapView();
        Point p = screen(to);
        touch(v, v.getWidth() / 2, v.getHeight() / 2, v.getWidth() - p.x, v.getHeight() - p.y);
    }

    void tap(Marker m) throws Exception { tapAt(screen(m.getPosition()).x, screen(m.getPosition()).y); }

    void tapAt(int x, int y) throws Exception { touch(mapView(), x, y, x, y); }

    /** A finger down, (a move) and up, after the map's double-tap time. */
    void touch(View v, int x0, int y0, int x1, int y1) throws Exception {
        idle(350);
        long t = SystemClock.uptimeMillis();
        // All three events share the down time, and the move and up come 30 and 60 ms later. A tap
        // gets no move event, so it cannot be taken as a drag.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        if (x0 != x1 || y0 != y1) v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, x1, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y1, 0));
        idle(100);
    }

    /** The screen the app last asked for (the runtime permission request aside). */
    Intent started() {
        // Intents without a component, or for another package, are consumed and skipped; the
        // result is null when none of the app's own remain.
        for (Intent i; (i = shadowOf(act).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getPackageName().equals(app.getPackageName())) return i;
        return null;
    }

    String alertText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.ion_alert_content)).getText().toString();
    }

    void answer(int button) throws Exception {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        idle(300);
    }

    String banner() {
        // The banner view is found by its tag, and its second child holds the message; the result
        // is null when no banner is showing.
        View b = act.getWindow().getDecorView().findViewWithTag("com.tapadoo.alerter");
        return b == null ? null : ((TextView) ((ViewGroup) b).getChildAt(1)).getText().toString();
    }

    <T extends Fragment> T fragment(Class<T> type) {
        // Returns the first attached fragment of that type; get() fails the test when none is
        // attached.
        return act.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).map(type::cast).findFirst().get();
    }

    MapsFragment maps() { return fragment(MapsFragment.class); }

    GoogleMap map() { return maps().getGoogleMap(); }

    /**
     * The map's touch target is kept in a private field of the GoogleMap object.
     */
    View mapView() throws Exception { return (View) field(map(), "view"); }

    Point screen(LatLng at) { return map().getProjection().toScreenLocation(at); }

    @SuppressWarnings("unchecked")
    <T> List<T> drawn(String kind) throws Exception { return (List<T>) field(map(), kind); }

    List<Marker> markers() throws Exception { return drawn("markers"); }

    List<Polyline> polylines() throws Exception { return drawn("polylines"); }

    List<Circle> circles() throws Exception { return drawn("circles"); }

    /**
     * Titles are matched exactly, the first match is used, and a missing title fails the test.
     */
    Marker marker(String title) throws Exception {
        return markers().stream().filter(m -> title.equals(m.getTitle())).findFirst().get();
    }

    List<PlaneItem> plan() { return MyApplication.getInstance().planeItemsList; }

    List<Long> ids() { return plan().stream().map(PlaneItem::getId).collect(Collectors.toList()); }

    /**
     * Only active waypoints are expected on the map, matching job 25's marker check.
     */
    Set<Integer> activeIds() {
        return AppDatabase.getInstance(app).waypointDao().getAllWaypoints().stream().filter(Waypoint::getActive).map(Waypoint::getId).collect(Collectors.toSet());
    }

    static float metres(LatLng a, LatLng b) {
        float[] d = new float[1];
        // Location.distanceBetween writes the distance in metres into the first array slot.
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, d);
        return d[0];
    }

    static Waypoint wp(int id, String name, LatLng at, int icon) {
        Waypoint w = new Waypoint(name);
        w.setId(id);
        w.setGroupId(0);
        w.setIconId(icon);
        w.setLatitude(at.latitude);
        w.setLongitude(at.longitude);
        return w;
    }

    /** A private field of the app's or a stand-in's object (the map stand-in keeps what it draws). */
    static Object field(Object o, String name) throws Exception {
        // Starts at the object's own class and walks up through its superclasses, returning the
        // first field of that name. When no class declares it, the top class's
        // NoSuchFieldException is rethrown.
        for (Class<?> k = o.getClass(); ; k = k.getSuperclass()) {
            try {
                java.lang.reflect.Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException inSuperclass) {
                if (k.getSuperclass() == null) throw inSuperclass;
            }
        }
    }
}
