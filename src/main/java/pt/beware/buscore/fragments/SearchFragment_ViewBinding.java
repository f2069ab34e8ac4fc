/*
 * Connects SearchFragment's view fields to the views in its layout and disconnects them again. The
 * constructor looks up each field's id under the given root view and assigns it straight into the
 * fragment's fields, so those fields must be reachable from this package. unbind nulls the same
 * fields and drops the target, so it can run only once. Each new field needs a line in both
 * places, or after unbind it would still point at an old view.
 */
package pt.beware.buscore.fragments;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import pt.beware.buscore.R;

/**
 * Assigns SearchFragment's @BindView fields by view id (within the fragment's view) and clears
 * them again in unbind.
 */
public class SearchFragment_ViewBinding implements Unbinder {
    /**
     * The bound fragment; it is null after unbind, which is how a second unbind is detected.
     */
    private SearchFragment target;

    public SearchFragment_ViewBinding(SearchFragment target, View source) {
        this.target = target;

        // Each lookup is by id under source and must find a view of the given class; the quoted
        // text names the field in the error raised otherwise, so a layout missing any of these ids
        // fails here, at binding time.
        target.textEraseLine = Utils.findRequiredViewAsType(source, R.id.text_erase_line, "field 'textEraseLine'", TextView.class);
        target.textEraseOrigin = Utils.findRequiredViewAsType(source, R.id.text_erase_origin, "field 'textEraseOrigin'", TextView.class);
        target.textEraseDestination = Utils.findRequiredViewAsType(source, R.id.text_erase_destination, "field 'textEraseDestination'", TextView.class);
        target.nearOriginImage = Utils.findRequiredViewAsType(source, R.id.nearOriginImage, "field 'nearOriginImage'", ImageView.class);
        target.nearDestinationImage = Utils.findRequiredViewAsType(source, R.id.nearDestinationImage, "field 'nearDestinationImage'", ImageView.class);
        // Field names and ids do not always match, e.g. originFilterButton comes from
        // originFilters; the id alone decides which view is bound.
        target.originFilterButton = Utils.findRequiredViewAsType(source, R.id.originFilters, "field 'originFilterButton'", ImageView.class);
        target.destinationFilterButton = Utils.findRequiredViewAsType(source, R.id.destinationFilters, "field 'destinationFilterButton'", ImageView.class);
        target.lineACTextView = Utils.findRequiredViewAsType(source, R.id.autoCompleteLine, "field 'lineACTextView'", AutoCompleteTextView.class);
        target.originACTextView = Utils.findRequiredViewAsType(source, R.id.autoCompleteOrigin, "field 'originACTextView'", AutoCompleteTextView.class);
        target.destinationACTextView = Utils.findRequiredViewAsType(source, R.id.autoCompleteDestination, "field 'destinationACTextView'", AutoCompleteTextView.class);
        target.nextStopsButton = Utils.findRequiredViewAsType(source, R.id.button_next_stops, "field 'nextStopsButton'", Button.class);
        target.directOnlyCheckBox = Utils.findRequiredViewAsType(source, R.id.checkbox_direct, "field 'directOnlyCheckBox'", CheckBox.class);
        target.searchSchedulesButton = Utils.findRequiredViewAsType(source, R.id.bt_search, "field 'searchSchedulesButton'", Button.class);
        target.textReturnDate = Utils.findRequiredViewAsType(source, R.id.return_date_text, "field 'textReturnDate'", TextView.class);
        target.returnDateImage = Utils.findRequiredViewAsType(source, R.id.return_date_picker, "field 'returnDateImage'", ImageView.class);
    }

    @Override
    public void unbind() {
        SearchFragment target = this.target;
        // A second call fails loudly rather than silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // target is cleared first, so this binding holds no reference to the fragment afterwards.
        this.target = null;

        // Nulling every field leaves the fragment with no references to these views once unbound.
        target.textEraseLine = null;
        target.textEraseOrigin = null;
        target.textEraseDestination = null;
        target.nearOriginImage = null;
        target.nearDestinationImage = null;
        target.originFilterButton = null;
        target.destinationFilterButton = null;
        target.lineACTextView = null;
        target.originACTextView = null;
        target.destinationACTextView = null;
        target.nextStopsButton = null;
        target.directOnlyCheckBox = null;
        target.searchSchedulesButton = null;
        target.textReturnDate = null;
        target.returnDateImage = null;
    }
}
