package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for the Google Play services app's common API: GoogleApiAvailability. The stand-ins of maps and
 * location are always there, so Play services answer SUCCESS.
 */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS in this stub; the real class checks whether Play services are installed,
        // enabled and up to date.
        return ConnectionResult.SUCCESS;
    }

    /** A plain dialog naming the error code (no store to install from here). */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Error " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
