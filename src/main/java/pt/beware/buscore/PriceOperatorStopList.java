/*
 * Lists the stops passed as nextStops under a title for origin or destination; a missing origin
 * flag counts as origin. A tap returns that Stop under stop with RESULT_OK and finishes. The
 * toolbar back button finishes without setting a result.
 */
package pt.beware.buscore;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import pt.beware.buscore.domain.Stop;

/**
 * Lists the "nextStops" extra for the price of a trip; the pick goes back as "stop" with
 * RESULT_OK. "origin" tells whether the origin or the destination stop is being chosen.
 */
public class PriceOperatorStopList extends BasicActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prices);

        findViewById(R.id.toolbar_back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.toolbar_title)).setText(getIntent().getBooleanExtra("origin", true)
                ? R.string.prices_choose_origin : R.string.prices_choose_destination);

        List<Stop> stops = getIntent().getParcelableArrayListExtra("nextStops");
        ListView listView = (ListView) findViewById(R.id.list);
        // Each Stop is shown by its toString in the text view of item_chooser_row.
        listView.setAdapter(new ArrayAdapter<>(this, R.layout.item_chooser_row, R.id.text, stops));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // position indexes the same list the adapter was built from, so the Stop returned is
            // the one in the tapped row.
            setResult(RESULT_OK, new Intent().putExtra("stop", stops.get(position)));
            finish();
        });
    }
}
