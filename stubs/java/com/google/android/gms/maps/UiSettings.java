/*
 * Stand-in for UiSettings of the Google Maps SDK, which needs Google Play services that no machine
 * here has. The stand-in map is moved by dragging only: it draws no zoom buttons, compass, toolbar
 * or my-location button and has no pinch zoom, so only the switch for gestures has an effect.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    boolean scrollGesturesEnabled = true;

    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
