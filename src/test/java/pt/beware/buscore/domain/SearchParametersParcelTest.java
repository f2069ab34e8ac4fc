/*
 * Writes a SearchParameters to a Parcel, reads it back, and checks that the zones, the stops, the
 * line with its path, the dates and the direct flag all survive. It first registers test zones,
 * stops and a line in the shared SharedObjects maps and runs afterDeserialization on each object
 * so their links are built. assertSame on the stop's zone shows the read objects are tied back to
 * the instances in those maps. The After method removes the test ids so later tests see the maps
 * unchanged.
 */
package pt.beware.buscore.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;

import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.utils.JSONDeserializable;

@RunWith(RobolectricTestRunner.class)
public class SearchParametersParcelTest {

    private final Gson gson = new Gson();
    /**
     * This is the singleton shared with other tests, hence the cleanup in forgetNetwork.
     */
    private final SharedObjects shared = SharedObjects.getInstance();

    @After
    public void forgetNetwork() {
        // removeAll on keySet() drops the entries for those keys from the map itself.
        shared.getAllZonesMap().keySet().removeAll(Arrays.asList(901, 902));
        shared.getAllStopsMap().keySet().removeAll(Arrays.asList(911, 912));
        shared.getAllLinesMap().remove(921);
    }

    @Test
    public void roundTripKeepsZonesStopsAndLinePath() {
        OperatorZone alfa = gson.fromJson("{id:901, name:'Alfa'}", OperatorZone.class);
        OperatorZone beta = gson.fromJson("{id:902, name:'Beta'}", OperatorZone.class);
        Stop s1 = gson.fromJson("{id:911, name:'ALFA CENTRO', zoneId:901, latitude:41.1, longitude:-8.6}", Stop.class);
        Stop s2 = gson.fromJson("{id:912, name:'BETA', zoneId:902}", Stop.class);
        Line line = gson.fromJson("{id:921, companyId:'7', name:'Alfa - Beta'}", Line.class);
        shared.getAllZonesMap().put(901, alfa);
        shared.getAllZonesMap().put(902, beta);
        shared.getAllStopsMap().put(911, s1);
        shared.getAllStopsMap().put(912, s2);
        shared.getAllLinesMap().put(921, line);
        // afterDeserialization runs on the zones, the line and the stops before the stop lines.
        // The stop lines are given with orderPath 2 first, yet the line's stops must come out as
        // s1 then s2.
        for (Object o : Arrays.asList(alfa, beta, line, s1, s2,
                gson.fromJson("{lineId:921, stopId:912, orderPath:2}", StopLine.class),
                gson.fromJson("{lineId:921, stopId:911, orderPath:1}", StopLine.class)))
            ((JSONDeserializable) o).afterDeserialization();

        SearchParameters params = new SearchParameters();
        params.setOriginOperatorZone(alfa);
        params.setDestinationOperatorZone(beta);
        params.setOriginStop(s1);
        params.setDestinationStop(s2);
        params.setLine(line);
        Calendar departure = Calendar.getInstance();
        params.setDateDeparture(departure);
        params.setOnlyDirect(true);

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(params, 0);
        // Rewinding to 0 is needed before reading; otherwise readParcelable would start after the
        // written data.
        parcel.setDataPosition(0);
        SearchParameters read = parcel.readParcelable(SearchParameters.class.getClassLoader());
        parcel.recycle();

        // toString gives the zone name. The stop stored as "ALFA CENTRO" is expected back as "Alfa
        // Centro".
        assertEquals("Alfa", read.getOriginOperatorZone().toString());
        assertEquals(Arrays.asList(s1), read.getOriginOperatorZone().getStopList());
        assertEquals(beta, read.getDestinationOperatorZone());
        assertEquals("Alfa Centro", read.getOriginStop().toString());
        assertEquals(41.1, read.getOriginStop().getLatitude(), 0);
        assertSame(alfa, read.getOriginStop().getZone());
        assertEquals(912, read.getDestinationStop().getId());
        // The line's text joins its companyId and name with " - ".
        assertEquals("7 - Alfa - Beta", read.getLine().toString());
        assertEquals(Arrays.asList(s1, s2), read.getLine().getStops(false));
        assertEquals(Arrays.asList(alfa, beta), read.getLine().getZones(false));
        assertEquals(departure, read.getDateDeparture());
        // A return date that was never set is still null after the round trip.
        assertEquals(null, read.getDateReturn());
        assertTrue(read.isOnlyDirect());
    }
}
