/*
 * Shows one bus line in two tabs, a stop spine and a map, and starts a direct-trip search for that
 * line. onCreate reads the intent extras, looks the line up in the SharedObjects maps by id and
 * loads its stops for the direction given. The tab fragments reach the line, its stops and the
 * direction through the public getters and switchToReturnTrip. For a search, setOriginZone and
 * setDestinationZone must both run before startGetSchedulesTask, whose background task checks the
 * network and then subscribes to BusServices.getTrips. A non-empty result opens
 * SearchResultsActivity.
 */
package pt.beware.buscore;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import pt.beware.buscore.data.Data;
import pt.beware.buscore.domain.Line;
import pt.beware.buscore.domain.OperatorZone;
import pt.beware.buscore.domain.SearchParameters;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.domain.StopLine;
import pt.beware.buscore.domain.ThreadResponse;
import pt.beware.buscore.fragments.LineMap;
import pt.beware.buscore.fragments.LineSpine;
import pt.beware.buscore.misc.Config;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.misc.TabManager;
import pt.beware.buscore.services.BusServices;
import pt.beware.buscore.utils.Utils;

/**
 * Detailed view of a chosen {@link Line}
 */

public class LineActivity extends BasicActivity {
    /**
     * Intent extra keys read in onCreate: LINE holds an int line id, the two date keys hold
     * serialized Calendar values, and the rest hold booleans.
     */
    public static final String LINE = "line";
    public static final String IS_FROM_SEARCH = "is_from_search";
    public static final String DEPARTURE_DATE = "departure_date";
    public static final String RETURN_DATE = "return_date";
    public static final String IS_RETURN = "is_return";
    public static final String IS_SINGLE_TRIP = "is_single_trip";

    /**
     * Filled from the LINE extra and used only as the key into the shared all-lines map.
     */
    private int lineId;
    private Line line = null;
    private TabHost mTabHost;

    /** Tab manager class to allow using multiple tabs */
    private TabManager mTabManager;

    /**
     * Read once in onCreate and then flipped by the favourite menu item; it is only meaningful
     * when the profile supports search by line.
     */
    private boolean isFavourite;
    private MenuItem favoriteItem;
    public boolean isFromSearch;
    private Calendar returnDate;
    public boolean isReturn = false;
    public boolean isSingleTrip;
    private Calendar originDate;
    private OperatorZone originZone;
    private OperatorZone destinationZone;
    /**
     * Ordered stops of the direction shown; rebuilt by switchToReturnTrip from a different source
     * than the one used in onCreate.
     */
    private List<Stop> lineStops;
    /**
     * Starts false for each new instance and is not written to the saved state, so it resets
     * whenever the activity is recreated.
     */
    private boolean hasShownAWarning = false;
    /** The trip search under way, dropped when the screen is destroyed. */
    private Disposable tripsSearch;

    /**
     * Builds a tab indicator by inflating tabs_layout with no parent and setting the given
     * drawable on its icon view.
     */
    private static View prepareTabView(Context context, int icon) {
        View view = LayoutInflater.from(context).inflate(R.layout.tabs_layout,
                null);
        ImageView iv = (ImageView) view.findViewById(R.id.icon);
        iv.setImageResource(icon);
        return view;
    }

    public boolean hasShownWarning() {
        return hasShownAWarning;
    }

    public void setShownWarning(boolean hasShownAWarning) {
        this.hasShownAWarning = hasShownAWarning;
    }

