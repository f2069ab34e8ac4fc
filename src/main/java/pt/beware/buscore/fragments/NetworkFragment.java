/*
 * A home-screen tab fragment that holds a MapView and a filterable list of stops, with a child
 * NetworkLineList shown in their place. The stop set lives in shownStops and filter. runFiltering
 * and refreshStops replace them and then call showStops, which redraws the list and the markers.
 * The MapView is driven by hand through the fragment's lifecycle calls. updateMenu, run on resume
 * and on tab switches, swaps the activity's toolbar menu.
 */
package pt.beware.buscore.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.ref.WeakReference;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import pt.beware.buscore.HomeTabsActivity;
import pt.beware.buscore.NextStopsActivity;
import pt.beware.buscore.R;
import pt.beware.buscore.StopList;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.misc.SharedObjects;

/**
 * The network tab: every stop on a map, filtered from the search bar of the home screen (the
 * matching stops are also listed under the map). A stop opens its next departures. The tab also
 * switches to the network's lines (NetworkLineList) and opens the list of all stops (StopList).
 */
public class NetworkFragment extends Fragment implements OnMapReadyCallback {

    /**
     * A weak static handle to the live fragment that does not keep it from being collected; each
     * onCreateView resets it.
     */
    public static WeakReference<NetworkFragment> instance;

    private HomeTabsActivity activity;
    private MapView mapView;
    private GoogleMap map;
    private ListView stopList;
    private View stopsView;
    private View linesView;
    private View stopsTab;
    private View linesTab;

