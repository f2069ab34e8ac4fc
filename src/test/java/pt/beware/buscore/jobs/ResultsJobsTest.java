/*
 * Tests the search results screen and what it opens, with each search run through BusServices
 * before the screen is launched from an intent that carries the parameters and the line. The
 * helpers build parameters whose return date is one day after the departure. They read rows built
 * anew from the adapter, and they change single profile fields by a JSON round trip. Switching
 * origin and destination shows the return trips, and tests stop the server to show that both lists
 * are kept. The favourite star is read from the resource its icon was created from. The default
 * time zone is saved and put back after each test.
 */
package pt.beware.buscore.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import pt.beware.buscore.BusCore;
import pt.beware.buscore.JobTestCase;
import pt.beware.buscore.PricesActivity;
import pt.beware.buscore.PricesMultipleODActivity;
import pt.beware.buscore.R;
import pt.beware.buscore.SearchResultsActivity;
import pt.beware.buscore.TrackingActivity;
import pt.beware.buscore.data.Data;
import pt.beware.buscore.data.SPManger;
import pt.beware.buscore.domain.CIC;
import pt.beware.buscore.domain.SearchParameters;
import pt.beware.buscore.domain.Trip;
import pt.beware.buscore.misc.Config;
import pt.beware.buscore.misc.ImagesManager;
import pt.beware.buscore.misc.Profile;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.services.BusServices;
import server.Server;

/** Search results, route, prices, return trips and favourites, from Mafra (zone 1) to Santo Isidoro (7) unless said. */
@org.robolectric.annotation.Config(qualifiers = "pt")
public class ResultsJobsTest extends JobTestCase {

