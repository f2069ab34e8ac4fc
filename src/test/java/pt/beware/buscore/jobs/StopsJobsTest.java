/*
 * Robolectric tests that drive the next-departures screen, the network tab of the home screen and
 * the stop list against the local Server, using operator data downloaded before each test. at()
 * pins the server's clock so that departure times and bus positions repeat from run to run, and
 * the clock goes back to the system one after every test. refresh() advances the main looper past
 * one 20 s refresh period and keeps idling until a condition holds. next() looks stops up by id in
 * SharedObjects, so the data has to be loaded before it is called. rows() flattens the departure
 * list into one string for assertions. store() swaps in another network to check how the screens
 * react when the phone's data changes.
 */
package pt.beware.buscore.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pt.beware.buscore.jobs.LinesJobsTest.allInView;
import static pt.beware.buscore.jobs.LinesJobsTest.map;
import static pt.beware.buscore.jobs.LinesJobsTest.texts;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;

import java.time.Clock;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import pt.beware.buscore.BusCore;
import pt.beware.buscore.HomeTabsActivity;
import pt.beware.buscore.JobTestCase;
import pt.beware.buscore.LineActivity;
import pt.beware.buscore.NextStopsActivity;
import pt.beware.buscore.R;
import pt.beware.buscore.StopList;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.fragments.NetworkFragment;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.services.BusServices;
import server.Server;

/** Next departures with the buses on the map, the network tab and the stop list. */
public class StopsJobsTest extends JobTestCase {

    @Before
    public void download() {
        // This runs before every test, so SharedObjects already holds the stops that next() and
        // the tests look up by id.
        downloadOperatorData();
    }

    @After
    public void realClock() {
        // Server.clock is static, so a fixed instant left by at() would leak into the next test
        // without this reset.
        Server.clock = Clock.systemDefaultZone();
    }

    /** The server's clock, on a Monday. */
    private static void at(int hour, int minute) {
        // The instant is built and read in the system zone, so the hour the server sees is exactly
        // the hour passed in.
        Server.clock = Clock.fixed(LocalDateTime.of(2025, 6, 2, hour, minute).atZone(ZoneId.systemDefault()).toInstant(), ZoneId.systemDefault());
    }