    /**
     * Always replaced as a whole and followed by showStops, so the list's click position always
     * indexes what the adapter shows.
     */
    private List<Stop> shownStops = new ArrayList<>();
    /** The text the shown stops match; "" shows them all. */
    private String filter = "";
    /**
     * Lives in a field rather than the view, so onCreateView reopens the last chosen tab.
     */
    private boolean showingLines = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_network, container, false);
        activity = (HomeTabsActivity) getActivity();
        instance = new WeakReference<>(this);

        // A MapView made in code must get the fragment's onCreate, onResume, onPause and onDestroy
        // itself; the calls here and below keep it in step.
        mapView = new MapView(getActivity(), new GoogleMapOptions());
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        ((ViewGroup) view.findViewById(R.id.map_container)).addView(mapView);

        stopList = (ListView) view.findViewById(R.id.stop_list);
        stopList.setOnItemClickListener((parent, row, position, id) -> openNextStops(shownStops.get(position)));

        stopsView = view.findViewById(R.id.stops_view);
        linesView = view.findViewById(R.id.lines_container);
        stopsTab = view.findViewById(R.id.network_stops_tab);
        stopsTab.setOnClickListener(v -> showLines(false));
        linesTab = view.findViewById(R.id.network_lines_tab);
        linesTab.setOnClickListener(v -> showLines(true));
        view.findViewById(R.id.network_stop_list_button).setOnClickListener(v -> startActivity(new Intent(getActivity(), StopList.class)));

        // A new view always starts unfiltered, with every stop.
        filter = "";
        shownStops = new ArrayList<>(SharedObjects.getInstance().getAllStops());
        showLines(showingLines);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // On resume, brings back the search bar or no menu to match the tab shown.
        updateMenu();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView.onDestroy();
        // Clearing the map makes showStops skip drawing until onMapReady supplies a new one.
        map = null;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Info window taps open the stop held in the marker's tag, which showStops sets.
        map.setOnInfoWindowClickListener(marker -> openNextStops((Stop) marker.getTag()));
        // The camera is fitted once the map has its size.
        map.setOnMapLoadedCallback(this::showStops);
    }

    /**
     * Keeps the stops whose name contains the text, ignoring case and accents. "" shows every stop
     * again; no match shows the empty results dialog and keeps the stops shown.
     */
    public void runFiltering(String text) {
        List<Stop> found = new ArrayList<>();
        for (Stop stop : SharedObjects.getInstance().getAllStops()) {
            // The text "sao" matches "SÃO BENTO" because both sides become "sao" and "sao bento";
            // "" matches every name.
            if (matches(stop.getName(), text)) {
                found.add(stop);
            }
        }
        if (found.isEmpty()) {
            // With no match, filter, shownStops and the map all stay as they were.
            activity.showEmptyResultsDialog();
            return;
        }
        filter = text;
        shownStops = found;
        showStops();
    }

    static boolean matches(String name, String text) {
        return plain(name).contains(plain(text));
    }

    private static String plain(String s) {
        // NFD splits accented letters into a base letter plus combining marks, which \p{M}
        // removes, so "Évora" becomes "evora". A null name throws.
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }

    /**
     * Reloads every stop (and the lines, when shown) after a CIC switch or an update.
     */
    public void refreshStops() {
        // Clears the filter too, so the list and map go back to every stop.
        filter = "";
        shownStops = new ArrayList<>(SharedObjects.getInstance().getAllStops());
        showStops();
        // The child fragment manager is read only while the fragment is attached, because it
        // cannot be reached otherwise.
        if (isAdded()) {
            NetworkLineList lines = (NetworkLineList) getChildFragmentManager().findFragmentById(R.id.lines_container);
            if (lines != null)
                lines.refreshCICInfo();
        }
    }

    /**
     * Lists the shown stops while filtering and puts them on the map. Without a view (tab not shown)
     * nothing is drawn: onCreateView starts again from every stop.
     */
    private void showStops() {
        // With no view, the list and map belong to no shown screen, so nothing is drawn.
        if (getView() == null) return;
        stopList.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.item_network_stop, R.id.stop_name, shownStops));
        // The list shows only while filtering; when unfiltered, the map alone shows every stop.
        stopList.setVisibility(filter.isEmpty() ? View.GONE : View.VISIBLE);
        if (map == null) return;

        // Removes every marker, so each call redraws the shown stops from scratch.
        map.clear();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        LatLng last = null;
        int count = 0;
        for (Stop stop : shownStops) {
            // Stops with no coordinates stay off the map
            if (stop.getLatitude() == 0 && stop.getLongitude() == 0) continue;
            last = new LatLng(stop.getLatitude(), stop.getLongitude());
            map.addMarker(new MarkerOptions().position(last).title(stop.toString())).setTag(stop);
            builder.include(last);
            count++;
        }
        // One stop is centred at a fixed zoom, since the bounds of a single point have no extent.
        // Several stops are fitted with 40 dp of padding converted to pixels by density, and with
        // none the camera stays put.
        if (count == 1) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(last, 16));
        } else if (count > 1) {
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), (int) (40 * getResources().getDisplayMetrics().density)));
        }
    }

    private void openNextStops(Stop stop) {
        Intent intent = new Intent(getActivity(), NextStopsActivity.class);
        // Passes the shared stop with the same id, whose links are set, rather than the marker's
        // or list's object. An id missing from the map passes null.
        intent.putExtra(NextStopsActivity.ORIGIN_STOP, SharedObjects.getInstance().getAllStopsMap().get(stop.getId()));
        startActivity(intent);
    }

    /** Shows the lines (a NetworkLineList inside the tab) or the stops. */
    private void showLines(boolean lines) {
        showingLines = lines;
        stopsView.setVisibility(lines ? View.GONE : View.VISIBLE);
        linesView.setVisibility(lines ? View.VISIBLE : View.GONE);
        stopsTab.setSelected(!lines);
        linesTab.setSelected(lines);
        // The lines list is created the first time it is shown and is then kept by the child
        // fragment manager.
        if (lines && getChildFragmentManager().findFragmentById(R.id.lines_container) == null) {
            getChildFragmentManager().beginTransaction().add(R.id.lines_container, new NetworkLineList()).commit();
        }
        // Before resume this is skipped, and onResume updates the menu instead.
        if (isResumed()) updateMenu();
    }

    /**
     * The stops get the search bar (a new, empty one, so every stop is shown again); the lines no menu.
     */
    private void updateMenu() {
        if (showingLines) {
            activity.changeToNoMenu();
        } else {
            activity.changeToSearchMenu();
            // Before the window is shown (a tab restored with the activity) the toolbar menu is not
            // built yet: its search field comes later, with the default hint.
            if (getView().isAttachedToWindow())
                activity.setSearchHint(getString(R.string.network_search_hint));
            // A leftover filter is cleared so every stop shows again under the new empty search
            // bar; runFiltering("") opens the empty results dialog only when there are no stops at
            // all.
            if (!filter.isEmpty()) runFiltering("");
        }
    }
}
