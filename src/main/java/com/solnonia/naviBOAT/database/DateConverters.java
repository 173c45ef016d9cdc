package com.solnonia.naviBOAT.database;

import androidx.room.TypeConverter;

import com.solnonia.naviBOAT.utils.Converters;

import java.util.Date;

/**
 * Lets Room store Waypoint.addDate as epoch milliseconds, using the pair in utils.Converters.
 */
public class DateConverters {

    @TypeConverter
    public static Date fromTimestamp(Long value) {
        return Converters.fromTimestamp(value);
    }

    @TypeConverter
    public static Long dateToTimestamp(Date date) {
        return Converters.dateToTimestamp(date);
    }
}
