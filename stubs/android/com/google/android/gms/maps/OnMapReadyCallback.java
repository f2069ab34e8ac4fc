package com.google.android.gms.maps;

/**
 * Stand-in for the Google Play services app's maps: OnMapReadyCallback, told when a map can be used.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
