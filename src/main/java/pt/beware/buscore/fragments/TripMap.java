/*
 * Draws TrackingActivity's current trip on a MapView held inside the fragment, one marker per stop
 * that has coordinates, and fits the camera once the map has loaded. Because the MapView is
 * created by hand, the lifecycle is forwarded to it: onCreate in onCreateView, then onResume,
 * onPause and onDestroy. onMapReady first checks Google Play services and shows the installer
 * dialog at most once per activity. Otherwise it reads the stops through TripSpine.stopTimesOf, so
 * map and spine number the same list.
 */
package pt.beware.buscore.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

import pt.beware.buscore.R;
import pt.beware.buscore.TrackingActivity;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.domain.StopTime;
import pt.beware.buscore.domain.Trip;
import pt.beware.buscore.misc.GooglePlay;
import pt.beware.buscore.misc.SharedObjects;

/**
 * The trip's stops on a map, like LineMap: each marker has the stop's number in the spine, its name
 * and hour; the stop where the bus is changed has its own colour.
 */
public class TripMap extends Fragment implements OnMapReadyCallback {

    private MapView mapView;
    /**
     * Taken in onCreateView; it supplies the trip and the shown-warning flag.
     */
    private TrackingActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (TrackingActivity) getActivity();
        mapView = new MapView(getActivity(), new GoogleMapOptions());
        // The MapView gets its onCreate, with the saved state, before getMapAsync is called on it.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        return mapView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The MapView is destroyed with the view, since each onCreateView makes a new one.
        mapView.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        if (!GooglePlay.isAvailable(activity)) {
            // The flag lives on the activity, so a new instance of this fragment in the same
            // activity does not show the dialog again.
            if (!activity.hasShownWarning()) {
                GooglePlay.displayGooglePlayInstallerDialog(activity);
                activity.setShownWarning(true);
            }
            return;
        }

        Trip trip = activity.getTrip();
        List<StopTime> stopTimes = TripSpine.stopTimesOf(trip);
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        boolean hasMarkers = false;
        for (int i = 0; i < stopTimes.size(); i++) {
            // Stop times refer to stops by id; the shared stops map resolves them.
            Stop stop = SharedObjects.getInstance().getAllStopsMap().get(stopTimes.get(i).getStopId());
            // Stops with no coordinates stay off the map
            if (stop.getLatitude() == 0 && stop.getLongitude() == 0) continue;

            LatLng position = new LatLng(stop.getLatitude(), stop.getLongitude());
            // Titles number stops from 1 by their index in the full list, so a skipped stop leaves
            // a gap, e.g. if stop 2 has no coordinates the markers read 1 and 3.
            MarkerOptions options = new MarkerOptions().position(position)
                    .title((i + 1) + ". " + stop.toString()).snippet(stopTimes.get(i).getHour());
            // The overflow position is compared with the 0-based index; that stop's snippet adds
            // the trip_change text with the second company id, and its marker is orange instead of
            // the flag.
            if (trip.hasOverflow() && i == trip.getOverflowPosition()) {
                options.snippet(stopTimes.get(i).getHour() + " - " + getString(R.string.trip_change, trip.getSecondCompanyID()))
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE));
            } else {
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_flag_map));
            }
            map.addMarker(options);
            builder.include(position);
            hasMarkers = true;
        }

        // With no markers the builder has no points and build would fail, so the camera is left
        // where it is.
        if (hasMarkers) {
            // The camera is fitted once the map has its size.
            int padding = (int) (40 * getResources().getDisplayMetrics().density);
            // Same 40 dp padding as StopMapFragment; the animation starts only after loading, when
            // the map has its size.
            map.setOnMapLoadedCallback(() -> map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), padding)));
        }
    }
}
