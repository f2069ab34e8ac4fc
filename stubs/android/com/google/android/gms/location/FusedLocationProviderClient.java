package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Google Play services app's location API: FusedLocationProviderClient, here reading the
 * phone's platform LocationManager (GPS and network providers). The caller holds the location permission.
 */
public class FusedLocationProviderClient {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final LocationManager manager;
    private final Map<LocationCallback, List<LocationListener>> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last known location of the enabled providers; null when there is none. */
    public Task<Location> getLastLocation() {
        Location newest = null;
        for (String provider : PROVIDERS) {
            Location location = manager.isProviderEnabled(provider) ? manager.getLastKnownLocation(provider) : null;
            if (location != null && (newest == null || location.getTime() > newest.getTime())) newest = location;
        }
        return new Task<>(newest);
    }

    /** Each provider's updates reach the callback on the looper (null: this thread's). */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        List<LocationListener> providerListeners = new ArrayList<>();
        for (String provider : PROVIDERS) {
            // Each platform fix reaches the callback as its own one-location result, from
            // whichever provider sent it, so GPS and network fixes may come interleaved; the real
            // fused provider blends its sources into one stream.
            LocationListener listener = location -> callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            manager.requestLocationUpdates(provider, request.interval, 0, listener, looper);
            providerListeners.add(listener);
        }
        listeners.put(callback, providerListeners);
        return new Task<>(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        List<LocationListener> providerListeners = listeners.remove(callback);
        if (providerListeners != null) {
            for (LocationListener listener : providerListeners) manager.removeUpdates(listener);
        }
        return new Task<>(null);
    }
}
