/*
 * Builds a vertical spine of the current trip's stops. onCreateView takes the trip from
 * TrackingActivity, gets its stop list through stopTimesOf and adds one inflated row per stop to
 * the table. createRow picks the stick image by position, fills in name, order and hour, and
 * merges the optional zone name and change notice into one text. stopTimesOf is package-visible
 * and also feeds TripMap.
 */
package pt.beware.buscore.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.List;

import pt.beware.buscore.R;
import pt.beware.buscore.TrackingActivity;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.domain.StopTime;
import pt.beware.buscore.domain.Trip;
import pt.beware.buscore.misc.Config;
import pt.beware.buscore.misc.SharedObjects;

/**
 * The trip's stops as a vertical spine, like LineSpine, each with its hour. On a trip with two legs
 * the stop where the bus is changed (at the overflow position) says so.
 */
public class TripSpine extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trip_spine, container, false);
        TableLayout table = (TableLayout) view.findViewById(R.id.table);

        Trip trip = ((TrackingActivity) getActivity()).getTrip();
        List<StopTime> stopTimes = stopTimesOf(trip);
        for (int i = 0; i < stopTimes.size(); i++) {
            // The overflow position is a 0-based index compared with i, while the rows show i + 1.
            boolean isChange = trip.hasOverflow() && i == trip.getOverflowPosition();
            table.addView(createRow(inflater, stopTimes.get(i), i + 1, stopTimes.size(),
                    isChange ? trip.getSecondCompanyID() : null));
        }
        return view;
    }

    /** A direct trip has its stopTimes, a trip with two legs its stopHours. */
    static List<StopTime> stopTimesOf(Trip trip) {
        // Which list is read depends only on hasOverflow.
        return trip.hasOverflow() ? trip.getStopHours() : trip.getStopTimes();
    }

    /**
     * position is 1-based, of count stops; changeLine is the line taken at this stop, null when
     * no bus is changed here.
     */
    private View createRow(LayoutInflater inflater, StopTime stopTime, int position, int count, String changeLine) {
        // Inflated without a parent; the caller adds the row to the table.
        View row = inflater.inflate(R.layout.espinha_row, null);
        Stop stop = SharedObjects.getInstance().getAllStopsMap().get(stopTime.getStopId());

        ImageView stick = (ImageView) row.findViewById(R.id.stick);
        // The first row gets the begin stick and the last the end stick; with a single stop,
        // position is 1 and the begin stick wins.
        if (position == 1) {
            stick.setBackgroundResource(R.drawable.before_stick_begin);
        } else if (position == count) {
            stick.setBackgroundResource(R.drawable.before_stick_end);
        } else {
            stick.setBackgroundResource(R.drawable.before_stick_middle);
        }
        row.findViewById(R.id.flag).setBackgroundResource(R.drawable.before_flag);

        ((TextView) row.findViewById(R.id.stop_title)).setText(stop.toString());
        ((TextView) row.findViewById(R.id.order)).setText(String.valueOf(position));
        ((TextView) row.findViewById(R.id.stop_hour)).setText(stopTime.getHour());

        TextView zone = (TextView) row.findViewById(R.id.stop_zone);
        // The zone appears only when the profile asks for it, so Config must already hold a
        // profile.
        String zoneText = Config.getProfile().showZoneInSpine() ? stop.getZone().getName() : null;
        if (changeLine != null) {
            String change = getString(R.string.trip_change, changeLine);
            // When both parts exist they are joined with a middle dot, e.g. zone "A" gives "A · "
            // followed by the trip_change text.
            zoneText = zoneText == null ? change : zoneText + " · " + change;
        }
        // With neither part the text view is hidden.
        zone.setVisibility(zoneText == null ? View.GONE : View.VISIBLE);
        zone.setText(zoneText);
        return row;
    }
}
