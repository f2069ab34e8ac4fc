/*
 * Puts the stops passed in the arguments on the map as flag markers, fits the camera to them and
 * reports taps to NextStopsActivity. onCreate requests the map. onMapReady reads "stop_list" or
 * wraps the single "stop", adds markers and records their positions, then waits for the map-loaded
 * callback before fitCamera, since fitting to bounds needs the map's size. fitCamera,
 * markerPositions and onMarkerTapped are protected and can be overridden, with loaded as the
 * shared gate.
 */
package pt.beware.buscore.fragments;

import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import pt.beware.buscore.NextStopsActivity;
import pt.beware.buscore.R;
import pt.beware.buscore.domain.Stop;

/**
 * The stop, or stops, of NextStopsActivity on a map (arguments "stop_list" or "stop"). Tapping a
 * stop shows its next departures.
 */
public class StopMapFragment extends SupportMapFragment implements OnMapReadyCallback {

    protected GoogleMap map;
    /** The stop whose departures are shown: the first one, then the last tapped. */
    protected int shownStopId;
    /** The stops' positions on the map. */
    private final List<LatLng> stopPositions = new ArrayList<>();
    /** newLatLngBounds needs the map's size: true once the map has one. */
    private boolean loaded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // The list argument wins; only when it is absent is the single stop used, so in that case
        // the loop below sees exactly one entry.
        List<Stop> stops = getArguments().getParcelableArrayList("stop_list");
        if (stops == null) {
            stops = new ArrayList<>();
            stops.add(getArguments().getParcelable("stop"));
        }
        // The first stop is taken even when it has no coordinates and so gets no marker.
        shownStopId = stops.get(0).getId();

        for (Stop stop : stops) {
            // Stops with no coordinates stay off the map
            if (stop.getLatitude() == 0 && stop.getLongitude() == 0) continue;
            LatLng position = new LatLng(stop.getLatitude(), stop.getLongitude());
            // The Stop itself is stored as the marker's tag, and onMarkerTapped casts it back.
            map.addMarker(new MarkerOptions().position(position).title(stop.toString())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_flag_map))).setTag(stop);
            stopPositions.add(position);
        }
        map.setOnMarkerClickListener(marker -> {
            onMarkerTapped(marker);
            // false: the marker's info window opens as well
            return false;
        });

        // The camera is fitted once the map has its size.
        map.setOnMapLoadedCallback(() -> {
            loaded = true;
            fitCamera();
        });
    }

    /** Fits the camera to the markers shown: a lone one at zoom 16, more within their bounds. */
    protected void fitCamera() {
        List<LatLng> positions = markerPositions();
        // Before the map has loaded nothing moves; with no markers there are no bounds to build.
        if (!loaded || positions.isEmpty()) return;
        if (positions.size() == 1) {
            // A single point has zero-size bounds, so a fixed zoom is used instead.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(positions.get(0), 16));
            return;
        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng position : positions)
            builder.include(position);
        // 40 dp of padding converted to pixels, e.g. 80 px at density 2.0.
        int padding = (int) (40 * getResources().getDisplayMetrics().density);
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), padding));
    }

    /** The positions of the markers shown: the stops'. */
    protected List<LatLng> markerPositions() {
        // A copy, so callers can add to it without changing stopPositions.
        return new ArrayList<>(stopPositions);
    }

    protected void onMarkerTapped(Marker marker) {
        Stop stop = (Stop) marker.getTag();
        // shownStopId follows the last tapped stop; the activity is then told to show that stop's
        // departures.
        shownStopId = stop.getId();
        ((NextStopsActivity) getActivity()).changeStop(stop);
    }
}
