/*
 * Shows the shared current trip in two tabs, a spine view and a map, under a toolbar with a back
 * button. The trip is read from SharedObjects once in onCreate and offered through getTrip.
 * TabManager swaps each tab's fragment into realtabcontent. The selected tab's tag is saved and
 * restored when the activity is recreated.
 */
package pt.beware.buscore;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import pt.beware.buscore.domain.Trip;
import pt.beware.buscore.fragments.TripMap;
import pt.beware.buscore.fragments.TripSpine;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.misc.TabManager;

public class TrackingActivity extends BasicActivity {

    private TabHost mTabHost;
    private TabManager mTabManager;
    private Trip trip;
    /**
     * Only read and written through the two accessors below; as a plain field it is false again
     * whenever the activity is recreated.
     */
    private boolean hasShownAWarning = false;

    public boolean hasShownWarning() {
        return hasShownAWarning;
    }

    public void setShownWarning(boolean b) {
        hasShownAWarning = b;
    }

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);


        // Taken once from the shared holder; getTrip returns this same reference.
        this.trip = SharedObjects.getInstance().getTrip();

        prepareTabs();

        // Restore the saved tab, or default to the spine tab
        if (savedInstanceState != null) {
            // Uses the tag written by onSaveInstanceState; a fresh start opens the spine tab.
            mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        } else {
            mTabHost.setCurrentTabByTag("spine");
        }


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbar.setVisibility(View.VISIBLE);

        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle("");

        View back = findViewById(R.id.toolbar_back);
        back.setOnClickListener(v -> {
            finish();
        });

        TextView title = ((TextView) findViewById(R.id.toolbar_title));
        title.setText(this.getResources().getString(R.string.search_results_title));
    }

    private void prepareTabs() {
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        // setup() is required before adding tabs to a TabHost that is found by id rather than
        // supplied by a TabActivity.
        mTabHost.setup();

        mTabManager = new TabManager(this, mTabHost, R.id.realtabcontent);

        mTabManager.addTab(mTabHost.newTabSpec("spine").setIndicator(prepareTabView(this, R.drawable.spine_icon_item)),
                TripSpine.class, null);

        mTabManager.addTab(mTabHost.newTabSpec("map").setIndicator(prepareTabView(this, R.drawable.map_icon_item)),
                TripMap.class, null);

        // Removes the padding from each tab indicator so the icon views fill their tabs.
        for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
            mTabHost.getTabWidget().getChildAt(i).setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Each indicator is an inflated tabs_layout with only its icon image set.
     */
    private static View prepareTabView(Context context, int img) {
        View view = LayoutInflater.from(context).inflate(R.layout.tabs_layout, null);
        ImageView iv = (ImageView) view.findViewById(R.id.icon);
        iv.setImageResource(img);
        return view;
    }


    public Trip getTrip() {
        return trip;
    }


    public void onResume() {
        super.onResume();
    }

    /**
     * The "tab" key is what onCreate reads back to restore the selection.
     */
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("tab", mTabHost.getCurrentTabTag());
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