    /**
     * Expects non-null intent extras and a line id that exists in the shared all-lines map,
     * because the found line is dereferenced here without a null check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lines_tracking);

        // load line by id
        isFromSearch = getIntent().getExtras().getBoolean(IS_FROM_SEARCH);
        lineId = getIntent().getExtras().getInt(LINE);

        originDate = (Calendar) getIntent().getExtras().getSerializable(DEPARTURE_DATE);
        returnDate = (Calendar) getIntent().getExtras().getSerializable(RETURN_DATE);
        isSingleTrip = getIntent().getExtras().getBoolean(IS_SINGLE_TRIP);
        // Defaults to the outbound direction when the extra is absent.
        isReturn = getIntent().getExtras().getBoolean(IS_RETURN, false);

        line = SharedObjects.getInstance().getAllLinesMap().get(lineId);

        // set tab host layout
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        // A TabHost obtained with findViewById must be set up before tabs are added to it.
        mTabHost.setup();

        // set favourite if supported
        if (Config.getProfile().hasSearchByLine()) {
            // Favourites are keyed by the line's company id, not by its numeric id.
            Data data = Data.getInstance();
            isFavourite = data.isFavorite(line.getCompanyId());
        }

        // Initial stop list comes from the Line object itself; a later switchToReturnTrip call
        // replaces it with stops resolved through the stop-lines map.
        lineStops = line.getStops(isReturn);

        mTabManager = new TabManager(this, mTabHost, R.id.realtabcontent);

        // The tags "spine" and "map" are what onSaveInstanceState stores and what
        // setCurrentTabByTag restores, so renaming a tag here also requires changing it in those
        // places.
        mTabManager.addTab(mTabHost.newTabSpec("spine").setIndicator(
                prepareTabView(LineActivity.this, R.drawable.spine_icon_item)),
                LineSpine.class, null);

        mTabManager.addTab(mTabHost.newTabSpec("map").setIndicator(
                prepareTabView(LineActivity.this, R.drawable.map_icon_item)),
                LineMap.class, null);

        // After a configuration change, the last tab shown is reselected from the saved "tab"
        // string; a fresh start always opens the spine.
        if (savedInstanceState != null) {
            mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        } else {
            mTabHost.setCurrentTabByTag("spine");

        }

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Clears the default action bar title because the toolbar_title TextView shows the company
        // id instead.
        getSupportActionBar().setTitle(null);
        findViewById(R.id.toolbar_back).setOnClickListener((v) -> finish());
        ((TextView) findViewById(R.id.toolbar_title)).setText(Utils.capitalizeFirstLetter(" "
                + line.getCompanyId()));

    }

    /**
     * Disposing the pending trip request stops its success or error callbacks from opening a
     * screen or changing a dialog after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        if (tripsSearch != null)
            tripsSearch.dispose();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("tab", mTabHost.getCurrentTabTag());
        super.onSaveInstanceState(outState);
    }

    /**
     * Adds the favourite item under the same profile check that guards the isFavourite lookup in
     * onCreate. The method returns true even when no item is added.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (Config.getProfile().hasSearchByLine()) {
            // favorite option
            favoriteItem = menu.add("Favorite").setIcon(
                    isFavourite ? R.drawable.selector_favorites_on
                            : R.drawable.selector_favorites_off);
            favoriteItem
                    .setOnMenuItemClickListener((MenuItem item) -> {
                        // Flips the local flag first, then stores or deletes the favourite by
                        // company id, so the icon and the confirmation dialog always reflect the
                        // new state.
                        isFavourite = !isFavourite;

                        if (isFavourite) {
                            Data.getInstance()
                                    .createFavorite(line.getCompanyId());
                        } else {
                            Data.getInstance()
                                    .deleteFavorite(line.getCompanyId());
                        }

                        item.setIcon(isFavourite ? R.drawable.selector_favorites_on : R.drawable.selector_favorites_off);

                        if (isFavourite) {
                            showProcessingDialog(
                                    getResources().getString(R.string.favorite_added),
                                    R.drawable.star, 1);
                        } else {
                            showProcessingDialog(
                                    getResources().getString(R.string.favorite_removed),
                                    R.drawable.star2, 1);
                        }

                        // Returning false leaves the click unconsumed, so the activity's normal
                        // options-item handling still runs afterwards.
                        return false;
                    });
            favoriteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        return true;
    }

    /** Switches trip trajectory. It is true if it is a return trip. */
    public void switchToReturnTrip(boolean isReturn) {
        // The list is replaced before the lookup, so a direction with no map entry leaves an empty
        // stop list rather than the previous direction's stops.
        this.isReturn = isReturn;

        this.lineStops = new ArrayList<Stop>();

        final List<StopLine> stopLinesList = SharedObjects.getInstance()
                .getStopLinesByLineMap()
                .get(line.getId() + "|" + isReturn);

        if (stopLinesList == null)
            return;

        // Each StopLine only references its stop by id, so the full Stop is fetched from the
        // shared all-stops map, keeping the StopLine order.
        for (final StopLine stopLine : stopLinesList) {
            final Stop stop = SharedObjects.getInstance().getAllStopsMap()
                    .get(stopLine.getStop().getId());
            this.lineStops.add(stop);
        }
    }

