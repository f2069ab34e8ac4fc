package com.google.android.gms.maps;

import android.content.Context;

/**
 * Stand-in for the Google Play services app's maps: MapsInitializer. The stand-in maps need nothing set up.
 */
public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
