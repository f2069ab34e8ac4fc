package com.google.android.gms.maps;

/**
 * Stand-in for the Google Play services app's maps: GoogleMapOptions, a map's settings. The callers set none.
 */
public final class GoogleMapOptions {
}
