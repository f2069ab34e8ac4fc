/*
 * Checks NetworkFragment.matches on stop names containing ç and ú. Case and accents are ignored on
 * either side, an empty filter matches any name, and text that isn't there does not match.
 */
package pt.beware.buscore.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The network tab's stop filter: the name contains the text, whatever the case and accents. */
@RunWith(RobolectricTestRunner.class)
public class NetworkFragmentTest {

    @Test
    public void matchesIgnoringCaseAndAccents() {
        assertTrue(NetworkFragment.matches("PRAÇA DA REPÚBLICA", "republica"));
        // The query may carry the case and accents itself: "ÇA D" finds "Praça da".
        assertTrue(NetworkFragment.matches("Praça da República", "ÇA D"));
        assertTrue(NetworkFragment.matches("Trindade", ""));
        assertFalse(NetworkFragment.matches("Trindade", "bolhão"));
    }
}
