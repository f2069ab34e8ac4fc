/*
 * Fills a two-column list from SharedObjects' tariff. rows turns the tariff into {label, price}
 * pairs, and the adapter's getView writes them into item_price_row. Subclasses change what is
 * listed by overriding rows, and price wraps each raw value in the prices_value format.
 */
package pt.beware.buscore;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pt.beware.buscore.domain.Tariff;
import pt.beware.buscore.misc.SharedObjects;

/**
 * Shows SharedObjects' tariff: the price of each line of the trip (key 0, and key 1 for the second
 * line of a trip with a change).
 */
public class PricesActivity extends BasicActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prices);

        findViewById(R.id.toolbar_back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.prices_button);

        ((ListView) findViewById(R.id.list)).setAdapter(new ArrayAdapter<String[]>(this, R.layout.item_price_row,
                rows(SharedObjects.getInstance().getTariff())) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused, so both of its texts are rewritten every time.
                View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.item_price_row, parent, false);
                ((TextView) row.findViewById(R.id.price_label)).setText(getItem(position)[0]);
                ((TextView) row.findViewById(R.id.price_value)).setText(getItem(position)[1]);
                return row;
            }
        });
    }

    /** One {label, price} row per shown price. */
    protected List<String[]> rows(Tariff tariff) {
        SparseArray<String> prices = tariff.getLinePriceSparseArray();
        List<String[]> rows = new ArrayList<>();
        // A single entry is labelled as the whole trip, and its value is read from key 0.
        if (prices.size() == 1)
            rows.add(new String[]{getString(R.string.prices_trip), price(prices.get(0))});
        else
            for (int i = 0; i < prices.size(); i++)
                rows.add(new String[]{getString(R.string.prices_line_n, prices.keyAt(i) + 1), price(prices.valueAt(i))});
        return rows;
    }

    protected String price(String value) {
        // value is inserted into the prices_value format string.
        return getString(R.string.prices_value, value);
    }
}
