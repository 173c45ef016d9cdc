/*
 * Stand-in for LocationCallback of Google Play services' fused location, which no machine here has:
 * receives the fixes and the provider's availability.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability availability) {
    }
}
