package pt.beware.buscore.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pt.beware.buscore.BusCore;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Test
    public void shippedProfile() {
        Profile p = Profile.load(RuntimeEnvironment.getApplication());
        assertTrue(p.hasUserLogin() && p.hasWelcomeActivity() && p.hasTutorial() && p.isMultiLanguage());
        assertTrue(p.hasSearchByLine() && p.hasSearchByStop() && p.hasETA() && p.pricesEnabled());
        assertFalse(p.ticketSaleEnabled() || p.isStaging() || p.isTransdev() || p.isMateus());
        assertEquals(1, p.getOperatorID());
        assertEquals("pt", p.getLang());
        assertEquals("1", p.getCustomerID());
        // BusCore installed the same settings at start.
        assertFalse(BusCore.isTransdev());
        assertTrue(Config.getProfile().hasFindBus());
    }
}
