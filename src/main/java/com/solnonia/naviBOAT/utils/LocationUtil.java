package com.solnonia.naviBOAT.utils;

import java.util.Locale;

/**
 * Splits a decimal coordinate into the degrees, minutes and seconds fields of AddPointActivity.
 * Each part is a plain number that Double.parseDouble reads back: the degrees keep the sign,
 * minutes and seconds are positive, e.g. -54.36 gives "-54", "21" and "36.0000". The activity
 * rebuilds signum(deg) * (|deg| + min / 60 + sec / 3600).
 */
public class LocationUtil {

    public static String getDegrees(double coordinate) {
        int degrees = (int) Math.abs(coordinate);
        return (coordinate < 0 ? "-" : "") + degrees;
    }

    public static String getMinutes(double coordinate) {
        return String.valueOf((int) minutes(coordinate));
    }

    public static String getSeconds(double coordinate) {
        double minutes = minutes(coordinate);
        return String.format(Locale.US, "%.4f", (minutes - (int) minutes) * 60);
    }

    private static double minutes(double coordinate) {
        double abs = Math.abs(coordinate);
        return (abs - (int) abs) * 60;
    }
}
