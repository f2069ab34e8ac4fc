/*
 * Shows upcoming departures for a bus stop in a list, refreshes them every 20 seconds, and on
 * profiles with the find-bus feature keeps a map fragment's bus markers in step with live (ETA)
 * arrivals. A Runnable picks one of four BusServices queries from the line and destination
 * filters, runs it on the io scheduler and hands the result to nextStopTimesSuccess or
 * nextStopTimesError on the main thread. Each handler re-posts the Runnable after DELAY, so
 * polling is a self-rescheduling chain: onResume starts it, onPause and onStop break it. Results
 * are grouped by createNextStopList into NextStop rows that StopsTimesAdapter draws, and clicks on
 * live times highlight that time id in both the list and the map.
 */
package pt.beware.buscore;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.beware.buscore.data.Data;
import pt.beware.buscore.domain.Line;
import pt.beware.buscore.domain.NextStop;
import pt.beware.buscore.domain.OperatorZone;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.domain.StopPoint;
import pt.beware.buscore.domain.StopTime;
import pt.beware.buscore.fragments.FindBusMapFragment;
import pt.beware.buscore.fragments.StopMapFragment;
import pt.beware.buscore.misc.Config;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.services.BusServices;
import pt.beware.buscore.utils.Utils;

public class NextStopsActivity extends BasicActivity {

    /**
     * Polling interval in milliseconds: 20 * 1000 = 20 seconds between the end of one response and
     * the next request.
     */
    private static int DELAY = 20 * 1000;

    private Stop stop;
    BusServices busServices;
    private TextView error_tv;
    private Handler serviceResposeHandler;
    private Handler repetitionHandler;

    private TextView toolbarTitle;

    public static String ORIGIN_STOP = "origin_stop";

    public static String ORIGIN_STOP_LIST = "origin_stop_list";
    /**
     * Candidate origin stops; stopIndex points at the one whose times are being shown, and it
     * moves forward while first responses come back empty.
     */
    private List<Stop> originStopList;
    private int stopIndex;

    public static String DESTINATION_STOP_ID = "destination_stop_id";
    public static String DESTINATION_OPERATOR_ZONE_ID = "destination_operator_zone_id";
    /**
     * Tells the service whether destinationStopId is an operator zone id; onCreate sets it
     * whenever the DESTINATION_STOP_ID extra is absent.
     */
    private boolean destinationIsOperatorZone;
    /**
     * -1 means no destination filter; together with lineCode being null or not, this picks the
     * query in updateStopTimesRunnable.
     */
    private int destinationStopId;

    public static String LINE_CODE = "line_code";
    private String lineCode = null;
    public static String LINE_IS_GOING = "line_is_going";
    /**
     * True only when the launching Intent carried LINE_IS_GOING; isGoing is read only in that
     * case.
     */
    boolean filterOrientacion;
    boolean isGoing;

    private List<NextStop> nextStops;
    private StopsTimesAdapter adapter;

    private MarkerOptions marker;
    private GoogleMap map;

    private ListView list;

    private boolean keep_rotation = true;

    /**
     * True until the first response for the current stop has been handled; while true, an empty
     * result moves on to the next origin stop instead of settling on the error view.
     */
    private boolean isFirstSearch;

