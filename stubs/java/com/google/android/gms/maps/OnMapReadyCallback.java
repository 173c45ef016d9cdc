/*
 * Stand-in for OnMapReadyCallback of the Google Maps SDK, which needs Google Play services that no
 * machine here has: SupportMapFragment.getMapAsync hands the map to it once the map's view exists.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
