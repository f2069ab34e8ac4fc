/*
 * Checks LocationChoice.groupByZone on three stops given nearest first: zone 1 has stops 4 and 1,
 * and zone 2 has stop 2. Zone 1 leads because its stop 4 is nearest. The stops therefore come out
 * 4, 1, 2, with each zone keeping its stops in input order.
 */
package pt.beware.buscore;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pt.beware.buscore.domain.Stop;

/** LocationChoice keeps the nearest first: zones in the order of their nearest stop, each followed by its stops. */
@RunWith(RobolectricTestRunner.class)
public class LocationChoiceTest {

    @Test
    public void zonesInTheOrderOfTheirNearestStop() {
        List<Stop> nearestFirst = new ArrayList<>();
        // Gson reads the unquoted keys leniently, and the array order is the distance order passed
        // to groupByZone.
        for (String json : new String[]{"{id:4, zoneId:1}", "{id:2, zoneId:2}", "{id:1, zoneId:1}"})
            nearestFirst.add(new Gson().fromJson(json, Stop.class));

        List<Integer> ids = new ArrayList<>();
        for (Object item : LocationChoice.groupByZone(nearestFirst))
            ids.add(((Stop) item).getId());
        assertEquals(List.of(4, 1, 2), ids);
    }
}
