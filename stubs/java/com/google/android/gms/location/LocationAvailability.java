/*
 * Stand-in for LocationAvailability of Google Play services' fused location, which no machine here
 * has: whether the GPS provider can give fixes (it is switched on).
 */
package com.google.android.gms.location;

public final class LocationAvailability {

    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() {
        return available;
    }
}
