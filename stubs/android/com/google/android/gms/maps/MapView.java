package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the Google Play services app's maps: MapView, a plain view holding one GoogleMap. It draws no
 * tiles: its markers and info window are child views that the map places by the camera. It fills the room it
 * is given, and has no renderer to start or stop, so the lifecycle calls do nothing.
 */
public class MapView extends FrameLayout {

    private final GoogleMap map;

    public MapView(Context context) {
        this(context, (AttributeSet) null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFE8E4DC);
        map = new GoogleMap(this);
    }

    public MapView(Context context, GoogleMapOptions options) {
        this(context);
    }

    /** Calls back on the main thread, as the map does once it is loaded. */
    public void getMapAsync(OnMapReadyCallback callback) {
        // The map is ready even if onCreate was never called; the real MapView needs its lifecycle
        // calls forwarded before it shows anything.
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(fill(widthMeasureSpec), fill(heightMeasureSpec));
    }

    private static int fill(int measureSpec) {
        return MeasureSpec.getMode(measureSpec) == MeasureSpec.AT_MOST
                ? MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(measureSpec), MeasureSpec.EXACTLY) : measureSpec;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        map.layout(right - left, bottom - top);
    }
}
