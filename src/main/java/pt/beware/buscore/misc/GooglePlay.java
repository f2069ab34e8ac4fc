/*
 * Wraps GoogleApiAvailability: isAvailable tests for a SUCCESS status, and the dialog method asks
 * again for the current status and shows the library's error dialog for it.
 */
package pt.beware.buscore.misc;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Whether Google Play services (needed by the maps) are usable, and the dialog that helps install them.
 */
public class GooglePlay {

    public static boolean isAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static void displayGooglePlayInstallerDialog(Activity activity) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        // The dialog matches the status code just read; request code 0 is passed.
        availability.getErrorDialog(activity, availability.isGooglePlayServicesAvailable(activity), 0).show();
    }
}
