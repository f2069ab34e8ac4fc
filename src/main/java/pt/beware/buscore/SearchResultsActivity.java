/*
 * Lists the trips found for a search between two operator zones and lets the user flip to the
 * opposite direction, toggle the zone pair as a favorite, and look up prices for a trip. onCreate
 * reads SearchParameters from the saved state or the launching intent, takes the outbound trips
 * from the SharedObjects singleton and binds a copy through SearchAdapter. The switch button
 * either swaps to a cached list or runs CheckInternetAndSchedules, which checks connectivity and
 * then asks BusServices for the other direction and caches the result. Price lookups and route
 * taps pass their data to the next screen through SharedObjects before starting it. favoriteItem
 * is assigned only in onCreateOptionsMenu, so the switch paths that change its icon depend on the
 * menu having been created first.
 */
package pt.beware.buscore;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tjerkw.slideexpandable.library.SlideExpandableListAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import pt.beware.buscore.data.Data;
import pt.beware.buscore.data.SPManger;
import pt.beware.buscore.domain.Line;
import pt.beware.buscore.domain.Operator;
import pt.beware.buscore.domain.OperatorZone;
import pt.beware.buscore.domain.SearchParameters;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.domain.Tariff;
import pt.beware.buscore.domain.Trip;
import pt.beware.buscore.misc.Config;
import pt.beware.buscore.misc.Duration;
import pt.beware.buscore.misc.ImagesManager;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.services.BusServices;
import pt.beware.buscore.utils.CalendarUtils;
import pt.beware.buscore.utils.Utils;

public class SearchResultsActivity extends BasicActivity {

	/**
	 * Request codes given to startActivityForResult and compared in onActivityResult to tell which
	 * stop the picker returned.
	 */
	private static final int CHOOSE_ORIGIN = 1;
	private static final int CHOOSE_DESTINATION = 2;
	/**
	 * Bundle key for the SearchParameters, used both in the launching intent's extras and in the
	 * saved instance state; LINE_CODE plays the same role for the line code string.
	 */
	public static final String PARAMS = "params";
	public static final String LINE_CODE = "line_code";

	/**
	 * Selected stops, which may be null; CheckInternetAndSchedules sends -1 in place of a missing
	 * stop.
	 */
	private Stop originStop, destinationStop;

	private List<Stop> originStopsList, destinationStopsList;
	private OperatorZone originZone, destinationZone;
	/**
	 * After onCreate returnDate is never null when a departure date was supplied, because it falls
	 * back to departureDate.
	 */
	private Calendar departureDate, returnDate;
	/**
	 * When true, the request for the opposite direction disallows external operators.
	 */
	private boolean onlyDirect;
	/**
	 * Per-direction trip caches. A null entry means that direction has not been fetched yet, and
	 * that is what makes the switch button go to the network instead of swapping lists.
	 */
	private List<Trip> departureTrips, returnTrips;

	/**
	 * Whether the zone pair of the direction currently shown is saved as a favorite; recomputed on
	 * every direction change and flipped by the menu item.
	 */
	private boolean isFavorite;
	/**
	 * Optional line code: null hides the line label, and the value is passed to the trip request
	 * and to the line-keyed favorite calls.
	 */
	private String lineCode;

	private ListView list;

	// Lines activity is called with a parcelable object
	private Line line;

	/**
	 * Created once over the list in currentTrips at that moment; later direction changes refill it
	 * with clear and addAll instead of replacing it.
	 */
	SearchAdapter adapter;

	/**
	 * Trips of the direction on screen; it is the source that the adapter is refilled from.
	 */
	private List<Trip> currentTrips;
	private Handler handler;
	private ProgressDialog cims_progress_dialog;
	private Button switchODButton;

	TextView textDate;
	TextView origText, destText;
	MenuItem favoriteItem;
	/**
	 * True while the outbound direction is on screen; it selects which cache, date and zone order
	 * the switch and fetch code use.
	 */
	private boolean isShowingDeparture;

	private BusServices busServices;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Starts in the outbound direction; the switch button is shown only when the active
		// profile enables it.
		setContentView(R.layout.activity_search_results);
		isShowingDeparture = true;
		switchODButton = (Button) findViewById(R.id.button_switchOD);
		switchODButton.setOnClickListener(switch_od_action);

		if (Config.getProfile().switchOD()) {
			switchODButton.setVisibility(View.VISIBLE);
		} else {
			switchODButton.setVisibility(View.GONE);
		}


		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// The stock title is blanked because the text is shown in the custom toolbar_title view.
		getSupportActionBar().setTitle("");
		findViewById(R.id.toolbar_back).setOnClickListener(v -> finish());
		TextView toolbar_title = findViewById(R.id.toolbar_title);
		toolbar_title.setText(getResources().getString(R.string.search_results_title));

