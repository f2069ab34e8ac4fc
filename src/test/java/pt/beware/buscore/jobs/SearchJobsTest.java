/*
 * Drives the home screen's search tab under Robolectric against the test server. Each test stores
 * operator data, launches HomeTabsActivity, and then works its fields, dialogs and choosers
 * through small helpers. field, pick and offered read and tap the autocomplete adapters directly.
 * started and choose wait for an outgoing Intent, launch its target and hand the target's result
 * back to home through receiveResult. Nearly every step ends in settle(), so background loading is
 * done before the next assertion. All helpers act on the shared home field, which openSearch sets
 * before every test and aDatePickerTurnedStillSetsTheDate replaces with its own instance.
 */
package pt.beware.buscore.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import pt.beware.buscore.FilterODActivity;
import pt.beware.buscore.HomeTabsActivity;
import pt.beware.buscore.JobTestCase;
import pt.beware.buscore.LineActivity;
import pt.beware.buscore.LocationChoice;
import pt.beware.buscore.NextStopsActivity;
import pt.beware.buscore.OperatorStopList;
import pt.beware.buscore.R;
import pt.beware.buscore.SearchResultsActivity;
import pt.beware.buscore.data.Data;
import pt.beware.buscore.domain.SearchParameters;
import pt.beware.buscore.misc.HRArrayAdapter;
import server.Server;

/** The search tab. */
public class SearchJobsTest extends JobTestCase {

    /**
     * Ids of the three autocomplete fields that field, pick and offered take to choose which list
     * to read or tap.
     */
    private static final int LINE = R.id.autoCompleteLine, ORIGIN = R.id.autoCompleteOrigin, DESTINATION = R.id.autoCompleteDestination;
    private HomeTabsActivity home;

    /**
     * Runs before each test. The operator data is stored before the activity is launched, so the
     * lists can be filled once it starts.
     */
    @Before
    public void openSearch() {
        downloadOperatorData();
        home = launch(HomeTabsActivity.class);
        settle();
    }

    private AutoCompleteTextView field(int id) {
        return home.findViewById(id);
    }

    /** The rows the field offers after its "show on map" row. */
    private String offered(int id) {
        // The filtered rows begin with the "show on map" entry, and subList(1, size) drops it. The
        // adapter is expected to hold at least that row, since subList(1, 0) on an empty list
        // throws.
        List<?> rows = ((HRArrayAdapter<?>) field(id).getAdapter()).getFilteredResults();
        return rows.subList(1, rows.size()).toString();
    }

    /** Taps the row with the text (null: "show on map") in the field's list. */
    private void pick(int id, String text) {
        // A throwaway ListView gives onItemClick a parent that resolves positions through the same
        // adapter the field uses.
        ListView list = new ListView(home);
        list.setAdapter(field(id).getAdapter());
        int i = 0;
        // With null, the loop stops at the first row whose class is exactly Object, which is how
        // the "show on map" row is told apart. Otherwise it matches the row's String.valueOf text.
        // A text that no row has leaves the loop walking past the last row.
        while (text == null ? list.getItemAtPosition(i).getClass() != Object.class : !String.valueOf(list.getItemAtPosition(i)).equals(text))
            i++;
        // Calls the field's own listener rather than clicking a view, so the activity's selection
        // logic runs with both position and id set to i.
        field(id).getOnItemClickListener().onItemClick(list, null, i, i);
        settle();
    }

    private void click(int id) {
        home.findViewById(id).performClick();
        settle();
    }

