/*
 * Lists every known stop, lets the user narrow the list by name through a toolbar search field,
 * and opens the next departures for a tapped stop. myStops starts as a copy of the shared stop
 * list and is replaced by each filter result; the adapter reads it for counts, items and rows. The
 * search field is only wired to the filter once its menu item is selected, after which each text
 * change runs the adapter's filter. The lifecycle overrides at the end only log.
 */
package pt.beware.buscore;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.utils.Utils;

public class StopList extends BasicActivity {

    private ListView list;
    private EditText search;
    /**
     * The rows the adapter shows; it is swapped wholesale in publishResults, so positions always
     * index into the list that was published last.
     */
    private List<Stop> myStops;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stop_list);
        list = (ListView) findViewById(R.id.list);
        // A separate list built from the shared stops, so the adapter can replace its own list
        // without touching the shared one.
        myStops = new ArrayList<>(SharedObjects.getInstance().getAllStops());
        StopsAdapter adapter = new StopsAdapter();
        list.setAdapter(adapter);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        View back = findViewById(R.id.toolbar_back);
        back.setOnClickListener(view -> finish());
    }

    /**
     * Passes the whole current text, not just the changed part, to refreshList on every change.
     */
    private TextWatcher filterTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            refreshList(s);
        }

    };

    /**
     * Android's Filter runs performFiltering off the main thread and delivers publishResults back
     * on it.
     */
    public void refreshList(CharSequence text) {
        System.out.println("Filter this: " + text);
        ((StopsAdapter) list.getAdapter()).getFilter().filter(text);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is the one matched in onOptionsItemSelected; the search_bar layout becomes its
        // collapsible action view.
        menu.add(Menu.NONE, 1, Menu.NONE, "")
                .setIcon(R.drawable.ic_action_search)
                .setActionView(R.layout.search_bar)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
                        | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                // The expanded action view is used as the search field: from here on its text
                // changes drive the filter, it takes focus and the soft keyboard is forced open.
                search = (EditText) item.getActionView();
                search.addTextChangedListener(filterTextWatcher);
                search.requestFocus();
                InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                break;
            case android.R.id.home:
                finish();
                break;
        }
        // Returns true for every item, so unmatched ids are reported as handled and never reach
        // the superclass.
        return true;
    }

    public class StopsAdapter extends BaseAdapter implements Filterable {

        private LayoutInflater mInflater;

        public StopsAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return myStops.size();
        }

        public Stop getItem(int position) {
            return myStops.get(position);
        }

        /**
         * The row id is just its position in the current list.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            System.out.println("getView " + position + " " + convertView);
            Stop stop = myStops.get(position);

            // Rows are recycled: a view is inflated only when none is passed in, so the name and
            // the click listener are set again on every call, replacing what the reused row held
            // for an earlier stop.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.stop_list_item, null);


            }
            ((TextView) convertView.findViewById(R.id.stop_name)).setText(stop.getName());

            convertView.setOnClickListener(v -> {
            });


            // Open the next departures for the tapped stop
            convertView.setOnClickListener(v -> {
                Intent intent = new Intent(StopList.this, NextStopsActivity.class);
                // Passes the instance from the shared id map rather than the row's own object,
                // looked up by the row's stop id.
                Stop sharedStop = SharedObjects.getInstance().getAllStopsMap().get(stop.getId());
                intent.putExtra(NextStopsActivity.ORIGIN_STOP, sharedStop);
                startActivity(intent);
            });

            return convertView;
        }

        private Filter filter;

        @Override
        public Filter getFilter() {
            // One Filter is built and kept: it runs the queries in turn and drops those not yet
            // started, so the text typed last is the one whose results stay.
            return filter != null ? filter : (filter = new Filter() {
                // Runs on the filter's worker thread; the list it returns is handed to
                // publishResults.
                protected FilterResults performFiltering(CharSequence charSequence) {
                    List<Stop> filteredResultsData = getFilteredResults(charSequence);

                    FilterResults results = new FilterResults();
                    results.values = filteredResultsData;

                    return results;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // Replaces the list and redraws; the cast holds because performFiltering only
                    // ever stores a List<Stop>.
                    myStops = (List<Stop>) filterResults.values;
                    notifyDataSetChanged();
                }

                // Matches a case-insensitive substring against all shared stops, not the current
                // filtered list, so deleting characters widens the results again. For example,
                // "ave" keeps both "Avenida Central" and "Nave Norte". Empty text keeps every
                // stop, since every name contains "".
                private List<Stop> getFilteredResults(CharSequence constraint) {

                    System.out.println("FILTERED!!!!");
                    List<Stop> filteredList = new ArrayList<>();
                    for (Stop row : SharedObjects.getInstance().getAllStops()) {
                        if (row.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filteredList.add(row);
                        }
                    }
                    return filteredList;
                }
            });
        }
    }

    /**
     * These lifecycle overrides only log the transition after calling the superclass.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.print("Destroying!");
    }

    @Override
    public void onStart() {
        super.onStart();
        Utils.print("Starting!");
    }

    @Override
    public void onStop() {
        super.onStop();
        Utils.print("Stopping!");
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.print("Resuming!");
    }

    @Override
    public void onPause() {
        super.onPause();
        Utils.print("Pausing!");
    }

}
