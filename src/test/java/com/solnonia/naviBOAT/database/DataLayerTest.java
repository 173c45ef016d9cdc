/*
 * Exercises the Room DAOs and view models against the shared AppDatabase: trashing versus erasing
 * waypoints, a deleted group handing its points to group 0, insert acting as replace for home
 * waypoint 1, and GeoJSON export that keeps trashed points. Each test works in its own id range
 * (71xxx, 72xxx, 74xxx) because rows written by earlier tests remain in the database. Reads
 * through view models go through value, which pumps the main looper until Room delivers, while DAO
 * queries are read directly.
 */
package com.solnonia.naviBOAT.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.test.core.app.ApplicationProvider;
import com.solnonia.naviBOAT.model.Group;
import com.solnonia.naviBOAT.model.Waypoint;
import com.solnonia.naviBOAT.utils.GeoJsonPoints;
import com.solnonia.naviBOAT.viewmodel.GroupViewModel;
import com.solnonia.naviBOAT.viewmodel.GroupViewModelFactory;
import com.solnonia.naviBOAT.viewmodel.WaypointViewModel;
import com.solnonia.naviBOAT.viewmodel.WaypointViewModelFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** The app's database singleton outlives each test (NATIVE SQLite keeps it open): own ids per test. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private AppDatabase db;
    private WaypointDao dao;
    private WaypointViewModel waypointModel;
    private GroupViewModel groupModel;

    @Before
    public void setUp() {
        // getInstance hands back the same database in every test, so these models see whatever
        // earlier tests left behind.
        db = AppDatabase.getInstance(ApplicationProvider.getApplicationContext());
        dao = db.waypointDao();
        waypointModel = new WaypointViewModelFactory(WaypointRepository.getInstance(dao)).create(WaypointViewModel.class);
        groupModel = new GroupViewModelFactory(GroupRepository.getInstance(db.groupDao())).create(GroupViewModel.class);
    }

    @Test
    public void trashIsUndoneByRestoreAndRemoveErases() throws Exception {
        Waypoint kept = point(71001, 0);
        waypointModel.insert(kept);
        waypointModel.insert(point(71002, 0));
        // delete only marks the row trashed: the DAO still finds it, and the view model's list
        // hides it.
        waypointModel.delete(kept);
        assertTrue(dao.isWaypointTrashed(71001));
        assertTrue(ids(dao.getAllTrashedWaypoints()).contains(71001));
        assertFalse(ids(value(waypointModel.getAllWaypoints())).contains(71001));
        assertTrue("the export still sees it", ids(dao.getAllWaypoints()).contains(71001));

        // Restoring clears the trashed flag, and the point is listed by the view model again.
        dao.waypointRestore(71001);
        assertFalse(dao.isWaypointTrashed(71001));
        assertTrue(ids(value(waypointModel.getAllWaypoints())).contains(71001));

        // remove erases the row outright, unlike delete; only the id of the passed object has to
        // match.
        waypointModel.remove(point(71002, 0));
        assertFalse(dao.isWaypointExists(71002));
        // Trashing again and then purging shows that deleteAllNotActiveWaypoints erases trashed
        // rows.
        waypointModel.delete(kept);
        dao.deleteAllNotActiveWaypoints();
        assertFalse(dao.isWaypointExists(71001));
    }

    @Test
    public void deletedGroupHandsItsPointsToGroupZeroAndStaysTrashed() throws Exception {
        // Inserted first so that getAllGroups' first entry is id 0, which the later assertion on
        // shown.get(0) relies on.
        groupModel.insert(new Group("Wszystkie")); // group 0, as MainActivity creates it
        Group fish = new Group("Ryby");
        fish.setId(72000);
        groupModel.insert(fish);
        waypointModel.insert(point(72001, 72000));
        waypointModel.insert(point(72002, 72000));
        assertEquals(2, value(waypointModel.getWaypoints(72000)).size());

        // as GroupsFragment deletes a group
        db.waypointDao().changeWaypointsGroup(fish.getId(), 0L);
        // Group deletion is also a soft delete: isGroupTrashed turns true, getAllGroups hides it,
        // getAllGroupsList still returns it.
        groupModel.delete(fish);

        assertTrue(dao.getAllWaypointsByGroup(72000).isEmpty());
        assertTrue(ids(dao.getAllWaypointsByGroup(0)).containsAll(Arrays.asList(72001, 72002)));
        assertTrue(db.groupDao().isGroupTrashed(72000));
        List<Group> shown = value(groupModel.getAllGroups());
        assertEquals(0, shown.get(0).getId());
        assertFalse(ids(shown).contains(72000));
        assertTrue("kept for the Trash export", ids(db.groupDao().getAllGroupsList()).contains(72000));
    }

    @Test
    public void homeIsWaypointOneAndInsertReplaces() throws Exception {
        Waypoint home = point(1, 0);
        waypointModel.insert(home);
        home.setLatitude(54.5);
        // Inserting the same id a second time replaces the row, so the home waypoint read back has
        // latitude 54.5 rather than 54.4.
        waypointModel.insert(home);
        assertEquals(54.5, value(waypointModel.getHomeWaypoint()).getLatitude(), 0);

        // After removal by id, getHomeWaypoint delivers null; value still returns it, because
        // delivery is tracked apart from the value.
        waypointModel.remove(1);
        assertNull(value(waypointModel.getHomeWaypoint()));
    }

    @Test
    public void groupExportsAsGeoJsonWithTrashedFlag() throws Exception {
        Waypoint buoy = point(74001, 74000);
        buoy.setName("Boja \"A\"");
        waypointModel.insert(buoy);
        waypointModel.insert(point(74002, 74000));
        // A new object carrying id 74002 is enough to trash the stored row; the export still
        // includes it, flagged as trashed.
        waypointModel.delete(point(74002, 74000));

        // Exports group 74000 with trashed points included, in insertion order: two features,
        // GeoJSON coordinates as [longitude, latitude] ([18.6,54.4]), the quoted name kept intact,
        // and trashed given as the strings "false" and "true".
        JSONArray features = new JSONObject(new GeoJsonPoints(null).getAllPointsInGeoJson(74000)).getJSONArray("features");
        assertEquals(2, features.length());
        JSONObject first = features.getJSONObject(0);
        assertEquals(74001, first.getInt("id"));
        assertEquals("[18.6,54.4]", first.getJSONObject("geometry").getJSONArray("coordinates").toString());
        assertEquals("Boja \"A\"", first.getJSONObject("properties").getString("name"));
        assertEquals("false", first.getJSONObject("properties").getString("trashed"));
        assertEquals("true", features.getJSONObject(1).getJSONObject("properties").getString("trashed"));
    }

    private static Waypoint point(int id, int groupId) {
        Waypoint waypoint = new Waypoint("P" + id);
        waypoint.setId(id);
        waypoint.setGroupId(groupId);
        waypoint.setLatitude(54.4);
        waypoint.setLongitude(18.6);
        return waypoint;
    }

    private static List<Integer> ids(List<?> items) {
        // Maps both Groups and Waypoints to their ids; any other element type would throw
        // ClassCastException.
        return items.stream().map(o -> o instanceof Group ? ((Group) o).getId() : ((Waypoint) o).getId())
                .collect(Collectors.toList());
    }

    /** Room computes LiveData on its own thread and delivers it on the main looper. */
    @SuppressWarnings("unchecked")
    private static <T> T value(LiveData<T> live) throws InterruptedException {
        // Slot 1 records that a value arrived, because slot 0 may legitimately be null.
        Object[] box = new Object[2];
        Observer<T> observer = v -> { box[0] = v; box[1] = true; };
        live.observeForever(observer);
        // Up to 250 rounds with a 20 ms sleep after each idle, about 5 seconds in all, since Room
        // computes on its own thread.
        for (int i = 0; i < 250 && box[1] == null; i++, Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
        }
        // The observer is removed again so it does not stay subscribed to the shared database
        // after the read.
        live.removeObserver(observer);
        assertTrue("no LiveData value", box[1] != null);
        return (T) box[0];
    }
}
