package com.google.android.gms.common;

/**
 * Stand-in for the Google Play services app's common API: ConnectionResult, the status codes.
 */
public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
