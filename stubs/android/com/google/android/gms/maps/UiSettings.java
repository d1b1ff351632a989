// Stand-in for the Google Play services class UiSettings.
package com.google.android.gms.maps;

/** The stand-in map draws no zoom controls and handles no gestures but taps, so these change nothing. */
public final class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setAllGesturesEnabled(boolean enabled) {
    }
}
