package com.google.android.gms.maps;

/**
 * Stand-in for the Google Play services app's maps: UiSettings, the map's own controls. The stand-in map draws
 * no controls, so there is nothing to turn on or off.
 */
public final class UiSettings {

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
