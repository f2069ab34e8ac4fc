/*
 * Draws the selected direction's stops as a vertical table of rows forming the line's "spine".
 * Each row has a stick segment, a flag, a 1-based order number, the stop name and, depending on
 * the profile, the zone. calculateSpine rebuilds the table in onCreateView and again after each
 * direction tab switch made through LineActivity. Tapping any row but the last either feeds the
 * activity's schedule search or opens NextStopsActivity with the stop, line code and direction.
 */
package pt.beware.buscore.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import pt.beware.buscore.LineActivity;
import pt.beware.buscore.NextStopsActivity;
import pt.beware.buscore.R;
import pt.beware.buscore.domain.OperatorZone;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.misc.Config;
import pt.beware.buscore.misc.SharedObjects;

public class LineSpine extends Fragment {

    /**
     * The begin, middle and end stick drawables are loaded in onCreateView; createTableRow picks
     * one per row so the segments join into a single line.
     */
    private Drawable stick_a;
    private Drawable stick_ab;
    private Drawable stick_ae;
    private Drawable stick_am;
    private Drawable stick_b;

    private Drawable flag_a;
    private Drawable flag_b;

    private Drawable timer_b;
    private Drawable timer_a;

    private TableLayout table;
    /**
     * Set as the table's layout animation, so rows added by calculateSpine animate in.
     */
    private LayoutAnimationController controller;

    private LinearLayout tabGoing;
    private LinearLayout tabReturn;

    private LineActivity activity;

    private LinearLayout layoutTabsGoingReturn;

    /******************************************************************************************************************
     * ANDROID OVERRIDE METHODS
     ******************************************************************************************************************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_line_spine, container, false);

        layoutTabsGoingReturn = (LinearLayout) view.findViewById(R.id.tabs_ida_volta);

        //getting drawables to make the line's spine
        stick_a = getResources().getDrawable(R.drawable.before_stick);
        stick_am = getResources().getDrawable(R.drawable.before_stick_middle);
        stick_ae = getResources().getDrawable(R.drawable.before_stick_end);
        stick_ab = getResources().getDrawable(R.drawable.before_stick_begin);

        flag_a = getResources().getDrawable(R.drawable.before_flag);
        timer_a = getResources().getDrawable(R.drawable.caixa_horario);

        table = (TableLayout) view.findViewById(R.id.table);
        controller = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.right_animation_row);
        table.setLayoutAnimation(controller);

        tabGoing = (LinearLayout) view.findViewById(R.id.tab_going);
        tabGoing.setOnClickListener(v -> switchToReturn(false));

        tabReturn = (LinearLayout) view.findViewById(R.id.tab_return);
        tabReturn.setOnClickListener(v -> switchToReturn(true));

        // Listeners are attached before this assignment, but they use activity only when clicked,
        // after it is set.
        activity = (LineActivity) getActivity();
        if (activity == null) return null;

        // A single-trip line hides the going/return tabs instead of marking one selected.
        if (activity.isSingleTrip) {
            layoutTabsGoingReturn.setVisibility(View.GONE);
        } else {
            tabGoing.setSelected(!activity.isReturn());
            tabReturn.setSelected(activity.isReturn());
        }

        calculateSpine();
        return view;
    }

    /******************************************************************************************************************
     * DATA METHODS
     ******************************************************************************************************************/

    /**
     * Calculates the spine for this line
     */
    private void calculateSpine() {
        List<Stop> stops = ((LineActivity) (getActivity())).getLineStops();
        // The count is passed to every row so each one can tell whether it is the last.
        int stopCount = stops.size();
        int position = 1;

        // Clearing first keeps a direction switch from appending to the previous rows.
        table.removeAllViews();

        for (Stop stop : stops) {
            // use the full stop from the shared map
            stop = SharedObjects.getInstance().getAllStopsMap().get(stop.getId());
            createTableRow(stop, position, stopCount);
            position++;
        }
    }

    private void switchToReturn(boolean isReturn) {
        // The activity switches direction before calculateSpine reads the stops again.
        activity.switchToReturnTrip(isReturn);
        tabGoing.setSelected(!isReturn);
        tabReturn.setSelected(isReturn);
        calculateSpine();
    }

    /**
     * position is 1-based and stopCount is the total. Together they pick the stick
     * segment and mark the last stop.
     */
    private void createTableRow(final Stop stop, final int position, final int stopCount) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.espinha_row, null);

        TextView title = (TextView) convertView.findViewById(R.id.stop_title);
        ImageView stick = (ImageView) convertView.findViewById(R.id.stick);
        ImageView flag = (ImageView) convertView.findViewById(R.id.flag);
        TextView order = (TextView) convertView.findViewById(R.id.order);

        // Hide hour
        TextView time = (TextView) convertView.findViewById(R.id.stop_hour);
        time.setVisibility(View.GONE);

        // Zone
        TextView zone = (TextView) convertView.findViewById(R.id.stop_zone);
        // When the profile enables it, the zone name comes from the shared zones map, keyed by the
        // stop's zone id.
        if (Config.getProfile().showZoneInSpine()) {
            zone.setVisibility(View.VISIBLE);

            OperatorZone zd = SharedObjects.getInstance().getAllZonesMap().get(stop.getZone().getId());
            zone.setText(zd.getName());
        } else {
            zone.setVisibility(View.GONE);
        }

        // With 5 stops, row 1 gets the begin segment, row 5 the end segment and rows 2 to 4 the
        // middle one. A single stop matches the first branch and gets the begin segment.
        if (position == 1) {
            stick.setBackground(stick_ab);
        } else if (position == stopCount) {
            stick.setBackground(stick_ae);
        } else {
            stick.setBackground(stick_am);
        }

        flag.setBackground(flag_a);

        title.setText(stop.toString());
        order.setText(position + "");

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The last stop has no following stops, so tapping it only shows a message.
                if (position == stopCount) {
                    Toast.makeText(getActivity(), R.string.line_spine_last_stop, Toast.LENGTH_LONG).show();
                } else {
                    v.setClickable(false);

                    // From a search, the tapped stop becomes the origin and the last stop of the
                    // current list the destination, and the activity fetches schedules.
                    if (((LineActivity) getActivity()).isFromSearch()) {
                        List<Stop> stops = ((LineActivity) getActivity()).getLineStops();
                        ((LineActivity) getActivity()).setOriginZone(stop);
                        ((LineActivity) getActivity()).setDestinationZone(stops.get(stops.size() - 1));
                        ((LineActivity) getActivity()).startGetSchedulesTask();
                    } else {
                        Intent intent = new Intent(getActivity(), NextStopsActivity.class);
                        intent.putExtra(NextStopsActivity.ORIGIN_STOP, stop);
                        String lineCode = ((LineActivity) getActivity()).getLine().getCompanyId();
                        if (!Config.getProfile().hasAlphanumericLinecode()) {
                            // Keeps only digits and dots for profiles without alphanumeric line
                            // codes; for example, "L12A" becomes "12".
                            lineCode = lineCode.replaceAll("[^\\d.]", "");
                        }

                        intent.putExtra(NextStopsActivity.LINE_CODE, lineCode);
                        // The extra means "going", so it is the negation of the activity's return
                        // flag.
                        intent.putExtra(NextStopsActivity.LINE_IS_GOING, !activity.isReturn());
                        startActivity(intent);
                    }
                    v.setClickable(true);
                }
            }
        });
        table.addView(convertView);
    }
}
