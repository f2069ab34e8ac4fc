/*
 * Extends StopMapFragment with live bus markers drawn over the stop map. Each refresh passes its
 * ETA trips to updateBusPosition. Markers are kept in a SparseArray by StopTime id, so a bus seen
 * again is animated rather than redrawn. busPositions feeds markerPositions so the inherited
 * camera fitting also covers buses. Taps split by marker tag: Integer tags are buses, and Stop
 * tags go to the parent.
 */
package pt.beware.buscore.fragments;

import android.animation.ValueAnimator;
import android.util.SparseArray;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import pt.beware.buscore.NextStopsActivity;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.domain.StopTime;
import pt.beware.buscore.utils.LatLngInterpolator;

/**
 * StopMapFragment plus the buses coming to the stop (ETA trips with a vehicle), one marker a time
 * id. At each refresh a bus glides from where it was to where it is; the camera is fitted again
 * when new buses come. The chosen bus has its own colour, and tapping a bus highlights its times in
 * the list.
 */
public class FindBusMapFragment extends StopMapFragment {

    /**
     * The time in milliseconds a bus takes to glide to its new position.
     */
    private static final long MOVE_DURATION = 2000;

    /**
     * One marker per StopTime id; an id present here means its marker is on the map.
     */
    private final SparseArray<Marker> buses = new SparseArray<>();
    /**
     * Holds the moves started by move so stopMarkerAnimation can finish them before the next
     * refresh.
     */
    private final List<ValueAnimator> animators = new ArrayList<>();
    private final LatLngInterpolator interpolator = new LatLngInterpolator.LinearFixed();
    /**
     * Stays -1 until a bus is chosen, so every bus starts with the default colour.
     */
    private int chosenTimeId = -1;
    /** The last buses given, drawn when the map is ready. */
    private List<StopTime> lastEtaTrips;
    /** Where the buses drawn are, or are going. */
    private final List<LatLng> busPositions = new ArrayList<>();

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);
        if (lastEtaTrips != null)
            updateBusPosition(lastEtaTrips, new ArrayList<>());
    }

    /**
     * Adds a marker for each new bus, moves the others to their new position and removes those in
     * toRemove. Trips without a vehicle position are left out.
     */
    public void updateBusPosition(List<StopTime> etaTrips, List<StopTime> toRemove) {
        // Saved before the map check so onMapReady can replay it later.
        lastEtaTrips = etaTrips;
        if (map == null) return;
        // Ending the old moves snaps each marker to its last target, so the next move starts from
        // there and not from a midway point.
        stopMarkerAnimation();

        for (StopTime stopTime : toRemove) {
            Marker marker = buses.get(stopTime.getId());
            if (marker != null) {
                marker.remove();
                buses.remove(stopTime.getId());
            }
        }

        // Rebuilt from this refresh only, so buses no longer given drop out of the camera fit.
        // Their markers stay unless they are listed in toRemove.
        busPositions.clear();
        boolean added = false;
        for (StopTime stopTime : etaTrips) {
            // 0,0 is taken as no position: such a trip gets no new marker, and an existing marker
            // for it stays where it was.
            if (stopTime.getVehicleLatitude() == 0 && stopTime.getVehicleLongitude() == 0) continue;
            LatLng position = new LatLng(stopTime.getVehicleLatitude(), stopTime.getVehicleLongitude());
            busPositions.add(position);
            Marker marker = buses.get(stopTime.getId());
            if (marker == null) {
                marker = map.addMarker(new MarkerOptions().position(position).title(stopTime.getVehicleName())
                        .snippet(stopTime.getVehicleCode()).icon(busIcon(stopTime.getId())));
                marker.setTag(stopTime.getId());
                buses.put(stopTime.getId(), marker);
                // Only a new marker triggers fitCamera; moves leave the camera where it is.
                added = true;
            } else {
                move(marker, position);
            }
        }
        if (added)
            fitCamera();
    }

    @Override
    protected List<LatLng> markerPositions() {
        // Adds the bus positions to the parent's so the fitted bounds cover the stop markers and
        // every bus drawn.
        List<LatLng> positions = super.markerPositions();
        positions.addAll(busPositions);
        return positions;
    }

    private void move(final Marker marker, final LatLng to) {
        // Starts from the marker's current spot, which after stopMarkerAnimation is its previous
        // target.
        final LatLng from = marker.getPosition();
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(MOVE_DURATION);
        // Each frame places the marker at the interpolated point, so fraction 0.5 puts it halfway
        // between from and to.
        animator.addUpdateListener(a -> marker.setPosition(interpolator.interpolate(a.getAnimatedFraction(), from, to)));
        animators.add(animator);
        animator.start();
    }

    /** Ends the moves under way: each bus stands where it is. */
    public void stopMarkerAnimation() {
        for (ValueAnimator animator : animators) {
            animator.end();
        }
        // Animators that finish on their own stay in the list until this clear.
        animators.clear();
    }

    /** Gives the bus of this time id the chosen colour, the others the default one. */
    public void changeDefaultColor(int timeId) {
        chosenTimeId = timeId;
        for (int i = 0; i < buses.size(); i++) {
            // Recomputes each icon through busIcon, so only the marker whose key equals
            // chosenTimeId gets the chosen hue.
            buses.valueAt(i).setIcon(busIcon(buses.keyAt(i)));
        }
    }

    private BitmapDescriptor busIcon(int timeId) {
        // Orange for the chosen time id and azure for every other bus.
        return BitmapDescriptorFactory.defaultMarker(timeId == chosenTimeId
                ? BitmapDescriptorFactory.HUE_ORANGE : BitmapDescriptorFactory.HUE_AZURE);
    }

    @Override
    protected void onMarkerTapped(Marker marker) {
        // Bus markers carry the Integer tag set in updateBusPosition; any other tag is cast to
        // Stop.
        if (marker.getTag() instanceof Integer) {
            int timeId = (Integer) marker.getTag();
            changeDefaultColor(timeId);
            ((NextStopsActivity) getActivity()).highlightList(timeId);
        } else {
            // Another stop: its buses come with its own departures
            if (((Stop) marker.getTag()).getId() != shownStopId) {
                // Removes every bus and forgets lastEtaTrips, so a later onMapReady cannot bring
                // back the previous stop's buses.
                stopMarkerAnimation();
                for (int i = 0; i < buses.size(); i++) {
                    buses.valueAt(i).remove();
                }
                buses.clear();
                busPositions.clear();
                lastEtaTrips = null;
            }
            // The parent handles every stop tap; tapping the stop already shown keeps its buses.
            super.onMarkerTapped(marker);
        }
    }
}