		list = (ListView) this.findViewById(R.id.list);

		// A saved bundle takes precedence over the intent, so a recreated activity keeps the
		// parameters it saved; both branches fill the same fields.
		if (savedInstanceState != null) {
			SearchParameters searchParameters = savedInstanceState.getParcelable(PARAMS);
			originZone = searchParameters.getOriginOperatorZone();
			destinationZone = searchParameters.getDestinationOperatorZone();
			originStop = searchParameters.getOriginStop();
			destinationStop = searchParameters.getDestinationStop();
			line = searchParameters.getLine();
			departureDate = searchParameters.getDateDeparture();
			returnDate = searchParameters.getDateReturn();
			onlyDirect = searchParameters.isOnlyDirect();
			lineCode = savedInstanceState.getString(LINE_CODE);
		} else {
			SearchParameters searchParameters = getIntent().getExtras().getParcelable(PARAMS);
			originZone = searchParameters.getOriginOperatorZone();
			destinationZone = searchParameters.getDestinationOperatorZone();
			originStop = searchParameters.getOriginStop();
			destinationStop = searchParameters.getDestinationStop();
			line = searchParameters.getLine();
			departureDate = searchParameters.getDateDeparture();
			returnDate = searchParameters.getDateReturn();
			onlyDirect = searchParameters.isOnlyDirect();
			lineCode = getIntent().getStringExtra(LINE_CODE);
		}

		// Gives a one-way search a return date equal to the departure date, so the return request
		// and date label still have a day to use.
		if (returnDate == null) {
			returnDate = departureDate;
		}

		TextView lineTextView = (TextView) findViewById(R.id.line_number);
		// The line code badge is shown only when a code was passed in.
		if (lineCode != null) {
			lineTextView.setText(lineCode);
			lineTextView.setVisibility(View.VISIBLE);
		} else {
			lineTextView.setVisibility(View.GONE);
		}

		// The favourite lookup includes the line code only when the profile searches by line (Transdev keys it by CIC).
		if (Config.getProfile().hasSearchByLine() && !BusCore.isTransdev()) {
			isFavorite = Data.getInstance().isFavorite(originZone.getId(), destinationZone.getId(), lineCode);
		} else {
			isFavorite = Data.getInstance().isFavorite(originZone.getId(), destinationZone.getId());
		}
		textDate = (TextView) findViewById(R.id.date);

		// The label is built as weekday name, comma, day of month and month name, for example
		// "<weekday>, 3 <month>".
		textDate.setText(
				CalendarUtils.getCompleteWeekday(this, departureDate.get(Calendar.DAY_OF_WEEK)) + ", "
						+ departureDate.get(Calendar.DAY_OF_MONTH) + " "
						+ CalendarUtils.getCompleteMonth(this, departureDate.get(Calendar.MONTH)));
		// begin_date becomes midnight at the start of tomorrow (milliseconds are not reset). A
		// departure after that instant is shown bold in the future colour; any time today stays in
		// the default style.
		Calendar begin_date = Calendar.getInstance();
		begin_date.add(Calendar.DAY_OF_YEAR, 1);
		begin_date.set(Calendar.HOUR_OF_DAY, 0);
		begin_date.set(Calendar.MINUTE, 0);
		begin_date.set(Calendar.SECOND, 0);

		if (begin_date.before(departureDate)) {
			textDate.setTextColor(getResources().getColor(R.color.future_departure_date));
			textDate.setTypeface(null, Typeface.BOLD);
		}

		origText = (TextView) findViewById(R.id.trip_orig);
		destText = (TextView) findViewById(R.id.trip_dest);

		origText.setText(originZone.toString());
		destText.setText(destinationZone.toString());

		// The caller must have stored the trips in SharedObjects. currentTrips is a copy because
		// ArrayAdapter works on the list object it is given, so the later adapter.clear() empties
		// that copy and not departureTrips.
		this.departureTrips = SharedObjects.getInstance().getTrips();
		this.currentTrips = new ArrayList<>(this.departureTrips);

		adapter = new SearchAdapter(this, currentTrips);
		// For every operator ID except 48 the adapter is wrapped so that tapping
		// expandable_toggle_button slides the expandable section open; with ID 48 the plain
		// adapter is used and getView makes the whole row open tracking instead.
		if (Config.getProfile().getOperatorID() != 48) {
			SlideExpandableListAdapter wrapperAdapter = new SlideExpandableListAdapter(
					adapter, R.id.expandable_toggle_button,
					R.id.expandable);
			list.setAdapter(wrapperAdapter);
		} else {
			list.setAdapter(adapter);
		}

