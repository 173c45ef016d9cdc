/*
 * Stand-in for LocationServices of Google Play services' fused location, which no machine here has:
 * hands out the stand-in FusedLocationProviderClient, which Android's own LocationManager feeds.
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
