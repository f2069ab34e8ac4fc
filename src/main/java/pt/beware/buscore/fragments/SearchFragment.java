/*
 * Runs the bus search form: a line field, origin and destination autocomplete fields, a departure
 * date and an optional return date, a direct-only box, favorites, and pickers for nearby stops, a
 * map and region filters, plus buttons that open the schedule, results or next-stops screens. The
 * selected line, zones and stops and every candidate zone list live in the hosting
 * HomeTabsActivity. The fragment rewrites those lists as choices change: a line limits both fields
 * to its zones, an origin trims destinations to what follows it on the line or asks the server for
 * reachable ones, and a region filter is intersected with either. Each list is turned into adapter
 * items by getAdapterListFromZones and set into the field's adapter on the main thread, while text
 * watchers added in onResume match typed text back to zones or stops. Child screens report back
 * through onActivityResult by request code, and the nested DatePickerFragment writes picked dates
 * back through updateDatesInterface.
 */
package pt.beware.buscore.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import pt.beware.buscore.BusCore;
import pt.beware.buscore.FilterODActivity;
import pt.beware.buscore.HomeTabsActivity;
import pt.beware.buscore.LineActivity;
import pt.beware.buscore.LocationChoice;
import pt.beware.buscore.NextStopsActivity;
import pt.beware.buscore.OperatorStopList;
import pt.beware.buscore.R;
import pt.beware.buscore.SearchResultsActivity;
import pt.beware.buscore.StopChooserActivity;
import pt.beware.buscore.data.Data;
import pt.beware.buscore.domain.Concelho;
import pt.beware.buscore.domain.Distrito;
import pt.beware.buscore.domain.Favorite;
import pt.beware.buscore.domain.Freguesia;
import pt.beware.buscore.domain.Line;
import pt.beware.buscore.domain.OperatorLocation;
import pt.beware.buscore.domain.OperatorZone;
import pt.beware.buscore.domain.SearchParameters;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.domain.StopLine;
import pt.beware.buscore.misc.Config;
import pt.beware.buscore.misc.ExpandedOperatorZoneAdapter;
import pt.beware.buscore.misc.HRArrayAdapter;
import pt.beware.buscore.misc.LineAdapter;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.utils.CalendarUtils;
import pt.beware.buscore.utils.Utils;

/**
 * Must be hosted by a HomeTabsActivity: onCreateView casts getActivity() to it, and nearly every
 * method reads or writes search state through that activity.
 */
public class SearchFragment extends Fragment {

    /**
     * Codes 1 to 7 are passed to startActivityForResult and routed in onActivityResult; 8 and 9
     * are location-permission request codes routed in onRequestPermissionsResult, so all nine
     * values must stay distinct.
     */
    private static final int REQUEST_CODE_ORIGIN_LOCATION = 1;
    private static final int REQUEST_CODE_DESTINATION_LOCATION = 2;
    private static final int REQUEST_CODE_ORIGIN_MAP = 3;
    private static final int REQUEST_CODE_DESTINATION_MAP = 4;
    private static final int REQUEST_CODE_NEXT_STOPS = 5;
    private static final int REQUEST_CODE_FILTER_ORIGINS = 6;
    private static final int REQUEST_CODE_FILTER_DESTINATIONS = 7;
    private static final int REQUEST_CODE_LOCATION_PERMISSION_NDDIALOG_DESTINATION = 9;
    private static final int REQUEST_CODE_LOCATION_PERMISSION_NDDIALOG_ORIGIN = 8;

    /**
     * Static instance of the fragment
     */
    public static WeakReference<SearchFragment> instance;

    public static final String LINE_ID = "line_id";
    /**
     * Each date tag serves two purposes: it is the tag of the DatePickerFragment, which tells the
     * picker and updateDatesInterface which date is being edited, and it is the extra key under
     * which getSchedules sends that date to LineActivity.
     */
    private static final String RETURN_DATE_FRAGMENT_TAG = "return_date";
    private static final String DEPARTURE_DATE_FRAGMENT_TAG = "departure_date";
    /**
     * Keys in the fragment arguments that onCreateView copies into the activity's line, zone and
     * stop selections; a key that is absent gives null, which leaves that selection empty.
     */
    private static final String LINE = "line";
    private static final String ORIGIN_OZ = "origin_oz";
    private static final String ORIGIN_STOP = "origin_stop";
    private static final String DESTINATION_OZ = "destination_oz";
    private static final String DESTINATION_STOP = "destination_stop";
    /**
     * These views are bound by ButterKnife.bind in onCreateView, so they are null until the first
     * onCreateView has run.
     */
    @BindView(R.id.text_erase_line)
    TextView textEraseLine;
    @BindView(R.id.text_erase_origin)
    TextView textEraseOrigin;
    @BindView(R.id.text_erase_destination)
    TextView textEraseDestination;
    @BindView(R.id.nearOriginImage)
    ImageView nearOriginImage;
    @BindView(R.id.nearDestinationImage)
    ImageView nearDestinationImage;
    @BindView(R.id.originFilters)
    ImageView originFilterButton;
    @BindView(R.id.destinationFilters)
    ImageView destinationFilterButton;
    @BindView(R.id.autoCompleteLine)
    AutoCompleteTextView lineACTextView;
    @BindView(R.id.autoCompleteOrigin)
    AutoCompleteTextView originACTextView;
    @BindView(R.id.autoCompleteDestination)
    AutoCompleteTextView destinationACTextView;
    @BindView(R.id.button_next_stops)
    Button nextStopsButton;
    @BindView(R.id.checkbox_direct)
    CheckBox directOnlyCheckBox;
    @BindView(R.id.bt_search)
    Button searchSchedulesButton;
    @BindView(R.id.return_date_text)
    TextView textReturnDate;
    @BindView(R.id.return_date_picker)
    ImageView returnDateImage;

    /**
     * The hosting activity. It owns the selected line, zones and stops, the direct-trip flag, the
     * region-filter choices, and the origin, destination and filtered zone lists that this
     * fragment reads and replaces.
     */
    private HomeTabsActivity activity;
    /**
     * Found in onCreateView from one of two layouts, chosen by whether the profile offers a return
     * date.
     */
    private TextView textDepartureDate;
    private LineAdapter lineAdapter;
    private HRArrayAdapter originAdapter;
    private HRArrayAdapter destinationAdapter;
    /**
     * departureDate is set in onCreateView and replaced by the picker. returnDate stays null until
     * a date is picked and goes back to null when cleared; null means a one-way search and shows
     * the no-return text.
     */
    private Calendar departureDate;
    private Calendar returnDate;
    private Context context;
    private View fragmentView;
    /**
     * The last text accepted in each field. The text watchers compare the field against these
     * values, ignoring case, so a setText that writes the same text back is ignored. Setters
     * assign these values before calling setText for that reason.
     */
    private String currentLineText;
    private String currentOriginText;
    private String currentDestinationText;
    /**
     * Set while an item click or map pick is applied, so the origin and destination text watchers
     * return early and don't parse the setText calls made by setOrigin, setDestination or setLine
     * as typing.
     */
    private boolean changingODLbyClick;
    /**
     * Lookups started by the text watchers. The pending lookup is disposed before a new one
     * starts, so a slow result for older text can't overwrite a selection made from newer text.
     */
    private Disposable originAutocompleteSearch;
    private Disposable destinationAutocompleteSearch;

    /**
     * Shows a fixed message dialog whose only button closes it.
     */
    private View.OnClickListener show_tickets_action = view -> {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Zapping - 30€");
        builder.setPositiveButton("Ok", (dialogInterface, w) -> {
        });
        builder.create().show();
    };
    private View.OnClickListener charge_ticket_action = view -> {
    };

    /**
     * An empty arguments bundle is set here so that getArguments() in onCreateView is never null;
     * missing keys then simply give null selections.
     */
    public SearchFragment() {
        this.setArguments(new Bundle());
    }

    /**
     * Builds the origin items on an io thread and installs a new adapter on the main thread. Only
     * the adapter changes here; callers set the activity's origin list themselves.
     */
    private void setOriginAdapterList(List<OperatorZone> zones) {
        getAdapterListFromZones(zones)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(list -> {
                    originAdapter = getAdapter(list);
                    originACTextView.setAdapter(originAdapter);
                });

    }

    /**
     * Mirror of setOriginAdapterList for the destination field.
     */
    private void setDestinationAdapterList(List<OperatorZone> zones) {
        getAdapterListFromZones(zones)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(list -> {
                    destinationAdapter = getAdapter(list);
                    destinationACTextView.setAdapter(destinationAdapter);
                });
    }

    /**
     * The Single runs its body synchronously on whatever thread subscribes to it. Callers that add
     * subscribeOn(io) build the list in the background, while blockingGet in setLine and the erase
     * handlers builds it on the calling thread. The item type depends on the mode, so the list is
     * typed loosely and holds zones, stops and possibly a plain Object placeholder.
     */
    private Single<List<?>> getAdapterListFromZones(List<OperatorZone> zones) {
        return new Single<List<?>>() {
            @Override
            protected void subscribeActual(SingleObserver<? super List<?>> observer) {
                Utils.print("start");
                List<Object> adapterList;
                // With a line selected, only the stops of its zones are listed, in zone order; the
                // zones themselves are not offered.
                if (activity.getLine() != null) {
                    adapterList = new ArrayList<>();
                    for (OperatorZone oz : zones) {
                        adapterList.addAll(oz.getStopList());
                    }
                } else if (Config.getProfile().hasSearchByStop()) {
                    adapterList = new ArrayList<>();
                    for (OperatorZone oz : zones) {
                        adapterList.add(oz);
                        List<Stop> stopList = oz.getStopList();
                        if (stopList != null && stopList.size() > 1)
                            adapterList.addAll(stopList);
                    }
                } else {
                    // Otherwise only zones are listed.
                    adapterList = new ArrayList<>(zones);
                }
                // A bare Object at index 0 stands for the "show stops on map" entry. The item
                // click listeners detect it by its exact class and the text watchers by its
                // default toString. It is not added when the list is empty, so an empty field
                // shows no map entry.
                if (Config.getProfile().hasShowStopsOnMapButton() && adapterList.size() > 0)
                    adapterList.add(0, new Object());
                Utils.print("finish");
                observer.onSuccess(adapterList);
            }
        };
    }

