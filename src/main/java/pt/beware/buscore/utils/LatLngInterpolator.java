/*
 * Gives three ways to find a point a fraction of the way between two LatLngs. Linear blends
 * latitude and longitude directly. LinearFixed does the same but takes the shorter way across the
 * ±180 meridian. Spherical follows the great circle between the points. A fraction of 0 yields the
 * start point and 1 yields the end point, and values outside that range are not clamped.
 */
package pt.beware.buscore.utils;

import com.google.android.gms.maps.model.LatLng;

public interface LatLngInterpolator {
    LatLng interpolate(float fraction, LatLng from, LatLng to);

    class Linear implements LatLngInterpolator {
        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            // Example: latitudes 10 and 20 at fraction 0.25 give 12.5. A fraction of 1.5
            // extrapolates to 25.
            double lat = (b.latitude - a.latitude) * fraction + a.latitude;
            double lngDelta = b.longitude - a.longitude;
            // Longitude is not wrapped: from 170 to -170 at 0.5 this gives 0, crossing the long
            // way round.
            double lng = lngDelta * fraction + a.longitude;
            return new LatLng(lat, lng);
        }
    }

    class LinearFixed implements LatLngInterpolator {
        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            double lat = (b.latitude - a.latitude) * fraction + a.latitude;
            double lngDelta = b.longitude - a.longitude;

            // Example: from 170 to -170 the delta is -340, which becomes +20, so fraction 0.5
            // gives 180. Values beyond ±180 are normalized by the LatLng constructor.
            if (Math.abs(lngDelta) > 180)
                lngDelta -= Math.signum(lngDelta) * 360.0d;

            double lng = lngDelta * fraction + a.longitude;
            return new LatLng(lat, lng);
        }
    }

    class Spherical implements LatLngInterpolator {
        @Override
        public LatLng interpolate(float fraction, LatLng from, LatLng to) {
            double fromLatitude = Math.toRadians(from.latitude);
            double fromLongitude = Math.toRadians(from.longitude);
            double toLatitude = Math.toRadians(to.latitude);
            double toLongitude = Math.toRadians(to.longitude);
            double cosFromLatitude = Math.cos(fromLatitude);
            double cosToLatitude = Math.cos(toLatitude);

            // Central angle in radians between the two points on the unit sphere.
            double angle = computeAngleBetween(fromLatitude, fromLongitude, toLatitude, toLongitude);
            double sinAngle = Math.sin(angle);

            // A sine near zero means the points coincide or are antipodal; either would divide by
            // almost zero below, so the start point is returned.
            if (sinAngle < 1E-6) {
                return from;
            }
            // Spherical-interpolation weights: fraction 0 gives a=1 and b=0, and fraction 1 the
            // reverse.
            double a = Math.sin((1 - fraction) * angle) / sinAngle;
            double b = Math.sin(fraction * angle) / sinAngle;

            // Both points become unit vectors; their weighted sum is the interpolated point in 3D
            // space.
            double x = a * cosFromLatitude * Math.cos(fromLongitude) + b * cosToLatitude * Math.cos(toLongitude);
            double y = a * cosFromLatitude * Math.sin(fromLongitude) + b * cosToLatitude * Math.sin(toLongitude);
            double z = a * Math.sin(fromLatitude) + b * Math.sin(toLatitude);

            // Converts the vector back: latitude from z against the horizontal radius, longitude
            // from atan2 in the range -180 to 180 degrees.
            double latitude = Math.atan2(z, Math.sqrt(x * x + y * y));
            double longitude = Math.atan2(y, x);
            return new LatLng(Math.toDegrees(latitude), Math.toDegrees(longitude));
        }

        private double computeAngleBetween(double fromLatitude, double fromLongitude, double toLatitude, double toLongitude) {
            double dLa = fromLatitude - toLatitude;
            double dLo = fromLongitude - toLongitude;

            // Haversine formula: twice the arcsine of the square root of the haversine term,
            // accurate for small separations.
            return 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(dLa / 2), 2) + Math.cos(fromLatitude) * Math
                    .cos(toLatitude) * Math.pow(Math.sin(dLo / 2), 2)));
        }
    }
}
