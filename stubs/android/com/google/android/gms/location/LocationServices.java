package com.google.android.gms.location;

import android.content.Context;

/**
 * Stand-in for the Google Play services app's location API: LocationServices, the entry point to the fused
 * location client (here one over the platform LocationManager).
 */
public final class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