    /**
     * Intersects two zone lists by zone id, in the order of zonesListA. Each kept zone is a new
     * OperatorZone built from the A zone, holding only the A stops whose ids also appear in the
     * matching B zone, and zones with no stops in common are dropped. Example: A = [Z1{s1, s2},
     * Z2{s3}] and B = [Z1{s2}, Z3] give [Z1{s2}]. Only the first B zone with a matching id is
     * compared.
     */
    private List<OperatorZone> getZonesFromLists(List<OperatorZone> zonesListA, List<OperatorZone> zonesListB) {
        List<OperatorZone> res = new ArrayList<>();
        for (OperatorZone ozA : zonesListA) {
            for (OperatorZone ozB : zonesListB) {
                if (ozA.getId() == ozB.getId()) {
                    OperatorZone newZone = new OperatorZone(ozA);
                    if (newZone.getStopList() != null)
                        newZone.getStopList().clear();
                    boolean found = false;
                    // The break only leaves the inner loop, so each A stop is added at most once
                    // even if B lists it twice.
                    for (Stop stopA : ozA.getStopList())
                        for (Stop stopB : ozB.getStopList())
                            if (stopA.getId() == stopB.getId()) {
                                found = true;
                                newZone.addStop(stopA);
                                break;
                            }
                    if (found)
                        res.add(newZone);
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Finds the first zone whose toString equals the text exactly, including case. Stops are also
     * compared, but only when a line is selected or the profile searches by stop. Zones and stops
     * are checked in list order, each zone before its own stops, and the first match wins. The
     * observer receives null when nothing matches.
     */
    private Single<Object> findTextInList(String searchedText, List<OperatorZone> zoneList) {
        return new Single<Object>() {
            @Override
            protected void subscribeActual(SingleObserver<? super Object> observer) {
                Object res = null;
                zoneLoop:
                for (OperatorZone oz : zoneList)
                    if (oz.toString().equals(searchedText)) {
                        res = oz;
                        break;
                    } else if (activity.getLine() != null || Config.getProfile().hasSearchByStop())
                        for (Stop s : oz.getStopList())
                            if (s.toString().equals(searchedText)) {
                                res = s;
                                break zoneLoop;
                            }
                observer.onSuccess(res);
            }
        };
    }

    /**
     * Returns the view built on the first call unchanged, so every field, adapter and listener
     * survives later calls; the setup below runs once per fragment instance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (fragmentView != null)
            return fragmentView;
        fragmentView = inflater.inflate(R.layout.fragment_search, container, false);

        ButterKnife.bind(this, fragmentView);
        // Tapping the form background hides the soft keyboard.
        fragmentView.setOnClickListener(view -> activity.hideKeyboard(view));

        RelativeLayout singleDateLayout = fragmentView.findViewById(R.id.single_date_layout);
        RelativeLayout doubleDateLayout = fragmentView.findViewById(R.id.double_date_layout);
        // Profiles with a return date use the two-date layout, which has its own departure picker
        // and text; others use the single-date views.
        ImageView dateImage = fragmentView.findViewById(Config.getProfile().hasReturnDate() ? R.id.departure_date_picker : R.id.date_picker);
        textDepartureDate = fragmentView.findViewById(Config.getProfile().hasReturnDate() ? R.id.departure_date_text : R.id.date_text);
        LinearLayout favButton = fragmentView.findViewById(R.id.button_favorites);
        // With no activity attached, no view is returned and the fields stay unbound.
        activity = (HomeTabsActivity) getActivity();
        if (activity == null)
            return null;
        if (Config.getProfile().ticketSaleEnabled())
            configureTicketsUI(fragmentView);
        if (Config.getProfile().hasODFilter())
            configureFiltersUI();
        if (Config.getProfile().hasETA()) {
            nextStopsButton.setVisibility(View.VISIBLE);
            nextStopsButton.setOnClickListener(this::nextStopsAction);
        }
        if (Config.getProfile().hasSearchByLine()) {
            fragmentView.findViewById(R.id.layout_lines).setVisibility(View.VISIBLE);
            textEraseLine.setOnClickListener(view -> {

                // The erase control is disabled while the line and its derived lists are reset,
                // which stops a second tap from starting a second reset.
                view.setClickable(false);

                clearLineText();
                clearLine();

                view.setClickable(true);
            });
            // The line list is built once and kept in the activity. Only lines whose company id is
            // numeric are listed; showFavoritesDialog parses those ids as integers.
            if (lineAdapter == null && activity.getLineSearchList() == null) {
                List<Object> lineSearchList = new ArrayList<>();
                List<Line> allLines = SharedObjects.getInstance().getAllLines();
                for (Line l : allLines) {
                    if (!StringUtils.isNumeric(l.getCompanyId()))
                        continue;
                    // The outbound entry is added only when the line has stop lines on its
                    // outbound path.
                    if (l.getStopLines(false) != null)
                        lineSearchList.add(l); //add the line to the adapter only if there is any stop in this line path
                    // A line with a return is also listed a second time as a clone flagged as the
                    // return. The clone uses the return name when one is set; otherwise it uses
                    // the trimmed name plus " (Volta)", so "Porto - Braga " becomes "Porto - Braga
                    // (Volta)". A clone failure skips only the return entry.
                    if (l.hasReturn()) {
                        Line returnLine;
                        try {
                            returnLine = (Line) l.clone();
                            returnLine.setIsReturn(true);
                            returnLine.setName(returnLine.getName().trim());
                            returnLine.setName(returnLine.getReturnName() != null && !returnLine.getReturnName().equals("") ? returnLine.getReturnName() : returnLine.getName() + " (Volta)");
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                            continue;
                        }
                        if (returnLine.getStopLines(true) != null)
                            lineSearchList.add(returnLine);
                    }
                }
                activity.setLineSearchList(lineSearchList);
            }

            lineAdapter = new LineAdapter<>(getActivity(), R.layout.item_autocomplete_simple, R.layout.item_autocomplete_title, R.id.text, activity.getLineSearchList());
            lineACTextView.setAdapter(lineAdapter);
            // The dropdown opens on every touch so the full list shows before typing; returning
            // false leaves the touch unconsumed, so the field still takes focus and places the
            // cursor.
            lineACTextView.setOnTouchListener((view, motionEvent) -> {
                lineACTextView.showDropDown();
                return false;
            });
            lineACTextView.setOnItemClickListener((parent, view, position, id) -> {
                Utils.print("lineACTextView - onItemClick - position = " + position);
                lineSelectedAction(parent, position);
            });
            // An empty line field means no line is selected, so any line held by the activity is
            // dropped and the erase control is hidden.
            if (lineACTextView.getText().toString().equals("")) {
                activity.setLine(null);
                clearLineText();
            }
            currentLineText = lineACTextView.getText().toString();
        }
        // Two-date profiles show the return row, which starts as "no return" and opens the picker
        // or clears the date through returnDateAction.
        if (Config.getProfile().hasReturnDate()) {
            singleDateLayout.setVisibility(View.GONE);
            doubleDateLayout.setVisibility(View.VISIBLE);
            returnDateImage = fragmentView.findViewById(R.id.return_date_picker);
            returnDateImage.setOnClickListener(this::returnDateAction);
            textReturnDate.setText(R.string.main_no_return);
            textReturnDate.setOnClickListener(this::returnDateAction);
        }
        if (BusCore.isTransdev()) {
            ImageView smallLogo = fragmentView.findViewById(R.id.small_logo);
            smallLogo.setImageResource(R.drawable.small_logo);
        }
        searchSchedulesButton.setOnClickListener(this::searchAction);
        nearOriginImage.setOnClickListener(this::nearOriginAction);
        nearDestinationImage.setOnClickListener(this::nearDestinationAction);
        // INVISIBLE rather than GONE keeps the space the button would take, so the layout doesn't
        // shift when the profile hides it.
        nearDestinationImage.setVisibility(Config.getProfile().showClosestInDestination() ? View.VISIBLE : View.INVISIBLE);

        // When an adapter already exists it is kept and cast back, so the fields hold the same
        // items as before; otherwise one is built from the activity's current list.
        if (originACTextView.getAdapter() == null)
            setOriginAdapterList(activity.getOriginList());
        else
            originAdapter = (HRArrayAdapter) originACTextView.getAdapter();

        if (destinationACTextView.getAdapter() == null)
            setDestinationAdapterList(activity.getDestinationList());
        else
            destinationAdapter = (HRArrayAdapter) destinationACTextView.getAdapter();

        // Dates are shown as day/month/two-digit year, for example 07/03/25; updateDatesInterface
        // uses the same pattern.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yy");
        dateImage.setOnClickListener(this::departureDateAction);
        departureDate = Calendar.getInstance();
        // Five minutes from now, carried into the hour: 10:57 becomes 11:02.
        departureDate.add(Calendar.MINUTE, 5);
        textDepartureDate.setText(df.format(departureDate.getTime()));
        textDepartureDate.setOnClickListener(this::departureDateAction);

        // These selections come from the fragment arguments. Because the constructor sets an empty
        // bundle, a fragment created without them gets null for each, which clears any selection
        // the activity still held.
        Bundle argsFromBundle = getArguments();
        activity.setLine(argsFromBundle.getParcelable(LINE));
        activity.setOriginZone(argsFromBundle.getParcelable(ORIGIN_OZ));
        activity.setDestinationZone(argsFromBundle.getParcelable(DESTINATION_OZ));
        activity.setOriginStop(argsFromBundle.getParcelable(ORIGIN_STOP));
        activity.setDestinationStop(argsFromBundle.getParcelable(DESTINATION_STOP));

        originACTextView.setOnTouchListener((view, motionEvent) -> {
            originACTextView.showDropDown();
            return false;
        });
        // The flag is raised before the item is read so that the setText calls below don't
        // re-enter the text watcher.
        originACTextView.setOnItemClickListener((parent, view, position, id) -> {
            changingODLbyClick = true;
            Object object = parent.getItemAtPosition(position);
            // Only the map placeholder has the exact class Object; zones and stops fall through to
            // setOrigin.
            if (object.getClass().equals(Object.class)) {
                Utils.print("show map with origin stops");
                activity.showProcessingDialog(R.string.dialog_loading_map);
                // The placeholder would otherwise put its Object@ text into the field; the
                // previous text is written back first.
                originACTextView.setText(currentOriginText);
                // The map list is built in a Completable that subscribes on the main thread. If
                // building fails, the error handler only closes the loading dialog.
                Completable.fromAction(() -> {
                    List<?> searchList = originAdapter.getFilteredResults();
                    List<Stop> newSearchList = new ArrayList<>();
                    // Without a line, the filtered items start with the placeholder, so the loop
                    // starts at 1. Each zone entry is replaced by all stops of the origin-list
                    // zone with the same id, and stop entries are skipped because their zone
                    // already contributes them.
                    if (activity.getLine() == null) {
                        for (int i = 1; i < searchList.size(); i++) {
                            Object o = searchList.get(i);
                            if (!(o instanceof OperatorZone))
                                continue;
                            for (OperatorZone z : activity.getOriginList()) {
                                if (((OperatorZone) o).getId() != z.getId())
                                    continue;
                                newSearchList.addAll(z.getStopList());
                                break;
                            }
                        }
                        searchList = newSearchList;
                    } else if (searchList.get(0).getClass().equals(Object.class))
                        searchList.remove(0);
                    activity.dismissProcessingDialog();
                    showMapDialog((List<Stop>) searchList, true);
                })
                        .subscribeOn(AndroidSchedulers.mainThread()).subscribe(() -> {}, e -> activity.dismissProcessingDialog());


                // The flag is left set while the map screen is open; the map result in
                // onActivityResult clears it.
                return;
            }
            setOrigin(object);
            changingODLbyClick = false;
        });
        destinationACTextView.setOnTouchListener((view, motionEvent) -> {
            destinationACTextView.showDropDown();
            return false;
        });
        // Same flow as the origin listener, but run directly on the main thread and sending its
        // result to the destination-map request code.
        destinationACTextView.setOnItemClickListener((parent, view, position, id) -> {
            changingODLbyClick = true;
            Object object = parent.getItemAtPosition(position);
            if (object.getClass().equals(Object.class)) {
                Utils.print("show map with destination stops");
                activity.showProcessingDialog(R.string.dialog_loading_map);
                destinationACTextView.setText(currentDestinationText);
                List<?> searchList = destinationAdapter.getFilteredResults();
                List<Stop> newSearchList = new ArrayList<>();
                // Starts at 1 to skip the placeholder at index 0. Zone entries are expanded into
                // the stops of the matching destination zone; stop entries are skipped, except with
                // a line, whose list holds only stops.
                for (int i = 1; i < searchList.size(); i++) {
                    Object o = searchList.get(i);
                    if (activity.getLine() != null)
                        newSearchList.add((Stop) o);
                    if (!(o instanceof OperatorZone))
                        continue;
                    for (OperatorZone z : activity.getDestinationList()) {
                        if (((OperatorZone) o).getId() != z.getId())
                            continue;
                        newSearchList.addAll(z.getStopList());
                        break;
                    }
                }
                activity.dismissProcessingDialog();
                showMapDialog(newSearchList, false);
                return;
            }
            setDestination(object);
            changingODLbyClick = false;
        });

        // The checkbox mirrors the activity's direct-trip flag. Changing it asks for the
        // destinations again, because the set of reachable destinations depends on whether
        // transfers are allowed.
        directOnlyCheckBox.setChecked(activity.isDirectTrip());
        // On screens of at least 7 inches the label is put on one line by replacing its line
        // breaks with spaces.
        if (isTablet())
            directOnlyCheckBox.setText(directOnlyCheckBox.getText().toString().replace("\n", " "));
        directOnlyCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            activity.setDirectTrip(isChecked);
            if (activity.getOriginZone() != null)
                requestDestinationsByOrigin();
        });
        favButton.setOnClickListener(this::favoriteAction);
        // Erasing the origin clears its text and selection. With a line selected, it also gives
        // the destination list back all of the line's zones, because setOrigin had cut that list
        // down to what follows the old origin.
        textEraseOrigin.setOnClickListener(view -> {

            view.setClickable(false);

            clearOriginText();
            clearOrigin();

            Line line = activity.getLine();
            if (line != null) {
                List<OperatorZone> zonesToShow = line.getZones(line.isReturn());
                activity.setFilteredByLineList(zonesToShow);
                // The list is built synchronously on the main thread; the same list feeds the new
                // destination adapter.
                List<?> adapterItemsToShow = getAdapterListFromZones(zonesToShow).blockingGet();
                activity.setDestinationList(zonesToShow);
                destinationAdapter = getAdapter(adapterItemsToShow);
                destinationACTextView.setAdapter(destinationAdapter);
            }
            view.setClickable(true);
        });
        // Mirror of the origin erase handler: with a line selected, the origin list gets back all
        // of the line's zones, because setDestination had cut it down to what precedes the old
        // destination.
        textEraseDestination.setOnClickListener(view -> {

            view.setClickable(false);

            clearDestinationText();
            clearDestination();

            Line line = activity.getLine();
            if (line != null) {
                List<OperatorZone> zonesToShow = line.getZones(line.isReturn());
                activity.setFilteredByLineList(zonesToShow);
                List<?> adapterItemsToShow = getAdapterListFromZones(zonesToShow).blockingGet();
                activity.setOriginList(zonesToShow);
                originAdapter = getAdapter(adapterItemsToShow);
                originACTextView.setAdapter(originAdapter);
            }
            view.setClickable(true);
        });

        // Empty fields mean no selection, so any zone or stop held by the activity is dropped and
        // the erase control is hidden.
        if (originACTextView.getText().toString().equals("")) {
            activity.setOriginStop(null);
            activity.setOriginZone(null);
            textEraseOrigin.setVisibility(View.GONE);
        }

        if (destinationACTextView.getText().toString().equals("")) {
            activity.setDestinationStop(null);
            activity.setDestinationZone(null);
            textEraseDestination.setVisibility(View.GONE);
        }
        // Recording the current texts here gives the text watchers their baseline, so the first
        // real edit is compared against what the field already shows.
        currentOriginText = originACTextView.getText().toString();
        currentDestinationText = destinationACTextView.getText().toString();

        // Only a weak reference is kept, so this static field does not keep a destroyed fragment
        // alive; readers must handle get() returning null.
        instance = new WeakReference<>(this);

        return fragmentView;
    }

    /**
     * Re-enables buttons that their click handlers disabled while a child screen or dialog was
     * open. Clears the text of any field whose erase control is hidden, because hidden means no
     * selection. Then adds the text watchers.
     */
    @Override
    public void onResume() {
        super.onResume();

        activity.changeToLangMenu();
        // Re-enabled here because nextStopsAction leaves the button unclickable after opening the
        // next-stops screen.
        if (Config.getProfile().hasETA())
            nextStopsButton.setClickable(true);
        if (Config.getProfile().hasODFilter()) {
            originFilterButton.setEnabled(true);
            destinationFilterButton.setEnabled(true);
        }
        searchSchedulesButton.setClickable(true);
        nearOriginImage.setClickable(true);
        nearDestinationImage.setClickable(true);
        if (textEraseLine.getVisibility() == View.GONE)
            lineACTextView.setText("");
        if (textEraseOrigin.getVisibility() == View.GONE)
            originACTextView.setText("");
        if (textEraseDestination.getVisibility() == View.GONE)
            destinationACTextView.setText("");

        // The line watcher only tracks the text: an empty field clears the line and its derived
        // lists, and any other text shows the erase control. A line itself is chosen only through
        // an item click.
        if (Config.getProfile().hasSearchByLine())
            lineACTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    Utils.print("afterTextChanged");
                    // The watcher ignores text that equals the last accepted text, ignoring case,
                    // and so skips the setText calls made by setLine. A toString that starts with
                    // "java.lang.Object@" means the placeholder item was written into the field,
                    // so the previous text is restored instead.
                    if (lineACTextView.getText().toString().toLowerCase()
                            .equals(currentLineText.toLowerCase()))
                        return;
                    else if (lineACTextView.getText().toString().contains("java.lang.Object@")) {
                        lineACTextView.setText(currentLineText);
                        return;
                    }
                    currentLineText = lineACTextView.getText().toString();
                    if (currentLineText.equals("")) {
                        clearLineText();
                        clearLine();
                    } else {
                        textEraseLine.setVisibility(View.VISIBLE);
                    }
                }
            });
        // Typed origin text is matched against the current origin list. An exact match selects
        // that zone or stop; no match clears the selection if one is held. An empty field clears
        // the selection without a lookup.
        originACTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Item clicks and map picks set their own text, which must not be parsed again.
                if (changingODLbyClick)
                    return;
                if (originACTextView.getText().toString().toLowerCase()
                        .equals(currentOriginText.toLowerCase()))
                    return;
                else if (originACTextView.getText().toString().contains("java.lang.Object@")) {
                    originACTextView.setText(currentOriginText);
                    return;
                }
                currentOriginText = originACTextView.getText().toString();
                if (currentOriginText.equals("")) {
                    textEraseOrigin.setVisibility(View.GONE);
                    clearOrigin();
                } else {
                    textEraseOrigin.setVisibility(View.VISIBLE);
                    // Disposing the previous lookup means only the latest text can set or clear
                    // the origin.
                    if (originAutocompleteSearch != null)
                        originAutocompleteSearch.dispose();
                    // The list scan runs on the computation scheduler, and setOrigin or
                    // clearOrigin runs on the main thread because they touch views.
                    originAutocompleteSearch = findTextInList(currentOriginText, activity.getOriginList())
                            .subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
                            .subscribe(o -> {
                                if (o != null)
                                    setOrigin(o);
                                else if (activity.getOriginZone() != null || activity.getOriginStop() != null)
                                    clearOrigin();
                            });
                }
            }
        });
        // Mirror of the origin watcher for the destination. Here the lookup runs on the io
        // scheduler, and an empty field also clears the text and hides the erase control through
        // clearDestinationText.
        destinationACTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (changingODLbyClick)
                    return;
                if (destinationACTextView.getText().toString().toLowerCase()
                        .equals(currentDestinationText.toLowerCase()))
                    return;
                else if (destinationACTextView.getText().toString().contains("java.lang.Object@")) {
                    destinationACTextView.setText(currentDestinationText);
                    return;
                }
                currentDestinationText = destinationACTextView.getText().toString();
                if (currentDestinationText.equals("")) {
                    clearDestinationText();
                    clearDestination();
                } else {
                    textEraseDestination.setVisibility(View.VISIBLE);
                    if(destinationAutocompleteSearch != null)
                        destinationAutocompleteSearch.dispose();
                    destinationAutocompleteSearch = findTextInList(currentDestinationText, activity.getDestinationList())
                            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                            .subscribe(o -> {
                                if (o != null)
                                    setDestination(o);
                                else if (activity.getDestinationZone() != null || activity.getDestinationStop() != null)
                                    clearDestination();
                            });
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

    }

    /**
     * Sets every label again from its string resource so that the text follows the current
     * resources. The return-date text is reset only when no return date is chosen, so a picked
     * date stays shown. The next-stops label is gated by hasFindBus, while the button's visibility
     * in onCreateView depends on hasETA.
     */
    public void updateLabels() {

        TextView dateLabel = fragmentView.findViewById(R.id.date_lbl);
        TextView departureDateLabel = fragmentView.findViewById(R.id.departure_date_lbl);
        TextView returnDateLabel = fragmentView.findViewById(R.id.return_date_lbl);
        TextView lineLabel = fragmentView.findViewById(R.id.text_line_label);
        TextView originLabel = fragmentView.findViewById(R.id.text_origin_label);
        TextView destinationLabel = fragmentView.findViewById(R.id.text_destination_label);
        TextView favoritesLabel = fragmentView.findViewById(R.id.text_favorites);

        dateLabel.setText(R.string.main_origin_date);
        departureDateLabel.setText(R.string.main_departure_date);
        returnDateLabel.setText(R.string.main_destination_date);
        lineLabel.setText(R.string.main_line_tv);
        originLabel.setText(R.string.main_origin_tv);
        destinationLabel.setText(R.string.main_destination_tv);
        directOnlyCheckBox.setText(R.string.main_direct);
        favoritesLabel.setText(R.string.main_favorites_tv);
        searchSchedulesButton.setText(R.string.main_search_bt);

        if (Config.getProfile().hasReturnDate() && returnDate == null)
            textReturnDate.setText(R.string.main_no_return);
        if (Config.getProfile().hasFindBus())
            nextStopsButton.setText(R.string.main_next_stops_bt);
    }

    /**
     * Rebuilds both zone adapters from the activity's current lists and puts the line adapter back
     * on the list of all lines except variants; that list differs from the one built in
     * onCreateView, which adds return clones. Text and erase controls are cleared. Only the filter
     * icons go back to the off state; this method leaves the stored filter lists in the activity
     * unchanged.
     */
    public void resetAutocompletesAfterUpdate() {
        setOriginAdapterList(activity.getOriginList());
        setDestinationAdapterList(activity.getDestinationList());
        if (Config.getProfile().hasSearchByLine()) {
            lineAdapter = new LineAdapter<>(getActivity(), R.layout.item_autocomplete_simple, R.layout.item_autocomplete_title, R.id.text, SharedObjects.getInstance().getAllLinesExceptVariants());
            lineACTextView.setAdapter(lineAdapter);
            clearLineText();
        }
        originACTextView.setText("");
        destinationACTextView.setText("");
        textEraseOrigin.setVisibility(View.GONE);
        textEraseDestination.setVisibility(View.GONE);
        if (Config.getProfile().hasODFilter()) {
            destinationFilterButton.setImageResource(R.drawable.icon_filter);
            originFilterButton.setImageResource(R.drawable.icon_filter);
        }
    }

    /**
     * The flag is the picker's tag: the departure tag updates the departure date, and any other
     * tag is treated as the return date. The first return date also swaps the return icon to the
     * clear icon, which returnDateAction then reads as "tap to clear".
     */
    private void updateDatesInterface(String flag, Calendar date) {
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yy");
        if (flag.equals(DEPARTURE_DATE_FRAGMENT_TAG)) {
            departureDate = date;
            textDepartureDate.setText(df.format(departureDate.getTime()));
        } else {
            if (returnDate == null)
                returnDateImage.setImageResource(R.drawable.bt_clear_date);
            returnDate = date;
            textReturnDate.setText(df.format(returnDate.getTime()));
        }
    }

    /**
     * Each tap creates a new picker; its tag is what later routes the chosen date to the
     * departure.
     */
    private void departureDateAction(View view) {
        DialogFragment newFragment = DatePickerFragment.newInstance(this);
        newFragment.show(activity.getSupportFragmentManager(), DEPARTURE_DATE_FRAGMENT_TAG);
    }

    /**
     * The return text always opens the picker. The return icon toggles: with no return date it
     * opens the picker, and with one it clears the date and restores the "no return" text and the
     * calendar icon.
     */
    private void returnDateAction(View view) {
        if (view.equals(textReturnDate))
            showDatePicker();
        else if (view.equals(returnDateImage)) {
            if (returnDate == null)
                showDatePicker();
            else {
                returnDate = null;
                textReturnDate.setText(R.string.main_no_return);
                returnDateImage.setImageResource(R.drawable.icon_calendar);
            }
        }
    }

    private void showDatePicker() {
        DialogFragment newFragment = DatePickerFragment.newInstance(this);
        newFragment.show(activity.getSupportFragmentManager(), RETURN_DATE_FRAGMENT_TAG);
    }

    /**
     * The button is disabled while the search is checked and started, then enabled again at the
     * end of this method whatever the outcome.
     */
    private void searchAction(View view) {
        searchSchedulesButton.setClickable(false);

        boolean isLineInserted = activity.getLine() != null;
        boolean isOriginInserted = activity.getOriginZone() != null;
        boolean isDestInserted = activity.getDestinationZone() != null;

        // The three conditions reduce to "no line, and origin or destination missing". A search
        // needs either a line or both zones: a line alone or with one zone passes, while an origin
        // with no destination and no line shows the empty-fields toast.
        if ((!isLineInserted && !isOriginInserted && !isDestInserted) ||
                (!isLineInserted && isOriginInserted && !isDestInserted) ||
                (!isLineInserted && !isOriginInserted)) {
            Toast.makeText(getActivity(),
                    getResources().getString(R.string.main_search_empty_fields),
                    Toast.LENGTH_SHORT).show();
        } else {
            view.setClickable(false);
            getSchedules();
        }
        searchSchedulesButton.setClickable(true);

    }

    /**
     * Opens the nearby-stop chooser; the request code routes its result to the origin or the
     * destination in onActivityResult.
     */
    private void showNearStopsDialog(boolean isOrigin) {
        int requestCode = (isOrigin) ? REQUEST_CODE_ORIGIN_LOCATION : REQUEST_CODE_DESTINATION_LOCATION;
        Intent choiceIntent = new Intent(getActivity(), LocationChoice.class);
        startActivityForResult(choiceIntent, requestCode);
    }

    /**
     * Resolves the stop's zone through the global zone map, finds the zone with the same id in the
     * list, and reports whether that zone holds a stop with the stop's id. Only the first zone
     * with a matching id is searched.
     */
    private boolean findStopInList(Stop stop, List<OperatorZone> list) {
        OperatorZone oz = SharedObjects.getInstance().getAllZonesMap().get(stop.getZone().getId());
        boolean found = false;
        for (OperatorZone oz2 : list)
            if (oz2.getId() == oz.getId()) {
                for (Stop s : oz2.getStopList())
                    if (s.getId() == stop.getId()) {
                        found = true;
                        break;
                    }
                break;
            }
        return found;
    }

    /**
     * Matches by id rather than by reference, since the chosen zone may be a different instance
     * from the one in the list.
     */
    private boolean findZoneInList(OperatorZone oz, List<OperatorZone> list) {
        boolean found = false;
        for (OperatorZone oz2 : list)
            if (oz2.getId() == oz.getId()) {
                found = true;
                break;
            }
        return found;
    }

    /**
     * Results are used only when the child screen finished with RESULT_OK and returned data;
     * otherwise nothing changes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Object stopOZ;
        if (resultCode == Activity.RESULT_OK && data != null)
            switch (requestCode) {
                //NearDialog
                case REQUEST_CODE_ORIGIN_LOCATION: {
                    // The nearby chooser returns a stop id or, when it returns none (-1), a zone
                    // id. The choice is applied only if it is in the currently allowed origin
                    // list, which may be narrowed by line, destination or filter; otherwise a
                    // warning dialog is shown and the origin is left as it was.
                    int stopId = data.getIntExtra(StopChooserActivity.STOP_ID, -1);
                    boolean containsStopOZ;
                    if (stopId == -1) {
                        int ozId = data.getIntExtra(StopChooserActivity.OPERATOR_ZONE_ID, -1);
                        stopOZ = SharedObjects.getInstance().getAllZonesMap().get(ozId);
                        containsStopOZ = findZoneInList((OperatorZone) stopOZ, activity.getOriginList());
                    } else {
                        stopOZ = SharedObjects.getInstance().getAllStopsMap().get(stopId);
                        containsStopOZ = findStopInList((Stop) stopOZ, activity.getOriginList());
                    }
                    if (containsStopOZ)
                        setOrigin(stopOZ);
                    else
                        activity.showOKDialog(R.string.dialog_title_warning, R.string.dialog_stop_not_possible_message, R.string.text_button_ok, null);
                }
                break;
                // Same as the origin case, checked against the destination list.
                case REQUEST_CODE_DESTINATION_LOCATION: {
                    int stopId = data.getIntExtra(StopChooserActivity.STOP_ID, -1);

                    boolean containsStopOZ;
                    if (stopId == -1) {
                        int ozId = data.getIntExtra(StopChooserActivity.OPERATOR_ZONE_ID, -1);
                        stopOZ = SharedObjects.getInstance().getAllZonesMap().get(ozId);
                        containsStopOZ = findZoneInList((OperatorZone) stopOZ, activity.getDestinationList());
                    } else {
                        stopOZ = SharedObjects.getInstance().getAllStopsMap().get(stopId);
                        containsStopOZ = findStopInList((Stop) stopOZ, activity.getDestinationList());
                    }
                    if (containsStopOZ)
                        setDestination(stopOZ);
                    else
                        activity.showOKDialog(R.string.dialog_title_warning, R.string.dialog_stop_not_possible_message, R.string.text_button_ok, null);
                }
                break;

                //MapDialog
                case REQUEST_CODE_ORIGIN_MAP: {
                    // A stop id with no entry in the global stop map is ignored, but the dropdown
                    // is still closed and the flag set by the placeholder click is cleared.
                    int stopId = data.getIntExtra(StopChooserActivity.STOP_ID, -1);

                    Stop stop = SharedObjects.getInstance().getAllStopsMap()
                            .get(stopId);
                    if (stop != null)
                        setOrigin(stop);
                    originACTextView.dismissDropDown();
                    changingODLbyClick = false;
                }
                break;
                case REQUEST_CODE_DESTINATION_MAP: {
                    int stopId = data.getIntExtra(StopChooserActivity.STOP_ID, -1);

                    Stop stop = SharedObjects.getInstance().getAllStopsMap().get(stopId);
                    if (stop != null)
                        setDestination(stop);
                    destinationACTextView.dismissDropDown();
                    changingODLbyClick = false;
                }
                break;

                // Forwards the stop chosen in the stop list, and its line id (-1 when absent), to
                // the next-stops screen.
                case REQUEST_CODE_NEXT_STOPS: {
                    Intent nextStopsIntent = new Intent(getActivity(), NextStopsActivity.class);
                    nextStopsIntent.putExtra(NextStopsActivity.ORIGIN_STOP, (Parcelable) data.getParcelableExtra("stop"));
                    nextStopsIntent.putExtra(NextStopsActivity.LINE_CODE,
                            data.getIntExtra("line_id", -1));
                    startActivity(nextStopsIntent);
                }
                break;

                // Missing ids arrive as -1, and the maps are expected to return null for them. A
                // null district tells setOriginFilter to remove the filter.
                case REQUEST_CODE_FILTER_ORIGINS: {
                    setOriginFilter(SharedObjects.getInstance().getAllDistritosMap().get(data.getIntExtra("distrito_id", -1)),
                            SharedObjects.getInstance().getAllConcelhosMap().get(data.getIntExtra("concelho_id", -1)),
                            SharedObjects.getInstance().getAllFreguesiasMap().get(data.getIntExtra("freguesia_id", -1)));
                }
                break;
                case REQUEST_CODE_FILTER_DESTINATIONS: {
                    setDestinationFilter(SharedObjects.getInstance().getAllDistritosMap().get(data.getIntExtra("distrito_id", -1)),
                            SharedObjects.getInstance().getAllConcelhosMap().get(data.getIntExtra("concelho_id", -1)),
                            SharedObjects.getInstance().getAllFreguesiasMap().get(data.getIntExtra("freguesia_id", -1)));
                }
                break;
            }
    }



    /**
     * Both cases enable the nearby button again whether or not permission was granted;
     * grantResults can be empty when the request is interrupted, which counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_LOCATION_PERMISSION_NDDIALOG_ORIGIN: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    showNearStopsDialog(true);
                nearOriginImage.setClickable(true);
                break;
            }
            case REQUEST_CODE_LOCATION_PERMISSION_NDDIALOG_DESTINATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    showNearStopsDialog(false);
                nearDestinationImage.setClickable(true);
                break;
            }
        }
    }

    /**
     * Each ticket view is null-checked, since the inflated layout may not contain it; the views
     * that exist are shown and wired.
     */
    private void configureTicketsUI(View v) {

        CheckBox offlineTicketsCheckBox = v.findViewById(R.id.tickets_offline_cb);
        Button chargeTicketButton = v.findViewById(R.id.carregar_viagem);
        Button showTicketsButton = v.findViewById(R.id.ver_bilhetes);
        View layout = v.findViewById(R.id.tickets_ui);

        if (layout != null)
            layout.setVisibility(View.VISIBLE);
        if (offlineTicketsCheckBox != null) {
            offlineTicketsCheckBox.setVisibility(View.VISIBLE);
        }

        if (chargeTicketButton != null) {
            chargeTicketButton.setVisibility(View.VISIBLE);
            chargeTicketButton.setOnClickListener(charge_ticket_action);
        }

        if (showTicketsButton != null) {
            showTicketsButton.setVisibility(View.VISIBLE);
            showTicketsButton.setOnClickListener(show_tickets_action);
        }

    }

    /**
     * Each filter button is disabled when tapped so a second tap can't start a second filter
     * screen. setOriginFilter or setDestinationFilter enables it after a result, and onResume does
     * so otherwise.
     */
    private void configureFiltersUI() {
        originFilterButton.setVisibility(View.VISIBLE);
        destinationFilterButton.setVisibility(View.VISIBLE);
        originFilterButton.setOnClickListener((view) -> {

            view.setEnabled(false);
            Utils.print("originFilterButton DISABLED");

            Intent filterODIntent = new Intent(getActivity(), FilterODActivity.class);
            Distrito d = activity.getOriginDistrito();
            Concelho c = activity.getOriginConcelho();
            Freguesia f = activity.getOriginFreguesia();
            // The current region choices are sent as ids so the filter screen opens on them; -1
            // stands for none.
            filterODIntent.putExtra("distrito_id", d == null ? -1 : d.getId());
            filterODIntent.putExtra("concelho_id", c == null ? -1 : c.getId());
            filterODIntent.putExtra("freguesia_id", f == null ? -1 : f.getId());
            startActivityForResult(filterODIntent, REQUEST_CODE_FILTER_ORIGINS);
        });
        destinationFilterButton.setOnClickListener((view) -> {

            view.setEnabled(false);

            Intent filterODIntent = new Intent(getActivity(), FilterODActivity.class);
            Distrito d = activity.getDestinationDistrito();
            Concelho c = activity.getDestinationConcelho();
            Freguesia f = activity.getDestinationFreguesia();
            filterODIntent.putExtra("distrito_id", d == null ? -1 : d.getId());
            filterODIntent.putExtra("concelho_id", c == null ? -1 : c.getId());
            filterODIntent.putExtra("freguesia_id", f == null ? -1 : f.getId());
            startActivityForResult(filterODIntent, REQUEST_CODE_FILTER_DESTINATIONS);
        });
    }

    /**
     * The flag is raised only around setLine so its setText calls are ignored by the origin and
     * destination watchers.
     */
    private void lineSelectedAction(AdapterView<?> parent, int position) {
        changingODLbyClick = true;
        Utils.print("changingODLbyClick = true");
        setLine((Line) parent.getItemAtPosition(position));
        changingODLbyClick = false;
        Utils.print("changingODLbyClick = false");
    }

    /**
     * Selecting a line gives both fields all zones of the line in its direction and clears any
     * origin and destination, because they may not lie on the new line. Both adapters are built
     * from one item list, and getAdapter copies it for each. currentLineText is set before setText
     * so that the line watcher sees unchanged text and returns.
     */
    private void setLine(Line line) {
        Utils.print("setLine: " + line.getCompanyId());
        activity.setLine(line);
        List<OperatorZone> zonesToShow = line.getZones(line.isReturn());
        activity.setFilteredByLineList(zonesToShow);
        // Built synchronously on the calling thread, so the adapters below already hold the line's
        // items when this method returns.
        List<?> adapterItemsToShow = getAdapterListFromZones(zonesToShow).blockingGet();
        clearOriginText();
        clearOrigin();
        activity.setOriginList(zonesToShow);
        originAdapter = getAdapter(adapterItemsToShow);
        originACTextView.setAdapter(originAdapter);
        clearDestinationText();
        clearDestination();
        activity.setDestinationList(zonesToShow);
        destinationAdapter = getAdapter(adapterItemsToShow);
        destinationACTextView.setAdapter(destinationAdapter);
        currentLineText = Utils.capitalizeFirstLetter(line.toString());
        lineACTextView.setText(currentLineText);
        Utils.print("lineACTextView.setText : " + currentLineText);
        textEraseLine.setVisibility(View.VISIBLE);
        activity.hideKeyboard(lineACTextView);
        lineACTextView.dismissDropDown();
    }

    /**
     * The favorites control is disabled while they are loaded and enabled again before returning;
     * with no favorites, a toast is shown instead of the dialog.
     */
    private void favoriteAction(View view) {

        view.setClickable(false);

        List<Favorite> allFavorites = Data.getInstance().getAllFavorites();
        if (allFavorites.isEmpty()) {
            Toast.makeText(context, getString(R.string.no_favorites_string), Toast.LENGTH_SHORT).show();
        } else {
            showFavoritesDialog(allFavorites);
        }

        view.setClickable(true);
    }

    /**
     * Lists favorites by their toString. A pick applies its line first, because setLine clears
     * origin and destination; then its origin, which with a line trims the destination list; then
     * its destination. A favorite has no line when its line id is null or empty, and no zone when
     * the zone id is -1.
     */
    public void showFavoritesDialog(final List<Favorite> mFavorites) {
        String[] favoritesIds = new String[mFavorites.size()];
        for (int i = 0; i < mFavorites.size(); i++) {
            favoritesIds[i] = mFavorites.get(i).toString();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.main_favorites_choose)
                .setItems(favoritesIds, (dialog, which) -> {
                    boolean isLineSelected = (mFavorites.get(which).getIdCompanyLine() != null && !mFavorites.get(which).getIdCompanyLine().equals(""));
                    boolean isOriginSelected = (mFavorites.get(which).getOriginZoneId() != -1);
                    boolean isDestinationSelected = (mFavorites.get(which).getDestinationZoneId() != -1);
                    Favorite fav = mFavorites.get(which);
                    if (isLineSelected) {
                        setLine(Data.getInstance().getLineByCode(
                                Integer.parseInt(fav.getIdCompanyLine())
                        ));
                    }
                    if (isOriginSelected) {
                        OperatorZone originZone = SharedObjects.getInstance().getAllZonesMap().get(fav.getOriginZoneId());
                        // A zone no longer in the network is left out.
                        if (originZone == null)
                            Log.d("CRASH", "CRASH");
                        else
                            setOrigin(originZone);
                    }
                    // As with the origin, a destination zone missing from the global map is
                    // skipped.
                    if (isDestinationSelected) {
                        OperatorZone destinationZone = SharedObjects.getInstance().getAllZonesMap().get(fav.getDestinationZoneId());
                        if (destinationZone != null)
                            setDestination(destinationZone);
                    }
                });
        Dialog favoritesDialog = builder.create();
        favoritesDialog.show();
    }

    /**
     * This checks the field's text, not the selection. getNextStops checks the selection and
     * reports a missing origin itself. The button stays unclickable after a successful start until
     * onResume.
     */
    private void nextStopsAction(View view) {
        if (originACTextView.getText().toString().equals(""))
            Toast.makeText(getActivity(),
                    getResources().getString(R.string.main_empty_field_origin),
                    Toast.LENGTH_SHORT).show();
        else {
            view.setClickable(false);
            getNextStops();
        }
    }

    /**
     * The button is disabled until the chooser starts or the permission answer arrives;
     * onRequestPermissionsResult and onResume enable it again.
     */
    private void nearOriginAction(View view) {
        view.setClickable(false);
        if (Utils.hasLocationPermission(context))
            showNearStopsDialog(true);
        else if (!Utils.hasLocationPermission(context)) {
            Utils.requestLocationPermission(this, REQUEST_CODE_LOCATION_PERMISSION_NDDIALOG_ORIGIN);
        } else {
            activity.showErrorDialog(getString(R.string.no_location_permission_string), true);
            view.setClickable(true);
        }
    }

    /**
     * Mirror of nearOriginAction for the destination, with its own permission request code.
     */
    private void nearDestinationAction(View view) {
        view.setClickable(false);
        if (Utils.hasLocationPermission(context))
            showNearStopsDialog(false);
        else if (!Utils.hasLocationPermission(context)) {
            Utils.requestLocationPermission(this, REQUEST_CODE_LOCATION_PERMISSION_NDDIALOG_DESTINATION);
        } else {
            activity.showErrorDialog(getString(R.string.no_location_permission_string), true);
            view.setClickable(true);
        }
    }

    /**
     * The cast requires the caller to pass an ArrayList. show_list true opens the stop list screen
     * in list mode, and the result comes back under the given request code.
     */
    public void showStopsDialog(List<Stop> stops, int lineID, int requestCode) {
        Intent stopList = new Intent(getActivity(), OperatorStopList.class);
        stopList.putParcelableArrayListExtra("stops", (ArrayList<? extends Parcelable>) stops);
        stopList.putExtra("line_id", lineID);
        stopList.putExtra("show_list", true);
        startActivityForResult(stopList, requestCode);
    }

    /**
     * The stops go through SharedObjects rather than the intent, and show_list false with line_id
     * -1 opens the same screen as a map. The request code sends the picked stop back to the origin
     * or the destination.
     */
    private void showMapDialog(List<Stop> stops, boolean isOrigin) {
        Intent stopList = new Intent(getActivity(), OperatorStopList.class);
        SharedObjects.getInstance().setStopsToShowInMap(stops);
        stopList.putExtra("show_list", false);
        stopList.putExtra("line_id", -1);
        int requestCode = isOrigin ? REQUEST_CODE_ORIGIN_MAP : REQUEST_CODE_DESTINATION_MAP;
        startActivityForResult(stopList, requestCode);

    }

    /**
     * pickedLocation works out the zone, stop and text. The zone stored is the instance from the
     * global zone map, so the later indexOf on the line's zone list can find it. The destination
     * list is recomputed only when the choice actually changed, and the text, erase control,
     * keyboard and dropdown are updated in every case.
     */
    private void setOrigin(Object stopOZ) {
        OperatorLocation location = pickedLocation(stopOZ, activity.getOriginZone(), activity.getOriginStop());
        activity.setOriginZone(SharedObjects.getInstance().getAllZonesMap().get(location.getZone().getId()));
        activity.setOriginStop(location.getStop());
        if (location.hasChanges()) {
            // With a line, destinations are the line's zones from the origin onward. subList is a
            // view backed by the line's zone list.
            if (activity.getFilteredByLineList() != null) {
                int index = activity.getFilteredByLineList().indexOf(activity.getOriginZone());
                int listSize = activity.getFilteredByLineList().size();
                List<OperatorZone> destinationList;
                List<Stop> stopList = activity.getFilteredByLineList().get(index).getStopList();
                // If the origin stop is not the last stop of its zone, that zone stays in the
                // destination list, and its stops up to and including the origin are removed from
                // its stop list. Example: line zones [Z1{a, b, c}, Z2, Z3] with origin b give
                // [Z1{c}, Z2, Z3]. Origin c, or Z1 chosen without a stop, gives [Z2, Z3].
                if (activity.getOriginStop() != null &&
                        stopList.size() > 1 &&
                        stopList.indexOf(activity.getOriginStop()) < stopList.size() - 1) {
                    destinationList = activity.getFilteredByLineList().subList(index, listSize);
                    Iterator<Stop> iterator = destinationList.get(0).getStopList().iterator();
                    while (iterator.hasNext()) {
                        Stop s = iterator.next();
                        iterator.remove();
                        if (s.equals(activity.getOriginStop()))
                            break;
                    }
                } else {
                    destinationList = activity.getFilteredByLineList().subList(index + 1, listSize);
                }
                activity.setDestinationList(destinationList);
                setDestinationAdapterList(destinationList);
            } else {
                // Without a line, destinations are asked from the server when the profile supports
                // it; otherwise the destination list stays as it is.
                requestDestinationsByOrigin();
            }
        }
        currentOriginText = location.getText();
        originACTextView.setText(currentOriginText);
        textEraseOrigin.setVisibility(View.VISIBLE);
        activity.hideKeyboard(originACTextView);
        originACTextView.dismissDropDown();
    }

    /**
     * Drops the origin selection. If the server had narrowed the destinations for this origin,
     * that narrowing is removed and the destination list is rebuilt from the line's zones
     * intersected with the destination region filter, or from whichever of the two exists, or from
     * all zones. Text and the erase control are left to the caller or to clearOriginText.
     */
    private void clearOrigin() {
        activity.setOriginZone(null);
        activity.setOriginStop(null);
        if (activity.getFilteredByOriginDestinationList() != null) {
            activity.setFilteredByOriginDestinationList(null);
            List<OperatorZone> zonesToShow;
            if (activity.getFilteredByLineList() != null)
                if (activity.getFilteredByDcfDestinationList() != null)
                    zonesToShow = getZonesFromLists(activity.getFilteredByLineList(), activity.getFilteredByDcfDestinationList());
                else
                    zonesToShow = activity.getFilteredByLineList();
            else if (activity.getFilteredByDcfDestinationList() != null)
                zonesToShow = activity.getFilteredByDcfDestinationList();
            else
                zonesToShow = SharedObjects.getInstance().getAllZones();
            activity.setDestinationList(zonesToShow);
            setDestinationAdapterList(zonesToShow);
        }
    }

    /**
     * Emptying the field also reaches the origin text watcher, which calls clearOrigin when the
     * text becomes empty.
     */
    private void clearOriginText() {
        originACTextView.setText("");
        textEraseOrigin.setVisibility(View.GONE);
    }

    /**
     * Mirror of setOrigin. With a line and a changed choice, the origin list becomes the line's
     * zones up to the destination. No server request is made for origins.
     */
    private void setDestination(Object stopOZ) {
        OperatorLocation location = pickedLocation(stopOZ, activity.getDestinationZone(), activity.getDestinationStop());
        activity.setDestinationZone(SharedObjects.getInstance().getAllZonesMap().get(location.getZone().getId()));
        activity.setDestinationStop(location.getStop());
        if (location.hasChanges() && activity.getFilteredByLineList() != null) {
            int index = activity.getFilteredByLineList().indexOf(activity.getDestinationZone());
            List<OperatorZone> destinationList;
            List<Stop> stopList = activity.getFilteredByLineList().get(index).getStopList();
            // If the destination stop is not the first stop of its zone, that zone stays and its
            // stops are removed from the end back through the destination stop. Example: [Z1,
            // Z2{b, c, d}, Z3] with destination c give [Z1, Z2{b}]. Destination b, or Z2 without a
            // stop, gives [Z1].
            if (stopList.size() > 1 &&
                    activity.getDestinationStop() != null &&
                    stopList.indexOf(activity.getDestinationStop()) != 0) {
                destinationList = activity.getFilteredByLineList().subList(0, index + 1);
                List<Stop> stopListRes = destinationList.get(index).getStopList();
                for (int i = stopListRes.size() - 1; i >= 0; i--) {
                    Stop s = stopListRes.get(i);
                    stopListRes.remove(i);
                    if (s.equals(activity.getDestinationStop()))
                        break;
                }
            } else
                destinationList = activity.getFilteredByLineList().subList(0, index);
            activity.setOriginList(destinationList);
            setOriginAdapterList(destinationList);
        }
        currentDestinationText = location.getText();
        destinationACTextView.setText(currentDestinationText);
        textEraseDestination.setVisibility(View.VISIBLE);
        activity.hideKeyboard(destinationACTextView);
        destinationACTextView.dismissDropDown();
    }

    /**
     * Drops the destination selection and hides its erase control. When the guarding list is set,
     * the origin list is rebuilt from the line's zones intersected with the origin region filter,
     * or from whichever exists, or from all zones.
     */
    private void clearDestination() {
        activity.setDestinationZone(null);
        activity.setDestinationStop(null);
        textEraseDestination.setVisibility(View.GONE);
        if (activity.getFilteredByDestinationOriginList() != null) {
            activity.setFilteredByOriginDestinationList(null);
            List<OperatorZone> zonesToShow;
            if (activity.getFilteredByLineList() != null)
                if (activity.getFilteredByDcfOriginList() != null)
                    zonesToShow = getZonesFromLists(activity.getFilteredByLineList(), activity.getFilteredByDcfOriginList());
                else
                    zonesToShow = activity.getFilteredByLineList();
            else if (activity.getFilteredByDcfOriginList() != null)
                zonesToShow = activity.getFilteredByDcfOriginList();
            else
                zonesToShow = SharedObjects.getInstance().getAllZones();
            activity.setOriginList(zonesToShow);
            setOriginAdapterList(zonesToShow);
        }
    }

    private void clearDestinationText() {
        destinationACTextView.setText("");
        textEraseDestination.setVisibility(View.GONE);
    }

    /**
     * Builds the chosen location and reports whether it differs from the current one. A stop
     * counts as different if no stop is held or its id differs. A zone counts as different if no
     * zone is held, its id differs, or a stop is currently held: going from stop s5 in zone Z2 to
     * all of Z2 is a change.
     */
    private OperatorLocation pickedLocation(Object stopOZ, OperatorZone currentZone, Stop currentStop) {
        boolean isStop = stopOZ instanceof Stop;
        boolean different = false;
        String text;
        OperatorZone newZ;
        Stop newS;
        if (isStop) {
            newS = (Stop) stopOZ;
            newZ = SharedObjects.getInstance().getAllZonesMap().get(newS.getZone().getId());
            text = newS.getName();
            if (currentStop == null || newS.getId() != currentStop.getId())
                different = true;
        } else {
            newS = null;
            newZ = (OperatorZone) stopOZ;
            text = newZ.getName();
            if (currentZone == null || newZ.getId() != currentZone.getId() || currentStop != null)
                different = true;
        }
        return new OperatorLocation(newZ, newS, text, different);
    }

    /**
     * The list is copied, so each adapter owns its own item list even when two adapters are built
     * from the same list. Stop-search profiles get the expanded adapter, which handles zones and
     * stops together.
     */
    private HRArrayAdapter getAdapter(List<?> list) {
        List<?> adapterList = new ArrayList<>(list);
        if (Config.getProfile().hasSearchByStop())
            return new ExpandedOperatorZoneAdapter<>(activity, adapterList);
        return new HRArrayAdapter<>(activity, R.layout.item_autocomplete_simple, R.id.text, adapterList);
    }

    /**
     * Only profiles that support it ask the server for the destinations reachable from the origin.
     */
    private void requestDestinationsByOrigin() {
        if (Config.getProfile().hasDestinationsByOrigin())
            getDestinations();
    }

    /**
     * Removes the line and every list derived from it. Each field falls back to its
     * region-filtered list if one is set, otherwise to all zones. The server-derived narrowings
     * for both directions are cleared as well.
     */
    private void clearLine() {
        Utils.print("clearLine");
        activity.setLine(null);
        activity.setLineSearchList(null);
        activity.setFilteredByLineList(null);
        List<OperatorZone> filteredZones;
        if (activity.getFilteredByDcfOriginList() != null)
            filteredZones = activity.getFilteredByDcfOriginList();
        else
            filteredZones = SharedObjects.getInstance().getAllZones();
        activity.setOriginList(filteredZones);
        setOriginAdapterList(filteredZones);

        if (activity.getFilteredByDcfDestinationList() != null)
            filteredZones = activity.getFilteredByDcfDestinationList();
        else
            filteredZones = SharedObjects.getInstance().getAllZones();
        activity.setDestinationList(filteredZones);
        setDestinationAdapterList(filteredZones);
        activity.setFilteredByOriginDestinationList(null);
        activity.setFilteredByDestinationOriginList(null);
    }

    private void clearLineText() {
        lineACTextView.setText("");
        Utils.print("lineACTextView.setText : ");
        textEraseLine.setVisibility(View.GONE);
    }

    /**
     * A non-null district applies a region filter and a null district removes it. The filtered
     * zones come from SharedObjects and are intersected with the origin list narrowed by the
     * chosen destination, if any. When the result is empty or the current origin is not in it, a
     * dialog is shown; the lambda passed to it applies the filter, and null is passed for the
     * other action. The button is enabled again as soon as this method returns, without waiting
     * for the dialog.
     */
    private void setOriginFilter(Distrito d, Concelho c, Freguesia f) {
        if (d != null) {
            List<OperatorZone> dcfFilteredZonesList = SharedObjects.getInstance().getFilterObjects(),
                    newFilteredZones;
            if (activity.getFilteredByDestinationOriginList() != null) {
                newFilteredZones = getZonesFromLists(activity.getFilteredByDestinationOriginList(), dcfFilteredZonesList);
            } else
                newFilteredZones = dcfFilteredZonesList;
            // Applying a filter that matches nothing leaves the origin field with no choices, so
            // the current origin is also cleared.
            if (newFilteredZones.size() == 0) {
                activity.showYesNoDialog(R.string.dialog_title_warning, R.string.dialog_empty_results_message, R.string.dialog_option_yes, R.string.dialog_option_clear_filter, () -> {

                    originFilterButton.setImageResource(R.drawable.icon_filter_on);
                    if (activity.getOriginZone() != null) {
                        clearOriginText();
                        clearOrigin();
                    }
                    activity.setFilteredByDcfOriginList(dcfFilteredZonesList);
                    activity.setOriginDistrito(d);
                    activity.setOriginConcelho(c);
                    activity.setOriginFreguesia(f);
                    activity.setOriginList(newFilteredZones);
                    setOriginAdapterList(newFilteredZones);
                }, null);
            } else if (activity.getOriginZone() != null) {
                // The origin survives the filter only if its zone is in the filtered list and,
                // when a stop is selected, that stop is among the zone's stops.
                boolean found = false;
                for (OperatorZone oz : newFilteredZones) {
                    if (oz.getId() == activity.getOriginZone().getId()) {
                        if (activity.getOriginStop() != null) {
                            for (Stop s : oz.getStopList())
                                if (s.getId() == activity.getOriginStop().getId()) {
                                    found = true;
                                    break;
                                }
                        } else
                            found = true;
                        break;
                    }
                }
                if (!found) {
                    activity.showYesNoDialog(R.string.dialog_title_warning, R.string.dialog_stop_not_in_list_message, R.string.dialog_option_clear_stop, R.string.dialog_option_clear_filter, () -> {
                        originFilterButton.setImageResource(R.drawable.icon_filter_on);
                        // Emptying the text lets the origin text watcher clear the stale
                        // selection.
                        clearOriginText();
                        activity.setFilteredByDcfOriginList(dcfFilteredZonesList);
                        activity.setOriginDistrito(d);
                        activity.setOriginConcelho(c);
                        activity.setOriginFreguesia(f);
                        activity.setOriginList(newFilteredZones);
                        setOriginAdapterList(newFilteredZones);
                    }, null);
                } else {
                    originFilterButton.setImageResource(R.drawable.icon_filter_on);
                    activity.setFilteredByDcfOriginList(dcfFilteredZonesList);
                    activity.setOriginDistrito(d);
                    activity.setOriginConcelho(c);
                    activity.setOriginFreguesia(f);
                    activity.setOriginList(newFilteredZones);
                    setOriginAdapterList(newFilteredZones);
                }
            } else {
                originFilterButton.setImageResource(R.drawable.icon_filter_on);
                activity.setFilteredByDcfOriginList(dcfFilteredZonesList);
                activity.setOriginDistrito(d);
                activity.setOriginConcelho(c);
                activity.setOriginFreguesia(f);
                activity.setOriginList(newFilteredZones);
                setOriginAdapterList(newFilteredZones);
            }
        } else {
            // Removing the filter sets the stored district, municipality and parish to null and
            // brings back the origin list narrowed by destination, or all zones.
            originFilterButton.setImageResource(R.drawable.icon_filter);
            activity.setFilteredByDcfOriginList(null);
            List<OperatorZone> newOriginList;
            if (activity.getFilteredByDestinationOriginList() != null)
                newOriginList = activity.getFilteredByDestinationOriginList();
            else
                newOriginList = SharedObjects.getInstance().getAllZones();
            activity.setOriginDistrito(d);
            activity.setOriginConcelho(c);
            activity.setOriginFreguesia(f);
            activity.setOriginList(newOriginList);
            setOriginAdapterList(newOriginList);
        }
        originFilterButton.setEnabled(true);
    }

    /**
     * Mirror of setOriginFilter for the destination, intersected with the destination list
     * narrowed by the chosen origin. When the current destination falls outside the filter, the
     * field and the selection are both cleared explicitly.
     */
    private void setDestinationFilter(Distrito d, Concelho c, Freguesia f) {
        if (d != null) {
            List<OperatorZone> dcfFilteredZonesList = SharedObjects.getInstance().getFilterObjects(),
                    newFilteredZones;
            if (activity.getFilteredByOriginDestinationList() != null)
                newFilteredZones = getZonesFromLists(activity.getFilteredByOriginDestinationList(), dcfFilteredZonesList);
            else
                newFilteredZones = dcfFilteredZonesList;
            if (newFilteredZones.size() == 0) {
                activity.showYesNoDialog(R.string.dialog_title_warning, R.string.dialog_empty_results_message, R.string.dialog_option_yes, R.string.dialog_option_clear_filter, () -> {
                    destinationFilterButton.setImageResource(R.drawable.icon_filter_on);
                    if (activity.getDestinationZone() != null) {
                        clearDestinationText();
                        clearDestination();
                    }
                    activity.setFilteredByDcfDestinationList(dcfFilteredZonesList);
                    activity.setDestinationDistrito(d);
                    activity.setDestinationConcelho(c);
                    activity.setDestinationFreguesia(f);
                    activity.setDestinationList(newFilteredZones);
                    setDestinationAdapterList(newFilteredZones);
                }, null);
            } else if (activity.getDestinationZone() != null) {
                boolean found = false;
                for (OperatorZone oz : newFilteredZones) {
                    if (oz.getId() == activity.getDestinationZone().getId()) {
                        if (activity.getDestinationStop() != null) {
                            for (Stop s : oz.getStopList())
                                if (s.getId() == activity.getDestinationStop().getId()) {
                                    found = true;
                                }
                        } else
                            found = true;
                        break;
                    }
                }
                if (!found) {
                    activity.showYesNoDialog(R.string.dialog_title_warning, R.string.dialog_stop_not_in_list_message, R.string.dialog_option_clear_stop, R.string.dialog_option_clear_filter, () -> {
                        destinationFilterButton.setImageResource(R.drawable.icon_filter_on);
                        clearDestinationText();
                        clearDestination();
                        activity.setFilteredByDcfDestinationList(dcfFilteredZonesList);
                        activity.setDestinationDistrito(d);
                        activity.setDestinationConcelho(c);
                        activity.setDestinationFreguesia(f);
                        activity.setDestinationList(newFilteredZones);
                        setDestinationAdapterList(newFilteredZones);
                    }, null);
                } else {
                    destinationFilterButton.setImageResource(R.drawable.icon_filter_on);
                    activity.setFilteredByDcfDestinationList(dcfFilteredZonesList);
                    activity.setDestinationDistrito(d);
                    activity.setDestinationConcelho(c);
                    activity.setDestinationFreguesia(f);
                    activity.setDestinationList(newFilteredZones);
                    setDestinationAdapterList(newFilteredZones);
                }
            } else {
                destinationFilterButton.setImageResource(R.drawable.icon_filter_on);
                activity.setFilteredByDcfDestinationList(dcfFilteredZonesList);
                activity.setDestinationDistrito(d);
                activity.setDestinationConcelho(c);
                activity.setDestinationFreguesia(f);
                activity.setDestinationList(newFilteredZones);
                setDestinationAdapterList(newFilteredZones);
            }
        } else {
            destinationFilterButton.setImageResource(R.drawable.icon_filter);
            activity.setFilteredByDcfDestinationList(null);
            List<OperatorZone> newDestinationList;
            if (activity.getFilteredByOriginDestinationList() != null)
                newDestinationList = activity.getFilteredByOriginDestinationList();
            else
                newDestinationList = SharedObjects.getInstance().getAllZones();
            activity.setDestinationDistrito(d);
            activity.setDestinationConcelho(c);
            activity.setDestinationFreguesia(f);
            activity.setDestinationList(newDestinationList);
            setDestinationAdapterList(newDestinationList);
        }
        destinationFilterButton.setEnabled(true);
    }

    /**
     * Date picker used for both the departure and the return date; its fragment tag says which one
     * it edits.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        private SearchFragment fragment;

        /**
         * The fragment field serves the first show. setTargetFragment records the same fragment so
         * a recreated picker can find it again.
         */
        public static DatePickerFragment newInstance(SearchFragment fragment) {
            DatePickerFragment instance = new DatePickerFragment();
            instance.fragment = fragment;
            // Kept by the fragment manager, so a picker recreated (turned) finds it again.
            instance.setTargetFragment(fragment, 0);
            return instance;
        }

        /**
         * The departure picker starts on the departure date, with today as its minimum and any
         * chosen return date as its maximum. The return picker starts on the return date, or on
         * the departure date when none is set.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A picker rebuilt through the default constructor has no fragment field, so the
            // target is read back here.
            fragment = (SearchFragment) getTargetFragment();
            long minDate = Calendar.getInstance().getTimeInMillis();
            // A picker recreated (turned) comes before the tab has its dates again: now stands in.
            Calendar selectedDate = fragment.departureDate != null ? fragment.departureDate : Calendar.getInstance();
            if (getTag() != null && getTag().equals(RETURN_DATE_FRAGMENT_TAG)) {
                // The return date can't be earlier than the departure date
                minDate = selectedDate.getTimeInMillis();
                if (fragment.returnDate != null)
                    selectedDate = fragment.returnDate;
            }
            int year = selectedDate.get(Calendar.YEAR);
            int month = selectedDate.get(Calendar.MONTH);
            int day = selectedDate.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), R.style.DatePickerTheme, this, year, month, day);

            // If a setter throws IllegalArgumentException, it is logged and the dialog opens with
            // whatever limit was set before the failure.
            try {
                dialog.getDatePicker().setMinDate(minDate);
                if (getTag() != null && getTag().equals(DEPARTURE_DATE_FRAGMENT_TAG)
                        && fragment.returnDate != null) {
                    dialog.getDatePicker().setMaxDate(fragment.returnDate.getTimeInMillis());
                }
            } catch (IllegalArgumentException e) {
                Utils.print("Error setting dialog min date");
            }

            return dialog;
        }

        /**
         * The month is zero-based, as in Calendar, so it is passed through unchanged. Milliseconds
         * keep the current value in both cases.
         */
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DAY_OF_MONTH, day);
            // A date on another day starts at midnight. Today means now plus five minutes.
            if (CalendarUtils.isDifferentDay(cal, Calendar.getInstance())) {
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
            } else
                cal.add(Calendar.MINUTE, 5);
            // The tag routes the date to the departure or the return in updateDatesInterface.
            fragment.updateDatesInterface(getTag(), cal);
        }
    }

    /**
     * Computes the screen diagonal in inches from pixels and dpi on each axis. Example: 1080 x
     * 1920 pixels at 420 dpi gives 2.57 by 4.57 inches, a diagonal of about 5.24, so this returns
     * false; 7 inches or more counts as a tablet.
     */
    public boolean isTablet() {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        float yInches = dm.heightPixels / dm.ydpi;
        float xInches = dm.widthPixels / dm.xdpi;
        double diagonalInches = Math.sqrt(xInches * xInches + yInches * yInches);
        return diagonalInches >= 7.0;
    }

    /**
     * Shows a waiting dialog and returns at once if there is no connection. A line with no zones
     * opens LineActivity directly. Otherwise the search runs by zones: searchAction guarantees
     * both zones when there is no line, and with a line any missing end is filled in below.
     * Matching trips open SearchResultsActivity; an empty result or an error turns the waiting
     * dialog into a cross with a message.
     */
    private void getSchedules() {

        activity.showProcessingDialog(activity.getResources().getString(R.string.main_search_waiting));
        if (!Utils.isInternetAvailable()) {
            Toast.makeText(context,
                    getResources().getString(R.string.main_search_no_internet),
                    Toast.LENGTH_SHORT).show();
            activity.dismissProcessingDialog();
            return;
        }
        boolean isLineRequest;
        Line line = activity.getLine();
        OperatorZone originZone = activity.getOriginZone();
        OperatorZone destinationZone = activity.getDestinationZone();
        if (line != null && originZone == null && destinationZone == null) {
            // Stop lines are keyed by line id and direction flag, e.g. "42|false" and "42|true".
            // Example: a false list with 10 stops and an empty true list gives is_single_trip true
            // and is_return false. An empty false list with a non-empty true list gives both true. A
            // line picked as its return opens on the return path.
            List<StopLine> outStopLine = SharedObjects.getInstance().getStopLinesByLineMap().get(line.getId() + "|false");
            List<StopLine> inStopLine = SharedObjects.getInstance().getStopLinesByLineMap().get(line.getId() + "|true");
            boolean singleTrip, inLineExists;
            singleTrip = (outStopLine == null || outStopLine.size() == 0 || inStopLine == null || inStopLine.size() == 0);
            inLineExists = (outStopLine != null && outStopLine.size() > 0);
            Intent schedulesIntent = new Intent(getActivity(), LineActivity.class);
            schedulesIntent.putExtra("is_single_trip", singleTrip);
            schedulesIntent.putExtra("is_return", line.isReturn() || !inLineExists);
            schedulesIntent.putExtra("line", line.getId());
            schedulesIntent.putExtra("is_from_search", true);
            schedulesIntent.putExtra(DEPARTURE_DATE_FRAGMENT_TAG, departureDate);
            schedulesIntent.putExtra(RETURN_DATE_FRAGMENT_TAG, returnDate);
            startActivity(schedulesIntent);
            activity.dismissProcessingDialog();
            return;
        }

        if (line != null) {
            isLineRequest = true;
            List<Stop> lineStops = line.getStops(line.isReturn());
            if (destinationZone == null) {
                // A missing end is taken from the line's path in its direction: the zone of its
                // last stop for the destination, the zone of its first stop for the origin. The
                // filled-in zones are also stored in the activity, so they remain selected
                // afterwards.
                destinationZone = SharedObjects.getInstance().getAllZonesMap().get(lineStops.get(lineStops.size() - 1).getZoneId());
                activity.setDestinationZone(destinationZone);
            }
            if (originZone == null) {
                originZone = SharedObjects.getInstance().getAllZonesMap().get(lineStops.get(0).getZoneId());
                activity.setOriginZone(originZone);
            }
        } else
            isLineRequest = false;

        Stop originStop = activity.getOriginStop();
        Stop destinationStop = activity.getDestinationStop();
        // -1 means no stop. Stop ids are sent only when the profile searches by stop; otherwise
        // the search is zone to zone even if a stop is selected.
        int originStopId = (Config.getProfile().hasSearchByStop() && originStop != null ? originStop.getId() : -1);
        int destinationStopId = (Config.getProfile().hasSearchByStop() && destinationStop != null ? destinationStop.getId() : -1);

        // The third argument is the inverse of the direct-only box. The line's company id is
        // passed only for a line search.
        activity.getBusServices()
                .getTrips(originZone.getId(), destinationZone.getId(), !directOnlyCheckBox.isChecked(), isLineRequest ? line.getCompanyId() : null, departureDate, originStopId, destinationStopId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        list -> {
                            // The parameters read the zones from the activity, so they include any
                            // ends filled in from the line. returnDate may be null, meaning a
                            // one-way search.
                            if (list.size() > 0) {
                                Intent resultsIntent = new Intent(getActivity(), SearchResultsActivity.class);
                                SearchParameters params = new SearchParameters();
                                params.setDateDeparture(departureDate);
                                params.setDateReturn(returnDate);
                                params.setOriginOperatorZone(activity.getOriginZone());
                                params.setDestinationOperatorZone(activity.getDestinationZone());
                                params.setOriginStop(originStop);
                                params.setDestinationStop(destinationStop);
                                params.setLine(line);
                                params.setOnlyDirect(directOnlyCheckBox.isChecked());
                                resultsIntent.putExtra("params", params);
                                resultsIntent.putExtra("line_code",
                                        isLineRequest ? line.getCompanyId() : null);
                                startActivity(resultsIntent);
                                activity.dismissProcessingDialog();
                            } else {
                                activity.changeProcessingDialog(R.drawable.cross,
                                        getResources().getString(R.string.main_search_no_results), 1);
                            }
                        },
                        e -> activity.changeProcessingDialog(R.drawable.cross,
                                getResources().getString(R.string.main_search_error), 1));
    }

    /**
     * Builds the origin stops for the next-stops screen: the selected stop, or every stop of the
     * selected zone, narrowed by the line when one is set. With no origin, or a zone with no
     * stops, it shows a toast, enables the button again and closes the waiting dialog.
     */
    private void getNextStops() {
        activity.showProcessingDialog(activity.getResources().getString(R.string.main_search_waiting));
        if (!Utils.isInternetAvailable()) {
            Toast.makeText(context,
                    getResources().getString(R.string.main_search_no_internet),
                    Toast.LENGTH_SHORT).show();
            activity.dismissProcessingDialog();
            return;
        }
        List<Stop> stops = new ArrayList<>();
        Stop originStop = activity.getOriginStop();
        OperatorZone originZone = activity.getOriginZone();
        if (originStop == null) {
            if (originZone == null) {
                Toast.makeText(getActivity(),
                        getResources().getString(R.string.main_search_error_origin),
                        Toast.LENGTH_SHORT).show();
                nextStopsButton.setClickable(true);
                activity.dismissProcessingDialog();
                return;
            }
            List<Stop> zoneStops = originZone.getStopList();
            if (zoneStops == null || zoneStops.size() == 0) {
                Toast.makeText(getActivity(),
                        getResources().getString(R.string.main_search_error_origin),
                        Toast.LENGTH_SHORT).show();
                nextStopsButton.setClickable(true);
                activity.dismissProcessingDialog();
                return;
            }
            stops.addAll(zoneStops);
            Line line = activity.getLine();
            if (line != null) {
                // Drop stops the selected line doesn't serve or where it ends, from a copy: the
                // zone's own list is shared by the whole app.
                Iterator<Stop> it = stops.iterator();
                while (it.hasNext()) {
                    boolean remove = true;
                    Stop s = it.next();
                    // Each stop starts marked for removal and is kept only if it has a stop line
                    // for the selected line in the same direction that is not at the end of that
                    // path. A stop whose order on the path equals the path's stop count is treated
                    // as the last stop and dropped: on a 12-stop path, order 12 is dropped and
                    // order 3 kept.
                    for (StopLine sl : s.getStopLineCollection()) {
                        if (sl.getLine().getId() != line.getId() || sl.isReturn() != line.isReturn())
                            continue;
                        if (sl.getOrderPath() == line.getStops(sl.isReturn()).size()) {
                            remove = true;
                            break;
                        }
                        remove = false;
                    }
                    if (remove)
                        it.remove();
                }
            }
        } else {
            stops.add(originStop);
        }

        Stop destinationStop = activity.getDestinationStop();
        OperatorZone destinationZone = activity.getDestinationZone();
        Line line = activity.getLine();
        List<Stop> originStops = new ArrayList<>();
        // Either way originStops ends up with the same stops as stops; an empty list reaches the
        // no-results dialog below.
        if (originStop == null)
            originStops = stops;
        else
            originStops.add(originStop);

        if (originStops.size() > 0) {
            Intent nextStopsIntent = new Intent(getActivity(), NextStopsActivity.class);
            nextStopsIntent.putParcelableArrayListExtra(NextStopsActivity.ORIGIN_STOP_LIST,
                    (ArrayList<? extends Parcelable>) originStops);
            if (line != null)
                nextStopsIntent.putExtra(NextStopsActivity.LINE_CODE,
                        line.getCompanyId());
            // A destination stop takes precedence over its zone; with neither selected, no
            // destination is sent.
            if (destinationStop != null)
                nextStopsIntent.putExtra(NextStopsActivity.DESTINATION_STOP_ID,
                        destinationStop.getId());
            else if (destinationZone != null)
                nextStopsIntent.putExtra(NextStopsActivity.DESTINATION_OPERATOR_ZONE_ID,
                        destinationZone.getId());
            startActivity(nextStopsIntent);
            activity.dismissProcessingDialog();
            return;
        }

        // Reached only when the line narrowing removed every stop of the zone.
        activity.changeProcessingDialog(R.drawable.cross,
                getResources().getString(R.string.main_search_no_results), 1);
    }

    /**
     * Asks the server which zones can be reached from the selected origin, its stop when one is
     * set (-1 otherwise), the direct-trip flag and the departure date. The reply is stored as the
     * origin-narrowed destination list, intersected with the destination region filter when one is
     * set, and becomes the destination list and adapter. An error only closes the dialog and
     * leaves the lists as they were.
     */
    private void getDestinations() {

        activity.showProcessingDialog(R.string.dialog_search_destinations);
        if (!Utils.isInternetAvailable()) {
            Toast.makeText(context,
                    getResources().getString(R.string.main_search_no_internet),
                    Toast.LENGTH_SHORT).show();
            activity.dismissProcessingDialog();
            return;
        }
        OperatorZone originZone = activity.getOriginZone();
        if (originZone == null) {
            Utils.print("originZone is null");
            return;
        }
        int originStopId = activity.getOriginStop() == null ? -1 : activity.getOriginStop().getId();
        Utils.print("getting destinations...");
        activity.getBusServices().getDestinationsByOrigin(originZone.getId(),
                originStopId,
                activity.isDirectTrip(),
                departureDate)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(list -> {
                    // Stored separately so clearOrigin can tell that the destinations were
                    // narrowed and rebuild them, and setDestinationFilter can intersect with them.
                    activity.setFilteredByOriginDestinationList(list);
                    if (activity.getFilteredByDcfDestinationList() == null)
                        activity.setDestinationList(list);
                    else {
                        activity.setDestinationList(getZonesFromLists(activity.getFilteredByDcfDestinationList(),
                                activity.getFilteredByOriginDestinationList()));
                    }
                    setDestinationAdapterList(activity.getDestinationList());
                    Utils.print("got destinations SUCCESS");
                    activity.dismissProcessingDialog();
                }, e -> {
                    Utils.print("ERROR getDestinationsByOrigin");
                    activity.dismissProcessingDialog();
                });
    }
}
