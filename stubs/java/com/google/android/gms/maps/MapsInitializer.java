/*
 * Stand-in for MapsInitializer of the Google Maps SDK, which needs Google Play services that no
 * machine here has. The stand-in map needs no setting up, so there is nothing to initialise.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
