/*
 * Builds a two-tab chooser under the superclass's parentLayout: a ListView whose adapter mixes
 * zones and stops, and a MapView that marks the stops. loadItems picks the items and the starting
 * tab from the intent. showItems passes the stops to setStops, refills the adapter and redraws the
 * markers. The map arrives asynchronously, so showMarkers runs from both showItems and onMapReady
 * and returns early until map is set. Row taps and info-window taps both go through choose. The
 * MapView's lifecycle calls are forwarded by hand.
 */
package pt.beware.buscore;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import pt.beware.buscore.domain.OperatorZone;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.misc.SharedObjects;

/**
 * Chooser of a stop, in a list and on a map. With "show_list" true it opens on the list of the
 * "stops" extra; with false it opens on the map of SharedObjects' stops to show in map. The pick
 * goes back through itemSelected (STOP_ID, plus the launching extras such as "line_id") with the
 * Stop itself under "stop".
 */
public class OperatorStopList extends StopChooserActivity implements OnMapReadyCallback {

    private ArrayAdapter<Object> adapter;
    private MapView mapView;
    private GoogleMap map;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list and map tabs go under near_dialog's tab buttons.
        View tabs = getLayoutInflater().inflate(R.layout.chooser_tabs, parentLayout, false);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tabs.getLayoutParams();
        params.addRule(RelativeLayout.BELOW, R.id.instructions_text);
        parentLayout.addView(tabs, params);

        TabHost tabHost = (TabHost) tabs.findViewById(R.id.chooser_tabhost);
        // setup() is required before addTab when the TabHost comes from an inflated layout rather
        // than a TabActivity.
        tabHost.setup();
        tabHost.addTab(tabHost.newTabSpec("list").setIndicator("list").setContent(R.id.chooser_list));
        tabHost.addTab(tabHost.newTabSpec("map").setIndicator("map").setContent(R.id.chooser_map));
        setTabHost(tabHost);

        ListView listView = (ListView) tabs.findViewById(R.id.chooser_list);
        View mapTab = tabs.findViewById(R.id.chooser_map);
        // Shows the current tab's content also on hosts whose TabHost only reports the change.
        tabHost.setOnTabChangedListener(tag -> {
            listView.setVisibility(tag.equals("list") ? View.VISIBLE : View.GONE);
            mapTab.setVisibility(tag.equals("map") ? View.VISIBLE : View.GONE);
        });
        adapter = new ArrayAdapter<Object>(this, R.layout.item_chooser_row, R.id.text) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Zones in bold, their stops in plain text.
                TextView text = (TextView) super.getView(position, convertView, parent);
                text.setTypeface(null, getItem(position) instanceof OperatorZone ? Typeface.BOLD : Typeface.NORMAL);
                return text;
            }
        };
        listView.setAdapter(adapter);
        // Rows may be zones or stops; choose decides what each one passes on.
        listView.setOnItemClickListener((parent, view, position, id) -> choose(adapter.getItem(position)));

        mapView = new MapView(this, new GoogleMapOptions());
        // Passes the bundle on so the map view can restore its own state; getMapAsync later calls
        // onMapReady.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        ((ViewGroup) mapTab).addView(mapView);

        // Runs last because showItems writes to adapter. map may still be null here, so the
        // markers wait for onMapReady.
        loadItems();
    }

    protected void loadItems() {
        if (getIntent().getBooleanExtra("show_list", true)) {
            // The parcelable list is copied into a List<Object>, because the adapter holds zones
            // and stops together.
            List<Stop> stops = getIntent().getParcelableArrayListExtra("stops");
            showItems(new ArrayList<>(stops));
            changeToList();
        } else {
            showItems(new ArrayList<>(SharedObjects.getInstance().getStopsToShowInMap()));
            changeToMap();
        }
    }

    /**
     * Lists the items (stops and zones) and puts their stops on the map.
     */
    protected void showItems(List<Object> items) {
        List<Stop> stops = new ArrayList<>();
        for (Object item : items)
            if (item instanceof Stop)
                stops.add((Stop) item);
        // Only stops go to setStops; zones are header rows and get no marker.
        setStops(stops);
        adapter.clear();
        adapter.addAll(items);
        showMarkers();
    }

    protected void choose(Object item) {
        if (item instanceof Stop)
            getIntent().putExtra("stop", (Stop) item);
        itemSelected(item);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // The snippet holds the stop's id.
        map.setOnInfoWindowClickListener(marker -> {
            // Compares the stop id, turned into text, with the marker's snippet; every stop with
            // that id is passed to choose.
            for (Stop stop : getStops())
                if (String.valueOf(stop.getId()).equals(marker.getSnippet()))
                    choose(stop);
        });
        showMarkers();
    }

    private void showMarkers() {
        // Nothing is drawn before onMapReady or before any stops are set; the later of the two
        // calls does the work.
        if (map == null || getStops() == null)
            return;
        // Clears the old markers so that a second showItems does not pile new ones on top.
        map.clear();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        boolean any = false;
        for (Stop stop : getStops()) {
            // A stop at exactly 0,0 is treated as having no position: it gets no marker and no
            // place in the bounds.
            if (stop.getLatitude() != 0 || stop.getLongitude() != 0) {
                LatLng position = new LatLng(stop.getLatitude(), stop.getLongitude());
                map.addMarker(new MarkerOptions().position(position).title(stop.toString()).snippet(String.valueOf(stop.getId())));
                builder.include(position);
                any = true;
            }
        }
        if (any) {
            // The camera is fitted once the map has its size.
            int padding = (int) (40 * getResources().getDisplayMetrics().density);
            // newLatLngBounds with padding needs the map laid out, so the move waits for the load
            // callback. Each call replaces any earlier callback.
            map.setOnMapLoadedCallback(() -> map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), padding)));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // MapView needs the activity's lifecycle calls forwarded to it to run properly.
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }
}
