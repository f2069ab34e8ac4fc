/*
 * Checks the three LatLngInterpolator variants across the antimeridian, where raw degrees jump
 * from 170 to -170, and between two equal points. assertAt compares latitude within 0.01 and
 * longitude within 1e-6.
 */
package pt.beware.buscore.utils;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

/** The three ways across the antimeridian and between coincident points. */
public class LatLngInterpolatorTest {

    private static void assertAt(double lat, double lng, LatLng point) {
        assertEquals(lat, point.latitude, 0.01);
        // At ±180 the sign of the longitude is arbitrary, so only its absolute value is compared.
        assertEquals(lng, Math.abs(lng) == 180 ? Math.abs(point.longitude) : point.longitude, 1e-6);
    }

    @Test
    public void acrossTheAntimeridianAndBetweenCoincidentPoints() {
        LatLng east = new LatLng(10, 170), west = new LatLng(10, -170), stop = new LatLng(38.9, -9.3);
        LatLngInterpolator linear = new LatLngInterpolator.Linear(), fixed = new LatLngInterpolator.LinearFixed(),
                spherical = new LatLngInterpolator.Spherical();

        // plain degrees go the long way; the others cross 180 (the great circle nearer the pole)
        assertAt(10, 0, linear.interpolate(0.5f, east, west));
        // LinearFixed takes the 20° gap across 180, so a quarter of the way is 170 + 5 = 175.
        assertAt(10, 175, fixed.interpolate(0.25f, east, west));
        // Starting from -170, a quarter of the way is -175.
        assertAt(10, -175, fixed.interpolate(0.25f, west, east));
        assertAt(10, 180, fixed.interpolate(0.5f, east, west));
        // At the midpoint the spherical path bends poleward, to about 10.15.
        assertAt(10.15, 180, spherical.interpolate(0.5f, east, west));

        for (LatLngInterpolator way : new LatLngInterpolator[]{linear, fixed, spherical})
            assertAt(38.9, -9.3, way.interpolate(0.3f, stop, new LatLng(38.9, -9.3)));
    }
}
