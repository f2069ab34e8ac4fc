/*
 * Shows zones and stops in one filtered autocomplete list, reusing HRArrayAdapter's filtering and
 * changing only each row's left padding by item type.
 */
package pt.beware.buscore.misc;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import pt.beware.buscore.R;
import pt.beware.buscore.domain.Stop;

/**
 * Zones and their stops in one autocomplete list; each stop is indented under its zone.
 */
public class ExpandedOperatorZoneAdapter<T> extends HRArrayAdapter<T> {

    public ExpandedOperatorZoneAdapter(Context context, List<T> items) {
        super(context, R.layout.item_autocomplete_simple, R.id.text, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView text = view.findViewById(R.id.text);
        // One step is 16 dp in pixels, e.g. 48 px at density 3.0; Stop items get two steps, and
        // every other item, zones and the placeholder included, gets one.
        int step = Math.round(16 * getContext().getResources().getDisplayMetrics().density);
        int left = getItem(position) instanceof Stop ? 2 * step : step;
        // Set on every call because a recycled row may still carry the other type's indent.
        text.setPadding(left, text.getPaddingTop(), text.getPaddingRight(), text.getPaddingBottom());
        return view;
    }
}
