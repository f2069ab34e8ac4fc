/*
 * Plain JUnit checks, without Robolectric, of version bookkeeping read by Gson. CIC and
 * VersionsUpdate compare the local versions with the server's. Trip.getDuration works out a span
 * from two clock times and crosses midnight when the end time is earlier.
 */
package pt.beware.buscore.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

import pt.beware.buscore.misc.Duration;

public class VersionRulesTest {

    private final Gson gson = new Gson();

    @Test
    public void cicVersions() {
        CIC cic = gson.fromJson("{id:3, serverCategoriesVersion:2, serverSchedulesVersion:5, serverStopsVersion:4}", CIC.class);
        // A CIC with no local versions counts as never downloaded, and needsUpdate is still false
        // for it.
        assertTrue(cic.neverDownloaded());
        assertFalse(cic.needsUpdate());
        // setUpdated returns the same object, now holding the server schedules version 5 as its
        // own.
        assertSame(cic, CIC.setUpdated(cic));
        assertEquals(5, cic.getSchedulesVersion());
        assertFalse(cic.neverDownloaded());
        assertFalse(cic.needsUpdate());
        // Local version 5 against server version 6 is behind, so needsUpdate is true.
        CIC behind = gson.fromJson("{schedulesVersion:5, serverSchedulesVersion:6}", CIC.class);
        assertTrue(behind.needsUpdate());
    }

    @Test
    public void versionsUpdate() {
        VersionsUpdate update = gson.fromJson("{serverSchedulesVersion:2, serverStopsVersion:3, serverCategoriesVersion:1}", VersionsUpdate.class);
        assertFalse(update.isUpdated());
        // Each part is updated on its own, and isUpdated becomes true only once all three match.
        update.setCategoriesVersion(update.getServerCategoriesVersion());
        assertTrue(update.isCategoriesUpdated());
        assertFalse(update.isStopsUpdated() || update.isSchedulesUpdated());
        update.setStopsVersion(update.getServerStopsVersion());
        update.setSchedulesVersion(update.getServerSchedulesVersion());
        assertTrue(update.isUpdated());
    }

    @Test
    public void tripDuration() {
        // 08:50 to 10:05 is 75 minutes, which is 1 h 15 min.
        Duration d = gson.fromJson("{startTime:'08:50', endTime:'10:05'}", Trip.class).getDuration();
        assertEquals(1, d.getHours());
        assertEquals(15, d.getMinutes());
        // 23:40 to 00:25 wraps past midnight: 20 + 25 = 45 minutes, not a negative span.
        d = gson.fromJson("{startTime:'23:40', endTime:'00:25'}", Trip.class).getDuration();
        assertEquals(0, d.getHours());
        assertEquals(45, d.getMinutes());
    }
}
