/*
 * Formats a Date as a fixed local date-time string.
 */
package com.solnonia.naviBOAT.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting for generated waypoint names.
 */
public class DateUtil {

    /**
     * e.g. "2024-05-01 14:03:27".
     */
    public static String toDateTimeString(Date date) {
        // A new formatter per call, and Locale.US keeps the digits ASCII whatever the device's
        // locale.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }
}
