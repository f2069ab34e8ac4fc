package com.tjerkw.slideexpandable.library;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Stand-in for Android-SlideExpandableListView's SlideExpandableListAdapter (not served here): wraps a
 * ListAdapter. In each row the expandable view stays hidden unless its row is the open one; a click on the
 * row's toggle view opens that row (closing the one open before) or closes it. No slide animation.
 */
public class SlideExpandableListAdapter implements ListAdapter {

    /**
     * Plain ListAdapter here, while the library's adapter is a WrapperListAdapter that hands back
     * this wrapped adapter.
     */
    private final ListAdapter wrapped;
    private final int toggleButtonId;
    private final int expandableViewId;
    /**
     * The open row is kept only in these fields; the library can also save and restore it through
     * its instance-state methods.
     */
    private int openPosition = -1;
    private View openView;

    public SlideExpandableListAdapter(ListAdapter wrapped, int toggleButtonId, int expandableViewId) {
        this.wrapped = wrapped;
        this.toggleButtonId = toggleButtonId;
        this.expandableViewId = expandableViewId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = wrapped.getView(position, convertView, parent);
        View expandable = row.findViewById(expandableViewId);
        expandable.setVisibility(position == openPosition ? View.VISIBLE : View.GONE);
        if (position == openPosition) openView = expandable;
        row.findViewById(toggleButtonId).setOnClickListener(v -> {
            if (openView != null) openView.setVisibility(View.GONE);
            if (position == openPosition) {
                openPosition = -1;
                openView = null;
            } else {
                openPosition = position;
                openView = expandable;
                expandable.setVisibility(View.VISIBLE);
            }
        });
        return row;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return wrapped.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return wrapped.isEnabled(position);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        wrapped.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        wrapped.unregisterDataSetObserver(observer);
    }

    @Override
    public int getCount() {
        return wrapped.getCount();
    }

    @Override
    public Object getItem(int position) {
        return wrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return wrapped.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return wrapped.hasStableIds();
    }

    @Override
    public int getItemViewType(int position) {
        return wrapped.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount();
    }

    @Override
    public boolean isEmpty() {
        return wrapped.isEmpty();
    }
}
