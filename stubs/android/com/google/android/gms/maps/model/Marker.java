package com.google.android.gms.maps.model;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.function.Consumer;

/**
 * Stand-in for the Google Play services app's maps: Marker, made by GoogleMap.addMarker. It is shown by an
 * ImageView on the MapView, which places it by its position; showInfoWindow asks the map to show its window.
 */
public final class Marker {

    private final ImageView view;
    private final Consumer<Marker> infoWindow;
    private final String title;
    private final String snippet;
    private LatLng position;
    private Object tag;

    public Marker(MarkerOptions options, ImageView view, Consumer<Marker> infoWindow) {
        this.view = view;
        this.infoWindow = infoWindow;
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.position = options.getPosition();
        setIcon(options.getIcon() != null ? options.getIcon() : BitmapDescriptorFactory.defaultMarker());
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        view.requestLayout();
    }

    public void setIcon(BitmapDescriptor icon) {
        icon.applyTo(view);
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setVisible(boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void showInfoWindow() {
        infoWindow.accept(this);
    }

    public void remove() {
        // Only the view goes at once; the map drops the entry and any open info window on its next
        // layout pass, while the real marker disappears with its window immediately.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
