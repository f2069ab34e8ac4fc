/*
 * Replaces OperatorStopList's loadItems: instead of reading intent extras, it checks that GPS or
 * network location is on, then asks the fused location client for the last known fix and for live
 * updates. Both sources feed showNear, which handles only the first non-null fix. It stops the
 * updates, asks SharedObjects for stops within MAX_DISTANCE, and orders them with groupByZone for
 * showItems, which fills both the list and the map. onPause also removes updates.
 */
package pt.beware.buscore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.misc.SharedObjects;

/**
 * Finds the phone's location and offers the zones and stops within MAX_DISTANCE of it, nearest
 * first, in the list and on the map of OperatorStopList. The pick goes back through itemSelected
 * (STOP_ID or OPERATOR_ZONE_ID). The caller holds the location permission.
 */
public class LocationChoice extends OperatorStopList {

    /** Same reach as the welcome screen's "near me". */
    static final int MAX_DISTANCE = 2000;

    /**
     * Null until loadItems gets past the provider check; onPause tests for that.
     */
    private FusedLocationProviderClient locationClient;
    /**
     * Set by the first usable fix. Both the cached-location listener and the update callback reach
     * showNear, and this flag keeps the second one from rebuilding the list.
     */
    private boolean located;

    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            showNear(result.getLastLocation());
        }
    };

    @SuppressLint("MissingPermission")
    @Override
    protected void loadItems() {
        // Always opens on the list tab, because this class never reads the show_list extra.
        changeToList();
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // With both providers off no fix would come, so only the text is shown and no location
        // client is created.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            showTextView(getString(R.string.location_disabled));
            return;
        }
        showTextView(getString(R.string.loading_near_stops));
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        locationClient.getLastLocation().addOnSuccessListener(this, this::showNear);
        // Asks for high-accuracy fixes every 1000 ms. A null looper delivers the callbacks on the
        // calling thread's looper, here the main thread.
        locationClient.requestLocationUpdates(new LocationRequest().setInterval(1000)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY), locationCallback, null);
    }

    private void showNear(Location location) {
        // The first fix is enough.
        if (location == null || located)
            return;
        located = true;
        // Updates stop after the first fix, so the list does not change while the user is picking.
        locationClient.removeLocationUpdates(locationCallback);
        List<Stop> near = SharedObjects.getInstance().getNearestStopsByDistance(MAX_DISTANCE, location);
        // A null result from SharedObjects counts as no stops, which shows the no_stops_nearby
        // text.
        List<Object> items = groupByZone(near != null ? near : new ArrayList<>());
        showTextView(getString(items.isEmpty() ? R.string.no_stops_nearby : R.string.location_choice_instructions));
        showItems(items);
    }

    /**
     * The stops (nearest first) with each zone before its own stops: zones in the order of their
     * nearest stop.
     */
    static List<Object> groupByZone(List<Stop> nearestFirst) {
        // The LinkedHashMap keeps zones in first-seen order, which for nearest-first input is the
        // order of each zone's nearest stop. Example: A in zone 5, B in zone 7, C in zone 5 gives
        // zone 5, A, C, zone 7, B.
        Map<Integer, List<Object>> byZone = new LinkedHashMap<>();
        for (Stop stop : nearestFirst) {
            List<Object> group = byZone.get(stop.getZoneId());
            if (group == null) {
                group = new ArrayList<>();
                // A stop whose zone is null still gets a group under its zone id, just without a
                // header row.
                if (stop.getZone() != null)
                    group.add(stop.getZone());
                byZone.put(stop.getZoneId(), group);
            }
            group.add(stop);
        }
        List<Object> items = new ArrayList<>();
        for (List<Object> group : byZone.values())
            items.addAll(group);
        return items;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (locationClient != null)
            locationClient.removeLocationUpdates(locationCallback);
    }
}
