/*
 * Stand-in for LocationRequest of Google Play services' fused location, which no machine here has:
 * how often the app wants fixes. The stand-in asks Android's GPS provider for a fix every interval;
 * GPS is the high-accuracy source whatever the priority, and LocationManager has no separate
 * fastest interval.
 */
package com.google.android.gms.location;

public final class LocationRequest {

    private long interval = 3600000;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
