/*
 * An ArrayAdapter whose filter matches items by normalized substring and keeps one placeholder
 * entry at the top. The full list is kept apart in allItems, while ArrayAdapter's own list holds
 * what the filter last published; getView and getFilteredResults read that published list.
 * LineAdapter and ExpandedOperatorZoneAdapter inherit the filter and override getView.
 */
package pt.beware.buscore.misc;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

import pt.beware.buscore.R;

/**
 * Autocomplete adapter that keeps the items whose text contains the typed text, ignoring case and
 * accents. A plain Object item is the "show on the map" entry: it stays first while anything else
 * is kept.
 */
public class HRArrayAdapter<T> extends ArrayAdapter<T> {

    /**
     * Every item given, in order; each filter pass starts from it, so earlier narrowing never
     * loses items.
     */
    private final List<T> allItems;
    private final int textViewId;
    /**
     * Made on the first getFilter call and reused, so every query goes through the same Filter.
     */
    private Filter filter;

    public HRArrayAdapter(Context context, int layout, int textViewId, List<T> items) {
        // The adapter works on its own copy; filtering never touches the caller's list.
        super(context, layout, textViewId, new ArrayList<>(items));
        this.allItems = new ArrayList<>(items);
        this.textViewId = textViewId;
    }

    /** The items the filter currently keeps, in order (a copy). */
    public List<T> getFilteredResults() {
        List<T> res = new ArrayList<>();
        for (int i = 0; i < getCount(); i++)
            res.add(getItem(i));
        return res;
    }

    static boolean isPlaceholder(Object item) {
        // Only an exact Object instance counts; any subclass, such as a Stop or a Line, is a
        // normal item.
        return item != null && item.getClass().equals(Object.class);
    }

    static String normalize(String text) {
        // E.g. "Évora" becomes "evora", so typing "EVO", normalized to "evo", matches it.
        return StringUtils.stripAccents(text).toLowerCase();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        if (isPlaceholder(getItem(position)))
            ((TextView) view.findViewById(textViewId)).setText(R.string.show_on_map);
        return view;
    }

    @Override
    public Filter getFilter() {
        if (filter == null)
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Runs on the filter's worker thread; it only reads allItems and builds a new
                    // list, leaving the adapter's list to publishResults.
                    List<T> kept = new ArrayList<>();
                    T placeholder = null;
                    // A null or blank query becomes the empty string, which every item contains,
                    // so all items are kept.
                    String typed = constraint == null ? "" : normalize(constraint.toString().trim());
                    for (T item : allItems) {
                        if (isPlaceholder(item))
                            placeholder = item;
                        else if (normalize(item.toString()).contains(typed))
                            kept.add(item);
                    }
                    // The placeholder appears only alongside real matches; when nothing matches,
                    // the list is empty.
                    if (placeholder != null && !kept.isEmpty())
                        kept.add(0, placeholder);
                    FilterResults results = new FilterResults();
                    results.values = kept;
                    results.count = kept.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Notifying is paused so clear and addAll do not each refresh the list;
                    // notifyDataSetChanged refreshes it once and turns notify-on-change back on.
                    setNotifyOnChange(false);
                    clear();
                    addAll((List<T>) results.values);
                    notifyDataSetChanged();
                }
            };
        return filter;
    }
}
