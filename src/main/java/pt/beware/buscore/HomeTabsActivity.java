/*
 * Runs the app's home screen: a four-tab TabHost (search, network, info, contacts), a toolbar
 * whose options menu switches between language, search and empty modes, and, when
 * BusCore.isTransdev() holds, a left drawer listing each CIC the user can switch to or download.
 * The activity also holds the search state that the tab fragments read and write through its
 * getters and setters, and updateUI resets that state after a CIC change. Downloads go through
 * BusServices as RxJava Completables subscribed on the io scheduler and observed on the main
 * thread. Their success handlers save versions, reload SharedObjects and refresh the live
 * fragments through their static instance references. onResume offers a pending survey and fetches
 * notifications, which drive the unseen tint on the menu icon.
 */
package pt.beware.buscore;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.droidparts.widget.ClearableEditText;

import pt.beware.buscore.data.Data;
import pt.beware.buscore.data.SPManger;
import pt.beware.buscore.data.VersionsManager;
import pt.beware.buscore.domain.BNotification;
import pt.beware.buscore.domain.CIC;
import pt.beware.buscore.domain.Concelho;
import pt.beware.buscore.domain.Distrito;
import pt.beware.buscore.domain.Freguesia;
import pt.beware.buscore.domain.Line;
import pt.beware.buscore.domain.OperatorZone;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.domain.VersionsUpdate;
import pt.beware.buscore.fragments.ContactsFragment;
import pt.beware.buscore.fragments.InfoFragment;
import pt.beware.buscore.fragments.NetworkFragment;
import pt.beware.buscore.fragments.NetworkLineList;
import pt.beware.buscore.fragments.SearchFragment;
import pt.beware.buscore.misc.Config;
import pt.beware.buscore.misc.ImagesManager;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.misc.TabManager;
import pt.beware.buscore.services.BusServices;
import pt.beware.buscore.services.NotificationServices;
import pt.beware.buscore.utils.Utils;
import pt.beware.surveys.SurveysActivity2;
import pt.beware.surveys.domain.SurveyItem;
import pt.beware.surveys.utils.SurveysManager;

/**
 * Needs Data.getInstance() to be set before creation, because onCreate finishes the activity at
 * once when it is null.
 */
public class HomeTabsActivity extends BasicActivity {

	/**
	 * Chooses what onCreateOptionsMenu builds: LANG shows the language and notification items,
	 * SEARCH hides both and shows a search bar, EMPTY hides all three.
	 */
	private enum MenuType {LANG, SEARCH, EMPTY}


	/**
	 * Read and set through hasShownWarning and setShownWarning, so a warning can be shown once per
	 * activity instance; onSaveInstanceState does not store it.
	 */
	private boolean hasShownAWarning = false;

	private TabHost mTabHost;
	private DrawerLayout drawer;
	private ListView listviewCICs;
	private Toolbar toolbar;
	/**
	 * Set at the end of onCreateOptionsMenu in the LANG and EMPTY modes, because the SEARCH branch
	 * returns before that line; refreshMenu does nothing while this is null.
	 */
	private Menu current_menu;
	/**
	 * Exists only after the menu has been built in SEARCH mode, so setSearchHint needs that mode
	 * to have been built first.
	 */
	private ClearableEditText searchEditText;
	/**
	 * Every watcher in this list is added to each new search field built in SEARCH mode, so
	 * watchers survive menu rebuilds.
	 */
	private List<TextWatcher> watchers;

	/**
	 * Read from SPManger at creation and replaced on each switch; CICListAdapter compares row ids
	 * with it to pick the bold, checked row, and updateTopBarIcon loads its logo.
	 */
	private CIC currentCIC;
	/**
	 * Local and server version numbers used by the single-operator update flow; it can be null, in
	 * which case getVersions fetches it from the server first.
	 */
	private VersionsUpdate versionsUpdate;

	private MenuType currentMenuType = MenuType.LANG;
	private NotificationsAdapter notifications_adapter = null;

	//Search Data
	private List<OperatorZone> originList;
	/**
	 * These lists and the selections below are the search state the tab fragments share through
	 * the accessors; updateUI replaces or clears them after a CIC change so no stale zone or stop
	 * survives.
	 */
	private List<OperatorZone> destinationList;
	private List<OperatorZone> filteredByLineList;
	private List<OperatorZone> filteredByDestinationOriginList;
	private List<OperatorZone> filteredByOriginDestinationList;
	private List<OperatorZone> filteredByDcfOriginList;
	private List<OperatorZone> filteredByDcfDestinationList;
	private List<Object> lineSearchList;

	/**
	 * Selected zones and stops; updateUI sets all four to null after a CIC change.
	 */
	private OperatorZone originZone;
	private OperatorZone destinationZone;
	private Stop originStop;
	private Stop destinationStop;

	/**
	 * Cleared in updateUI only when the profile has search by line, and otherwise left as it was.
	 */
	private Line line;

	/**
	 * These six fields are cleared in updateUI only when the profile has the OD filter.
	 */
	private Distrito originDistrito;
	private Concelho originConcelho;
	private Freguesia originFreguesia;
	private Distrito destinationDistrito;
	private Concelho destinationConcelho;
	private Freguesia destinationFreguesia;

	/**
	 * Created once in onCreate and handed to fragments through getBusServices; every download in
	 * this class goes through it.
	 */
	BusServices busServices;

	/**
	 * The result of getAllNotifications(20); it is reassigned after each fetch and after the
	 * dialog closes, so an adapter built earlier still points at the older list.
	 */
	private List<BNotification> notificationList;
	/**
	 * Kept so that a new tap dismisses the previous dialog before building another.
	 */
	private Dialog notificationDialog;

	/**
	 * Starts true; fragments change it through setDirectTrip.
	 */
	private boolean isDirectTrip = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Stops before inflating anything, since later steps read versions and notifications
		// through Data.getInstance().
		if(Data.getInstance() == null)
		{
			finish();
			return;
		}



		// The layout holds two toolbars; this screen shows the home one and hides the generic one.
		setContentView(R.layout.activity_tabs);
		drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		listviewCICs = (ListView) findViewById(R.id.left_drawer);
		View container_toolbar = findViewById(R.id.home_toolbar);
		container_toolbar.setVisibility(View.VISIBLE);
		View container_toolbar2 = findViewById(R.id.toolbar);
		container_toolbar2.setVisibility(View.GONE);

		// Must be read before updateTopBarIcon, which loads this CIC's logo in the isTransdev
		// flow.
		currentCIC = SPManger.getCurrentCIC();

