/*
 * Shows lines in a filtered autocomplete with two row layouts: getItemViewType sorts items into
 * return lines and everything else, and getView inflates the matching layout only when no recycled
 * row is given. Filtering comes unchanged from HRArrayAdapter.
 */
package pt.beware.buscore.misc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import pt.beware.buscore.domain.Line;

/**
 * Autocomplete of lines, filtered like HRArrayAdapter. A line's going entry uses the title
 * layout; its return entry (a clone marked as return) the plain item layout beneath it.
 */
public class LineAdapter<T> extends HRArrayAdapter<T> {

    private final int itemLayout;
    private final int titleLayout;
    private final int textViewId;

    public LineAdapter(Context context, int itemLayout, int titleLayout, int textViewId, List<T> items) {
        super(context, itemLayout, textViewId, items);
        this.itemLayout = itemLayout;
        this.titleLayout = titleLayout;
        this.textViewId = textViewId;
    }

    @Override
    public int getViewTypeCount() {
        // Two types let the list reuse a row only at a position of the same type, so a recycled
        // view already has the right layout.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        T item = getItem(position);
        // Type 0, a Line flagged as return, gets itemLayout; type 1, any other item including the
        // placeholder, gets titleLayout.
        return item instanceof Line && ((Line) item).isReturn() ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Only new rows are inflated; recycled ones keep their layout and only get the item's
        // text.
        if (view == null)
            view = LayoutInflater.from(getContext())
                    .inflate(getItemViewType(position) == 0 ? itemLayout : titleLayout, parent, false);
        ((TextView) view.findViewById(textViewId)).setText(String.valueOf(getItem(position)));
        return view;
    }
}
