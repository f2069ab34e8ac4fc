package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Play services app's maps: CameraPosition, the point at the map's centre and its zoom
 * level (at zoom z the whole world is 256 * 2^z dp wide).
 */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom);
    }
}
