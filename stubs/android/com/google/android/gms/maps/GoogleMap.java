package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the Google Play services app's maps: GoogleMap, the map of a MapView. No tiles: each marker is
 * an ImageView placed by its position around the camera's centre (degrees map linearly to pixels at the zoom's
 * scale). A tap on a marker calls the marker click listener and, unless it returns true, shows the marker's
 * info window over the map; a tap on that window calls the info window click listener, a tap on the map hides
 * it. The map counts as loaded once laid out with a size. Camera moves take effect at once and the
 * camera-change listener hears of them on the main thread.
 */
public class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private static final float MAX_ZOOM = 21;

    /** A marker, its view and its anchor. */
    private static class Entry {
        final Marker marker;
        final View view;
        final float anchorU;
        final float anchorV;

        Entry(Marker marker, View view, float anchorU, float anchorV) {
            this.marker = marker;
            this.view = view;
            this.anchorU = anchorU;
            this.anchorV = anchorV;
        }
    }

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Entry> entries = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom;
    // newLatLngBounds needs the map's size: kept until the map has one
    private LatLngBounds fitBounds;
    private int fitPadding;
    private Entry infoEntry;
    private View infoView;
    private OnMapLoadedCallback mapLoadedCallback;
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
        mapView.setOnClickListener(v -> hideInfoWindow());
    }

    public Marker addMarker(MarkerOptions options) {
        ImageView icon = new ImageView(mapView.getContext());
        Marker marker = new Marker(options, icon, this::showInfoWindow);
        icon.setOnClickListener(v -> {
            // When the listener is absent or returns false, only the info window opens here; the
            // real map also moves the camera to the marker.
            if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                showInfoWindow(marker);
            }
        });
        entries.add(new Entry(marker, icon, options.getAnchorU(), options.getAnchorV()));
        mapView.addView(icon, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return marker;
    }

    public void clear() {
        hideInfoWindow();
        for (Entry entry : entries) {
            mapView.removeView(entry.view);
        }
        entries.clear();
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            // The stub keeps the bounds and fits them once the map has a size; the real map throws
            // IllegalStateException when newLatLngBounds with a padding is used before the map is
            // laid out.
            fitBounds = update.bounds;
            fitPadding = update.padding;
            target = update.bounds.getCenter();
        } else {
            fit(mapView.getWidth(), mapView.getHeight());
            fitBounds = null;
            if (update.target != null) target = update.target;
            if (!Float.isNaN(update.zoom)) zoom = Math.max(0, Math.min(MAX_ZOOM, update.zoom));
        }
        mapView.requestLayout();
        main.post(this::cameraChanged);
    }

    /** Moves at once: the stand-in does not animate. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        fit(mapView.getWidth(), mapView.getHeight());
        return CameraPosition.fromLatLngZoom(target, zoom);
    }

    /** A new listener hears the current camera, as after the map's first drawing. */
    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
        if (listener != null) main.post(this::cameraChanged);
    }

    /** Called on the main thread once the map has been laid out with a size. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        mapView.requestLayout();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    private void cameraChanged() {
        if (cameraChangeListener != null) cameraChangeListener.onCameraChange(getCameraPosition());
    }

    private void showInfoWindow(Marker marker) {
        Entry entry = null;
        for (Entry e : entries) {
            if (e.marker == marker) entry = e;
        }
        if (entry == null) return;
        hideInfoWindow();
        View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (window == null) {
            View contents = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoContents(marker);
            if (contents == null) {
                if (marker.getTitle() == null) return;
                TextView text = new TextView(mapView.getContext());
                text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
                contents = text;
            }
            // the default window: a white frame around the contents
            FrameLayout frame = new FrameLayout(mapView.getContext());
            int padding = Math.round(8 * mapView.getResources().getDisplayMetrics().density);
            frame.setPadding(padding, padding, padding, padding);
            frame.setBackgroundColor(Color.WHITE);
            frame.addView(contents);
            window = frame;
        }
        // The window stays a live view, so clicks on its children reach their own listeners; the
        // real map draws the info window as a still image and hears only clicks on the whole
        // window.
        window.setOnClickListener(v -> {
            if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
        });
        infoEntry = entry;
        infoView = window;
        mapView.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void hideInfoWindow() {
        if (infoView != null) mapView.removeView(infoView);
        infoView = null;
        infoEntry = null;
    }

    /** Turns bounds waiting for a size into a centre and zoom that show them within the padding. */
    private void fit(int width, int height) {
        if (fitBounds == null || width == 0 || height == 0) return;
        double west = fitBounds.southwest.longitude;
        double east = fitBounds.northeast.longitude;
        double lngSpan = east >= west ? east - west : east - west + 360;
        double latSpan = fitBounds.northeast.latitude - fitBounds.southwest.latitude;
        double perPixel = Math.max(lngSpan / Math.max(width - 2 * fitPadding, 1), latSpan / Math.max(height - 2 * fitPadding, 1));
        double fitted = Math.log(360 / (256 * density() * perPixel)) / Math.log(2);
        zoom = (float) Math.max(0, Math.min(MAX_ZOOM, fitted));
        target = fitBounds.getCenter();
        fitBounds = null;
    }

    private float density() {
        return mapView.getResources().getDisplayMetrics().density;
    }

    /** Places the markers (and the info window above its marker) for the camera; called by MapView.onLayout. */
    void layout(int width, int height) {
        fit(width, height);
        if (mapLoadedCallback != null && width > 0 && height > 0) {
            main.post(mapLoadedCallback::onMapLoaded);
            mapLoadedCallback = null;
        }
        double perPixel = 360 / (256 * density() * Math.pow(2, zoom));
        for (Iterator<Entry> it = entries.iterator(); it.hasNext(); ) {
            Entry entry = it.next();
            View view = entry.view;
            if (view.getParent() == null) {
                // removed by Marker.remove
                it.remove();
                if (entry == infoEntry) main.post(this::hideInfoWindow);
                continue;
            }
            LatLng position = entry.marker.getPosition();
            double dLng = ((position.longitude - target.longitude) + 540) % 360 - 180;
            int x = (int) Math.round(width / 2.0 + dLng / perPixel - entry.anchorU * view.getMeasuredWidth());
            // Latitude is scaled linearly, as longitude is, rather than by the Mercator projection
            // of the real map, so away from the equator markers sit nearer together north to south
            // than on it.
            int y = (int) Math.round(height / 2.0 + (target.latitude - position.latitude) / perPixel - entry.anchorV * view.getMeasuredHeight());
            view.layout(x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight());
            if (entry == infoEntry) {
                int infoX = x + (view.getMeasuredWidth() - infoView.getMeasuredWidth()) / 2;
                int infoY = y - infoView.getMeasuredHeight();
                infoView.layout(infoX, infoY, infoX + infoView.getMeasuredWidth(), y);
            }
        }
    }
}