    private Intent started(Class<?> type) {
        // Starts happen after background work, so this waits until one is queued. nextStarted then
        // takes it, and its target class is compared by name.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent intent = nextStarted(home);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Taps the row in the chooser that the search tab opened, and gives the chooser. */
    private Activity choose(Class<? extends Activity> type, String text) {
        Intent request = started(type);
        // The chooser is launched with the very intent the search tab sent, so it sees the same
        // extras.
        Activity chooser = launch(type, request);
        ListView list = chooser.findViewById(R.id.chooser_list);
        // The chooser fills its list later. Searching the rows before any exist would run past an
        // empty adapter.
        waitFor(() -> list.getCount() > 0);
        int i = 0;
        while (!String.valueOf(list.getItemAtPosition(i)).equals(text))
            i++;
        list.performItemClick(null, i, i);
        // The chooser's result code and intent are delivered to home against the original request,
        // which runs the tab's onActivityResult handling.
        shadowOf(home).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        settle();
        return chooser;
    }

    /** Types distrito, concelho and freguesia in the filter that the button opens. */
    private void filter(int button, String... levels) {
        click(button);
        Intent request = started(FilterODActivity.class);
        FilterODActivity filter = launch(FilterODActivity.class, request);
        int[] fields = {R.id.distrito_ac_text_view, R.id.concelho_ac_text_view, R.id.freguesia_ac_text_view};
        // Waits until the distrito field has its adapter, so the names typed next can be matched
        // against loaded data.
        waitFor(() -> ((AutoCompleteTextView) filter.findViewById(fields[0])).getAdapter() != null);
        // Fields are filled in order: one level sets only distrito, two set distrito and concelho.
        // More than three levels would index past fields.
        for (int i = 0; i < levels.length; i++)
            ((AutoCompleteTextView) filter.findViewById(fields[i])).setText(levels[i]);
        filter.findViewById(R.id.confirm_filter_button).performClick();
        // The confirm button finishes the filter after its own work. The result is read only once
        // the filter is finishing.
        waitFor(filter::isFinishing);
        shadowOf(home).receiveResult(request, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        settle();
    }

    private boolean titled(int message) {
        // String.valueOf turns a missing title into the text "null", so an alert without a title
        // just compares false.
        return home.getString(message).equals(String.valueOf(shadowOf(latestAlert()).getTitle()));
    }

    private void confirm(int message) {
        // Checks the alert's message before pressing its positive button, so the dialog that gets
        // confirmed is the one expected.
        assertEquals(home.getString(message), latestAlertMessage());
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private DatePickerDialog setDate(int id, String tag, Calendar date) {
        click(id);
        // The picker lives in a DialogFragment found by its tag ("departure_date" or
        // "return_date"), and its dialog is read from there.
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Returns the picker so the caller can inspect its limits, such as the minimum date.
        return picker;
    }

    @Test
    public void searchOpensTheResultsWithTheChosenParameters() {
        field(ORIGIN).setText("Ericeira");
        // reached as the server says: directly, then with a change
        waitFor(() -> home.getDestinationList().toString().equals("[Mafra, Malveira, Carvoeira, Sobreiro, Santo Isidoro]"));
        // The click turns direct-only off. This follows from the later assertFalse on
        // isOnlyDirect, so the box starts checked. The destinations then widen to places reached
        // with a change, such as Torres Vedras.
        click(R.id.checkbox_direct);
        waitFor(() -> home.getDestinationList().toString().contains("Torres Vedras"));
        pick(DESTINATION, "Mafra (Palácio)");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        setDate(R.id.departure_date_text, "departure_date", tomorrow);
        // the return not before the departure
        Calendar earliest = Calendar.getInstance();
        // Setting the return to tomorrow gives back its picker. That picker's minDate must fall on
        // the departure day chosen just before.
        earliest.setTimeInMillis(setDate(R.id.return_date_text, "return_date", tomorrow).getDatePicker().getMinDate());
        // Comparing DAY_OF_YEAR ignores the time of day that the minimum date and the calendar
        // carry.
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), earliest.get(Calendar.DAY_OF_YEAR));

        click(R.id.bt_search);
        SearchParameters params = started(SearchResultsActivity.class).getParcelableExtra("params");
        assertEquals("Ericeira", params.getOriginOperatorZone().getName());
        // Picking "Mafra (Palácio)" from the list makes the parameters carry that stop, id 102 in
        // the server's data, rather than a zone.
        assertEquals(102, params.getDestinationStop().getId());
        assertFalse(params.isOnlyDirect());
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), params.getDateDeparture().get(Calendar.DAY_OF_YEAR));
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), params.getDateReturn().get(Calendar.DAY_OF_YEAR));
    }

    @Test
    public void aLineAloneOpensTheLineScreenAndLimitsOriginAndDestinationToItsZonesInOrder() {
        // With only a line chosen, search opens the line screen rather than the results.
        pick(LINE, "8 - Mafra - Caldas da Rainha");
        click(R.id.bt_search);
        Intent line = started(LineActivity.class);
        assertEquals(3, line.getIntExtra("line", -1));
        // The chosen direction is the outbound one, so is_return is false. The default of true
        // makes a missing extra fail.
        assertFalse(line.getBooleanExtra("is_return", true));

        click(R.id.text_erase_line);
        pick(LINE, "2 - Malveira - Ericeira");
        // Once a line is set, the origin list holds only that line's zones, in stop order.
        assertEquals("[Malveira, Mafra, Sobreiro, Carvoeira, Ericeira]", home.getOriginList().toString());
        pick(ORIGIN, "Mafra (Hospital)");
        // After an origin stop is picked, the destination keeps only stops further along the line,
        // so Malveira's stops and Mafra (Hospital) itself drop out.
        assertEquals("[Mafra (Terminal), Mafra (Palácio), Sobreiro, Sobreiro (Aldeia), Carvoeira, Ericeira (Largo), Ericeira (Terminal)]",
                offered(DESTINATION));
        // erased, the line's stops come back
        click(R.id.text_erase_origin);
        assertEquals("[Malveira (Estação), Malveira (Centro), Mafra (Hospital), Mafra (Terminal), Mafra (Palácio), Sobreiro, Sobreiro (Aldeia), Carvoeira, Ericeira (Largo), Ericeira (Terminal)]",
                offered(DESTINATION));

        click(R.id.text_erase_line);
        // The same line code in the opposite direction. Search flags is_return, and the
        // destination zones come in reverse order.
        pick(LINE, "2 - Ericeira - Malveira");
        click(R.id.bt_search);
        assertTrue(started(LineActivity.class).getBooleanExtra("is_return", false));
        assertEquals("[Ericeira, Carvoeira, Sobreiro, Mafra, Malveira]", home.getDestinationList().toString());
        pick(DESTINATION, "Mafra (Terminal)");
        // With the destination fixed, the origin offers only stops before it on the return run.
        // The destination and the stops after it are gone.
        assertEquals("[Ericeira (Terminal), Ericeira (Largo), Carvoeira, Sobreiro (Aldeia), Sobreiro, Mafra (Palácio)]", offered(ORIGIN));
        // picked again: nothing more trimmed
        pick(DESTINATION, "Mafra (Terminal)");
        assertEquals("[Ericeira (Terminal), Ericeira (Largo), Carvoeira, Sobreiro (Aldeia), Sobreiro, Mafra (Palácio)]", offered(ORIGIN));
    }

    @Test
    public void nearMeAndTheMapSetTheFieldWhenThePickIsInItsList() {
        pick(LINE, "2 - Malveira - Ericeira");
        // null taps the "show on map" row, which opens the stop chooser rather than a dialog.
        pick(DESTINATION, null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Choosing Ericeira (Largo) on the map sets the destination stop to it, id 202.
        Activity chooser = choose(OperatorStopList.class, "Ericeira (Largo)");
        assertEquals(202, home.getDestinationStop().getId());
        // each stop of the map within its view
        assertTrue(LinesJobsTest.allInView(LinesJobsTest.map(chooser.findViewById(R.id.chooser_map))));

        LocationManager locations = home.getSystemService(LocationManager.class);
        // GPS is enabled and given a fixed position before the near-me button is pressed, so the
        // location chooser has a fix to list stops around.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(38.958);
        here.setLongitude(-9.41);
        shadowOf(locations).simulateLocation(here);
        click(R.id.nearOriginImage);
        // The button asks for a permission. The test grants it on the application shadow and then
        // calls the activity's callback by hand, as the system would.
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        shadowOf(home.getApplication()).grantPermissions(asked.requestedPermissions);
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Ericeira (Norte) is not one of the stops of the chosen line, so the "stop not possible"
        // alert shows.
        choose(LocationChoice.class, "Ericeira (Norte)");
        assertEquals(home.getString(R.string.dialog_stop_not_possible_message), latestAlertMessage());
        click(R.id.nearOriginImage);
        // Carvoeira is on the line, so choosing it fills the origin field.
        choose(LocationChoice.class, "Carvoeira");
        assertEquals("Carvoeira", field(ORIGIN).getText().toString());
    }

    @Test
    public void theAreaFilterNarrowsTheListsAfterItsConfirmations() {
        field(ORIGIN).setText("Ericeira");
        // Waits until the destinations have been recomputed for origin Ericeira, which then leaves
        // the origin zone out of them.
        waitFor(() -> !home.getDestinationList().contains(home.getOriginZone()));
        // A Leiria filter leaves no destination, so the empty-results alert must be confirmed, and
        // the list ends empty.
        filter(R.id.destinationFilters, "Leiria");
        confirm(R.string.dialog_empty_results_message);
        assertTrue(home.getDestinationList().isEmpty());

        // An origin filter whose concelho leaves out the typed Ericeira clears the origin zone
        // after the "not in list" confirmation. The origin then offers only that concelho's zone
        // and its stops.
        filter(R.id.originFilters, "Lisboa", "Torres Vedras");
        confirm(R.string.dialog_stop_not_in_list_message);
        assertNull(home.getOriginZone());
        assertEquals("[Torres Vedras, Torres Vedras (Terminal), Torres Vedras (Centro)]", offered(ORIGIN));
    }

    @Test
    public void theAreaFilterResolvesAfterAResumeAndAnotherDistritoClearsTheConcelho() {
        click(R.id.originFilters);
        // Built with a controller instead of launch, so the open filter can be paused and resumed.
        ActivityController<FilterODActivity> controller = Robolectric.buildActivity(FilterODActivity.class, started(FilterODActivity.class)).setup();
        FilterODActivity filter = controller.get();
        AutoCompleteTextView distrito = filter.findViewById(R.id.distrito_ac_text_view), concelho = filter.findViewById(R.id.concelho_ac_text_view);
        waitFor(() -> distrito.getAdapter() != null);
        // The pause and resume come after the lists have loaded. The names typed afterwards must
        // still resolve.
        controller.pause().resume();
        settle();
        distrito.setText("Lisboa");
        concelho.setText("Torres Vedras");
        // Changing distrito after a concelho has been typed empties the concelho field.
        distrito.setText("Leiria");
        assertEquals("", concelho.getText().toString());
        filter.findViewById(R.id.confirm_filter_button).performClick();
        waitFor(filter::isFinishing);
        assertEquals(10, shadowOf(filter).getResultIntent().getIntExtra("distrito_id", -1));
        // The result carries Leiria's distrito id, 10 in the test data, and -1 for the empty
        // concelho. The default of 0 makes a missing extra fail.
        assertEquals(-1, shadowOf(filter).getResultIntent().getIntExtra("concelho_id", 0));
    }

    @Test
    public void aFavouriteFillsLineOriginAndDestination() {
        // a zone gone from the network is left out
        Data.getInstance().createFavorite(99, 7);
        click(R.id.button_favorites);
        shadowOf(latestAlert()).clickOnItem(0);
        settle();
        assertEquals("", field(ORIGIN).getText().toString());
        assertEquals("Santo Isidoro", field(DESTINATION).getText().toString());

        // A favourite with a line code, shown as the second item. Choosing it fills the line,
        // origin and destination.
        Data.getInstance().createFavorite(3, 2, "2");
        click(R.id.button_favorites);
        shadowOf(latestAlert()).clickOnItem(1);
        settle();
        assertEquals("2 - Malveira - Ericeira", field(LINE).getText().toString());
        assertEquals("Malveira", field(ORIGIN).getText().toString());
        assertEquals("Ericeira", field(DESTINATION).getText().toString());
    }

    @Test
    public void aDatePickerTurnedStillSetsTheDate() {
        // Its own controller lets the activity be recreated, as on rotation, while the departure
        // picker is open. home is then replaced with the new instance.
        ActivityController<HomeTabsActivity> controller = Robolectric.buildActivity(HomeTabsActivity.class).setup();
        home = controller.get();
        settle();
        click(R.id.departure_date_text);
        home = controller.recreate().get();
        settle();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // The DialogFragment outlives the recreation and is found again by its tag, now attached
        // to the new activity.
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("departure_date")).getDialog();
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The new activity shows the chosen date as day, month and two-digit year.
        assertEquals(new SimpleDateFormat("dd/MM/yy").format(tomorrow.getTime()), ((TextView) home.findViewById(R.id.departure_date_text)).getText().toString());
    }

    @Test
    public void emptyFieldsNoConnectionNoResultsAndServerErrorsEachGiveTheirMessage() {
        // With every field empty, search only shows a toast.
        click(R.id.bt_search);
        assertEquals(home.getString(R.string.main_search_empty_fields), latestToast());
        field(DESTINATION).setText("Caldas da Rainha");
        field(ORIGIN).setText("Ericeira");
        // Waits until the destination zone is resolved and the destinations are refreshed for the
        // origin, so the search that follows has both ends.
        waitFor(() -> home.getDestinationZone() != null && !home.getDestinationList().contains(home.getOriginZone()));

        ConnectivityManager connectivity = home.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the app treat the phone as offline. The saved network info
        // is put back afterwards.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        click(R.id.bt_search);
        assertEquals(home.getString(R.string.main_search_no_internet), latestToast());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // Back online, this pair has no trips on the server, which gives the no-results alert.
        // Stopping the server turns the same search into the error alert.
        click(R.id.bt_search);
        waitFor(() -> titled(R.string.main_search_no_results));
        Server.stop();
        click(R.id.bt_search);
        waitFor(() -> titled(R.string.main_search_error));
    }

    @Test
    public void nextDeparturesOpenForTheOriginsStopsWithLineAndDestination() {
        pick(LINE, "2 - Malveira - Ericeira");
        // Typing Mafra sets the origin zone, so next departures are asked for every stop of that
        // zone on the line.
        field(ORIGIN).setText("Mafra");
        waitFor(() -> home.getOriginZone() != null);
        pick(DESTINATION, "Ericeira (Terminal)");
        click(R.id.button_next_stops);
        Intent next = started(NextStopsActivity.class);
        // The stops of the origin zone, in the order the next-stops screen receives them.
        assertEquals("[Mafra (Terminal), Mafra (Palácio), Mafra (Hospital)]", String.valueOf(next.getParcelableArrayListExtra(NextStopsActivity.ORIGIN_STOP_LIST)));
        assertEquals("2", next.getStringExtra(NextStopsActivity.LINE_CODE));
        // 201 is the id of Ericeira (Terminal), the picked destination.
        assertEquals(201, next.getIntExtra(NextStopsActivity.DESTINATION_STOP_ID, -1));
    }
}
