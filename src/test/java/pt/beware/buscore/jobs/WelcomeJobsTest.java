/*
 * Robolectric tests of the welcome screen's search, near-me and favourites buttons, each of which
 * either opens another screen or shows a toast. Each test downloads operator data and builds a
 * fresh WelcomeActivity. One test changes the JVM's default time zone, so the zone is saved in a
 * field and put back after every test. opened() waits for the next started activity and checks its
 * class, tap() clicks and waits for a given toast, and moveTo() feeds simulated GPS fixes.
 */
package pt.beware.buscore.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import pt.beware.buscore.BusCore;
import pt.beware.buscore.HomeTabsActivity;
import pt.beware.buscore.JobTestCase;
import pt.beware.buscore.LineActivity;
import pt.beware.buscore.NextStopsActivity;
import pt.beware.buscore.R;
import pt.beware.buscore.SearchResultsActivity;
import pt.beware.buscore.WelcomeActivity;
import pt.beware.buscore.data.Data;
import pt.beware.buscore.domain.SearchParameters;
import pt.beware.buscore.domain.Stop;

/** The welcome screen: search, near me and favourites. */
public class WelcomeJobsTest extends JobTestCase {

    /**
     * This is read when JUnit creates the instance for a test, before any test body changes the
     * default zone.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private ActivityController<WelcomeActivity> controller;
    private WelcomeActivity welcome;

    @Before
    public void openWelcome() {
        downloadOperatorData();
        controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        welcome = controller.get();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** A new fix, a second after the last one (the updates are asked every 50 ms). */
    static void moveTo(ShadowLocationManager locations, double latitude, double longitude) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The timestamp is taken after idling, so each fix is newer than the one before, and the
        // final idle delivers it to the listeners.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent opened(Class<?> screen) {
        // The start can happen after a later looper turn, so the test polls until an intent is
        // queued before taking it.
        waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        Intent intent = nextStarted(welcome);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    void tap(int id, String toast) {
        welcome.findViewById(id).performClick();
        waitFor(() -> toast.equals(latestToast()));
    }

    @Test
    public void searchOpensTheHomeTabs() {
        welcome.findViewById(R.id.search_button).performClick();
        opened(HomeTabsActivity.class);
    }

    @Test
    public void nearMeOpensTheNextDeparturesOfTheStopsWithin2Km() {
        welcome.findViewById(R.id.nearme_button).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(welcome).getLastRequestedPermission().requestedPermissions[0]);
        nextStarted(welcome); // the permission request's

        // Granted: the answer comes while the screen is paused; no fix has come yet.
        shadowOf(BusCore.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller.pause();
        // The grant arrives while the screen is paused. After resume, with no fix yet, the screen
        // only announces that it is loading.
        welcome.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        controller.resume();
        waitFor(() -> welcome.getString(R.string.loading_near_stops).equals(latestToast()));

        ShadowLocationManager locations = shadowOf((LocationManager) welcome.getSystemService(Context.LOCATION_SERVICE));
        // With location switched off, the button answers with location_disabled instead of
        // searching.
        locations.setLocationEnabled(false);
        tap(R.id.nearme_button, welcome.getString(R.string.location_disabled));
        locations.setLocationEnabled(true);

        // A fix with no stop near it gives the no-stops toast rather than opening a screen.
        moveTo(locations, 38.80, -9.50);
        tap(R.id.nearme_button, welcome.getString(R.string.no_stops_nearby));

        // A fix next to stops 101 to 104 opens next departures with those stops, in this order.
        moveTo(locations, 38.9366, -9.3275);
        welcome.findViewById(R.id.nearme_button).performClick();
        Intent next = opened(NextStopsActivity.class);
        List<Integer> ids = new ArrayList<>();
        for (Stop stop : next.<Stop>getParcelableArrayListExtra(NextStopsActivity.ORIGIN_STOP_LIST))
            ids.add(stop.getId());
        assertEquals(List.of(101, 102, 103, 104), ids);
    }

    @Test
    public void favouritesOpenTheLineOrSearchTheTrips() {
        // With no favourites stored, the button only shows a toast.
        tap(R.id.favorite_button, welcome.getString(R.string.no_favorites_string));

        Data.getInstance().createFavorite("2");
        Data.getInstance().createFavorite(1, 2);
        // It is 11:00 here, so that trips are left today.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 11 - LocalTime.now(ZoneOffset.UTC).getHour())));

        welcome.findViewById(R.id.favorite_button).performClick();
        shadowOf(latestAlert()).clickOnItem(0);
        Intent line = opened(LineActivity.class);
        assertEquals(1, line.getIntExtra("line", 0));
        assertFalse(line.getBooleanExtra("is_return", true));

        welcome.findViewById(R.id.favorite_button).performClick();
        // Item 1 opens search results with Ericeira as the destination zone.
        shadowOf(latestAlert()).clickOnItem(1);
        SearchParameters params = opened(SearchResultsActivity.class).getParcelableExtra("params");
        assertEquals("Ericeira", params.getDestinationOperatorZone().getName());

        // Offline: its message, and the button still works.
        shadowOf((ConnectivityManager) welcome.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        welcome.findViewById(R.id.favorite_button).performClick();
        shadowOf(latestAlert()).clickOnItem(1);
        assertEquals(welcome.getString(R.string.main_search_no_internet), latestToast());
        assertTrue(welcome.findViewById(R.id.favorite_button).isClickable());
    }
}