    /**
     * One polling step; it only starts the request, and the success or error callback schedules
     * the next step.
     */
    private Runnable updateStopTimesRunnable = new Runnable() {

        @Override
        public void run() {
            // Line filter only, for example lineCode "12" with destinationStopId -1; direction is
            // filtered only if filterOrientacion is set.
            if (lineCode != null && destinationStopId == -1) {
                disposable = busServices.getNextStopTimes(stop.getId(), lineCode, filterOrientacion, isGoing)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(
                                newStopTimeList -> nextStopTimesSuccess(newStopTimeList),
                                throwable -> nextStopTimesError());
            } else if (lineCode == null && destinationStopId != -1) {
                // Destination filter only, either a stop or an operator zone.
                disposable = busServices.getNextStopTimes(stop.getId(), destinationStopId, destinationIsOperatorZone)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(
                                newStopTimeList -> nextStopTimesSuccess(newStopTimeList),
                                throwable -> nextStopTimesError());
            } else if (lineCode != null && destinationStopId != -1) {
                // Line and destination filters together.
                disposable = busServices.getNextStopTimes(stop.getId(), destinationStopId, lineCode, destinationIsOperatorZone)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(
                                newStopTimeList -> nextStopTimesSuccess(newStopTimeList),
                                throwable -> nextStopTimesError());
            }  else {
                // No filters: all upcoming times at the stop.
                disposable = busServices.getNextStopTimes(stop.getId())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(
                                newStopTimeList -> nextStopTimesSuccess(newStopTimeList),
                                throwable -> nextStopTimesError());
            }
        }
    };

    private SparseArray<StopTime> currentStopTimeMap;
    /**
     * ETA times from the previous response, kept so the next response can work out which buses
     * have dropped off and must be removed from the map.
     */
    private List<StopTime> currentStopTimeIsEtaList;

    /**
     * Time id of the selected live arrival; rows and chips whose time id matches it are drawn in
     * the selected colours.
     */
    private int highlightedStopTimeId;

    SupportMapFragment mapFragment;

