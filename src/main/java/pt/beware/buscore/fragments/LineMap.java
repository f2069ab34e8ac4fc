/*
 * Shows the current line's stops on a Google map as numbered flag markers, for the direction
 * chosen in the hosting LineActivity. The MapView is created in code, and the fragment forwards
 * its lifecycle calls to it; the map itself arrives asynchronously in onMapReady. The first camera
 * change loads the points once and then unregisters itself. After that, only the direction tabs
 * reload points, through switchToReturn. Each marker's snippet carries the stop id, which the info
 * window and the click handler parse to find the stop. A click opens next stops or a schedule
 * search, unless the stop is the last one.
 */
package pt.beware.buscore.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import pt.beware.buscore.LineActivity;
import pt.beware.buscore.NextStopsActivity;
import pt.beware.buscore.R;
import pt.beware.buscore.data.Data;
import pt.beware.buscore.domain.Line;
import pt.beware.buscore.domain.OperatorZone;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.domain.StopLine;
import pt.beware.buscore.misc.Config;
import pt.beware.buscore.misc.GooglePlay;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.utils.Utils;

public class LineMap extends Fragment implements OnMapReadyCallback {

    private MapView mapView;
    private GoogleMap map;
    /**
     * Options added by the latest loadPoints, rebuilt on each call; a non-empty list is what
     * allows the camera to move.
     */
    private List<MarkerOptions> markers;
    private LinearLayout tabGoing;
    private LinearLayout tabReturn;
    /**
     * Host cast to LineActivity; stops, line, direction and search state are all read from it.
     */
    private LineActivity activity;

