package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Play services app's maps: LatLngBounds, a box from its south-west to its north-east
 * corner. When west is greater than east the box crosses the 180th meridian.
 */
public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        // No check here; the real constructor throws IllegalArgumentException when the southern
        // latitude exceeds the northern one.
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point) {
        return southwest.latitude <= point.latitude && point.latitude <= northeast.latitude
                && inLongitudes(southwest.longitude, northeast.longitude, point.longitude);
    }

    public LatLng getCenter() {
        double west = southwest.longitude;
        double east = northeast.longitude;
        return new LatLng((southwest.latitude + northeast.latitude) / 2, (west + (west <= east ? east : east + 360)) / 2);
    }

    private static boolean inLongitudes(double west, double east, double longitude) {
        return west <= east ? west <= longitude && longitude <= east : longitude >= west || longitude <= east;
    }

    /** Grows a box around the points given; each new longitude widens it on the side that needs less. */
    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.NaN;
        private double east = Double.NaN;

        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            double longitude = point.longitude;
            if (Double.isNaN(west)) {
                west = longitude;
                east = longitude;
            } else if (!inLongitudes(west, east, longitude)) {
                if ((west - longitude + 360) % 360 < (longitude - east + 360) % 360) {
                    west = longitude;
                } else {
                    east = longitude;
                }
            }
            return this;
        }

        public LatLngBounds build() {
            // With no point included this yields latitudes 90 and -90 and NaN longitudes; the real
            // builder throws IllegalStateException instead.
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