    /**
     * Subscription of the request in flight; disposed on pause and on stop change so a late
     * response for the old stop cannot reach the handlers.
     */
    Disposable disposable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_next_stops);

        isFirstSearch = true;

        final Toolbar myChildToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myChildToolbar);

        getSupportActionBar().setTitle("");
        findViewById(R.id.toolbar_back).setOnClickListener(view -> finish());

        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);

        TextView etaLabel = (TextView) findViewById(R.id.eta_label);
        TextView etaSelectedLabel = (TextView) findViewById(R.id.eta_selected_label);
        // Profiles without ETA hide both ETA legend labels.
        if (!Config.getProfile().hasETA()) {
            etaLabel.setVisibility(View.GONE);
            etaSelectedLabel.setVisibility(View.GONE);
        }

        error_tv = (TextView) findViewById(R.id.no_next_trips);
        error_tv.setVisibility(View.GONE);

        Intent intent = getIntent();
        stopIndex = 0;
        // ORIGIN_STOP is the fallback; when ORIGIN_STOP_LIST is present its first entry replaces
        // it.
        stop = intent.getParcelableExtra(ORIGIN_STOP);
        originStopList = intent.getParcelableArrayListExtra(ORIGIN_STOP_LIST);

        if (originStopList != null) {
            stop = originStopList.get(stopIndex);
        } else if (Config.getProfile().hasFindBus()) {
            originStopList = new ArrayList<>();
            originStopList.add(stop);
        }

        lineCode = intent.getStringExtra(LINE_CODE);
        destinationStopId = intent.getIntExtra(DESTINATION_STOP_ID, -1);
        // Without a stop destination the zone extra is read; if neither is present the id stays -1
        // and no destination filter is used.
        if (destinationStopId == -1) {
            destinationStopId = intent.getIntExtra(DESTINATION_OPERATOR_ZONE_ID, -1);
            destinationIsOperatorZone = true;
        }

        if (lineCode != null) {
            // Direction filtering is enabled only by the presence of the extra; its default of
            // true applies only if the extra exists without a usable value.
            filterOrientacion = intent.hasExtra(LINE_IS_GOING);
            if (filterOrientacion)
                isGoing = intent.getBooleanExtra(LINE_IS_GOING, true);
        }

        list = (ListView) findViewById(R.id.list);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        toolbarTitle.setText(stop.getName());

        Bundle args = new Bundle();
        // The map fragment gets either the whole stop list under "stop_list" or the single stop
        // under "stop".
        if (originStopList != null) {
            args.putParcelableArrayList("stop_list", (ArrayList<? extends Parcelable>) originStopList);
        } else {
            args.putParcelable("stop", stop);
        }


        // Only layouts that contain the container hold a map; on recreation the fragment manager
        // has already restored the fragment, so it is looked up rather than added a second time.
        if (findViewById(R.id.fragment_container) != null) {
            if (savedInstanceState != null) {
                mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            } else {
                // FindBusMapFragment can draw and animate buses, which colorBus, updateBusPosition
                // and stopMarkerAnimation rely on; StopMapFragment only receives the stop
                // arguments.
                if (Config.getProfile().hasFindBus()) {
                    mapFragment = new FindBusMapFragment();
                } else {
                    mapFragment = new StopMapFragment();
                }
                mapFragment.setArguments(args);
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment_container, mapFragment).commit();
            }
        }

        // The adapter keeps this same list, so later updates clear and refill it in place and then
        // notify the adapter.
        nextStops = new ArrayList<>();
        adapter = new StopsTimesAdapter(this, nextStops);
        list.setAdapter(adapter);

        currentStopTimeMap = new SparseArray<>();

        busServices = new BusServices(this);
        // Recreated in onResume if onPause has cleared it.
        repetitionHandler = new Handler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.print("Destroying!");
    }

    @Override
    public void onStart() {
        super.onStart();
        Utils.print("Starting!");
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pending polling steps are dropped so no request starts while the activity is not
        // visible.
        if (repetitionHandler != null) {
            repetitionHandler.removeCallbacks(updateStopTimesRunnable);
            Utils.print("callbacks removed");
        }

        Utils.print("Stopping!");
    }

    @Override
    public void onResume() {
        super.onResume();

        Utils.print("Resuming!");

        // The dialog stays up until the first response or error calls dismissProcessingDialog.
        showProcessingDialog(getResources().getString(R.string.loading_stop_info));
        if (repetitionHandler == null)
            repetitionHandler = new Handler();

        // Removing first keeps a single polling chain when onResume runs while a step is still
        // queued.
        repetitionHandler.removeCallbacks(updateStopTimesRunnable);

        //force call to runnable
        repetitionHandler.post(updateStopTimesRunnable);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Only asks the runtime to collect garbage; no state is released here.
        System.gc();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public String getLineCode() {
        return lineCode;
    }

    /**
     * Ignored while the list is empty; otherwise stores the id and redraws every row so the
     * matching chips and row take the selected colours.
     */
    public void highlightList(int timeId) {
        if (nextStops == null || nextStops.size() == 0) {
            return;
        }
        highlightedStopTimeId = timeId;
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds each row from one NextStop: a header with the line or destination text and a strip of
     * time chips, one per StopPoint, coloured by ETA state and by highlightedStopTimeId.
     */
    public class StopsTimesAdapter extends ArrayAdapter<NextStop> {

        private final Context context;
        private List<NextStop> values;
        private boolean viewCreated = false;

        public StopsTimesAdapter(Context context, List<NextStop> values) {
            super(context, R.layout.stop_info_list_item, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final NextStop nextStop = values.get(position);

            // Recycled rows are reused; their time chips are cleared below, so stale chips from a
            // previous position never remain.
            View rowView = null;
            if (convertView != null) {
                rowView = convertView;
            } else {
                rowView = inflater.inflate(R.layout.stop_info_list_item, parent, false);
            }

            LinearLayout layout_lineId = (LinearLayout) rowView.findViewById(R.id.layout_line_id);
            TextView line_name = (TextView) rowView.findViewById(R.id.line_name);
            LinearLayout times = (LinearLayout) rowView.findViewById(R.id.schedules);
            boolean shouldHighlightLayout = false;
            times.removeAllViews();
            // Tapping the header of a row that has live times selects that row's first stop point,
            // so the map and list highlight the same bus.
            if (Config.getProfile().hasFindBus()){
                layout_lineId.setOnClickListener(view -> {
                    if (nextStop.hasETA()) {
                        Log.d("NextStopsActivity", "line is clicked");
                        // Uses the first StopPoint of the row; the click handler assumes the row
                        // has at least one point.
                        highlightedStopTimeId = values.get(position).getStopPointList().get(0).getTimeId();
                        colorBus(highlightedStopTimeId);
                        notifyDataSetChanged();
                    }
                });
            }
            for (int i = 0; i < nextStop.getStopPointList().size(); i++) {
                final StopPoint stopTime = nextStop.getStopPointList().get(i);

                LinearLayout time_fl
                        = (LinearLayout) inflater.inflate(R.layout.time_item, null);

                TextView stop_hour1 = (TextView) time_fl.findViewById(R.id.stop_hour1);

                // Times not marked with "*" are cut to five characters, for example "14:30:00"
                // becomes "14:30"; live times such as "14:30:00*" keep the full text including the
                // mark added in createNextStopList.
                String timeText = stopTime.getHour();

                if (timeText.length() > 5 && !timeText.contains("*")) {
                    timeText = timeText.substring(0, 5);
                }

                stop_hour1.setText(timeText);

                // Live chips use the selected shape when their time id equals
                // highlightedStopTimeId and then mark the whole row for highlighting; scheduled
                // chips use the plain label shape.
                if (stopTime.isETA()) {
                    if (stopTime.getTimeId() == highlightedStopTimeId) {
                        stop_hour1.setBackgroundResource(R.drawable.shape_label_eta_selected_color);
                        stop_hour1.setTextColor(getResources().getColor(R.color.list_eta_text_color));
                        shouldHighlightLayout = true;
                    } else {
                        stop_hour1.setBackgroundResource(R.drawable.shape_label_eta_simple_color);
                        stop_hour1.setTextColor(getResources().getColor(R.color.list_eta_text_color));
                    }
                } else {
                    stop_hour1.setBackgroundResource(R.drawable.shape_label_main_labels_color);
                }

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Every chip after the first gets a 20 pixel left margin so the chips sit apart in
                // the row.
                if (i != 0) {
                    lp.leftMargin = 20;
                }
                time_fl.setLayoutParams(lp);

                // Only live chips react to taps; each selects its time id, recolours the bus on
                // the map and redraws the list.
                time_fl.setOnClickListener(view -> {
                    if (stopTime.isETA()) {
                        highlightedStopTimeId = stopTime.getTimeId();
                        colorBus(highlightedStopTimeId);
                        notifyDataSetChanged();
                        // On staging profiles the tap also shows the planned time and the stop
                        // code in a Toast.
                        if (Config.getProfile().isStaging()) {
                            Toast.makeText(context,"Tabelado - " + stopTime.getPlannedHour() +
                                    "\nCódigo - " + stopTime.getStop().getCodName(), Toast.LENGTH_LONG).show();
                        }
                    }
                });

                times.addView(time_fl);
            }

            // The header takes the selected colour only if some chip in this row matched the
            // highlighted id.
            if(shouldHighlightLayout){
                layout_lineId.setBackgroundColor(getResources().getColor(R.color.item_eta_selected));
            }else {
                layout_lineId.setBackgroundColor(getResources().getColor(R.color.light_grey));
            }

            // Line ids of 0 were mapped to -1 in createNextStopList, so such rows find no line
            // here and fall into the branch that uses only the destination.
            Line line = SharedObjects.getInstance().getAllLinesMap().get(nextStop.getLineId());
            Stop destinationStop = nextStop.getDestinationStop();

            String schedule_details_text = "";
            // Without a destination stop the header text stays empty.
            if (destinationStop != null) {
                if (line == null) {
                    Utils.print("Couldn't get line " + nextStop.getLineId() + " from database.");

                    // Transdev builds show the whole destination stop text.
                    if (BusCore.isTransdev()) {
                        schedule_details_text = destinationStop.toString();
                    } else {
                        // With the line missing, only the destination stop's zone is shown.
                        OperatorZone zone = SharedObjects.getInstance().getAllZonesMap().get(destinationStop.getZoneId());

                        if (zone != null) {
                            schedule_details_text = zone.getName();
                        }
                    }
                } else {
                    // Transdev builds show "company id - destination name".
                    if (BusCore.isTransdev()) {
                        schedule_details_text = line.getCompanyId() + " - " + destinationStop.getName();
                    } else {
                        // Other builds start from the company id, add " - zone name" when the
                        // destination's zone is known, then may append a via clause.
                        schedule_details_text = line.getCompanyId();

                        OperatorZone zone = SharedObjects.getInstance().getAllZonesMap().get(destinationStop.getZoneId());
                        if (zone != null) {
                            schedule_details_text = schedule_details_text + " - " + zone.getName();
                        }
                        // The full line name is looked up by the company id, and its text after
                        // the first "via " is appended, for example "Porto via Maia" gives ", via
                        // maia".
                        String fullLineName = Data.getInstance().getLineByCode(line.getCompanyId()).getName();
                        if (Config.getProfile().showViaInNextStops() && fullLineName.toLowerCase().contains("via ")) {
                            schedule_details_text = schedule_details_text + ", via " + fullLineName.toLowerCase().split("via ")[1];
                        }
                    }
                }
            }

            line_name.setText(Utils.capitalizeFirstLetter(schedule_details_text));

            if (!viewCreated) {
                viewCreated = true;
            }

            return rowView;
        }
    }


    /**
     * Only the find-bus map can recolour a bus; with the plain stop map this does nothing.
     */
    private void colorBus(int busTimeId) {
        if (mapFragment instanceof FindBusMapFragment) {
            ((FindBusMapFragment) mapFragment)
                    .changeDefaultColor(busTimeId);
        }
    }

    /**
     * Groups the flat time list into rows keyed by line id, reversed direction flag and
     * destination stop id, for example "12|false|40"; rows keep the order in which their first
     * time appears and times keep the response order within a row.
     */
    private List<NextStop> createNextStopList(List<StopTime> newStopTimeList) {
        List<NextStop> newNextStopList = new ArrayList<>();
        Map<String, NextStop> nextStopMap = new HashMap<>();

        for (StopTime nextStopTime : newStopTimeList) {
            StopPoint stopPoint = new StopPoint();
            String hour = nextStopTime.getHour();

            // ETA data is used only on ETA profiles; elsewhere every point is treated as scheduled
            // and no "*" is added.
            boolean isETA = false;
            if (Config.getProfile().hasETA()) {
                isETA = nextStopTime.isETA();
                stopPoint.setIsETA(isETA);
                if (isETA) {
                    hour = hour + "*";
                }
            }

            // Vehicle position, code and name are copied only for live times, since only those are
            // drawn as buses on the find-bus map.
            if (Config.getProfile().hasFindBus()) {
                if (isETA) {
                    stopPoint.setVehicleLatitude(nextStopTime.getVehicleLatitude());
                    stopPoint.setVehicleLongitude(nextStopTime.getVehicleLongitude());
                    stopPoint.setVehicleCode(nextStopTime.getVehicleCode());
                    stopPoint.setVehicleName(nextStopTime.getVehicleName());
                }
            }

            // A line id of 0 is stored as -1, and that -1 also goes into the grouping key.
            int lineId = nextStopTime.getLineId() == 0 ? -1 : nextStopTime.getLineId();

            // Time id 0 is likewise stored as -1; the highlight, the list clicks and the map all
            // use this id.
            stopPoint.setTimeID(nextStopTime.getId() == 0 ? -1 : nextStopTime.getId());
            stopPoint.setPositionHour(nextStopTime.getHourPosition());
            stopPoint.setGoing(nextStopTime.isGoing());
            stopPoint.setLineID(lineId);
            stopPoint.setHour(hour);
            stopPoint.setPlannedHour(nextStopTime.getPlannedHour());
            stopPoint.setStop(Data.getInstance().getStop(nextStopTime.getStopId()));
            stopPoint.setHighlighted(false);


            int destinationStopId = nextStopTime.getStopDestinationId();
            String nextStopTimeKey = lineId + "|" + (!nextStopTime.isGoing()) + "|" + destinationStopId;

            NextStop nextStop = nextStopMap.get(nextStopTimeKey);

            // The first time of a group creates the NextStop, which takes its ETA flag from that
            // first time.
            if (nextStop == null) {
                nextStop = new NextStop(nextStopTimeKey, lineId, Data.getInstance().getStop(destinationStopId), isETA);
                nextStopMap.put(nextStopTimeKey, nextStop);
                newNextStopList.add(nextStop);
            }

            nextStop.addStopPoint(stopPoint);
        }

        return newNextStopList;
    }

    /**
     * Handles a response on the main thread: an empty first answer moves to the next origin stop,
     * any other empty answer shows the error view, and a non-empty answer updates the map's buses
     * and rebuilds the list. Every path except the switch to another stop schedules the next poll
     * DELAY later.
     */
    private void nextStopTimesSuccess(List<StopTime> newStopTimeList) {

        // After onPause clears the handler, responses are ignored, so no poll is rescheduled for a
        // paused activity.
        if (repetitionHandler != null) {
            // A null response is treated like an empty one.
            if (newStopTimeList == null || newStopTimeList.size() <= 0) {
                if (isFirstSearch) {
                    // If the first response for a stop is empty, the next stop in the origin list
                    // is tried at once, and so on until one has departures. The error is shown only
                    // when no further stop remains in the list.
                    if (originStopList != null && originStopList.size() > stopIndex + 1) {
                        stopIndex++;
                        stop = originStopList.get(stopIndex);
                        toolbarTitle.setText(stop.getName());
                        repetitionHandler.removeCallbacks(updateStopTimesRunnable);
                        //force call to runnable
                        repetitionHandler.post(updateStopTimesRunnable);
                        return;
                    } else {
                        // Last stop in the list, or no list: the error view replaces the list and
                        // polling continues on this stop.
                        repetitionHandler.postDelayed(updateStopTimesRunnable, DELAY);
                        error_tv.setVisibility(View.VISIBLE);
                        list.setVisibility(View.GONE);
                    }
                } else {
                    // Once data for this stop has been handled, an empty answer shows the error
                    // view without changing stops.
                    repetitionHandler.postDelayed(updateStopTimesRunnable, DELAY);
                    error_tv.setVisibility(View.VISIBLE);
                    list.setVisibility(View.GONE);
                }
            } else {
                Log.d("NextStopsActivity", "got schedules");
                error_tv.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);

                // Stays null on profiles without ETA, so currentStopTimeIsEtaList is not touched
                // there.
                List<StopTime> stopTimeIsEtaList = null;

                if (Config.getProfile().hasETA()) {
                    Utils.print("nextStopTimesSuccess - hasETA");

                    SparseArray<StopTime> newStopTimeMap = new SparseArray<>();

                    stopTimeIsEtaList = new ArrayList<>();

                    for (StopTime stopTime : newStopTimeList) {
                        if (stopTime.isETA()) {
                            stopTimeIsEtaList.add(stopTime);
                        }

                        newStopTimeMap.put(stopTime.getId(), stopTime);
                    }

                    Utils.print("nextStopTimesSuccess - newStopTimeList.size = " + newStopTimeList.size());
                    Utils.print("nextStopTimesSuccess - stopTimeIsEtaList.size = " + stopTimeIsEtaList.size());
                    Utils.print("nextStopTimesSuccess - newStopTimeMap.size = " + newStopTimeMap.size());

                    // Buses present in the previous ETA list but absent from this one, compared
                    // with equals, are handed to the map for removal alongside the current live
                    // buses.
                    if (Config.getProfile().hasFindBus()) {
                        if (mapFragment instanceof FindBusMapFragment) {
                            Utils.print("nextStopTimesSuccess - hasFindBus");

                            List<StopTime> stopTimeToRemove = new ArrayList<>();

                            if (currentStopTimeIsEtaList != null) {
                                Utils.print("nextStopTimesSuccess - currentStopTimeIsEtaList.size = " + currentStopTimeIsEtaList.size());
                                Utils.print("nextStopTimesSuccess - newStopTimeList.size = " + newStopTimeList.size());

                                stopTimeToRemove.addAll(currentStopTimeIsEtaList);
                                stopTimeToRemove.removeAll(stopTimeIsEtaList);
                            }

                            Utils.print("nextStopTimesSuccess - stopTimeToRemove.size = " + stopTimeToRemove.size());

                            for (StopTime stopTime : stopTimeToRemove) {
                                Utils.print("nextStopTimesSuccess - stopTimeToRemove = " + stopTime.toString());
                            }

                            ((FindBusMapFragment) mapFragment)
                                    .updateBusPosition(stopTimeIsEtaList, stopTimeToRemove);
                        }
                    }

                    // Kept for the next response's removal diff; changeStop clears it so the first
                    // diff after a stop change removes nothing.
                    currentStopTimeIsEtaList = stopTimeIsEtaList;
                }

                // Cleared and refilled in place because the adapter holds a reference to this very
                // list.
                nextStops.clear();
                nextStops.addAll(createNextStopList(newStopTimeList));
                adapter.notifyDataSetChanged();

                repetitionHandler.postDelayed(updateStopTimesRunnable, DELAY);
            }

            dismissProcessingDialog();

            // Cleared once a stop's first response is shown. From then on, empty results show the
            // error instead of switching stops.
            isFirstSearch = false;
        }
    }

    /**
     * On failure the error view replaces the list only before any data was shown; later failures
     * leave the last list visible. Polling continues either way.
     */
    private void nextStopTimesError() {
        if (isFirstSearch) {
            error_tv.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        }
        dismissProcessingDialog();
        repetitionHandler.postDelayed(updateStopTimesRunnable, DELAY);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Nulling the handler also makes any response that still arrives return without
        // rescheduling, because nextStopTimesSuccess checks it first.
        if (repetitionHandler != null) {
            repetitionHandler.removeCallbacks(updateStopTimesRunnable);
            repetitionHandler = null;
        }

        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }

        // Bus marker animation on the find-bus map stops while the screen is paused.
        if (mapFragment instanceof FindBusMapFragment) {
            ((FindBusMapFragment) mapFragment).stopMarkerAnimation();
        }

        Utils.print("Pausing!");
    }

    /**
     * Switches the screen to another stop, called with a stop the map fragment chose; a stop with
     * the same id as the current one is ignored.
     */
    public void changeStop(Stop stop) {
        if(stop.getId() == this.stop.getId()){
            return;
        }

        this.stop = stop;
        // Position in the origin list, found with equals; it is the starting point when an empty
        // first answer moves on to the next stop.
        stopIndex = originStopList.indexOf(stop);
        this.currentStopTimeIsEtaList = null;
        // -1 clears the previous stop's selection so no chip of the new stop starts highlighted.
        highlightedStopTimeId = -1;
        isFirstSearch = true;

        // The request for the old stop, if still under way, is dropped with its polling.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        // The old chain is removed and a step is posted at once so the new stop is loaded without
        // waiting for DELAY.
        repetitionHandler.removeCallbacks(updateStopTimesRunnable);
        showProcessingDialog(getResources().getString(R.string.loading_stop_info));
        repetitionHandler.post(updateStopTimesRunnable);

        // Unlike onCreate and nextStopTimesSuccess, the title here comes from toString rather than
        // getName.
        toolbarTitle.setText(this.stop.toString());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items to the menu.
        return true;
    }

}