    private final BusServices services = new BusServices(BusCore.getInstance());
    /**
     * Captured when the test instance is built, so restoreZone can undo the zone change in
     * dateLineMarksDaysFromTomorrow.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void download() {
        downloadOperatorData();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** A day from Monday to Thursday at least two days ahead, at 06:00 (the return date is the day after). */
    static Calendar weekday() {
        // Example: on a Wednesday, two days ahead is Friday, which the loop moves on to the
        // following Monday.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, 2);
        while (c.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY || c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
                || c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
            c.add(Calendar.DAY_OF_YEAR, 1);
        // Only the hour is set; the minutes and seconds keep the current time's values.
        c.set(Calendar.HOUR_OF_DAY, 6);
        return c;
    }

    /** The start of the date line: weekday and day. */
    static String day(Calendar c) {
        // DAY_OF_WEEK counts from 1 for Sunday, so it is lowered by one to index the weekday
        // names.
        return BusCore.getInstance().getResources().getStringArray(R.array.calendar_weekdays)[c.get(Calendar.DAY_OF_WEEK) - 1]
                + ", " + c.get(Calendar.DAY_OF_MONTH) + " ";
    }

    static SearchParameters params(int origin, int destination, Calendar date, boolean onlyDirect) {
        SearchParameters p = new SearchParameters();
        // Zones are looked up by id in the shared map; an unknown id leaves the zone null.
        p.setOriginOperatorZone(SharedObjects.getInstance().getAllZonesMap().get(origin));
        p.setDestinationOperatorZone(SharedObjects.getInstance().getAllZonesMap().get(destination));
        p.setDateDeparture(date);
        // Cloned so that adding a day for the return leaves the departure unchanged.
        Calendar back = (Calendar) date.clone();
        back.add(Calendar.DAY_OF_YEAR, 1);
        p.setDateReturn(back);
        p.setOnlyDirect(onlyDirect);
        return p;
    }

    /** Searches as SearchFragment does and gives the results screen's intent. */
    Intent search(SearchParameters p, String line) {
        // The third argument is the inverse of onlyDirect, and -1 stands for no origin stop;
        // blockingGet waits until the search has finished before the intent is built.
        services.getTrips(p.getOriginOperatorZone().getId(), p.getDestinationOperatorZone().getId(), !p.isOnlyDirect(), line,
                p.getDateDeparture(), p.getOriginStop() == null ? -1 : p.getOriginStop().getId(), -1).blockingGet();
        // The screen gets the parameters under "params" and the line under "line_code", which may
        // be null.
        return new Intent(BusCore.getInstance(), SearchResultsActivity.class).putExtra("params", p).putExtra("line_code", line);
    }

    SearchResultsActivity open(int origin, int destination, Calendar date, String line) {
        return launch(SearchResultsActivity.class, search(params(origin, destination, date, false), line));
    }

    static View row(SearchResultsActivity a, int i) {
        ListView list = a.findViewById(R.id.list);
        // Builds the row anew from the adapter, independent of which rows the ListView has laid
        // out.
        return list.getAdapter().getView(i, null, list);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(SearchResultsActivity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static void profile(String key, Object value) {
        // The round trip sets any field by its JSON name without a setter; Gson ignores a key that
        // matches no field, so a misspelt key changes nothing.
        Gson gson = new Gson();
        JsonObject json = gson.toJsonTree(Config.getProfile()).getAsJsonObject();
        json.add(key, gson.toJsonTree(value));
        Config.setProfile(gson.fromJson(json, Profile.class));
    }

    static MenuItem star(SearchResultsActivity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().getItem(0);
    }

    static boolean starOn(SearchResultsActivity a) {
        // On means the icon was created from selector_favorites_on.
        return shadowOf(star(a).getIcon()).getCreatedFromResId() == R.drawable.selector_favorites_on;
    }

    /**
     * Fires the star's menu action directly, as a tap on it would.
     */
    static void tapStar(SearchResultsActivity a) {
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(star(a).getItemId(), 0);
    }

    @Test
    public void resultsListTripsOfTheSearch() {
        boolean[] saved = {false};
        // The operator images are saved first so the row can show a logo.
        ImagesManager.saveImages(Data.getInstance().getAllOperators(), new ImagesManager.SaveImageCallback() {
            public void onSuccess() { saved[0] = true; }
            public void onError() { }
        });
        waitFor(() -> saved[0]);
        Calendar date = weekday();
        SearchResultsActivity a = open(1, 7, date, null);
        assertTrue(text(a, R.id.date).startsWith(day(date)));
        assertEquals("Mafra", text(a, R.id.trip_orig));
        assertEquals("Santo Isidoro", text(a, R.id.trip_dest));
        assertEquals(View.GONE, a.findViewById(R.id.line_number).getVisibility());

        View change = row(a, 0), direct = row(a, 1);
        // Row 0 is a trip with a change: it leaves at 06:50 and arrives at 07:17, 27 minutes
        // later, and it shows both lines and the change note.
        assertEquals("06:50 07:17 27m", text(change, R.id.departure) + " " + text(change, R.id.arrival) + " " + text(change, R.id.duration));
        assertEquals(View.VISIBLE, change.findViewById(R.id.link).getVisibility());
        assertEquals("2 Mafrense\n8 Barraqueiro Oeste", text(change, R.id.lines_content));
        assertEquals("Mudança em Mafra (Terminal) às 07:02.", text(change, R.id.obs_content));
        assertNotNull(((ImageView) change.findViewById(R.id.operator_name_logo)).getDrawable());
        assertEquals("8 Barraqueiro Oeste", text(direct, R.id.lines_content));
        assertEquals(View.GONE, direct.findViewById(R.id.link).getVisibility());
        assertEquals(View.GONE, direct.findViewById(R.id.obs_content).getVisibility());
        ListView rows = a.findViewById(R.id.list);
        // Reusing the direct row as convertView for row 0 must show the note again, so a recycled
        // row resets what an earlier one hid.
        assertEquals(View.VISIBLE, rows.getAdapter().getView(0, direct, rows).findViewById(R.id.obs_content).getVisibility());
        // A trip longer than an hour shows hours and minutes, for example 1h09m.
        assertEquals("1h09m", text(row(a, 6), R.id.duration));

        ListView list = a.findViewById(R.id.list);
        // A laid-out row starts collapsed, and its toggle shows the expandable part.
        View first = list.getChildAt(0);
        assertEquals(View.GONE, first.findViewById(R.id.expandable).getVisibility());
        first.findViewById(R.id.expandable_toggle_button).performClick();
        assertEquals(View.VISIBLE, first.findViewById(R.id.expandable).getVisibility());
    }

    @Test
    public void dateLineMarksDaysFromTomorrow() {
        // It is 15:00 here: Calendar.HOUR in place of HOUR_OF_DAY would start tomorrow at noon.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 15 - LocalTime.now(ZoneOffset.UTC).getHour())));
        // The offset is 15 minus the UTC hour, so local time is now 15:00; at 09 UTC, for example,
        // the zone is GMT+6.
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_YEAR, 1);
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 30);
        TextView line = open(1, 7, date, null).findViewById(R.id.date);
        // Tomorrow at 00:30 is shown bold, while today is not.
        assertEquals(Typeface.BOLD, line.getTypeface().getStyle());
        line = open(1, 7, Calendar.getInstance(), null).findViewById(R.id.date);
        assertTrue(line.getTypeface() == null || line.getTypeface().getStyle() != Typeface.BOLD);
    }

    @Test
    public void operator48RowOpensRoute() {
        Intent results = search(params(1, 7, weekday(), false), null);
        // Set after the search but before the screen opens; with operatorID 48 a row tap itself
        // opens the route for that trip.
        profile("operatorID", 48);
        SearchResultsActivity a = launch(SearchResultsActivity.class, results);
        ListView list = a.findViewById(R.id.list);
        list.getChildAt(1).performClick();
        assertEquals(TrackingActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        // Row 1's trip starts at 07:00.
        assertEquals("07:00", SharedObjects.getInstance().getTrip().getStartTime());
    }

    @Test
    public void routeShowsStopsWithHoursAndMap() {
        SearchResultsActivity a = open(1, 7, weekday(), null);
        row(a, 0).findViewById(R.id.route).performClick();
        Intent route = nextStarted(a);
        assertEquals(TrackingActivity.class.getName(), route.getComponent().getClassName());
        TrackingActivity t = launch(TrackingActivity.class, route);
        settle();
        TableLayout table = t.findViewById(R.id.table);
        // Four stops, from the origin stop at 06:50 to the destination at 07:17.
        assertEquals(4, table.getChildCount());
        assertEquals("Mafra (Hospital) 06:50", text(table.getChildAt(0), R.id.stop_title) + " " + text(table.getChildAt(0), R.id.stop_hour));
        assertEquals("Santo Isidoro 07:17", text(table.getChildAt(3), R.id.stop_title) + " " + text(table.getChildAt(3), R.id.stop_hour));
        ((TabHost) t.findViewById(android.R.id.tabhost)).setCurrentTabByTag("map");
        settle();
        // The map tab shows one marker per stop.
        assertEquals(4, LinesJobsTest.map(t.findViewById(R.id.realtabcontent)).getChildCount());
        t.findViewById(R.id.toolbar_back).performClick();
        assertTrue(t.isFinishing());
    }

    @Test
    public void pricesOfOneAndTwoLegs() {
        SearchResultsActivity a = open(1, 7, weekday(), null);
        // The trip with a change is priced per line; the direct one gets a single trip price.
        assertEquals("[Linha 1, 1.20 €] [Linha 2, 1.70 €]", prices(a, 0, PricesActivity.class));
        assertEquals("[Preço da viagem, 1.70 €]", prices(a, 1, PricesActivity.class));

        // With the server down, the price button shows the error alert instead of opening a
        // screen.
        Server.stop();
        row(a, 1).findViewById(R.id.price_bt).performClick();
        waitFor(() -> a.getString(R.string.prices_toast_error).equals(latestAlertMessage()));
    }

    @Test
    public void pricesRules() throws Exception {
        // With hasPricesWithOverflow off, a trip with a change is not priced: an alert explains
        // why and no screen starts.
        profile("hasPricesWithOverflow", false);
        SearchResultsActivity a = open(1, 7, weekday(), null);
        row(a, 0).findViewById(R.id.price_bt).performClick();
        assertEquals(a.getString(R.string.prices_has_multipleline), latestAlertMessage());
        assertNull(nextStarted(a));

        // With both flags on, the same row lists per-line prices, and a search from zone 1 to 2
        // opens the multiple origin-destination screen.
        profile("isMateus", true);
        profile("hasPricesWithOverflow", true);
        assertEquals("[Linha 1, 1.20 €] [Linha 2, 1.70 €]", prices(a, 0, PricesActivity.class));
        a = open(1, 2, weekday(), null);
        assertTrue(prices(a, 0, PricesMultipleODActivity.class).startsWith("[Mafra (Hospital) – Ericeira (Largo), 1.80 €] "));
    }

    /** Taps the row's price button and gives the rows of the prices screen it opens. */
    String prices(SearchResultsActivity a, int row, Class<? extends PricesActivity> screen) {
        row(a, row).findViewById(R.id.price_bt).performClick();
        Intent[] next = new Intent[1];
        // The intent is caught through a one-element array, because a lambda cannot assign to a
        // local variable.
        waitFor(() -> (next[0] = nextStarted(a)) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        ListView list = launch(screen, next[0]).findViewById(R.id.list);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            // Rows are joined as "[label, value]" with a space between them, for example "[Linha
            // 1, 1.20 €] [Linha 2, 1.70 €]".
            s.append(i > 0 ? " [" : "[").append(text(v, R.id.price_label)).append(", ").append(text(v, R.id.price_value)).append("]");
        }
        return s.toString();
    }

    @Test
    public void switchODShowsReturnTrips() {
        Calendar date = weekday();
        SearchResultsActivity a = open(1, 7, date, null);
        ListView list = a.findViewById(R.id.list);
        // Switching swaps the ends, moves the date to the return day, shows the return look on the
        // button, and lists the return trips, the first leaving at 07:19.
        a.findViewById(R.id.button_switchOD).performClick();
        waitFor(() -> text(a, R.id.trip_orig).equals("Santo Isidoro"));
        assertEquals("Mafra", text(a, R.id.trip_dest));
        date.add(Calendar.DAY_OF_YEAR, 1);
        assertTrue(text(a, R.id.date).startsWith(day(date)));
        assertEquals(R.drawable.selector_switch_od_return, shadowOf(a.findViewById(R.id.button_switchOD).getBackground()).getCreatedFromResId());
        assertEquals("07:19", text(row(a, 0), R.id.departure));

        // With the server down, switching back shows the outbound trips again and switching once
        // more the return ones, so both lists are kept rather than fetched anew.
        Server.stop();
        a.findViewById(R.id.button_switchOD).performClick();
        assertEquals("Mafra", text(a, R.id.trip_orig));
        assertEquals("06:50", text(row(a, 0), R.id.departure));
        a.findViewById(R.id.button_switchOD).performClick();
        assertEquals("Santo Isidoro", text(a, R.id.trip_orig));
    }

    @Test
    public void switchODWithoutReturnKeepsList() throws Exception {
        // From zone 2 to 7 with direct trips only, there are no return trips.
        SearchResultsActivity a = launch(SearchResultsActivity.class, search(params(2, 7, weekday(), true), null));
        int count = ((ListView) a.findViewById(R.id.list)).getAdapter().getCount();
        a.findViewById(R.id.button_switchOD).performClick();
        // The switch shows the no-results alert, keeps the origin and leaves the list as it was.
        waitFor(() -> latestAlert() != null && a.getString(R.string.main_search_no_results).equals(String.valueOf(shadowOf(latestAlert()).getTitle())));
        assertEquals("Ericeira", text(a, R.id.trip_orig));
        assertEquals(count, ((ListView) a.findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void returnSearchKeepsStopAfterRecreation() {
        SearchParameters p = params(1, 7, weekday(), false);
        p.setOriginStop(SharedObjects.getInstance().getAllStopsMap().get(104));
        ActivityController<SearchResultsActivity> c = Robolectric.buildActivity(SearchResultsActivity.class, search(p, null)).setup();
        // The screen is recreated before switching, so origin stop 104 must survive recreation;
        // every return trip then ends at stop 104.
        c.recreate();
        SearchResultsActivity a = c.get();
        a.findViewById(R.id.button_switchOD).performClick();
        waitFor(() -> text(a, R.id.trip_orig).equals("Santo Isidoro"));
        for (Trip trip : SharedObjects.getInstance().getTrips())
            assertEquals(104, trip.getStopHours().get(trip.getStopHours().size() - 1).getStopId());
    }

    @Test
    public void favouriteFollowsTheShownPair() {
        SearchResultsActivity a = open(1, 7, weekday(), "8");
        assertEquals("8", text(a, R.id.line_number));
        assertFalse(starOn(a));
        tapStar(a);
        assertTrue(starOn(a));
        assertEquals(a.getString(R.string.favorite_added), String.valueOf(shadowOf(latestAlert()).getTitle()));
        assertTrue(Data.getInstance().isFavorite(1, 7, "8"));
        // A new screen for the same pair reads the stored favourite.
        assertTrue(starOn(open(1, 7, weekday(), "8")));

        // After switching, the star follows the reversed pair 7 to 1, a separate favourite;
        // switching back shows the 1 to 7 star on, and tapping it removes only that one.
        a.findViewById(R.id.button_switchOD).performClick();
        waitFor(() -> text(a, R.id.trip_orig).equals("Santo Isidoro"));
        assertFalse(starOn(a));
        tapStar(a);
        assertTrue(Data.getInstance().isFavorite(7, 1, "8"));
        a.findViewById(R.id.button_switchOD).performClick();
        assertTrue(starOn(a));
        tapStar(a);
        assertFalse(starOn(a));
        assertEquals(a.getString(R.string.favorite_removed), String.valueOf(shadowOf(latestAlert()).getTitle()));
        assertFalse(Data.getInstance().isFavorite(1, 7, "8"));
    }

    @Test
    public void transdevFavouriteIsKeptByCIC() {
        // With this flag on, the current CIC is saved and its network loaded before searching, and
        // a favourite set on one screen must show on a new one.
        profile("isTransdev", true);
        CIC cic = services.getCICs(1).blockingGet().get(0);
        SPManger.saveCurrentCIC(cic);
        services.getNetwork(cic.getId()).blockingAwait();
        SharedObjects.getInstance().loadAllObjects();
        tapStar(open(1, 2, weekday(), "2"));
        assertTrue(starOn(open(1, 2, weekday(), "2")));
    }
}