    /******************************************************************************************************************
     * ANDROID OVERRIDE METHODS
     ******************************************************************************************************************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_line_map, null);
        LinearLayout layout_tabs_ida_volta = (LinearLayout) view.findViewById(R.id.tabs_ida_volta);

        // The map view is built before the host check, so mapView exists for the lifecycle
        // forwarding below.
        createAndAttachMapView((RelativeLayout) view.findViewById(R.id.map_container), savedInstanceState);

        activity = (LineActivity) getActivity();
        // Without a LineActivity host there are no stops to read, so no view is returned.
        if (activity == null) return null;

        markers = new ArrayList<>();

        tabGoing = (LinearLayout) view.findViewById(R.id.tab_going);
        tabGoing.setOnClickListener(v -> switchToReturn(false));

        tabReturn = (LinearLayout) view.findViewById(R.id.tab_return);
        tabReturn.setOnClickListener(v -> switchToReturn(true));

        // A single-trip line has only one direction, so the going/return tabs are hidden instead
        // of selected.
        if(!activity.isSingleTrip) {
            tabGoing.setSelected(!activity.isReturn());
            tabReturn.setSelected(activity.isReturn());
        } else {
            layout_tabs_ida_volta.setVisibility(View.GONE);
        }

        return view;
    }

    private void createAndAttachMapView(ViewGroup container, Bundle savedInstanceState) {
        Utils.print("Getting mapView");
        mapView = new MapView(getActivity(), new GoogleMapOptions());
        // MapView needs onCreate with the saved state before getMapAsync; this fragment receives
        // the map in onMapReady.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        // Index 0 places the map beneath any other children of the container.
        container.addView(mapView, 0);

        try{
            // Initialises the Maps library so BitmapDescriptorFactory can build marker icons; a
            // failure here is only logged.
            MapsInitializer.initialize(getActivity());
        }catch(Exception e){
            Log.e("", e.getMessage()+"", e);
        }
    }

    private void switchToReturn(boolean isReturn) {
        // The activity switches direction first, so getLineStops in loadPoints already returns the
        // new direction's stops.
        activity.switchToReturnTrip(isReturn);
        tabGoing.setSelected(!isReturn);
        tabReturn.setSelected(isReturn);
        loadPoints();
    }

    private void loadPoints() {
        // the map may not be ready yet
        if (map != null) {
            map.clear();
        }
        List<Stop> stops = activity.getLineStops();
        markers = new ArrayList<>();
        // Numbering follows each stop's 1-based position in the full list and advances even for
        // skipped stops. If the third stop has no coordinates, the next marker shows 4.
        int i = 1;

        if(stops != null) {
            LatLngBounds bounds;
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            for (Stop stop : stops) {
                // Don't show markers with no coords
                if (stop.getLatitude() != 0 || stop.getLongitude() != 0) {
                    Bitmap bmp = drawTextToBitmap(getActivity(), R.drawable.icon_flag_map, i);
                    // Markers are collected only once the map exists; before that, markers stays
                    // empty and the camera is left alone.
                    if (map != null) {
                        // The snippet stores the stop id as text; the click handler and info
                        // window parse it back to look the stop up.
                        MarkerOptions markerOption = new MarkerOptions().position(new LatLng(stop.getLatitude(), stop.getLongitude())).title(stop.getName()).icon(BitmapDescriptorFactory.fromBitmap(bmp)).snippet(String.valueOf(stop.getId()));
                        markers.add(markerOption);
                        map.addMarker(markerOption);
                        builder.include(markerOption.getPosition());
                    }
                }
                i++;
            }

            // LatLngBounds.Builder.build throws when no point was included, so it only runs when
            // at least one marker was added.
            if (markers.size() > 0) {
                bounds = builder.build();
                // Fits all markers with 80 dp of padding, converted to pixels by dpToPx.
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, dpToPx(80));

                map.animateCamera(cu);
            }
        } else {
            Utils.print("No circulation. (null)");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // MapView does not follow the fragment lifecycle by itself, so pause, resume and destroy
        // are forwarded here and below.
        mapView.onPause();
    }

    // Each view has its own map view, so it ends with the view.
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    /**
     * Decodes the flag resource, copies it into a mutable bitmap and draws the number in white
     * bold text. The text size is 16 × density, for example 32 px at density 2.
     */
    public Bitmap drawTextToBitmap(Context gContext, int gResId, int number) {
        String gText = String.valueOf(number);
        Resources resources = gContext.getResources();
        float scale = resources.getDisplayMetrics().density;
        Bitmap bitmap = BitmapFactory.decodeResource(resources, gResId);

        android.graphics.Bitmap.Config bitmapConfig = bitmap.getConfig();
        // set default bitmap config if none
        if (bitmapConfig == null) {
            bitmapConfig = android.graphics.Bitmap.Config.ARGB_8888;
        }
        // resource bitmaps are imutable, so we need to convert it to mutable one
        bitmap = bitmap.copy(bitmapConfig, true);

        Canvas canvas = new Canvas(bitmap);
        // new antialised Paint
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // text color
        paint.setColor(Color.WHITE);
        paint.setFakeBoldText(true);

        // text size in pixels
        paint.setTextSize((int) (16 * scale));
        // text shadow
        paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);

        // draw text to the Canvas
        Rect bounds = new Rect();
        paint.getTextBounds(gText, 0, gText.length(), bounds);