    /** 20 s pass, then time runs on until the condition holds. */
    private static void refresh(BooleanSupplier until) {
        // Twenty seconds of looper time fires the refresh that is posted every 20 s, and settle()
        // lets the work it started finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        settle();
        // The refreshed data may take several looper turns to arrive, so time moves on in 100 ms
        // steps until the caller's condition holds.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return until.getAsBoolean();
        });
    }

    private static void store(int network) {
        // blockingAwait makes the download finish before loadAllObjects rereads the stored data,
        // so later lookups see the new network.
        new BusServices(BusCore.getInstance()).getNetwork(network).blockingAwait();
        SharedObjects.getInstance().loadAllObjects();
    }

    private static Intent next(int... stops) {
        // The ids keep their given order in the list, and the fallback test depends on the screen
        // trying the stops in that order.
        ArrayList<Stop> list = new ArrayList<>();
        for (int id : stops)
            list.add(SharedObjects.getInstance().getAllStopsMap().get(id));
        return new Intent(BusCore.getInstance(), NextStopsActivity.class).putParcelableArrayListExtra(NextStopsActivity.ORIGIN_STOP_LIST, list);
    }

    private static String rows(NextStopsActivity a) {
        ListView list = a.findViewById(R.id.list);
        // The "hidden " prefix tells a hidden list apart from a shown one with the same rows. Each
        // row ends in "| ", so one row gives "2 - Malveira 08:09 08:54 10:24 | ".
        String res = list.getVisibility() == View.VISIBLE ? "" : "hidden ";
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            res += texts(list.getAdapter().getView(i, null, list)) + "| ";
        return res;
    }

    private static int rowColor(ListView list, int i) {
        // getView with a null convertView builds a fresh row, so the colour reflects the adapter's
        // current selection. The cast expects the line badge to have a plain colour background.
        return ((ColorDrawable) list.getAdapter().getView(i, null, list).findViewById(R.id.layout_line_id).getBackground()).getColor();
    }

    @Test
    public void nextDeparturesShowBusesAndRefreshWhileShown() {
        at(7, 40);
        Intent intent = new Intent(BusCore.getInstance(), NextStopsActivity.class)
                .putExtra(NextStopsActivity.ORIGIN_STOP, SharedObjects.getInstance().getAllStopsMap().get(101));
        ActivityController<NextStopsActivity> screen = Robolectric.buildActivity(NextStopsActivity.class, intent).setup();
        NextStopsActivity a = screen.get();
        ListView list = a.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals("Mafra (Terminal) ", texts(a.findViewById(R.id.toolbar_title)));
        // The rows are ordered by their first time (07:44, 07:45, 08:02, 08:09), and each shows at
        // most three times.
        assertEquals("8 - Mafra 07:44* 09:43 11:43 | 2 - Ericeira 07:45* 08:28 09:43 | 8 - Caldas da Rainha 08:02 09:32 11:32 | "
                + "2 - Malveira 08:09 08:54 10:24 | ", rows(a));
        assertEquals(a.getResources().getColor(R.color.list_eta_text_color),
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.stop_hour1)).getCurrentTextColor());

        // the stop and two buses; a tap on a bus or a line highlights the bus's times
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MapView map = map(a.findViewById(R.id.fragment_container));
        assertEquals(3, map.getChildCount());
        // the camera fits the stop and the buses
        assertTrue(allInView(map));
        // Child 0 is the stop, so child 1 is a bus, and tapping it selects row 0 (8 - Mafra
        // 07:44*).
        View bus = map.getChildAt(1);
        bus.performClick();
        int chosen = a.getResources().getColor(R.color.item_eta_selected);
        assertEquals(chosen, rowColor(list, 0));
        // Tapping row 1's line badge moves the highlight rather than adding one, so row 0 loses
        // the selected colour.
        list.getAdapter().getView(1, null, list).findViewById(R.id.layout_line_id).performClick();
        assertNotEquals(chosen, rowColor(list, 0));
        assertEquals(chosen, rowColor(list, 1));

        // every 20 s: the bus moves, then leaves once past the stop
        int left = bus.getLeft();
        // At 07:42 the bus must be drawn somewhere new. At 07:50, past 07:44 and 07:45, its marker
        // is removed and the first two rows drop out, leaving Caldas da Rainha first and Malveira
        // starred.
        at(7, 42);
        refresh(() -> bus.getLeft() != left);
        at(7, 50);
        refresh(() -> bus.getParent() == null);
        String shown = rows(a);
        assertTrue(shown.startsWith("8 - Caldas da Rainha 08:02 09:32 11:32 | 2 - Malveira 08:09*"));

        // left: no refresh; back, turned: shown
        screen.pause();
        // The clock is now past 08:02 and 08:09, so unchanged rows prove that nothing was fetched
        // while the screen was paused.
        at(8, 30);
        refresh(() -> true);
        assertEquals(shown, rows(a));
        // recreate() rebuilds the activity as a rotation would, and the new instance from
        // screen.get() must load fresh times, with 08:09 gone.
        screen.resume().recreate();
        waitFor(() -> rows(screen.get()).startsWith("2 - Malveira 08:54"));
    }

    @Test
    public void nextDeparturesFilterFallBackAndKeepWhatIsShown() throws Exception {
        at(7, 40);
        NextStopsActivity a = launch(NextStopsActivity.class, next(101)
                .putExtra(NextStopsActivity.LINE_CODE, "2").putExtra(NextStopsActivity.LINE_IS_GOING, false));
        waitFor(() -> !rows(a).isEmpty());
        assertEquals("2 - Malveira 08:09 08:54 10:24 | ", rows(a));
        // With the server down the refresh fails, and the rows already shown must stay.
        Server.stop();
        refresh(() -> true);
        assertEquals("2 - Malveira 08:09 08:54 10:24 | ", rows(a));
        // The server is restarted so that the later launches in this test can load.
        Server.start();

        // none from Malveira (Centro) nor Mafra (Hospital) to Santo Isidoro: Mafra (Terminal) is tried
        NextStopsActivity b = launch(NextStopsActivity.class, next(302, 104, 101).putExtra(NextStopsActivity.DESTINATION_OPERATOR_ZONE_ID, 7));
        waitFor(() -> !rows(b).isEmpty());
        assertEquals("8 - Caldas da Rainha 08:02 09:32 11:32 | ", rows(b));
        assertEquals("Mafra (Terminal) ", texts(b.findViewById(R.id.toolbar_title)));
        // the first stop, tapped on the map: the stops after it are tried again
        map(b.findViewById(R.id.fragment_container)).getChildAt(0).performClick();
        assertEquals("Malveira (Centro) ", texts(b.findViewById(R.id.toolbar_title)));
        waitFor(() -> texts(b.findViewById(R.id.toolbar_title)).equals("Mafra (Terminal) "));
        // The no-trips message stays gone because a later stop in the list did have trips.
        assertEquals(View.GONE, b.findViewById(R.id.no_next_trips).getVisibility());

        // a line the phone's older network lacks: the destination's zone
        store(11);
        NextStopsActivity d = launch(NextStopsActivity.class, next(101));
        waitFor(() -> !rows(d).isEmpty());
        // The first row shows no "8 - " code, since the stored network has no such line.
        assertTrue(rows(d).startsWith("Mafra 07:44* 09:43 11:43 | 2 - Ericeira"));
    }

    @Test
    public void networkTabFiltersStopsAndOpensThemAndLines() {
        HomeTabsActivity home = launch(HomeTabsActivity.class);
        ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTabByTag("network");
        // One second of idling lets the map fragment lay out its markers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MapView map = map(home.findViewById(R.id.map_container));
        ListView stops = home.findViewById(R.id.stop_list);
        // There are 17 stop markers, the same count the stop list shows in the last test.
        assertEquals(17, map.getChildCount());

        MenuItem item = ((Toolbar) home.findViewById(R.id.home_toolbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        EditText search = item.getActionView().findViewById(R.id.search_et);
        // The search is lowercase, but it matches three stops, so matching ignores case, and the
        // stop list is made visible.
        search.setText("ericeira");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        assertEquals(View.VISIBLE, stops.getVisibility());
        assertEquals(3, map.getChildCount());
        search.setText("zzz");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A term that matches no stop shows the empty-results dialog rather than an empty map.
        assertEquals(home.getString(R.string.dialog_empty_results_message), latestAlertMessage());
        // A touch released at the field's right edge restores all 17 markers.
        search.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, search.getWidth(), 1, 0));
        settle();
        assertEquals(17, map.getChildCount());
        map.getChildAt(0).performClick();
        // The first tap adds an 18th child at index 17, and tapping that child opens the stop's
        // next departures.
        map.getChildAt(17).performClick();
        assertEquals(NextStopsActivity.class.getName(), nextStarted(home).getComponent().getClassName());

        home.findViewById(R.id.network_lines_tab).performClick();
        settle();
        ListView lines = home.findViewById(R.id.lines_container).findViewById(R.id.list);
        assertEquals(3, lines.getAdapter().getCount());
        shadowOf(lines).performItemClick(0);
        Intent line = nextStarted(home);
        assertEquals(1, line.getIntExtra(LineActivity.LINE, 0));
        assertFalse(line.getBooleanExtra(LineActivity.IS_FROM_SEARCH, true));

        // another network (a CIC switch or an update)
        store(12);
        // refreshStops reloads the fragment from the new network, which has one line and 7 stops.
        NetworkFragment.instance.get().refreshStops();
        assertEquals(1, lines.getAdapter().getCount());
        home.findViewById(R.id.network_stops_tab).performClick();
        settle();
        assertEquals(7, map.getChildCount());
    }

    @Test
    public void stopListFiltersWhileTyping() {
        StopList a = launch(StopList.class);
        ListView list = a.findViewById(R.id.list);
        assertEquals(17, list.getAdapter().getCount());
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(1, 0);
        ((EditText) a.findViewById(R.id.search_et)).setText("ERICEIRA (");
        // The text is uppercase and ends in " (", yet it keeps three entries. Filtering finishes
        // asynchronously, so the test waits for the count.
        waitFor(() -> list.getAdapter().getCount() == 3);
        list.getAdapter().getView(1, null, list).performClick();
        assertEquals("Ericeira (Largo)", ((Stop) nextStarted(a).getParcelableExtra(NextStopsActivity.ORIGIN_STOP)).getName());
    }
}
