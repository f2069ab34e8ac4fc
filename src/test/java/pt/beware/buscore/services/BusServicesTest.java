package pt.beware.buscore.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import pt.beware.buscore.data.SPManger;
import pt.beware.buscore.domain.OperatorZone;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.domain.StopTime;
import pt.beware.buscore.domain.Tariff;
import pt.beware.buscore.domain.Trip;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.usersession.services.UserServices;
import server.Server;

/** BusServices and UserServices against the server stand-in (stubs/server, data/network.json). */
@RunWith(RobolectricTestRunner.class)
public class BusServicesTest {

    private BusServices services;
    private Calendar monday;

    @BeforeClass
    public static void startServer() throws Exception {
        Server.start();
    }

    @AfterClass
    public static void stopServer() {
        Server.clock = Clock.systemDefaultZone();
        Server.stop();
    }

    @Before
    public void loadNetwork() {
        services = new BusServices(RuntimeEnvironment.getApplication());
        services.getNetwork(1).blockingAwait();
        SharedObjects.getInstance().loadAllObjects();
        monday = Calendar.getInstance();
        do monday.add(Calendar.DAY_OF_MONTH, 1); while (monday.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY);
        monday.set(Calendar.HOUR_OF_DAY, 0);
        monday.set(Calendar.MINUTE, 0);
    }

    @Test
    public void networkIsStoredAndLoaded() {
        assertEquals(8, SharedObjects.getInstance().getAllZones().size());
        assertEquals(17, SharedObjects.getInstance().getAllStops().size());
        assertEquals("T1", SharedObjects.getInstance().getAllLinesMap().get(2).getCompanyId());
        assertTrue(SharedObjects.getInstance().getAllLinesMap().get(1).hasReturn());
        assertFalse(SharedObjects.getInstance().getAllLinesMap().get(2).hasReturn());
        assertFalse(services.getVersions(1).blockingGet().isUpdated());
    }

    @Test
    public void directTripsOnADateAndAfterTheTimeToday() {
        // Malveira (3) to Ericeira (2): the 11 weekday runs of line 2, from its first stop to Ericeira (Largo)
        List<Trip> trips = services.getTrips(3, 2, false, null, monday).blockingGet();
        assertSame(trips, SharedObjects.getInstance().getTrips());
        assertEquals(11, trips.size());
        assertEquals("06:40", trips.get(0).getStartTime());
        assertEquals("07:14", trips.get(0).getEndTime());
        assertEquals("2", trips.get(0).getSingleLine().getCompanyId());
        assertEquals(301, trips.get(0).getStopTimes().get(0).getStopId());

        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        for (Trip trip : services.getTrips(3, 2, false, null, noon).blockingGet())
            assertTrue(trip.getStartTime().compareTo("12:00") >= 0);

        // Mafra (1) to Santo Isidoro (7): line 8 only, or (with the stop Ribamar) none direct
        for (Trip trip : services.getTrips(1, 7, false, "8", monday).blockingGet())
            assertEquals(3, trip.getFirstLineID());
        assertTrue(services.getTrips(1, 7, false, null, monday, -1, 702).blockingGet().isEmpty());
    }

    @Test
    public void tripsWithAChange() {
        // Ericeira (2) to Torres Vedras (6): no line goes there; with a change at Santo Isidoro or Mafra
        assertTrue(services.getTrips(2, 6, false, null, monday).blockingGet().isEmpty());
        List<Trip> trips = services.getTrips(2, 6, true, null, monday).blockingGet();
        assertFalse(trips.isEmpty());
        for (Trip trip : trips) {
            assertTrue(trip.hasOverflow());
            assertEquals(3, trip.getSecondLineID());
            int change = trip.getStopHours().get(trip.getOverflowPosition()).getStopId();
            assertTrue(change == 701 || change == 101 || change == 102);
            assertEquals(6, SharedObjects.getInstance().getAllStopsMap().get(trip.getStopHours().get(trip.getStopHours().size() - 1).getStopId()).getZoneId());
        }
        assertEquals("07:10", trips.get(0).getStartTime());
        assertEquals("08:35", trips.get(0).getEndTime());
    }

