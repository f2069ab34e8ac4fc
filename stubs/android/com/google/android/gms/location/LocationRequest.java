package com.google.android.gms.location;

/**
 * Stand-in for the Google Play services app's location API: LocationRequest, how often updates are wanted.
 * The stand-in reads the GPS and network providers whatever the priority.
 */
public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /**
     * Ignored in this stub; the real request caps how often updates may arrive.
     */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
