package com.solnonia.naviBOAT.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import com.solnonia.naviBOAT.model.Group;
import com.solnonia.naviBOAT.model.Waypoint;
import com.solnonia.naviBOAT.utils.Converters;
import com.solnonia.naviBOAT.utils.Constants;

/**
 * The app's one database of waypoints and groups. Callers query it on the main thread too.
 */
@Database(entities = {Waypoint.class, Group.class}, version = 1, exportSchema = false)
@TypeConverters(Converters.class)
public abstract class AppDatabase extends RoomDatabase {

    private static AppDatabase instance;

    public abstract WaypointDao waypointDao();

    public abstract GroupDao groupDao();

    /**
     * The context is read only on the first call, so later callers may pass null.
     */
    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, Constants.DATABASE_NAME)
                    .allowMainThreadQueries()
                    .build();
        }
        return instance;
    }
}