		View bg = findViewById(R.id.layoutbg);
		// The background drawable comes from the application object, so every screen using it
		// shares one instance.
		bg.setBackground(((BusCore) getApplication()).background);


		watchers = new ArrayList<>();

		// Tabs must exist before setCurrentTabByTag can select one by tag.
		prepareTabs();

		// Restores the tab saved under "tab" in onSaveInstanceState; a fresh start opens on
		// search.
		if (savedInstanceState != null)
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		else
			mTabHost.setCurrentTabByTag("search");


		// May be null when nothing is stored yet; the home button and getVersions handle that
		// case.
		versionsUpdate = Data.getInstance().getVersionsUpdate();


		//Toolbar
		toolbar = (Toolbar) findViewById(R.id.home_toolbar);
		// setSupportActionBar must come before getSupportActionBar; the empty title leaves the bar
		// to the custom content that updateTopBarIcon shows.
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle("");
		updateTopBarIcon();


		// Clears the padding on each tab indicator so the icon views fill their slots.
		for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
			mTabHost.getTabWidget().getChildAt(i).setPadding(0, 0, 0, 0);
		}

		// Only the isTransdev flow uses the drawer, so it is filled here; otherwise it is locked
		// closed and cannot be swiped open.
		if (BusCore.isTransdev()) {
			updateCICList();
		}
		else {


			drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}


		// Created before contactsUpdate, which calls it on the next lines.
		busServices = new BusServices(this);


		// Each list is a separate ArrayList copy of all zones, so narrowing the origin list leaves
		// the destination list untouched.
		setOriginList(new ArrayList<OperatorZone>(SharedObjects.getInstance().getAllZones()));
		setDestinationList(new ArrayList<OperatorZone>(SharedObjects.getInstance().getAllZones()));
		contactsUpdate();
	}

	@Override
	public void onStart() {
		super.onStart();
		Utils.print("Starting!");
	}




	@Override
	public void onResume() {

		super.onResume();



		// getDoableSurvey returns the first survey that is not blocked, so at most one offer
		// appears on each resume.
		if (Config.getProfile().surveysEnabled() && Config.getProfile().hasGenericSurveys()) {
			SurveyItem surveyItem = getDoableSurvey();
			if (surveyItem != null)
			{
				startSurvey(surveyItem);
			}
		}



		if (Config.getProfile().notificationsEnabled()) {
			// Shows the cached notifications at once, then fetches from the server. Each fetched
			// item is stored through Data and the list is read back, so the dialog shows the
			// stored set rather than the raw response.
			notificationList = Data.getInstance().getAllNotifications(20);
			NotificationServices services = new NotificationServices();
			// Errors are dropped, leaving the cached list and menu as they were.
			services.getNotifications(Config.getProfile().getNotificationsAppID(), Config.getProfile().getCustomerID())
							.observeOn(AndroidSchedulers.mainThread())
							.subscribeOn(Schedulers.io()).
							subscribe(notifications -> {

								if (notifications != null) {
									for (BNotification notification : notifications) {
										Data.getInstance().createNotification(notification);
									}
									notificationList = Data.getInstance().getAllNotifications(20);
									// Redraws the menu so the unseen tint reflects newly stored
									// notifications.
									runOnUiThread(() -> {
										if (notifications_adapter != null)
											notifications_adapter.notifyDataSetChanged();
										refreshMenu();
									});
								}
							}, error -> {});
		}

		// Clears any processing dialog still on screen when the activity comes back to the
		// foreground.
		dismissProcessingDialog();


	}

	@Override
	public void onPause() {
		super.onPause();
		Utils.print("Pausing!");
	}

	@Override
	public void onStop() {
		super.onStop();
		Utils.print("Stopping!");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Utils.print("Destroying!");
	}


	/**
	 * Looks up the survey named by the intent's survey_id extra on the io scheduler and offers it
	 * through startSurvey on the main thread; an intent without that extra is ignored.
	 */
	private void checkSurvey(Intent intent) {
		if (intent.hasExtra("survey_id")) {
			String surveyId = intent.getStringExtra("survey_id");
			SurveysManager.getSurveyItem(surveyId)
							.subscribeOn(Schedulers.io())
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(this::startSurvey, error -> Utils.print("error getting survey item"));
		}
	}

	/**
	 * The accessors below let the tab fragments read and write the shared search state; they store
	 * and return the references as given, without copying.
	 */
	public List<Object> getLineSearchList() {
		return lineSearchList;
	}

	public void setLineSearchList(List<Object> lineSearchList) {
		this.lineSearchList = lineSearchList;
	}

	public List<OperatorZone> getOriginList() {
		return originList;
	}

	public void setOriginList(List<OperatorZone> originList) {
		this.originList = originList;
	}

	public List<OperatorZone> getDestinationList() {
		return destinationList;
	}

	public void setDestinationList(List<OperatorZone> destinationList) {
		this.destinationList = destinationList;
	}

	public List<OperatorZone> getFilteredByLineList() {
		return filteredByLineList;
	}

	public void setFilteredByLineList(List<OperatorZone> filteredByLineList) {
		this.filteredByLineList = filteredByLineList;
	}

	public List<OperatorZone> getFilteredByDestinationOriginList() {
		return filteredByDestinationOriginList;
	}

	public void setFilteredByDestinationOriginList(List<OperatorZone> filteredByDestinationOriginList) {
		this.filteredByDestinationOriginList = filteredByDestinationOriginList;
	}

	public List<OperatorZone> getFilteredByOriginDestinationList() {
		return filteredByOriginDestinationList;
	}

	public void setFilteredByOriginDestinationList(List<OperatorZone> filteredByOriginDestinationList) {
		this.filteredByOriginDestinationList = filteredByOriginDestinationList;
	}

	public List<OperatorZone> getFilteredByDcfOriginList() {
		return filteredByDcfOriginList;
	}

	public void setFilteredByDcfOriginList(List<OperatorZone> filteredByDcfOriginList) {
		this.filteredByDcfOriginList = filteredByDcfOriginList;
	}

	public List<OperatorZone> getFilteredByDcfDestinationList() {
		return filteredByDcfDestinationList;
	}

	public void setFilteredByDcfDestinationList(List<OperatorZone> filteredByDcfDestinationList) {
		this.filteredByDcfDestinationList = filteredByDcfDestinationList;
	}

	public OperatorZone getOriginZone() {
		return originZone;
	}

	public void setOriginZone(OperatorZone originZone) {
		this.originZone = originZone;
	}

	public OperatorZone getDestinationZone() {
		return destinationZone;
	}

	public void setDestinationZone(OperatorZone destinationZone) {
		this.destinationZone = destinationZone;
	}

	public Stop getOriginStop() {
		return originStop;
	}

	public void setOriginStop(Stop originStop) {
		this.originStop = originStop;
	}

	public Stop getDestinationStop() {
		return destinationStop;
	}

	public void setDestinationStop(Stop destinationStop) {
		this.destinationStop = destinationStop;
	}

	public Line getLine() {
		return line;
	}

	public void setLine(Line line) {
		this.line = line;
	}

	public Distrito getOriginDistrito() {
		return originDistrito;
	}

	public void setOriginDistrito(Distrito originDistrito) {
		this.originDistrito = originDistrito;
	}

	public Concelho getOriginConcelho() {
		return originConcelho;
	}

	public void setOriginConcelho(Concelho originConcelho) {
		this.originConcelho = originConcelho;
	}

	public Freguesia getOriginFreguesia() {
		return originFreguesia;
	}

	public void setOriginFreguesia(Freguesia originFreguesia) {
		this.originFreguesia = originFreguesia;
	}

	public Distrito getDestinationDistrito() {
		return destinationDistrito;
	}

	public void setDestinationDistrito(Distrito destinationDistrito) {
		this.destinationDistrito = destinationDistrito;
	}

	public Concelho getDestinationConcelho() {
		return destinationConcelho;
	}

	public void setDestinationConcelho(Concelho destinationConcelho) {
		this.destinationConcelho = destinationConcelho;
	}

	public Freguesia getDestinationFreguesia() {
		return destinationFreguesia;
	}

	public void setDestinationFreguesia(Freguesia destinationFreguesia) {
		this.destinationFreguesia = destinationFreguesia;
	}

	public boolean isDirectTrip() {
		return isDirectTrip;
	}

	public void setDirectTrip(boolean directTrip) {
		isDirectTrip = directTrip;
	}

	public BusServices getBusServices()
	{
		return busServices;
	}

	/**
	 * Inflates a tab indicator that holds only an icon; with a null parent, layout parameters from
	 * the XML root are not applied.
	 */
	private static View prepareTabView(Context context, int iconID) {
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_layout, null);
		ImageView iconImageView = (ImageView) view.findViewById(R.id.icon);
		iconImageView.setImageResource(iconID);
		return view;
	}

	public boolean hasShownWarning() {
		return hasShownAWarning;
	}

	public void setShownWarning(boolean hasShown) {
		this.hasShownAWarning = hasShown;
	}

	/**
	 * Needs searchEditText, which exists only after the menu has been built in SEARCH mode.
	 */
	public void setSearchHint(String hint) {
		searchEditText.setHint(hint);
	}

	/**
	 * Shown when a search returns no results; it gives a warning title, the empty-results message
	 * and an OK button.
	 */
	public void showEmptyResultsDialog() {
		showOKDialog(R.string.dialog_title_warning, R.string.dialog_empty_results_message, R.string.text_button_ok, null);
	}



	private void showNotificationDialog()
	{
		// The popup is rebuilt from scratch on each tap, and an earlier one is dismissed first so
		// two never stack.
		if (notificationDialog != null)
			notificationDialog.dismiss();

		// The transparent window and missing title let the popup layout draw its own frame.
		notificationDialog = new Dialog(HomeTabsActivity.this, R.style.Theme_Dialog_Translucent2);
		notificationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		notificationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		notificationDialog.setCancelable(true);
		notificationDialog.setContentView(R.layout.notif_popup);

		// The close button dismisses the dialog, which fires the dismiss listener attached below.
		notificationDialog.findViewById(R.id.close_bt).setOnClickListener(v -> notificationDialog.dismiss());

		ListView listView = (ListView) notificationDialog.findViewById(R.id.list);
		// Each dialog gets an adapter on the list last read, so later fetched ones show.
		notifications_adapter = new NotificationsAdapter(HomeTabsActivity.this, R.layout.notification_row, notificationList);

		listView.setAdapter(notifications_adapter);

		notificationDialog.show();
		// The listener is attached after show() but still runs on dismiss. It marks every
		// notification as seen, passing -1 rather than the display limit of 20, reads the list
		// again so the next dialog shows them seen, and then redraws the menu so the unseen tint
		// goes away.
		notificationDialog.setOnDismissListener(dialogInterface ->
		{
			Data.getInstance().markNotificationsAsSeen(Data.getInstance().getAllNotifications(-1));
			notificationList = Data.getInstance().getAllNotifications(20);
			refreshMenu();
		});
	}



	/**
	 * On confirm, Data is switched to the chosen CIC and its database is checked: no operator
	 * zones means nothing was downloaded, so a download is offered; if every local version is
	 * current, the data loads without the network; otherwise an update or download prompt appears.
	 * Cancel only closes the dialog.
	 */
	private void showCICInfo(final CIC cic) {

		final Dialog dialog = new Dialog(HomeTabsActivity.this, R.style.Theme_Dialog_Translucent2);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		dialog.setContentView(R.layout.show_cic_info_popup);


		TextView title = (TextView) dialog.findViewById(R.id.title);
		TextView content = (TextView) dialog.findViewById(R.id.content);

		Button confirm_button = (Button) dialog.findViewById(R.id.confirm_bt);
		Button cancel_button = (Button) dialog.findViewById(R.id.cancel_bt);

		confirm_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.print("confirm change CIC");
				dialog.dismiss();

				// Data.init must run before getAllOperatorZones, so the check reads the new CIC's
				// database rather than the current one's.
				Data.init(cic);

				Utils.print("DB changed");

				List<OperatorZone> operatorZones = Data.getInstance().getAllOperatorZones();
				if (operatorZones == null || operatorZones.size() == 0) {
					Utils.print("new CIC needs download");
					showDownloadCICConfirmation(cic);

				} else {

					// Uses >=, so a local version ahead of the server's still counts as current.
					// Example: schedules 5/5, categories 3/3, stops 2/4 gives false and leads to
					// the update prompt.
					boolean allUpdated = cic.getSchedulesVersion() >= cic.getServerSchedulesVersion() &&
									cic.getCategoriesVersion() >= cic.getServerCategoriesVersion() &&
									cic.getStopsVersion() >= cic.getServerStopsVersion();

					if (allUpdated) {

						showProcessingDialog(R.string.dialog_loading_cic_info);
						Utils.print("new CIC all data already in device, loading data...");

						// loadCICData is subscribed on io, so saving the CIC and reloading
						// SharedObjects run off the main thread; the drawer, UI refresh and dialog
						// dismissal run on the main thread after it completes. Errors are only
						// printed.
						loadCICData(cic).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(() -> {
							Utils.print("CIC data loaded");
							updateCICList();
							Utils.print("CIC list updated");
							updateUI();
							Utils.print("UI updated");
							dismissProcessingDialog();
						}, Throwable::printStackTrace);
					} else {
						Utils.print("new CIC needs update/download");
						if (cic.neverDownloaded())
							showDownloadCICConfirmation(cic);
						else
							showDownloadCICConfirmation(cic, getString(R.string.new_updates_message));
					}
				}
			}
		});

		cancel_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});


		title.setText(cic.getName());
		// Uses the Portuguese description when the profile language is "pt" in any letter case,
		// and the English one otherwise.
		if (Config.getProfile().getLang().toLowerCase().equals("pt"))
			content.setText(cic.getDescription());
		else
			content.setText(cic.getDescriptionEN());

		// Cancelling the dialog with back or an outside touch also dismisses it.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}


	/**
	 * The work is deferred until subscribe and runs on the thread that subscribes. It saves the
	 * CIC as current, sets currentCIC and reloads every SharedObjects list, in that order, before
	 * completing.
	 */
	private Completable loadCICData(final CIC cic) {
		return new Completable() {
			@Override
			protected void subscribeActual(CompletableObserver observer) {
				SPManger.saveCurrentCIC(cic);
				currentCIC = cic;
				SharedObjects.getInstance().loadAllObjects();
				observer.onComplete();
			}
		};
	}

	/**
	 * Yes repeats the version check of showCICInfo, but when all versions are current it only
	 * saves and switches, without reloading SharedObjects. No does nothing.
	 */
	private void showChangeCICConfirmation(final CIC cic) {


		showYesNoDialog(getString(R.string.cic_confirmation_title),
						getString(R.string.wish_to_change) + " " + cic.getName() + "?",
						getString(R.string.wish_to_change_yes),
						getString(R.string.wish_to_change_no),
						() -> {
							boolean allUpdated = cic.getSchedulesVersion() >= cic.getServerSchedulesVersion() &&
											cic.getCategoriesVersion() >= cic.getServerCategoriesVersion() &&
											cic.getStopsVersion() >= cic.getServerStopsVersion();

							if (allUpdated) {
								Utils.print("No Need to update the DB for " + cic.getName() + ". Just change");
								SPManger.saveCurrentCIC(cic);
								currentCIC = cic;
								updateCICList();
								updateUI();
							}
							else {
								Utils.print("Need to update the DB for " + cic.getName());
								if (cic.neverDownloaded())
									showDownloadCICConfirmation(cic);
								else
									showDownloadCICConfirmation(cic, getString(R.string.new_updates_message));
							}

						}, () -> {

						});
	}


	/**
	 * Builds a new adapter from VersionsManager on every call, so each row's check mark and update
	 * or download icon follow the latest versions and currentCIC.
	 */
	private void updateCICList() {
		List<CIC> operators = VersionsManager.getCICs();
		CICListAdapter adapter = new CICListAdapter(this, R.layout.cic_drawerlist_item, operators);
		listviewCICs.setAdapter(adapter);
	}



	/**
	 * Default overload used for a first download; the other overload takes the message for an
	 * update.
	 */
	private void showDownloadCICConfirmation(final CIC cic) {
		showDownloadCICConfirmation(cic, getString(R.string.schedules_update_message));
	}

	/**
	 * Last step of a CIC download in the isTransdev flow. The CIC returned by CIC.setUpdated, not
	 * the argument, is saved as current and becomes what the drawer compares against.
	 */
	private void appInformationSuccess(CIC newOp) {
		if (BusCore.isTransdev()) {
			Utils.print("Transdev: getting app information");
			newOp = CIC.setUpdated(newOp);
			SPManger.saveCurrentCIC(newOp);
			currentCIC = newOp;
			Utils.print("new CIC saved in SP");
			updateCICList();
			Utils.print("CIC list updated");
			updateUI();
			Utils.print("UI updated");
			dismissProcessingDialog();
		}
	}

	/**
	 * Acts only in the isTransdev flow, closing the processing dialog and showing a toast; in the
	 * other flow it does nothing.
	 */
	private void appInformationError() {
		if (BusCore.isTransdev()) {
			Utils.print("ERROR");
			dismissProcessingDialog();
			Toast.makeText(HomeTabsActivity.this, getString(R.string.message_error_downloading), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Success handler shared by both download paths. It reloads SharedObjects and refreshes
	 * contacts, then either fetches app information for the given CIC (isTransdev) or finishes the
	 * single-operator update. checkNetwork passes null, and the argument is read only in the
	 * isTransdev branch.
	 */
	private void networkSuccess(CIC newOP) {
		Utils.print("CIC data download complete");
		SharedObjects.getInstance().loadAllObjects();
		Utils.print("CIC DB objects loaded");
		contactsUpdate();

		if (BusCore.isTransdev()) {
			Utils.print("Transdev: getting app information");
			busServices.getAppInformation(newOP.getId())
							.observeOn(AndroidSchedulers.mainThread())
							.subscribeOn(Schedulers.io())
							.subscribe(() -> appInformationSuccess(newOP), error -> appInformationError());
		} else {
			// Moves the progress pie to the halfway mark while stop names are rebuilt.
			updatePieDialog("A actualizar", 0.5f);
			List<Stop> stops = SharedObjects.getInstance().getAllStops();
			if (stops != null) {
				for (Stop stop : stops)
					stop.configureDisplayName();
			}

			// Only the stop and schedule versions are copied here; checkAppInformation writes the
			// categories version earlier in the chain.
			versionsUpdate.setStopsVersion(versionsUpdate.getServerStopsVersion());
			versionsUpdate.setSchedulesVersion(versionsUpdate.getServerSchedulesVersion());
			versionsUpdate.save();
			completeUpdateSuccessfully();
		}
	}

	/**
	 * In the isTransdev flow it closes the processing dialog and shows a toast on the UI thread;
	 * the single-operator flow shows the update error dialog instead.
	 */
	private void networkError() {
		if (BusCore.isTransdev()) {
			runOnUiThread(() -> {
				dismissProcessingDialog();
				Toast.makeText(HomeTabsActivity.this, getString(R.string.message_error_downloading), Toast.LENGTH_SHORT).show();
			});
		} else
			completedUpdateWithErrors("Erro a sincronizar");
	}

	/**
	 * Yes downloads the CIC's network data and continues through networkSuccess. No either
	 * restores Data to the current CIC or switches to this CIC with its older data, as explained
	 * below.
	 */
	private void showDownloadCICConfirmation(final CIC cic, String message) {


		showYesNoDialog(getString(R.string.title_alert),
						message,
						getString(R.string.schedules_update_yes),
						getString(R.string.schedules_update_no),
						() -> {

							runOnUiThread(() -> showProcessingDialog(getString(R.string.downloading_content)));


							Utils.print("downloading new CIC data");

							// Data is pointed at the new CIC before the download, so the data is
							// written into that CIC's database.
							Data.init(cic);

							busServices.getNetwork(cic.getId())
											.observeOn(AndroidSchedulers.mainThread())
											.subscribeOn(Schedulers.io())
											.subscribe(() -> networkSuccess(cic), error -> networkError());
						}, () -> {

							// showCICInfo may already have pointed Data at this CIC. With nothing
							// downloaded there is nothing to show, so Data goes back to
							// currentCIC; a CIC that has older data is switched to anyway.
							if (cic.neverDownloaded())
								Data.init(currentCIC);
							else {
								SPManger.saveCurrentCIC(cic);
								currentCIC = cic;
								updateCICList();
								updateUI();
							}
						}
		);
	}


	/**
	 * Replaces the zone lists with fresh copies of all zones, clears the selections, and asks each
	 * live fragment to refresh. Every static instance reference and its get() is checked for null
	 * first; NetworkLineList is refreshed only in the isTransdev flow.
	 */
	private void updateUI() {
		originList = new ArrayList<>(SharedObjects.getInstance().getAllZones());
		destinationList = new ArrayList<>(SharedObjects.getInstance().getAllZones());
		filteredByDcfOriginList = null;
		filteredByDestinationOriginList = null;
		filteredByDcfDestinationList = null;
		filteredByOriginDestinationList = null;
		originZone = null;
		destinationZone = null;
		originStop = null;
		destinationStop = null;
		// Features the profile lacks keep their fields, since nothing sets them in that case.
		if (Config.getProfile().hasSearchByLine()) {
			filteredByLineList = null;
			line = null;
		}
		if (Config.getProfile().hasODFilter()) {
			originDistrito = null;
			originConcelho = null;
			originFreguesia = null;
			destinationDistrito = null;
			destinationConcelho = null;
			destinationFreguesia = null;
		}


		updateTopBarIcon();
		if (SearchFragment.instance != null && SearchFragment.instance.get() != null)
			SearchFragment.instance.get().resetAutocompletesAfterUpdate();
		if (NetworkFragment.instance != null && NetworkFragment.instance.get() != null)
			NetworkFragment.instance.get().refreshStops();
		if (NetworkLineList.instance != null && NetworkLineList.instance.get() != null && BusCore.isTransdev())
			NetworkLineList.instance.get().refreshCICInfo();
		if (InfoFragment.instance != null && InfoFragment.instance.get() != null)
			InfoFragment.instance.get().refreshMenus();
		if (ContactsFragment.instance != null && ContactsFragment.instance.get() != null)
			ContactsFragment.instance.get().refresh();
	}



	/**
	 * In the isTransdev flow it shows the CIC block with currentCIC's logo and makes a tap on it
	 * open or close the drawer; otherwise it shows the other block. It is called again after each
	 * CIC change so the logo follows currentCIC.
	 */
	private void updateTopBarIcon() {

		if (BusCore.isTransdev())
		{
			RelativeLayout ll_transdev_content = ((RelativeLayout) toolbar.findViewById(R.id.transdev_toolbar_content));
			ll_transdev_content.setVisibility(View.VISIBLE);
			toolbar.findViewById(R.id.myinfo_toolbar_content).setVisibility(View.GONE);

			ImageView cic_logo = (ImageView) toolbar.findViewById(R.id.cic_logo);

			Bitmap bitmap = ImagesManager.loadImage(currentCIC);
			cic_logo.setImageBitmap(bitmap);


			ll_transdev_content.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (drawer.isDrawerOpen(Gravity.LEFT)) {
						drawer.closeDrawers();
					} else {
						drawer.openDrawer(Gravity.LEFT);
					}

				}
			});
		}
		else
		{
			toolbar.findViewById(R.id.transdev_toolbar_content).setVisibility(View.GONE);
			toolbar.findViewById(R.id.myinfo_toolbar_content).setVisibility(View.VISIBLE);
		}

	}


	private void completedUpdateWithErrors(String message) {
		showErrorDialog(message, true);
	}



	/**
	 * Refreshes the top bar, the search autocompletes and the network stops, then shows the
	 * "Aplicação actualizada" dialog with a check icon.
	 */
	private void completeUpdateSuccessfully() {
		updateTopBarIcon();
		if (SearchFragment.instance != null && SearchFragment.instance.get() != null)
			SearchFragment.instance.get().resetAutocompletesAfterUpdate();
		if (NetworkFragment.instance != null && NetworkFragment.instance.get() != null)
			NetworkFragment.instance.get().refreshStops();
		showProcessingDialog("Aplicação actualizada", R.drawable.check, 2);
	}

	/**
	 * Download starts getVersions; the other button leaves everything as it is.
	 */
	private void alertForUpdate() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						getVersions();
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						//No button clicked
						break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(HomeTabsActivity.this);
		builder.setMessage("Tem uma nova actualização disponível. Deseja efectuar o download?").setPositiveButton("Download", dialogClickListener)
						.setNegativeButton("Não", dialogClickListener).show();
	}

	/**
	 * Categories are checked before the network data. checkAppInformation itself goes on to
	 * checkNetwork if stops or schedules are still behind, so one tap can run both downloads in
	 * order. With no versions stored, the server's are fetched first, and everything is behind.
	 */
	private void getVersions() {

		// With no local record, server versions are fetched, stored, and getVersions runs again;
		// that second call skips this branch because versionsUpdate is then set. A failed fetch
		// shows the error dialog.
		if (versionsUpdate == null) {
			busServices.getVersions(Config.getProfile().getOperatorID())
							.observeOn(AndroidSchedulers.mainThread())
							.subscribeOn(Schedulers.io())
							.subscribe(update -> {
								versionsUpdate = update;
								getVersions();
							}, error -> completedUpdateWithErrors("Erro a sincronizar"));
			return;
		}

		showPieDialog("A actualizar");

		if (!versionsUpdate.isCategoriesUpdated()) {
			Utils.print("Need to download informations");
			checkAppInformation();
		} else if (!versionsUpdate.isUpdated()) {
			Utils.print("Need to download network info");
			checkNetwork();
		} else {
			Utils.print("Don't need to download after all");
			completeUpdateSuccessfully();
		}

	}

	/**
	 * Downloads app information for the profile's operator. On success it moves the pie to 10% and
	 * saves the server categories version before the network step, so a later network failure does
	 * not repeat this download on the next update.
	 */
	private void checkAppInformation() {
		busServices.getAppInformation(Config.getProfile().getOperatorID())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribeOn(Schedulers.io())
						.subscribe(() -> {
							updatePieDialog("A actualizar", 0.1f);
							versionsUpdate.setCategoriesVersion(versionsUpdate.getServerCategoriesVersion());
							versionsUpdate.save();

							if (!versionsUpdate.isStopsUpdated() || !versionsUpdate.isSchedulesUpdated()) {
								Utils.print("After informations, need to download informations");
								checkNetwork();
							} else {
								Utils.print("After informations, there's anything left do download");
								completeUpdateSuccessfully();
							}

						}, (error) -> {
							completedUpdateWithErrors("Erro a sincronizar");
						});
	}

	/**
	 * Downloads network data for the profile's operator and passes null to networkSuccess, which
	 * reads the CIC only in the isTransdev flow.
	 */
	private void checkNetwork() {
		busServices.getNetwork(Config.getProfile().getOperatorID())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribeOn(Schedulers.io())
						.subscribe(() -> networkSuccess(null), error -> networkError());
	}

	/**
	 * Tags search, network, info and contacts are added in that order, giving indices 0 to 3.
	 * onBackPressed relies on these indices (2 is info, 0 is search), and onCreate restores tabs
	 * by tag.
	 */
	private void prepareTabs() {
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();

		TabManager mTabManager = new TabManager(this, mTabHost, R.id.realtabcontent);

		mTabManager.addTab(mTabHost.newTabSpec("search").setIndicator(prepareTabView(this, R.drawable.search_icon_item)), SearchFragment.class, null);
		mTabManager.addTab(mTabHost.newTabSpec("network").setIndicator(prepareTabView(this, R.drawable.selector_network_tab)), NetworkFragment.class, null);
		mTabManager.addTab(mTabHost.newTabSpec("info").setIndicator(prepareTabView(this, R.drawable.info_icon_item)), InfoFragment.class, null);
		mTabManager.addTab(mTabHost.newTabSpec("contacts").setIndicator(prepareTabView(this, R.drawable.contacts_icon_item)), ContactsFragment.class, null);


	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The tag is stored before super, so onCreate can restore it from the same bundle.
		outState.putString("tab", mTabHost.getCurrentTabTag()); //save the tab selected
		super.onSaveInstanceState(outState);
	}


	/**
	 * Returns 0 when the theme does not resolve actionBarSize; otherwise it converts the dimension
	 * to pixels for this display, so 56dp at density 2.0 gives 112.
	 */
	public int getActionBarHeight() {
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
		if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, this.getResources().getDisplayMetrics());
		}
		return actionBarHeight;
	}

	/**
	 * Inflates the full menu on every call and hides items according to currentMenuType;
	 * refreshMenu clears the menu and calls this directly to switch modes.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_toolbar_home, menu);


		if (currentMenuType == MenuType.LANG) {
			menu.findItem(R.id.action_search).setVisible(false);
			int icon_id;
			if(Config.getProfile().isMultiLanguage())
			{
				if (Config.getProfile().getLang().toLowerCase().equals("pt"))
					icon_id = R.drawable.idioma_pt_on_small;
				else
					icon_id = R.drawable.idioma_ing_on_small;

				menu.findItem(R.id.action_language).setIcon(icon_id);


			}

			if (Config.getProfile().notificationsEnabled()) {
				MenuItem item = menu.findItem(R.id.action_notifications);


				// The icon is mutated before tinting so the colour filter changes only this item's
				// drawable and not others that share its state. With nothing unseen, the plain
				// icon is set again, which removes an earlier tint.
				if (Data.getInstance().hasUnseenNotifications()) {
					Drawable drawable = item.getIcon();
					if (drawable != null)
					{
						drawable.mutate();
						drawable.setColorFilter(getResources().getColor(R.color.notifications), PorterDuff.Mode.SRC_ATOP);
					}

				}
				else
					item.setIcon(R.drawable.notification);



			}
		} else if (currentMenuType == MenuType.SEARCH) {
			menu.findItem(R.id.action_notifications).setVisible(false);
			menu.findItem(R.id.action_language).setVisible(false);
			MenuItem searchItem = menu.findItem(R.id.action_search).setVisible(true);
			// Swaps in the search_bar layout as the action view, always shown and collapsible, so
			// the field can be expanded from the toolbar.
			searchItem.setActionView(R.layout.search_bar).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

			searchEditText = (ClearableEditText) searchItem.getActionView().findViewById(R.id.search_et);
			// The field is new on each rebuild, so every stored watcher is added to it again.
			for (TextWatcher watcher : watchers) {
				searchEditText.addTextChangedListener(watcher);
			}



			searchEditText.setSingleLine();
			searchEditText.setHint(Config.getProfile().hasSearchByLine() ? getString(R.string.search_hint_line) : getString(R.string.search_hint));
			searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			// The search key hides the keyboard and filters the network tab with the current text,
			// if that fragment is alive.
			searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
						if (NetworkFragment.instance != null && NetworkFragment.instance.get() != null)
							NetworkFragment.instance.get().runFiltering(searchEditText.getText().toString());
						handled = true;
					}
					return handled;
				}
			});
			// The clear button reruns the filter with an empty string on the network tab.
			searchEditText.setListener(new ClearableEditText.Listener() {
				@Override
				public void didClearText() {
					if (NetworkFragment.instance != null && NetworkFragment.instance.get() != null)
						NetworkFragment.instance.get().runFiltering("");
				}
			});

			// Collapsing clears the text and focus; expanding forces the soft keyboard open on the
			// field.
			searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					searchEditText.setText("");
					searchEditText.clearFocus();
					return true;
				}

				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(searchEditText, InputMethodManager.SHOW_FORCED);
					return true;
				}
			});
			// Returns through super before current_menu is assigned.
			return super.onCreateOptionsMenu(menu);
		} else if (currentMenuType == MenuType.EMPTY) {
			menu.findItem(R.id.action_notifications).setVisible(false);
			menu.findItem(R.id.action_language).setVisible(false);
			menu.findItem(R.id.action_search).setVisible(false);
		}

		current_menu = menu;
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {
			// The language change runs on io; when it completes, the activity restarts so its
			// views load resources in the new locale. Errors are only printed.
			case R.id.item_en:

				showProcessingDialog(R.string.dialog_processing);


				changeLanguage("en").observeOn(AndroidSchedulers.mainThread())
								.subscribeOn(Schedulers.io()).subscribe(() -> {
					restartActivity();
					dismissProcessingDialog();
				}, Throwable::printStackTrace);
				return true;

			case R.id.item_pt:
				showProcessingDialog(R.string.dialog_processing);


				changeLanguage("pt").observeOn(AndroidSchedulers.mainThread())
								.subscribeOn(Schedulers.io()).subscribe(() -> {
					restartActivity();
					dismissProcessingDialog();
				}, Throwable::printStackTrace);
				return true;

			// In the isTransdev flow this opens the drawer. Otherwise it reads the versions again
			// and offers an update only when none are stored or they are not fully updated.
			case android.R.id.home:
				if (BusCore.isTransdev()) {
					drawer.openDrawer(Gravity.LEFT);

				} else {
					versionsUpdate = Data.getInstance().getVersionsUpdate();
					if (versionsUpdate == null || !versionsUpdate.isUpdated())
						alertForUpdate();
				}
				break;

			case R.id.action_notifications:
				showNotificationDialog();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// On the info tab (index 2), back first lets InfoFragment return to its first menus, then
		// goes to search; if the fragment reference is empty, nothing happens. Any other tab
		// except search goes to search, and only search leaves the activity.
		if (mTabHost.getCurrentTab() == 2) {
			if (InfoFragment.instance.get() != null)
				if (InfoFragment.instance.get().canGoBack)
					InfoFragment.instance.get().showFirstMenus();
				else
					mTabHost.setCurrentTab(0);
		} else if (mTabHost.getCurrentTab() != 0)
			mTabHost.setCurrentTab(0);
		else
			super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onNewIntent(Intent intent) {

	}

	/**
	 * Scales a resource bitmap to exactly newWidth by newHeight with filtering, stretching it when
	 * the aspect ratios differ: 200×100 to 50×50 scales by 0.25 horizontally and 0.5 vertically.
	 */
	private Drawable resizeImage(int id, int newWidth, int newHeight) {
		Bitmap BitmapOrg = BitmapFactory.decodeResource(getResources(), id);
		int width = BitmapOrg.getWidth();
		int height = BitmapOrg.getHeight();

		// create a matrix for the manipulation
		Matrix matrix = new Matrix();

		// resize the bitmap
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		matrix.postScale(scaleWidth, scaleHeight);

		Bitmap resizedBitmap = Bitmap.createBitmap(
						BitmapOrg, 0, 0, width, height, matrix, true);
		return new BitmapDrawable(resizedBitmap);
	}

	/**
	 * Yes opens the survey activity with the item id, a download flag, the app colour and, when
	 * logged in, the user id. No and Later both call SurveysManager.blockSurvey, with true and
	 * false respectively.
	 */
	public void startSurvey(SurveyItem item)
	{
		DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
			switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(HomeTabsActivity.this, SurveysActivity2.class);
					intent.putExtra(SurveysActivity2.SURVEY_ITEM_ID, item.getId());
					intent.putExtra(SurveysActivity2.NEED_DOWNLOAD, true);
					intent.putExtra(SurveysActivity2.APP_COLOUR, getResources().getColor(R.color.app_first_color));

					if (Config.getProfile().hasUserLogin() && SPManger.getUserData() != null) {
						intent.putExtra(SurveysActivity2.USER_ID, SPManger.getUserData().getUserId());
					}

					startActivity(intent);

					dialog.dismiss();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					//No button clicked

					SurveysManager.blockSurvey(item, true);
					break;

				case DialogInterface.BUTTON_NEUTRAL:
					//Later button clicked
					SurveysManager.blockSurvey(item, false);
					break;
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(HomeTabsActivity.this);
		builder.setMessage(getString(R.string.surveys_new) + " " + item.getName() + "?").setPositiveButton(getString(R.string.surveys_new_yes), dialogClickListener)
						.setNegativeButton(getString(R.string.surveys_new_no), dialogClickListener).setNeutralButton(getString(R.string.surveys_new_later), dialogClickListener).show();
	}

	/**
	 * Gets the first survey item that is not blocked.
	 */
	private SurveyItem getDoableSurvey() {

		// The surveysEnabled check is repeated here, so this returns null when surveys are off or
		// when every survey is blocked.
		if (Config.getProfile().surveysEnabled()) {
			for (SurveyItem surveyItem : SurveysManager.getSurveyItems()) {
				if (!SurveysManager.isSurveyBlocked(surveyItem)) {
					return surveyItem;
				}
			}
		}
		return null;
	}


	/**
	 * Drawer rows: the current CIC is white, bold and checked, and the others are grey and
	 * unchecked. The status icon shows update when any nonzero local version is below the
	 * server's, shows download (for other CICs only) when all three local versions are zero, and
	 * is hidden otherwise.
	 */
	private class CICListAdapter extends ArrayAdapter<CIC> {

		private Context context;
		private int resourceID;
		private List<CIC> values;


		public CICListAdapter(Context context, int resource, List<CIC> values) {
			super(context, resource, values);
			this.context = context;
			this.resourceID = resource;
			this.values = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = convertView;

			if (rowView == null) {
				rowView = inflater.inflate(this.resourceID, parent, false);
			}

			final CIC cic = values.get(position);

			ImageView check = (ImageView) rowView.findViewById(R.id.check);
			TextView cic_text = (TextView) rowView.findViewById(R.id.name);

			cic_text.setTextColor(Color.parseColor("#ffffff"));
			ImageView status = (ImageView) rowView.findViewById(R.id.status);
			cic_text.setText(cic.getName());
			status.setVisibility(View.VISIBLE);
			check.setVisibility(View.VISIBLE);


			// Names of 13 characters or more drop to 12sp, so a 15-character name is drawn at 12sp
			// and a 10-character one at 14sp.
			if (cic.getName().length() >= 13)
				cic_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			else
				cic_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

			if (cic.getId() == currentCIC.getId()) {
				check.setVisibility(View.VISIBLE);
				cic_text.setTypeface(null, Typeface.BOLD);


				// A zero local version counts as never downloaded and raises no update badge. For
				// the current CIC, schedules 0 against server 3 with the others up to date hides
				// the icon.
				if ((cic.getSchedulesVersion() != 0 && (cic.getSchedulesVersion() < cic.getServerSchedulesVersion())) ||
								(cic.getStopsVersion() != 0 && (cic.getStopsVersion() < cic.getServerStopsVersion())) ||
								(cic.getCategoriesVersion() != 0 && (cic.getCategoriesVersion() < cic.getServerCategoriesVersion()))) {

					status.setImageResource(R.drawable.update);

				} else {
					status.setVisibility(View.GONE);
				}

			} else {
				check.setVisibility(View.INVISIBLE);
				cic_text.setTypeface(null, Typeface.NORMAL);
				cic_text.setTextColor(Color.parseColor("#cccccc"));

				if ((cic.getSchedulesVersion() != 0 && (cic.getSchedulesVersion() < cic.getServerSchedulesVersion())) ||
								(cic.getStopsVersion() != 0 && (cic.getStopsVersion() < cic.getServerStopsVersion())) ||
								(cic.getCategoriesVersion() != 0 && (cic.getCategoriesVersion() < cic.getServerCategoriesVersion()))) {

					status.setImageResource(R.drawable.update);

				} else if (cic.getSchedulesVersion() == 0 && cic.getCategoriesVersion() == 0 && cic.getStopsVersion() == 0) {
					status.setImageResource(R.drawable.download);

				} else {
					status.setVisibility(View.GONE);
				}

			}

			// Tapping another CIC opens its info dialog; tapping the current one offers a download
			// or update only when needsUpdate holds.
			rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (cic.getId() != currentCIC.getId()) {
						showCICInfo(cic);
					}
					else{
						if (cic.needsUpdate())
						{
							if (cic.neverDownloaded())
								showDownloadCICConfirmation(cic);
							else
								showDownloadCICConfirmation(cic, getString(R.string.new_updates_message));
						}
					}
				}
			});

			return rowView;
		}

		@Override
		public int getCount() {
			return values.size();
		}


	}

	/**
	 * Notification rows: unseen entries are bold, entries with id -1 get no date line, and rows
	 * alternate between two greys.
	 */
	private class NotificationsAdapter extends ArrayAdapter<BNotification> {

		private Context context;
		private int resourceID;
		private List<BNotification> values;


		public NotificationsAdapter(Context context, int resource, List<BNotification> values) {
			super(context, resource, values);
			this.context = context;
			this.resourceID = resource;
			this.values = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = convertView;

			if (rowView == null) {
				rowView = inflater.inflate(this.resourceID, parent, false);
			}

			LinearLayout row = (LinearLayout) rowView.findViewById(R.id.row);

			final BNotification notification = values.get(position);

			TextView textView = (TextView) rowView.findViewById(R.id.text);
			TextView dateView = (TextView) rowView.findViewById(R.id.date);

			// Entries whose id is -1 hide the date view, while any other id shows it.
			dateView.setVisibility((notification.getId() != -1) ? View.VISIBLE : View.GONE);

			textView.setText(notification.getNotification());
			dateView.setText(notification.getDateString());

			if (!notification.isSeen())
				textView.setTypeface(null, Typeface.BOLD);
			else
				textView.setTypeface(null, Typeface.NORMAL);

			// Even positions get the lighter grey and odd positions the darker one, so position 0
			// is lighter and position 1 darker.
			if (position % 2 == 0)
				row.setBackgroundColor(Color.parseColor("#dddddd"));
			else
				row.setBackgroundColor(Color.parseColor("#d5d5d5"));

			return rowView;
		}

		@Override
		public int getCount() {
			return values.size();
		}


	}


	/**
	 * Fragments call these methods to switch the toolbar mode, and each rebuilds the menu at once
	 * through refreshMenu.
	 */
	public void changeToSearchMenu() {
		currentMenuType = MenuType.SEARCH;
		refreshMenu();
	}

	public void changeToLangMenu() {
		currentMenuType = MenuType.LANG;
		refreshMenu();
	}

	public void changeToNoMenu()
	{
		currentMenuType = MenuType.EMPTY;
		refreshMenu();
	}


	/**
	 * Does nothing until a menu has been built in LANG or EMPTY mode, because current_menu stays
	 * null until then.
	 */
	public void refreshMenu() {
		if (current_menu != null) {
			current_menu.clear();
			onCreateOptionsMenu(current_menu);
		}
	}

	/**
	 * Has the same effect as changeToNoMenu.
	 */
	public void removeMenu() {
		currentMenuType = MenuType.EMPTY;
		refreshMenu();
	}


	/**
	 * Saves the language, sets the default Locale and the base context's configuration, and
	 * rebuilds the default notification when notifications are on, then completes. The caller
	 * restarts the activity so views reload their text in the new language.
	 */
	private Completable changeLanguage(final String lang) {
		return new Completable() {
			@Override
			protected void subscribeActual(CompletableObserver observer) {
				Locale myLocale = new Locale(lang);

				SPManger.setLanguage(lang);

				Locale.setDefault(myLocale);
				android.content.res.Configuration config = getResources().getConfiguration();
				config.locale = myLocale;
				getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

				if (Config.getProfile().notificationsEnabled()) {
					Data.getInstance().updateDefaultNotification();
				}
				invalidateOptionsMenu();
				observer.onComplete();
			}
		};
	}

	/**
	 * Finishes and relaunches with the same intent, so the new instance inflates everything with
	 * the current configuration.
	 */
	private void restartActivity() {
		Intent intent = getIntent();
		finish();
		startActivity(intent);
	}


	/**
	 * Fetches contacts for currentCIC's id in the isTransdev flow and for the profile's operator
	 * otherwise; the result is not used here, and errors are only printed.
	 */
	private void contactsUpdate() {

		if (BusCore.isTransdev()) {

			busServices.getContacts(currentCIC.getId()).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(() -> {
			}, Throwable::printStackTrace);
		} else {
			busServices.getContacts(Config.getProfile().getOperatorID()).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(() -> {
			}, Throwable::printStackTrace);
		}
	}

	/**
	 * Takes a View so that an android:onClick attribute in a layout can call it; it opens
	 * WebViewActivity.
	 */
	public void showWebView(View v)
	{
		Intent resultIntent;
		resultIntent = new Intent(this, WebViewActivity.class);
		startActivity(resultIntent);

	}
}