		// Used both by the price lookups in the adapter and by the opposite-direction fetch.
		busServices = new BusServices(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Mirrors what onCreate reads back, so a restored activity rebuilds the same search;
		// returnDate may already hold the departure-date fallback.
		SearchParameters searchParameters = new SearchParameters();
		searchParameters.setOriginOperatorZone(originZone);
		searchParameters.setDestinationOperatorZone(destinationZone);
		searchParameters.setDateDeparture(departureDate);
		searchParameters.setOriginStop(originStop);
		searchParameters.setDestinationStop(destinationStop);
		searchParameters.setLine(line);
		searchParameters.setDateReturn(returnDate);
		searchParameters.setOnlyDirect(onlyDirect);
		outState.putParcelable(PARAMS, searchParameters);
		outState.putString(LINE_CODE, lineCode);

		super.onSaveInstanceState(outState);
	}

	/**
	 * Sends the candidate stops and whether they are origins to PriceOperatorStopList; the chosen
	 * stop comes back as the "stop" extra in onActivityResult.
	 */
	private void showStopsDialog(List<Stop> stops, boolean origin) {
		Intent intent = new Intent(SearchResultsActivity.this, PriceOperatorStopList.class);
		intent.putParcelableArrayListExtra("nextStops", (ArrayList<? extends Parcelable>) stops);
		intent.putExtra("origin", origin);
		startActivityForResult(intent, CHOOSE_ORIGIN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks are ignored. After an origin is picked, the destination is resolved
		// next: several candidates open the picker again, and a single candidate is taken as is.
		if (resultCode == RESULT_OK) {
			if (requestCode == CHOOSE_ORIGIN) {
				originStop = data.getParcelableExtra("stop");

				// More than one destination stop, open dialog
				if (destinationStopsList.size() > 1)
					showStopsDialog(destinationStopsList, false);
				else
					// Only one destination is valid
					destinationStop = destinationStopsList.get(0);
			} else if (requestCode == CHOOSE_DESTINATION) {
				destinationStop = data.getParcelableExtra("stop");
			}
		}
		// super runs for every result, whether or not this activity handled it.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * runOnUiThread lets this be called from any thread; when the caller is already on the main
	 * thread, as the Rx consumers are, it runs immediately.
	 */
	private void showErrorDialog() {
		runOnUiThread(() -> {
            showErrorDialog(getResources().getString(R.string.prices_toast_error), false);
        });
	}

	private void dismissDialog() {
		runOnUiThread(() -> {
            dismissProcessingDialog();
        });
	}

	/**
	 * Binds Trip rows to search_list_item. values is the same list handed to super, so the
	 * adapter's clear and addAll change what getView reads.
	 */
	public class SearchAdapter extends ArrayAdapter<Trip> {
		private final Context context;
		private final List<Trip> values;

		public SearchAdapter(Context context, List<Trip> values) {
			super(context, R.layout.search_list_item, values);
			this.context = context;
			this.values = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled through convertView, so every visibility and background is set
			// again on each bind; otherwise a reused row would keep the previous trip's state.
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View customView;
			if(convertView != null) {
				customView = convertView;
			} else {
				customView = inflater.inflate(R.layout.search_list_item, parent, false);
			}

			final Trip trip = values.get(position);

			LinearLayout toggleButton = customView.findViewById(R.id.expandable_toggle_button);
			toggleButton.setBackground(getResources().getDrawable(R.drawable.item_off));

			TextView departureText = (TextView) customView.findViewById(R.id.departure);

			TextView arrivalText = (TextView) customView.findViewById(R.id.arrival);

			TextView durationText = (TextView) customView.findViewById(R.id.duration);

			TextView obsText = (TextView) customView.findViewById(R.id.obs_content);

			TextView linesText = (TextView) customView.findViewById(R.id.lines_content);

			ImageView overflowIcon = (ImageView) customView.findViewById(R.id.link);

			final TextView linesLabel = (TextView) customView.findViewById(R.id.lines_lbl);

			final TextView obsLabel = (TextView) customView.findViewById(R.id.obs_lbl);

			ImageView operatorLogo = customView.findViewById(R.id.operator_name_logo);
			// The logo is hidden first and shown again only when one of the three branches below
			// matches.
			operatorLogo.setVisibility(View.GONE);
			if (Config.getProfile().showLogoInSearchResults()) {
				// Logos appear only when more than one operator is loaded. A two-leg trip uses its
				// first operator; a single-line trip uses its line's operator.
				if(Data.getInstance().getAllOperators().size() > 1) {
					int mafrenseOperatorId = Data.getInstance().getOperatorByName("Mafrense").getOperatorID();
					int barraqueiroOperatorId = Data.getInstance().getOperatorByName("Barraqueiro Oeste").getOperatorID();

					int firstOperatorId;
					if(trip.hasOverflow())
						firstOperatorId = trip.getFirstOperatorID();
					else
						firstOperatorId = trip.getSingleLine().getIdOperator();

					Operator operator = Data.getInstance().getOperatorByID(firstOperatorId);

					// The local file name is the last path segment of the logo URL, for example
					// ".../logos/op.png" gives "op.png". Without a URL, bundled drawables are used
					// for the two operators looked up by name above.
					if (operator.getOperatorLogoURL() != null) {
						String fileName = operator.getOperatorLogoURL().substring(operator.getOperatorLogoURL().lastIndexOf("/") + 1);
						operatorLogo.setImageBitmap(ImagesManager.loadImage(fileName));
						operatorLogo.setVisibility(View.VISIBLE);
					} else if (firstOperatorId == mafrenseOperatorId) {
						operatorLogo.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.mafrense_logo_from));
						operatorLogo.setVisibility(View.VISIBLE);
					} else if (firstOperatorId == barraqueiroOperatorId) {
						operatorLogo.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.barraqueiro_logo_from));
						operatorLogo.setVisibility(View.VISIBLE);
					}
				}
			}

