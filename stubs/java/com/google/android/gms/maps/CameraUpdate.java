/*
 * Stand-in for CameraUpdate of the Google Maps SDK, which needs Google Play services that no machine
 * here has: a camera move made by CameraUpdateFactory, taking the camera from where it is to where
 * it goes.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    CameraUpdate() {
    }

    abstract CameraPosition apply(CameraPosition current);
}