    /** Check if this view shows a return trip. */
    public boolean isReturn() {
        return this.isReturn;
    }

    public Line getLine() {
        return this.line;
    }

    /** Whether this view was opened from search. */
    public boolean isFromSearch() {
        return this.isFromSearch;
    }

    public List<Stop> getLineStops() {
        return this.lineStops;
    }

    /** Set origin zone from given origin stop. */
    public void setOriginZone(Stop originStop) {
        // Resolves the zone through the shared zones map by the stop's zone id; the result is
        // later read by id in onPostExecute, so it must be set before a search starts.
        originZone = SharedObjects.getInstance()
                .getAllZonesMap().get(originStop.getZone().getId());
    }

    /** Set destination zone from given destination stop. */
    public void setDestinationZone(Stop destinationStop) {
        destinationZone = SharedObjects.getInstance()
                .getAllZonesMap().get(destinationStop.getZone().getId());
    }

    /** Start trip schedules retrieval task. */
    public void startGetSchedulesTask() {
        // The dialog is shown here and later either dismissed or changed to an error or no-results
        // message by the task's outcome.
        showProcessingDialog(getResources().getString(R.string.main_search_waiting));

        // A new task instance is needed for every call, because an AsyncTask can be executed only
        // once.
        new CheckInternetAndGetSchedules().execute();
    }

