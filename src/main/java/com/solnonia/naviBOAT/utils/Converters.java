/*
 * Provides Room type converters between Date and epoch milliseconds, with null passed through both
 * ways. It also formats latitude and longitude as degrees, minutes and seconds with a hemisphere
 * letter, using Location.convert in FORMAT_SECONDS, whose colon-separated output is then rewritten
 * with degree, minute and second marks.
 */
package com.solnonia.naviBOAT.utils;

import android.location.Location;

import androidx.room.TypeConverter;

import java.util.Date;

public class Converters {

    @TypeConverter
    public static Date fromTimestamp(Long value) {
        return value == null ? null : new Date(value);
    }

    @TypeConverter
    public static Long dateToTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }

    /**
     * Turns the first two colons into "° " and "' ", cuts the text after the first dot to at most
     * eight digits, and appends a closing quote. For example, "12:34:56.123456789" becomes 12° 34'
     * 56.12345678".
     */
    private static String replaceDelimiters(String str) {

        String strCopy = str;

        strCopy = strCopy.replaceFirst(":", "° ");
        strCopy = strCopy.replaceFirst(":", "' ");

        int start = strCopy.indexOf(".");
        // end is the index just past the eighth character after the dot; no cut is made when the
        // string ends at or before it.
        int end = start + 9;

        if (end < strCopy.length()) {
            strCopy = strCopy.substring(0, end);
        }

        strCopy += "\"";

        return strCopy;
    }

    /**
     * The absolute value is formatted and the sign becomes the letter, so zero and positive values
     * get " N".
     */
    public static String latitudeToDMS(double lat) {

        String strCopy = Location.convert(Math.abs(lat), Location.FORMAT_SECONDS);
        strCopy = replaceDelimiters(strCopy);

        return strCopy + (lat < 0 ? " S" : " N");
    }

    public static String longitudeToDMS(double lon) {
        String strCopy = Location.convert(Math.abs(lon), Location.FORMAT_SECONDS);
        strCopy = replaceDelimiters(strCopy);
        return strCopy + (lon < 0 ? " W" : " E");
    }

    /**
     * Formats both values in one string, splitting on colons instead of using replaceDelimiters,
     * so seconds are not shortened. A seconds part of exactly "0" is shown as "0.0000".
     */
    public static String locationToDMS(double lat, double lon) {
        String latS[];
        String sLat;
        StringBuilder location = new StringBuilder();

        sLat = Location.convert(Math.abs(lat), Location.FORMAT_SECONDS);
        latS = sLat.split(":");
        location.append(latS[0]).append("° ").append(latS[1]).append("' ");
        location.append(latS[2].equals("0") ? "0.0000" : latS[2]).append("\"");

        if (lat < 0) {
            location.append(" S");
        } else {
            location.append(" N");
        }
        location.append(" ");
        sLat = Location.convert(Math.abs(lon), Location.FORMAT_SECONDS);
        latS = sLat.split(":");
        location.append(latS[0]).append("° ").append(latS[1]).append("' ");
        location.append(latS[2].equals("0") ? "0.0000" : latS[2]).append("\"");
        if (lon < 0) {
            location.append(" W");
        } else {
            location.append(" E");
        }
        return location.toString();
    }
}
