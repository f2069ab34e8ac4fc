/*
 * Static helpers shared by the app: debug logging under one tag, a network check through the
 * BusCore instance's connectivity service, first-letter capitalization, and checks and requests
 * for the fine-location and phone-call permissions. The request methods only start the system
 * prompt. The user's answer comes back to the permission callback of the Activity or Fragment that
 * asked, tagged with the request code given.
 */
package pt.beware.buscore.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import pt.beware.buscore.BusCore;

public class Utils {

    private static final String TAG = "BusCore";

    public static void print(String message) {
        Log.d(TAG, message);
    }

    public static boolean isInternetAvailable() {
        ConnectivityManager cm = (ConnectivityManager) BusCore.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network at all. A network that exists but is
        // still connecting also gives false.
        return network != null && network.isConnected();
    }

    public static String capitalizeFirstLetter(String text) {
        // Null and empty strings come back unchanged. Otherwise only the first char is
        // upper-cased, so "lisboa" gives "Lisboa" and the rest keeps its case.
        if (text == null || text.isEmpty())
            return text;
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    public static boolean hasLocationPermission(Context context) {
        // Only ACCESS_FINE_LOCATION is checked, so a grant of coarse location alone counts as not
        // granted.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestLocationPermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
    }

    public static void requestLocationPermission(Fragment fragment, int requestCode) {
        // This overload uses the fragment's own requestPermissions, so the result reaches that
        // fragment's onRequestPermissionsResult with the same request code.
        fragment.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
    }

    public static boolean hasCallPhonePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestCallPhonePermission(Fragment fragment, int requestCode) {
        fragment.requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, requestCode);
    }
}
