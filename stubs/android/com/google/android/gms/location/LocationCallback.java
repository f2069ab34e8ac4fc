package com.google.android.gms.location;

/**
 * Stand-in for the Google Play services app's location API: LocationCallback, told each new location.
 */
public class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
