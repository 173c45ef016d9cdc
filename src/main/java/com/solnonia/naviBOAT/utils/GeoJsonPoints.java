/*
 * Builds a GeoJSON FeatureCollection string from waypoints in the app database, either all of them
 * or those of one group. Each waypoint becomes a Point feature with [lon, lat] coordinates and
 * properties for name, a shortened name, notes, icon, trashed state and creation time. Features
 * are joined into one array and wrapped in the collection object.
 */
package com.solnonia.naviBOAT.utils;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;

import com.solnonia.naviBOAT.database.AppDatabase;
import com.solnonia.naviBOAT.database.WaypointDao;
import com.solnonia.naviBOAT.model.Waypoint;

import org.json.JSONObject;

import java.util.Date;
import java.util.List;

public class GeoJsonPoints {
    private Context context;

    /**
     * The context opens the app's database in getAllPointsInGeoJson.
     */
    public GeoJsonPoints(Context context) {
        this.context = context;
    }

    /**
     * Longer strings keep desiredLength - 3 characters plus "...", so the total is desiredLength;
     * "Harbour entrance" with 12 gives "Harbour e...".
     */
    public static String getTruncated(String originalString, int desiredLength) {
        if (originalString.length() > desiredLength)
            return originalString.substring(0, desiredLength - 3) + "...";
        return originalString;
    }

    public String getAllPointsInGeoJson(int groupId) {
        DateFormat df = new DateFormat();

        WaypointDao waypointDao = AppDatabase.getInstance(context).waypointDao();
        List<Waypoint> waypointsAll;

        // groupId 0 selects every waypoint; any other value filters by that group.
        if (groupId == 0) {
            waypointsAll = waypointDao.getAllWaypoints();
        } else {
            waypointsAll = waypointDao.getAllWaypointsByGroup(groupId);
        }

        String result = "";
        for (int i = 0; i < waypointsAll.size(); i++) {
            String featureSeparator = "";

            Integer id = waypointsAll.get(i).getId();
            String name = waypointsAll.get(i).getName();
            Integer iconId = waypointsAll.get(i).getIconId();
            String details = waypointsAll.get(i).getDetails();
            Double lat = waypointsAll.get(i).getLatitude();
            Double lon = waypointsAll.get(i).getLongitude();
            Date addDate = waypointsAll.get(i).getAddDate();
            Boolean active = waypointsAll.get(i).getActive();
            CharSequence formattedDate = df.format("yyyy-MM-dd HH:mm:ss", addDate);

            // A comma goes before every feature except the first; an empty list gives
            // "features":[].
            if (i > 0) {
                featureSeparator = ",";
            }
            // "trashed" is the opposite of active, written as the quoted string "true" or "false".
            active = !active;
            String trashed = "" + (active);

            // teksty użytkownika są escapowane, aby nie psuły struktury JSON
            String pointGeoJSON = featureSeparator + "{\"geometry\":{\"type\":\"Point\",\"coordinates\":[" + lon + "," + lat + "]},\"type\":\"Feature\",\"properties\":{\"notice\":" + JSONObject.quote(String.valueOf(details)) + ",\"name\":" + JSONObject.quote(name) + ",\"lat\":" + lat + ",\"lon\":" + lon + ",\"shortName\":" + JSONObject.quote(getTruncated(name, 12)) + ",\"id\":" + id + ",\"iconId\":" + iconId + ",\"trashed\":\"" + trashed + "\",\"createdAt\":\"" + formattedDate + "\"},\"id\":" + id + "}\n";
            result = result + pointGeoJSON;
            Log.e("geoJSON", "" + pointGeoJSON);
        }

        return "{\"type\":\"FeatureCollection\",\"features\":[" + result + "]}";
    }
}