        // The text is placed from the bitmap minus the text size. Take a 60×80 bitmap and 20×24
        // text bounds: x = 40 and y = 104. A one-digit number uses 0.7, so it is drawn at 28; the
        // baseline is at 0.4 × 104 = 41.
        int x = (bitmap.getWidth() - bounds.width());
        int y = (bitmap.getHeight() + bounds.height());
        double mod = 0.8;
        if(number < 10) {
            mod = 0.7;
        }
        canvas.drawText(gText, (int) (x * mod), (int) (y * 0.4), paint);
        return bitmap;
    }

    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Converts with the screen's horizontal dpi over the 160-dpi baseline. For example, 80 dp
        // at 320 xdpi gives 160 px.
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    /**
     * Called when it is properly initialized
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // A usable map needs Play services; otherwise the installer dialog is shown, and the
        // activity flag limits it to once per activity.
        if (GooglePlay.isAvailable(getActivity())) {
            Utils.print("Getting map");

            this.map = googleMap;
            // The first camera change is treated as the map having laid out. It hides zoom
            // controls, loads points, then removes itself, so this happens only once.
            this.map.setOnCameraChangeListener(cameraPosition -> {
                this.map.getUiSettings().setZoomControlsEnabled(false);
                this.map.getUiSettings().setMyLocationButtonEnabled(true);

                loadPoints();

                this.map.setOnCameraChangeListener(null);
            });

            this.map.setOnInfoWindowClickListener(marker -> {
                final List<Stop> stops = activity.getLineStops();
                final Line line = activity.getLine();
                // The stop is looked up in the shared stops map by the id parsed from the snippet.
                final Stop currStop = SharedObjects.getInstance().getAllStopsMap().get(Integer.valueOf(marker.getSnippet()));
                StopLine currStopLine = null;

                // Finds the StopLine for this line in the current direction; when none matches,
                // the click does nothing.
                for (StopLine stopLine : currStop.getStopLineCollection()) {
                    if (stopLine.getLine().getId() == line.getId() && stopLine.isReturn() == activity.isReturn()) {
                        currStopLine = stopLine;
                        break;
                    }
                }

                if (currStopLine != null) {
                    // In either direction, the stop whose path order equals the stop count is the
                    // last one, and it has no next stops to show.
                    final boolean shouldntShow = (currStopLine.getOrderPath() == stops.size());
                    if (shouldntShow) {
                        Toast.makeText(getActivity(), R.string.line_spine_last_stop, Toast.LENGTH_LONG).show();
                    } else {
                        // From a search, the tapped stop becomes the origin and the list's last
                        // stop the destination, and the activity fetches schedules.
                        if(activity.isFromSearch()) {
                            activity.setOriginZone(currStop);
                            activity.setDestinationZone(stops.get(stops.size() - 1));
                            activity.startGetSchedulesTask();
                        } else {
                            String lineCode = line.getCompanyId();
                            if(!Config.getProfile().hasAlphanumericLinecode()) {
                                // Keeps only digits and dots for profiles without alphanumeric
                                // line codes; for example, "L12A" becomes "12".
                                lineCode = lineCode.replaceAll("[^\\d.]", "");
                            }
                            Intent intent = new Intent(getActivity(), NextStopsActivity.class);
                            intent.putExtra(NextStopsActivity.ORIGIN_STOP, currStop);
                            intent.putExtra(NextStopsActivity.LINE_CODE, lineCode);
                            // The extra means "going", so it is the negation of the activity's
                            // return flag.
                            intent.putExtra(NextStopsActivity.LINE_IS_GOING, !activity.isReturn());
                            startActivity(intent);
                        }
                    }
                }
            });
            this.map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker arg0) {
                    // Returning null here keeps the default info window frame, and getInfoContents
                    // supplies what goes inside it.
                    return null;
                }

                @Override
                public View getInfoContents(Marker marker) {
                    LinearLayout info = new LinearLayout(getActivity());
                    info.setOrientation(LinearLayout.VERTICAL);

                    LinearLayout.LayoutParams params_row = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    info.setLayoutParams(params_row);
                    info.setGravity(Gravity.CENTER);

                    Config.getProfile().showOperatorZoneInMap();
                    // The stop is fetched again from Data by the snippet id, so its zone can be
                    // resolved for the optional zone line.
                    Stop stop = Data.getInstance().getStop(Integer.parseInt(marker.getSnippet()));
                    OperatorZone zd = Data.getInstance().getOperatorZoneByID(stop.getZoneId());

                    if(Config.getProfile().showOperatorZoneInMap()) {
                        TextView title_zone = new TextView(getActivity());
                        title_zone.setText(zd.getName());
                        title_zone.setTextColor(Color.GRAY);
                        info.addView(title_zone);
                    }

                    TextView title = new TextView(getActivity());
                    title.setText(marker.getTitle());
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextColor(getResources().getColor(R.color.app_first_color));
                    info.addView(title);
                    return info;
                }
            });
        } else if (!activity.hasShownWarning()) {
            GooglePlay.displayGooglePlayInstallerDialog(getActivity());
            activity.setShownWarning(true);
        }
    }
}