			Button priceBt = (Button) customView.findViewById(R.id.price_bt);
			// The click handler captures this row's trip, so each rebind attaches a new listener
			// for the current trip.
			if (Config.getProfile().pricesEnabled()) {
				priceBt.setVisibility(View.VISIBLE);
				priceBt.setOnClickListener(v -> {
					pricesClickAction(trip);
				});
			} else {
				priceBt.setVisibility(View.GONE);
			}

			// The label reads as lines or as operator, depending on whether the profile shows line
			// codes.
			linesLabel.setText(Config.getProfile().showLinesInSchedulesResults() ? getString(R.string.lines_label) : getString(R.string.schedule_operator_lbl));
			String linesContent = "";

			// For a two-leg trip with both profile flags on: the same operator gives "12, 34
			// OpName", and different operators give two lines, "12 OpA" and "34 OpB". Name lookups
			// use the operator IDs stored on the trip.
			if (trip.hasOverflow()) {
				overflowIcon.setVisibility(View.VISIBLE);

				String firstLineCompanyId = "";
				if (Config.getProfile().showLinesInSchedulesResults())
					firstLineCompanyId = trip.getFirstCompanyID();

				if (trip.getFirstOperatorID() == trip.getSecondOperatorID()) {
					linesContent = firstLineCompanyId + ", " + trip.getSecondCompanyID() +
							(Config.getProfile().showNamesInSchedulesResults() ? " " + Data.getInstance().getOperatorByID(trip.getFirstOperatorID()).getOperatorName() : "");
				} else {
					linesContent = firstLineCompanyId + (Config.getProfile().showNamesInSchedulesResults() ? " "+ Data.getInstance().getOperatorByID(trip.getFirstOperatorID()).getOperatorName() : "") + "\n" +
							(Config.getProfile().showLinesInSchedulesResults() ? trip.getSecondCompanyID() : "") +
							(Config.getProfile().showNamesInSchedulesResults() ? " "+ Data.getInstance().getOperatorByID(trip.getSecondOperatorID()).getOperatorName() : "");
				}
			} else {
				overflowIcon.setVisibility(View.GONE);

				// A single-line trip with both flags on reads "12 OpName". With no single line the
				// text stays empty.
				if (trip.getSingleLine() != null) {
					String lineCompanyId = "";
					if (trip.getSingleLine() != null)
						if (Config.getProfile().showLinesInSchedulesResults())
							lineCompanyId = trip.getSingleLine().getCompanyId() + " ";

					linesContent = lineCompanyId +
							(Config.getProfile().showNamesInSchedulesResults() ? Data.getInstance().getOperatorByID(trip.getSingleLine().getIdOperator()).getOperatorName() : "");
				}
			}

			linesText.setText(linesContent);

			// The spacer may be absent from the layout, hence the null check; it is visible only
			// when ticket sales are enabled.
			View spacer = customView.findViewById(R.id.spacer);
			if (spacer != null) {
				spacer.setVisibility(Config.getProfile().ticketSaleEnabled() ? View.VISIBLE : View.GONE);
			}

			Utils.print("Getting view for " + trip.getName());

			if (trip.getName() != null) {
				departureText.setText(trip.getStartTime());
				arrivalText.setText(trip.getEndTime());

				Duration duration = trip.getDuration();
				// Duration is formatted by getFormatedHourMinute, for example 1h05m.
				durationText.setText(getFormatedHourMinute(duration.getHours(), duration.getMinutes()));
			}