    /**
     * Task that checks the network state and allows to get the trip schedules
     * if there is connection, or shows an error message.
     * */
    private class CheckInternetAndGetSchedules extends
            AsyncTask<Void, Void, Boolean> {

        /** Handles schedule retrieval responses. */
        Handler scheduleHandler = new Handler() {
            // Decides the outcome from the message bundle. Trips found in SharedObjects open the
            // results screen. A successful response with no trips shows "no results". A failed or
            // missing response shows the generic error. Messages whose type is not "response" are
            // ignored.
            @Override
            public void handleMessage(final Message msg) {
                // The bundle must carry a non-null "type" string, since equals is called on it
                // directly.
                final String type = (String) msg.getData().get("type");

                if (type.equals("response")) {
                    final ThreadResponse threadResponse = (ThreadResponse) msg
                            .getData().get("response");
                    if (threadResponse != null) {
                        if (threadResponse.isSuccess()) {
                            if (SharedObjects.getInstance().getTrips().size() > 0) {
                                {
                                    final Intent i = new Intent(
                                            LineActivity.this,
                                            SearchResultsActivity.class);

                                    // create search parameters object to
                                    // be used in next activity
                                    final SearchParameters searchParameters = new SearchParameters();
                                    // Builds the same parameters as the Rx path: departure date,
                                    // both zones, no specific stops, this line, and direct trips
                                    // only.
                                    searchParameters.setDateDeparture(originDate);
                                    searchParameters
                                            .setOriginOperatorZone(originZone);
                                    searchParameters
                                            .setDestinationOperatorZone(destinationZone);
                                    searchParameters.setOriginStop(null);
                                    searchParameters.setDestinationStop(null);
                                    searchParameters.setLine(line);
                                    searchParameters
                                            .setOnlyDirect(true);
                                    i.putExtra("params",
                                            searchParameters);

                                    // The company code is passed separately as "line_code" as well
                                    // as inside the parameters.
                                    i.putExtra(
                                            "line_code", line != null ? line
                                                    .getCompanyId() : null);

                                    // The dialog is dismissed only after the next screen has been
                                    // started.
                                    startActivity(i);
                                    dismissProcessingDialog();
                                }
                            } else {
                                changeProcessingDialog(
                                        R.drawable.cross,
                                        getResources().getString(
                                                R.string.main_search_no_results),
                                        1);
                            }
                        } else {
                            changeProcessingDialog(
                                    R.drawable.cross,
                                    getResources().getString(
                                            R.string.main_search_error),
                                    1);
                        }
                    } else {
                        changeProcessingDialog(
                                R.drawable.cross,
                                getResources().getString(
                                        R.string.main_search_error),
                                1);
                    }
                }
            }
        };

        /**
         * Checks whether the Internet is available.
         * 
         * @return true if there is a connection to the Internet, false otherwise.
         */
        @Override
        protected Boolean doInBackground(final Void... arg0) {
            // Runs on a worker thread, so the connectivity check does not block the UI thread.
            return Utils.isInternetAvailable();
        }

        /**
         * Sets the UI with the obtained information or displays an error
         * message.
         */
        @Override
        protected void onPostExecute(final Boolean haveConnection) {
            // Runs on the main thread with the background result. Without a connection, the
            // processing dialog turns into a no-internet message and no request is made.
            if (!haveConnection) {
                changeProcessingDialog(
                        R.drawable.cross,
                        getResources().getString(R.string.main_search_no_internet),
                        1);
            } else {
                BusServices busServices = new BusServices(LineActivity.this);

                // subscribeOn(io) runs the request on an I/O thread and observeOn(mainThread)
                // delivers the results to the main thread, where the dialog and startActivity
                // calls run. The Disposable is kept so onDestroy can cancel the request.
                tripsSearch = busServices
                        .getTrips(originZone.getId(), destinationZone.getId(),
                                false, line != null ? line.getCompanyId()
                                        : null, originDate)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(
                                (tripList) -> {
                                    Utils.print("tripList SUCCESS");
                                    // Only a non-empty trip list opens SearchResultsActivity; an
                                    // empty one turns the dialog into the no-results message.
                                    if (tripList.size() > 0) {
                                        {
                                            final Intent i = new Intent(
                                                    LineActivity.this,
                                                    SearchResultsActivity.class);

                                            // create search parameters object
                                            // to be used in next activity
                                            final SearchParameters searchParameters = new SearchParameters();
                                            searchParameters
                                                    .setDateDeparture(originDate);
                                            searchParameters
                                                    .setOriginOperatorZone(originZone);
                                            searchParameters
                                                    .setDestinationOperatorZone(destinationZone);
                                            // Leaving both stops null limits the search to the
                                            // zone pair and the line.
                                            searchParameters.setOriginStop(null);
                                            searchParameters
                                                    .setDestinationStop(null);
                                            searchParameters.setLine(line);
                                            searchParameters.setOnlyDirect(true);

                                            i.putExtra(
                                                    "params",
                                                    searchParameters);

                                            i.putExtra(
                                                    "line_code", line != null ? line
                                                            .getCompanyId()
                                                            : null);

                                            startActivity(i);
                                            dismissProcessingDialog();
                                        }
                                    } else {
                                        changeProcessingDialog(
                                                R.drawable.cross,
                                                getResources()
                                                        .getString(
                                                                R.string.main_search_no_results),
                                                1);
                                    }
                                }, (throwable) -> {
                                    // Any failure from the request, whether network, parsing or
                                    // other, ends in the same generic search-error message.
                                    Utils.print("tripList ERROR");
                                    changeProcessingDialog(
                                            R.drawable.cross,
                                            getResources()
                                                    .getString(
                                                            R.string.main_search_error),
                                            1);
                                });
            }
        }
    }
}
