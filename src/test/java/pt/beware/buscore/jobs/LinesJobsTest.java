/*
 * Tests the line screen built from intent extras: the spine of stop rows, its going and return
 * tabs, and the map whose markers stand for stops. A tapped stop, on the spine or through a
 * marker's info view, opens the next stops screen with that stop, the line code and the direction.
 * The last stop only shows a toast. A one-way line reached from a search runs a trip search
 * instead. The static helpers map and texts are shared with the results tests.
 */
package pt.beware.buscore.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;

import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import pt.beware.buscore.BusCore;
import pt.beware.buscore.JobTestCase;
import pt.beware.buscore.LineActivity;
import pt.beware.buscore.NextStopsActivity;
import pt.beware.buscore.R;
import pt.beware.buscore.data.Data;
import pt.beware.buscore.domain.SearchParameters;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.domain.Trip;
import pt.beware.buscore.misc.SharedObjects;

/** The line screen: its spine, its map, the star, and what a tapped stop opens. */
public class LinesJobsTest extends JobTestCase {

    @Before
    public void download() {
        downloadOperatorData();
    }

    /**
     * Fixes the departure to a Monday at 07:00, so the shown trips do not depend on today's date.
     */
    private static ActivityController<LineActivity> line(int id, boolean fromSearch, boolean oneWay) {
        Intent intent = new Intent(BusCore.getInstance(), LineActivity.class).putExtra(LineActivity.LINE, id)
                .putExtra(LineActivity.IS_FROM_SEARCH, fromSearch).putExtra(LineActivity.IS_SINGLE_TRIP, oneWay);
        Calendar monday = new GregorianCalendar(2025, Calendar.JUNE, 2, 7, 0);
        return Robolectric.buildActivity(LineActivity.class, intent.putExtra(LineActivity.DEPARTURE_DATE, monday)).setup();
    }

    /** The map in a screen's container. */
    static MapView map(View container) {
        // Takes the map to be the container's first child.
        return (MapView) ((ViewGroup) container).getChildAt(0);
    }

    /** Whether each marker on the map lies within the map's view. */
    static boolean allInView(MapView map) {
        // The markers are the map's child views; each must lie wholly inside the map's own bounds.
        Rect view = new Rect(0, 0, map.getWidth(), map.getHeight());
        for (int i = 0; i < map.getChildCount(); i++) {
            View marker = map.getChildAt(i);
            if (!view.contains(marker.getLeft(), marker.getTop(), marker.getRight(), marker.getBottom()))
                return false;
        }
        return true;
    }

    /** The texts a view shows, each followed by a space. */
    static String texts(View view) {
        // A hidden view adds nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE)
            return "";
        // For example, a group whose TextViews show "a" and "b" gives "a b ".
        String res = view instanceof TextView ? ((TextView) view).getText() + " " : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            res += texts(((ViewGroup) view).getChildAt(i));
        return res;
    }

    private static Object stick(TableLayout spine, int row) {
        // Returns the drawable instance itself, so tests can compare rows with assertSame.
        return spine.getChildAt(row).findViewById(R.id.stick).getBackground();
    }

    private static void assertNextStops(Intent intent, String stop, boolean going) {
        assertEquals(stop, ((Stop) intent.getParcelableExtra(NextStopsActivity.ORIGIN_STOP)).getName());
        assertEquals("2", intent.getStringExtra(NextStopsActivity.LINE_CODE));
        // The default is !going, so a missing extra fails instead of passing.
        assertEquals(going, intent.getBooleanExtra(NextStopsActivity.LINE_IS_GOING, !going));
    }

    @Test
    public void lineScreenShowsSpineAndMapBothWays() {
        ActivityController<LineActivity> screen = line(1, false, false);
        LineActivity a = screen.get();
        assertEquals(" 2 ", texts(a.findViewById(R.id.toolbar_title)));

        TableLayout spine = a.findViewById(R.id.table);
        // Ten stops, and each row's text starts with its position.
        assertEquals(10, spine.getChildCount());
        View first = spine.getChildAt(0), last = spine.getChildAt(9);
        assertEquals("1 Malveira (Estação) Malveira ", texts(first));
        assertEquals("10 Ericeira (Terminal) Ericeira ", texts(last));
        // begin, middle and end sticks
        assertSame(stick(spine, 1), stick(spine, 8));
        assertNotSame(stick(spine, 0), stick(spine, 1));
        assertNotSame(stick(spine, 9), stick(spine, 1));
        assertNotSame(stick(spine, 0), stick(spine, 9));

        // Tapping the first stop opens next stops going; the last stop has nothing after it, so it
        // only toasts.
        first.performClick();
        assertNextStops(nextStarted(a), "Malveira (Estação)", true);
        last.performClick();
        assertEquals(a.getString(R.string.line_spine_last_stop), latestToast());

        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        // The star is the toolbar's first menu item; each press toggles the favourite for line
        // code "2".
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        assertTrue(Data.getInstance().isFavorite("2"));
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        assertFalse(Data.getInstance().isFavorite("2"));

        // the return path, on the spine and then on the map
        a.findViewById(R.id.tab_return).performClick();
        // The same table is refilled in reverse, so row 0 now holds the other end.
        assertEquals("1 Ericeira (Terminal) Ericeira ", texts(spine.getChildAt(0)));
        ((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTabByTag("map");
        // Idling the looper for a second lets the map lay out and fit its markers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MapView map = map(a.findViewById(R.id.map_container));
        assertEquals(10, map.getChildCount());
        for (int i = 0; i < 10; i++) // fitted in view
            assertTrue(map.getChildAt(i).getLeft() >= 0 && map.getChildAt(i).getRight() <= map.getWidth());
        // Tapping a marker adds an info view as child 10; tapping that view opens next stops for
        // the marker's stop, going false on the return path.
        map.getChildAt(0).performClick();
        assertEquals("Ericeira Ericeira (Terminal) ", texts(map.getChildAt(10)));
        map.getChildAt(10).performClick();
        assertNextStops(nextStarted(a), "Ericeira (Terminal)", false);
        // The last marker's info view toasts instead and starts nothing.
        map.getChildAt(9).performClick();
        map.getChildAt(10).performClick();
        assertEquals(a.getString(R.string.line_spine_last_stop), latestToast());
        assertNull(nextStarted(a));

        // turning the phone keeps the tab
        screen.recreate();
        assertEquals("map", ((TabHost) screen.get().findViewById(android.R.id.tabhost)).getCurrentTabTag());
    }

    @Test
    public void oneWayLineFromASearchSearchesTripsToItsEnd() {
        LineActivity a = line(2, true, true).get();
        // A one-way line hides the going and return tabs.
        assertEquals(View.GONE, a.findViewById(R.id.tabs_ida_volta).getVisibility());
        ((TableLayout) a.findViewById(R.id.table)).getChildAt(0).performClick();
        // Tapping the first stop runs a search and opens the results once it is done.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent results = nextStarted(a);
        SearchParameters params = results.getParcelableExtra("params");
        // The search goes from the tapped stop's zone to the line's end zone, for line code "5".
        assertEquals("Ericeira Santo Isidoro", params.getOriginOperatorZone().getName() + " " + params.getDestinationOperatorZone().getName());
        assertEquals("5", results.getStringExtra("line_code"));
        // only direct trips, as the parameters handed on say
        assertTrue(params.isOnlyDirect());
        for (Trip trip : SharedObjects.getInstance().getTrips())
            assertFalse(trip.getName(), trip.hasOverflow());
    }
}