			// Notes are shown only when they are non-null and non-empty (a reused row shows them
			// again). defaultIfBlank turns whitespace-only notes into "-".
			if (trip.getNotes() != null && !trip.getNotes().equals("")) {
				obsText.setText(StringUtils.defaultIfBlank(trip.getNotes(), "-"));
				obsLabel.setVisibility(View.VISIBLE);
				obsText.setVisibility(View.VISIBLE);
			} else {
				obsLabel.setVisibility(View.GONE);
				obsText.setVisibility(View.GONE);
			}

			Button routeButton = (Button) customView.findViewById(R.id.route);

			// Both branches store the trip in SharedObjects before starting TrackingActivity,
			// because the intent carries no trip. Profile 48 makes the whole row the trigger,
			// since that profile has no expandable wrapper.
			if (Config.getProfile().getOperatorID() != 48) {
				routeButton.setOnClickListener(view -> {
                    Intent intent = new Intent(SearchResultsActivity.this, TrackingActivity.class);
                    SharedObjects.getInstance().setTrip(trip);
                    SearchResultsActivity.this.startActivity(intent);
                });
			} else {
				customView.setOnClickListener(view -> {
                    Intent intent = new Intent(SearchResultsActivity.this, TrackingActivity.class);
                    SharedObjects.getInstance().setTrip(trip);
                    SearchResultsActivity.this.startActivity(intent);
                });
			}

