/*
 * Unit tests for Data, each starting from a fresh instance from Data.init(null). They cover
 * favorites keyed by a zone pair, a line code or both; pruning favorites against a saved network;
 * notifications and their seen flag; and the links SharedObjects builds from NETWORK. Data.init is
 * called again in mid-test to get a new instance, so the later asserts read what the earlier
 * instance stored.
 */
package pt.beware.buscore.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import pt.beware.buscore.domain.BNotification;
import pt.beware.buscore.domain.CIC;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.misc.SharedObjects;

@RunWith(RobolectricTestRunner.class)
public class DataTest {

    private static final String NETWORK = "{zones:[{id:1,name:'A'},{id:2,name:'B'}],"
            + "stops:[{id:10,name:'S10',zoneId:1,latitude:38.700,longitude:-9.0},"
            + "{id:11,name:'S11',zoneId:2,latitude:38.709,longitude:-9.0},"
            + "{id:12,name:'S12',zoneId:2,latitude:38.800,longitude:-9.0}],"
            + "lines:[{id:5,companyId:'7'}],"
            + "stopLines:[{id:2,lineId:5,stopId:11,orderPath:2},{id:1,lineId:5,stopId:10,orderPath:1}]}";

    private final Gson gson = new Gson();
    private Data data;

    @Before
    public void setUp() {
        Data.init(null);
        data = Data.getInstance();
    }

    @Test
    public void favoritesKeyedByZonesLineAndCIC() {
        data.createFavorite(1, 2);
        // A pair favorite without a code is also found with code "", while the reversed pair 2, 1
        // is a different favorite.
        assertTrue(data.isFavorite(1, 2) && data.isFavorite(1, 2, ""));
        assertFalse(data.isFavorite(1, 2, "7") || data.isFavorite(2, 1));
        data.createFavorite(1, 2, "7");
        data.createFavorite("7");
        // There are now three entries: the pair, the pair with code "7", and code "7" alone.
        assertTrue(data.isFavorite(1, 2, "7") && data.isFavorite("7"));
        assertEquals(3, data.getAllFavorites().size());

        // Transdev: created with the CIC, read without it.
        Data.init(gson.fromJson("{id:4}", CIC.class));
        // With a CIC set, a favorite created with CIC id 4 is found by the pair alone and counts
        // as one entry.
        Data cicData = Data.getInstance();
        cicData.createFavorite(1, 2, 4);
        assertTrue(cicData.isFavorite(1, 2));
        assertEquals(1, cicData.getAllFavorites().size());
        cicData.deleteFavorite(1, 2, 4);
        assertFalse(cicData.isFavorite(1, 2));

        // Back with no CIC, deleting the plain pair and the lone code leaves the pair with code
        // "7" in place.
        Data.init(null);
        data = Data.getInstance();
        data.deleteFavorite(1, 2);
        data.deleteFavorite("7");
        assertFalse(data.isFavorite(1, 2) || data.isFavorite("7"));
        assertTrue(data.isFavorite(1, 2, "7"));
    }

    @Test
    public void checkFavoritesDropsWhatLeftTheNetwork() {
        // The network has zones 1 and 2 and line code 7, so the pair 1, 9 and the code "99" point
        // at nothing.
        data.saveNetwork(NETWORK);
        data.createFavorite(1, 2);
        data.createFavorite(1, 9);
        data.createFavorite("7");
        data.createFavorite("99");
        // checkFavorites drops those two. The new instance after Data.init shows the removal was
        // stored, leaving 2 favorites.
        data.checkFavorites();
        Data.init(null);
        assertEquals(2, Data.getInstance().getAllFavorites().size());
        assertTrue(Data.getInstance().isFavorite(1, 2) && Data.getInstance().isFavorite("7"));
    }

    @Test
    public void notificationsSeenAndLimit() {
        // A limit of -1 returns all notifications. Even when none have been created, there is one,
        // with id -1.
        List<BNotification> all = data.getAllNotifications(-1);
        assertEquals(1, all.size());
        assertEquals(-1, all.get(0).getId());
        data.markNotificationsAsSeen(all);
        assertFalse(data.hasUnseenNotifications());

        for (int i = 1; i <= 3; i++)
            data.createNotification(gson.fromJson("{id:" + i + ",notification:'n" + i + "',date:'2024-01-0" + i + " 10:00'}", BNotification.class));
        data.createNotification(gson.fromJson("{id:3,notification:'again'}", BNotification.class));
        assertTrue(data.hasUnseenNotifications());
        // With a limit of 2 the newest comes first: id 3, still reading "n3". The full list has 4
        // entries, the default plus ids 1 to 3, so the second id 3 was neither added nor allowed
        // to replace the first.
        List<BNotification> two = data.getAllNotifications(2);
        assertEquals(2, two.size());
        assertEquals(3, two.get(0).getId());
        assertEquals("n3", two.get(0).getNotification());
        assertEquals(4, data.getAllNotifications(-1).size());

        data.markNotificationsAsSeen(data.getAllNotifications(-1));
        assertFalse(data.hasUnseenNotifications());

        // After the language is set to en, updateDefaultNotification rewrites the default
        // notification's text and keeps it seen; it sits last, at index 3.
        SPManger.setLanguage("en");
        data.updateDefaultNotification();
        BNotification own = data.getAllNotifications(-1).get(3);
        assertTrue(own.getNotification().startsWith("Welcome") && own.isSeen());
    }

    @Test
    public void linkedNetworkAndNearestStops() {
        data.saveNetwork(NETWORK);
        SharedObjects shared = SharedObjects.getInstance();
        shared.loadAllObjects();
        // Stop lines are grouped under the key "5|false" and sorted by orderPath, so index 1 holds
        // the stop with orderPath 2, which is stop 11.
        assertEquals(11, shared.getStopLinesByLineMap().get("5|false").get(1).getStop().getId());
        // Zone 2 collects both of its stops, 11 and 12.
        assertEquals(2, shared.getAllZonesMap().get(2).getStopList().size());
        assertEquals(data.getLine(5, true), data.getLineByCode(7));
        assertNull(data.getLine(5, false));

        // From latitude 38.708, stop 11 (38.709) is about 110 m away and stop 10 (38.700) about
        // 890 m, both within 2000 m. Stop 12, at 38.800, is about 10 km away.
        Location here = new Location("test");
        here.setLatitude(38.708);
        here.setLongitude(-9.0);
        List<Stop> near = shared.getNearestStopsByDistance(2000, here);
        assertEquals(2, near.size());
        assertEquals(11, near.get(0).getId());
        assertEquals(10, near.get(1).getId());
        here.setLatitude(38.9);
        // At 38.9 no stop is within 2000 m, and the result is null rather than an empty list.
        assertNull(shared.getNearestStopsByDistance(2000, here));
    }
}