    @Test
    public void nextDeparturesWithETA() {
        // 09:40:30 on a Monday: line 2's 09:30 run from Malveira is between Malveira (Centro) and Mafra (Hospital)
        LocalDateTime now = LocalDateTime.of(monday.get(Calendar.YEAR), monday.get(Calendar.MONTH) + 1, monday.get(Calendar.DAY_OF_MONTH), 9, 40, 30);
        Server.clock = Clock.fixed(now.atZone(ZoneId.systemDefault()).toInstant(), ZoneId.systemDefault());
        List<StopTime> times = services.getNextStopTimes(101).blockingGet();
        StopTime live = null;
        for (StopTime time : times) {
            assertTrue(time.getHour().compareTo("09:40") >= 0);
            if (time.isETA() && time.getLineId() == 1)
                live = time;
        }
        assertNotNull(live);
        assertTrue(live.isGoing());
        assertEquals("09:43:00", live.getPlannedHour());
        assertTrue(live.getHour().compareTo("09:43") >= 0);
        Stop from = SharedObjects.getInstance().getAllStopsMap().get(302), to = SharedObjects.getInstance().getAllStopsMap().get(104);
        assertTrue(live.getVehicleLatitude() >= from.getLatitude() && live.getVehicleLatitude() <= to.getLatitude());

        for (StopTime time : services.getNextStopTimes(101, "2", true, false).blockingGet())
            assertTrue(time.getLineId() == 1 && !time.isGoing());
        for (StopTime time : services.getNextStopTimes(101, 6, true).blockingGet())
            assertEquals(3, time.getLineId());
    }

    @Test
    public void destinations() {
        List<Integer> direct = new ArrayList<>(), changing = new ArrayList<>();
        for (OperatorZone zone : services.getDestinationsByOrigin(3, -1, true, monday).blockingGet())
            direct.add(zone.getId());
        for (OperatorZone zone : services.getDestinationsByOrigin(3, -1, false, monday).blockingGet())
            changing.add(zone.getId());
        assertEquals(List.of(1, 2, 4, 5), direct);
        assertEquals(List.of(1, 2, 4, 5, 6, 7, 8), changing);
    }

    @Test
    public void prices() {
        Tariff direct = services.getPrices(1, 101, 2, 201, 1, -1, -1, -1).blockingGet();
        assertFalse(direct.hasCombinations());
        assertEquals("2.00", direct.getLinePriceSparseArray().get(0));
        // Ericeira (Terminal) -> Santo Isidoro on line T1, then Santo Isidoro -> Torres Vedras (Centro) on line 8
        Tariff twoLegs = services.getPrices(2, 201, 6, 602, 2, 3, 7, 701).blockingGet();
        assertEquals("1.40", twoLegs.getLinePriceSparseArray().get(0));
        assertEquals("2.10", twoLegs.getLinePriceSparseArray().get(1));
        // Mafra -> Ericeira in XML: Mafra (Hospital) has its own fare, so one price for each pair of stops
        Tariff xml = services.getPricesXML(1, 2, 1).blockingGet();
        assertEquals(6, xml.getCombinationList().size());
        assertEquals("Mafra (Hospital)", xml.getCombinationList().get(0).getOrigin());
        assertEquals("1.80", xml.getCombinationList().get(0).getPrice());
        assertEquals("2.50", services.getPricesXML(3, 2, 1).blockingGet().getLinePriceSparseArray().get(0));
    }

    @Test
    public void loginRightAndWrong() {
        UserServices users = new UserServices(RuntimeEnvironment.getApplication());
        assertNotNull(users.login("ana@exemplo.pt", "errada").blockingGet());
        assertNull(SPManger.getUserData());
        users.login("ana@exemplo.pt", "autocarro").blockingAwait();
        assertEquals("ana@exemplo.pt", SPManger.getUserData().getUsername());

        users.createAccount("rui@exemplo.pt", "segredo", "Rui", "1990-01-01", "Mafra", 912000000, "200000000", "MF0002").blockingAwait();
        assertNotNull(users.createAccount("rui@exemplo.pt", "x", "Rui", "", "", 1, "", "").blockingGet());
        users.login("rui@exemplo.pt", "segredo").blockingAwait();
        users.updateAccount("Rui Costa", "1990-01-01", "Ericeira", 912000001, "200000000", "MF0002").blockingAwait();
        assertEquals("rui@exemplo.pt", SPManger.getUserData().getUsername());
    }
}