			View buyButton = customView.findViewById(R.id.buy);
			if (Config.getProfile().ticketSaleEnabled()) {
				buyButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
					}
				});
			}

			// The buy view may be missing from the layout, so it is hidden only when it exists and
			// sales are off.
			if (!Config.getProfile().ticketSaleEnabled() && buyButton != null) {
				buyButton.setVisibility(View.GONE);
			}

			return customView;
		}

		/**
		 * Two-leg trips are refused with an alert unless the profile allows prices with overflow.
		 */
		private void pricesClickAction(Trip trip) {
			if (!Config.getProfile().hasPricesWithOverflow() && trip.hasOverflow()) {
				showOKDialog(getString(R.string.title_alert), getString(R.string.prices_has_multipleline), getString(R.string.text_button_ok), null);
				return;
			}

			// -1 marks an unused ID; a single-line trip keeps -1 for all second-leg values.
			int lineID, departureZoneID=-1, arrivalZoneID=-1, departureStopID=-1, arrivalStopID=-1;
			int secondLineID=-1, secondArrivalZoneID=-1, secondArrivalStopID=-1;

			lineID = trip.getFirstLineID();


			// For a two-leg trip, stop IDs come from getStopHours: the first and last entries are
			// the ends of the journey, and the entry at getOverflowPosition is the transfer stop,
			// whose zone ends the first leg. Each zone comes from the shared stops map.
			if (trip.hasOverflow()) {
				secondLineID = trip.getSecondLineID();
				departureStopID = trip.getStopHours().get(0).getStopId();
				departureZoneID = SharedObjects.getInstance().getAllStopsMap().get(departureStopID).getZoneId();
				arrivalStopID = trip.getStopHours().get(trip.getStopHours().size()-1).getStopId();
				arrivalZoneID = SharedObjects.getInstance().getAllStopsMap().get(arrivalStopID).getZoneId();
				secondArrivalStopID = trip.getStopHours().get(trip.getOverflowPosition()).getStopId();
				secondArrivalZoneID = SharedObjects.getInstance().getAllStopsMap().get(secondArrivalStopID).getZoneId();
			} else {
				// A single-line trip reads its first and last stops from getStopTimes instead.
				departureStopID = trip.getStopTimes().get(0).getStopId();
				departureZoneID = SharedObjects.getInstance().getAllStopsMap().get(departureStopID).getZoneId();
				arrivalStopID = trip.getStopTimes().get(trip.getStopTimes().size()-1).getStopId();
				arrivalZoneID = SharedObjects.getInstance().getAllStopsMap().get(arrivalStopID).getZoneId();
			}

			// The processing dialog is dismissed through dismissDialog after the next screen
			// starts; on failure showErrorDialog shows the error message instead.
			showProcessingDialog(getString(R.string.getting_prices_lbl));
			if (BusCore.isMateus()) {
                if (trip.hasOverflow()) {
                    // MULTIPLE STOPS, we need to check for prices of both tariffs
                    int finalSecondLineID = secondLineID;
                    int finalSecondArrivalZoneID = secondArrivalZoneID;
                    int finalArrivalZoneID = arrivalZoneID;
                    // The request runs on the io scheduler and the callbacks are delivered on the
                    // main thread, so they can touch views and start activities.
                    busServices.getPricesXML(departureZoneID, secondArrivalZoneID, lineID)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe(new Consumer<Tariff>() {
                                @Override
                                public void accept(Tariff tariff) throws Exception {
                                    busServices.getPricesXML(finalSecondArrivalZoneID, finalArrivalZoneID, finalSecondLineID)
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribeOn(Schedulers.io())
                                            .subscribe(new Consumer<Tariff>() {
                                                @Override
                                                public void accept(Tariff secondTariff) throws Exception {

                                                    Intent intent = null;

                                                    // Both tariffs with combinations are merged into the
                                                    // first tariff's list for the multiple-OD screen.
                                                    // Both without combinations: the second tariff's
                                                    // price at key 0 is placed at key 1 of the first,
                                                    // and PricesActivity shows both. A mixed pair falls
                                                    // through to the error dialog.
                                                    if (tariff.hasCombinations() && secondTariff.hasCombinations()) {
                                                        tariff.getCombinationList().addAll(secondTariff.getCombinationList());
                                                        intent = new Intent(SearchResultsActivity.this, PricesMultipleODActivity.class);
                                                    } else if (!tariff.hasCombinations() && !secondTariff.hasCombinations()) {
                                                        // Both line prices are shown side by side
                                                        tariff.getLinePriceSparseArray().append(1, secondTariff.getLinePriceSparseArray().get(0));
                                                        intent = new Intent(SearchResultsActivity.this, PricesActivity.class);
                                                    } else {
                                                        Utils.print("prices - overflow : tariff and secondTariff has combinations do not match!!!! WHAT TO DO?");
                                                        showErrorDialog();
                                                        return;
                                                    }

                                                    // The next screen reads the tariff from
                                                    // SharedObjects, so it is stored before
                                                    // startActivity.
                                                    SharedObjects.getInstance().setTariff(tariff);
                                                    SearchResultsActivity.this.startActivity(intent);
                                                    dismissDialog();
                                                }
                                            }, new Consumer<Throwable>() {
                                                @Override
                                                public void accept(Throwable throwable) throws Exception {
                                                    showErrorDialog();
                                                }
                                            });
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    showErrorDialog();
                                }
                            });
                } else {
                    // SINGLE STOP, otherwise
                    busServices.getPricesXML(departureZoneID, arrivalZoneID, lineID)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe(new Consumer<Tariff>() {
                                @Override
                                public void accept(Tariff tariff) throws Exception {

                                    Intent intent = null;

                                    // A single-leg lookup picks the screen by whether the tariff
                                    // has combinations, and stores the tariff in SharedObjects
                                    // either way.
                                    if (tariff.hasCombinations()) {
                                        SharedObjects.getInstance().setTariff(tariff);
                                        intent = new Intent(SearchResultsActivity.this, PricesMultipleODActivity.class);
                                    } else {
                                        SharedObjects.getInstance().setTariff(tariff);
                                        intent = new Intent(SearchResultsActivity.this, PricesActivity.class);
                                    }

                                    SearchResultsActivity.this.startActivity(intent);
                                    dismissDialog();
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    showErrorDialog();
                                }
                            });
                }
            } else {
                // Other builds send one request with both legs' IDs; for a single-line trip the
                // second-leg arguments are -1.
                busServices.getPrices(departureZoneID, departureStopID, arrivalZoneID, arrivalStopID, lineID, secondLineID, secondArrivalZoneID, secondArrivalStopID)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Consumer<Tariff>() {
                        @Override
                        public void accept(Tariff tariff) throws Exception {


                            Intent intent = null;

                            if (tariff.hasCombinations()) {
                                SharedObjects.getInstance().setTariff(tariff);
                                intent = new Intent(SearchResultsActivity.this,
                                        PricesMultipleODActivity.class);
                            } else {
                                SharedObjects.getInstance().setTariff(tariff);
                                intent = new Intent(SearchResultsActivity.this, PricesActivity.class);
                            }

                            SearchResultsActivity.this.startActivity(intent);
                            dismissDialog();

                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            showErrorDialog();

                        }
                    });
            }
		}

	}

	/**
	 * Hours are written unpadded and minutes padded to two digits, and a zero part is dropped:
	 * (1,5) gives "1h05m", (0,45) gives "45m", (2,0) gives "2h", and (0,0) gives an empty string.
	 */
	private String getFormatedHourMinute(int hours, int minutes) {
		String s = "";
		s += (hours > 0) ? hours + "h" : "";
		s += (minutes > 0) ? ((minutes < 10) ? "0" + minutes : minutes + "") + "m" : "";
		return s;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return false;
	}

	/**
	 * When the target direction has no cached list, it is fetched by CheckInternetAndSchedules,
	 * which flips the direction only on a non-empty result. Otherwise the cached list, date, zone
	 * order, button background and favorite state are switched here directly.
	 */
	private View.OnClickListener switch_od_action = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if ((isShowingDeparture && returnTrips == null) || (!isShowingDeparture && departureTrips == null)) {
				new CheckInternetAndSchedules().execute();
			} else {

				if (isShowingDeparture) {

					isShowingDeparture = false;
					// The return view swaps the zone labels and checks the favorite with the pair
					// reversed, because favorites are stored per ordered pair.
					currentTrips = new ArrayList<Trip>(returnTrips);
					switchODButton.setBackgroundResource(R.drawable.selector_switch_od_return);

					textDate.setText(CalendarUtils.getCompleteWeekday(getContext(), returnDate.get(Calendar.DAY_OF_WEEK)) + ", "
							+ returnDate.get(Calendar.DAY_OF_MONTH) + " "
							+ CalendarUtils.getCompleteMonth(getContext(), returnDate.get(Calendar.MONTH)));

					origText.setText(destinationZone.toString());
					destText.setText(originZone.toString());

					if (Config.getProfile().hasSearchByLine() && !BusCore.isTransdev()) {
						isFavorite = Data.getInstance().isFavorite(destinationZone.getId(), originZone.getId(), lineCode);
					} else {
						isFavorite = Data.getInstance().isFavorite(destinationZone.getId(), originZone.getId());
					}
				} else {

					isShowingDeparture = true;
					currentTrips = new ArrayList<Trip>(departureTrips);
					switchODButton.setBackgroundResource(R.drawable.selector_switch_od_go);

					textDate.setText(CalendarUtils.getCompleteWeekday(getContext(), departureDate.get(Calendar.DAY_OF_WEEK))
							+ ", " + departureDate.get(Calendar.DAY_OF_MONTH) + " "
							+ CalendarUtils.getCompleteMonth(getContext(), departureDate.get(Calendar.MONTH)));

					origText.setText(originZone.toString());
					destText.setText(destinationZone.toString());

					if (Config.getProfile().hasSearchByLine() && !BusCore.isTransdev()) {
						isFavorite = Data.getInstance().isFavorite(originZone.getId(), destinationZone.getId(), lineCode);
					} else {
						isFavorite = Data.getInstance().isFavorite(originZone.getId(), destinationZone.getId());
					}
				}
				// Needs favoriteItem from onCreateOptionsMenu.
				favoriteItem.setIcon(isFavorite ? R.drawable.selector_favorites_on : R.drawable.selector_favorites_off);

				// clear empties the adapter's own backing list, and addAll refills it from
				// currentTrips, which is a separate copy.
				adapter.clear();
				adapter.addAll(currentTrips);
				adapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * doInBackground checks connectivity off the main thread; onPostExecute runs on the main
	 * thread and only then starts the trip request for the opposite direction.
	 */
	private class CheckInternetAndSchedules extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			return Utils.isInternetAvailable();
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (!result) {
				Toast.makeText(getContext(),
						SearchResultsActivity.this.getResources().getString(R.string.main_search_no_internet),
						Toast.LENGTH_SHORT).show();
				return;
			} else {
				// Checking it it's departure or return
				final OperatorZone departureZone = isShowingDeparture ? destinationZone : originZone;
				final OperatorZone returnZone = isShowingDeparture ? originZone : destinationZone;
				final Stop departureStop = isShowingDeparture ? destinationStop : originStop;
				final Stop returnStop = isShowingDeparture ? originStop : destinationStop;
				final Calendar date = isShowingDeparture ? returnDate : departureDate;

				// Check for null zones (just in case)
				if (departureZone == null || returnZone == null) {

					if (departureZone == null) {
						Toast.makeText(getContext(),
								SearchResultsActivity.this.getResources().getString(R.string.main_search_error_origin),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getContext(),
								SearchResultsActivity.this.getResources()
										.getString(R.string.main_search_error_destination),
								Toast.LENGTH_SHORT).show();
					}
					return;
				}

				showProcessingDialog(getString(R.string.main_search_waiting));

				// -1 stands for "no specific stop" when none was selected.
				int originStopId = departureStop == null ? -1 : departureStop.getId();
				int destinationStopId = returnStop == null ? -1 : returnStop.getId();

				// External operators are allowed unless only direct trips were requested
				boolean allowExternalOperators = !onlyDirect;

                busServices.getTrips(departureZone.getId(), returnZone.getId(), allowExternalOperators, lineCode, date, originStopId, destinationStopId)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(
                                tripList -> {
                                    Utils.print("tripList SUCCESS");
                                    // A non-empty result updates labels and favorite state, caches
                                    // a copy under the direction now shown, and flips
                                    // isShowingDeparture. An empty result leaves the cache null,
                                    // so the next tap fetches again.
                                    if (tripList.size() > 0) {
                                        origText.setText(departureZone.toString());
                                        destText.setText(returnZone.toString());

                                        if (Config.getProfile().hasSearchByLine() && !BusCore.isTransdev()) {
                                            isFavorite = Data.getInstance().isFavorite(departureZone.getId(), returnZone.getId(),lineCode);
                                        } else {
                                            isFavorite = Data.getInstance().isFavorite(departureZone.getId(), returnZone.getId());
                                        }
                                        favoriteItem.setIcon(isFavorite ? R.drawable.selector_favorites_on : R.drawable.selector_favorites_off);

                                        currentTrips = tripList;

                                        if (isShowingDeparture) {
                                            isShowingDeparture = false;
                                            returnTrips = new ArrayList<Trip>(currentTrips);
                                            textDate.setText(CalendarUtils.getCompleteWeekday(getContext(), returnDate.get(Calendar.DAY_OF_WEEK)) + ", "
                                                    + returnDate.get(Calendar.DAY_OF_MONTH) + " "
                                                    + CalendarUtils.getCompleteMonth(getContext(), returnDate.get(Calendar.MONTH)));
                                            switchODButton.setBackgroundResource(R.drawable.selector_switch_od_return);
                                        } else {
                                            isShowingDeparture = true;
                                            departureTrips = new ArrayList<Trip>(currentTrips);
                                            textDate.setText(CalendarUtils.getCompleteWeekday(getContext(), departureDate.get(Calendar.DAY_OF_WEEK))
                                                    + ", " + departureDate.get(Calendar.DAY_OF_MONTH) + " "
                                                    + CalendarUtils.getCompleteMonth(getContext(), departureDate.get(Calendar.MONTH)));
                                            switchODButton.setBackgroundResource(R.drawable.selector_switch_od_go);
                                        }

                                        adapter.clear();
                                        adapter.addAll(currentTrips);
                                        adapter.notifyDataSetChanged();

                                        dismissProcessingDialog();
                                    } else {
                                        // The processing dialog is turned into a no-results notice
                                        // with the cross icon; the screen keeps its current
                                        // direction.
                                        changeProcessingDialog(R.drawable.cross,
                                                getResources().getString(R.string.main_search_no_results),
                                                1);
                                    }
                                },
                                e -> {
                                    // On a request error the dialog shows the search error message
                                    // instead, and the state is unchanged.
                                    Utils.print("tripList ERROR");
                                    changeProcessingDialog(R.drawable.cross,
                                            getResources().getString(R.string.main_search_error),
                                            1);
                                });

			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The initial icon uses the isFavorite value computed in onCreate.
		favoriteItem = menu.add("Favorite").setIcon(isFavorite ? R.drawable.selector_favorites_on : R.drawable.selector_favorites_off);

		// isFavorite is flipped first, and the new value decides whether to create or delete. The
		// pair follows the direction on screen. Keying matches the lookups: the isTransdev build
		// uses the current CIC id from SPManger, search by line uses lineCode or "" when it is
		// null, and otherwise only the pair is used.
		favoriteItem.setOnMenuItemClickListener(item -> {

            isFavorite = !isFavorite;

            int originId, destinationId;

            if (isShowingDeparture) {
                originId = originZone.getId();
                destinationId = destinationZone.getId();
            } else {
                originId = destinationZone.getId();
                destinationId = originZone.getId();
            }

            if (isFavorite) {
                if (BusCore.isTransdev()) {
                    Data.getInstance().createFavorite(originId, destinationId, SPManger.getCurrentCIC().getId());
                } else if(Config.getProfile().hasSearchByLine()) {
                    Data.getInstance().createFavorite(originId, destinationId, lineCode != null ? lineCode : "");
                } else {
                    Data.getInstance().createFavorite(originId, destinationId);
                }
            } else {
                if (BusCore.isTransdev()) {
                    Data.getInstance().deleteFavorite(originId, destinationId, SPManger.getCurrentCIC().getId());
                } else if(Config.getProfile().hasSearchByLine()) {
                    Data.getInstance().deleteFavorite(originId, destinationId, lineCode != null ? lineCode : "");
                } else {
                    Data.getInstance().deleteFavorite(originId, destinationId);
                }
            }

            // Returning false leaves the click unconsumed, so it also reaches
            // onOptionsItemSelected, which returns false for this item.
            item.setIcon(isFavorite ? R.drawable.selector_favorites_on : R.drawable.selector_favorites_off);

            if (isFavorite) {
                showProcessingDialog(getResources().getString(R.string.favorite_added), R.drawable.star, 1);
            } else {
                showProcessingDialog(getResources().getString(R.string.favorite_removed), R.drawable.star2, 1);
            }
            return false;
        });

		// The star sits in the toolbar when there is room, otherwise in the overflow menu.
		favoriteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		return true;
	}

	/**
	 * This and the following lifecycle overrides only log through Utils.print after calling super.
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
