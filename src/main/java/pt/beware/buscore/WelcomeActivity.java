/*
 * The home screen, with three entry points: search, stops near the user, and saved favourites.
 * While the screen is resumed and location permission is held, it keeps the latest fused location
 * in currentLocation; near me uses that location to collect stops within DISTANCE and opens their
 * next departures. A favourite opens either a line screen or a trip search between two operator
 * zones, which runs on an IO thread and delivers its result on the main thread. Each button is
 * made unclickable while its action starts and made clickable again when the action ends or fails,
 * or in onResume.
 */
package pt.beware.buscore;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import pt.beware.buscore.data.Data;
import pt.beware.buscore.data.SPManger;
import pt.beware.buscore.domain.Favorite;
import pt.beware.buscore.domain.Line;
import pt.beware.buscore.domain.OperatorZone;
import pt.beware.buscore.domain.SearchParameters;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.misc.Config;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.services.BusServices;
import pt.beware.buscore.usersession.ui.AuthenticationActivity;
import pt.beware.buscore.utils.Utils;

public class WelcomeActivity extends BasicActivity {

    private static final int REQUEST_CODE_LOCATION_PERMISSION = 1;
    /**
     * Radius given to getNearestStopsByDistance for the near-me search.
     */
    private static int DISTANCE = 2000;

    private FusedLocationProviderClient locationClient;
    /**
     * Set from the last known location and from every update; it stays null until the first fix,
     * and near me then only shows a toast.
     */
    private Location currentLocation;
    /** The trip search under way, dropped when the screen is destroyed. */
    private Disposable tripsSearch;
    /**
     * A null result is ignored, which keeps the previous location.
     */
    LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult == null) {
                return;
            }
            currentLocation = locationResult.getLastLocation();

        }
    };

    @BindView(R.id.search_button)
    ConstraintLayout searchButton;
    @BindView(R.id.nearme_button)
    ConstraintLayout nearMeButton;
    @BindView(R.id.favorite_button)
    ConstraintLayout favoritesButton;

    @BindView(R.id.tv_search_button)
    TextView tvSearchButton;
    @BindView(R.id.tv_nearme_button)
    TextView tvNearMeButton;
    @BindView(R.id.tv_favorites_button)
    TextView tvFavoritesButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // Fills the @BindView fields from the layout set just above, so it must follow
        // setContentView and come before any use of the buttons.
        ButterKnife.bind(this);

        ImageView logout = findViewById(R.id.image_logout);
        setupUserUI(logout);

        searchButton.setOnClickListener(view -> searchAction());
        nearMeButton.setOnClickListener(view -> nearMeAction());
        favoritesButton.setOnClickListener(view -> favoriteAction());
    }

    protected void onResume() {
        super.onResume();

        // Each action disables its own button before leaving the screen, so returning here
        // re-enables all three and resets their labels.
        searchButton.setClickable(true);
        nearMeButton.setClickable(true);
        favoritesButton.setClickable(true);

        tvSearchButton.setText(R.string.home_search);
        tvNearMeButton.setText(R.string.home_near_me);
        tvFavoritesButton.setText(R.string.home_favorites);

        // Location updates run only while the screen is resumed; onPause removes them.
        if (Utils.hasLocationPermission(this)) {
            startLocationUpdates();
        }
    }

    public void onPause() {
        super.onPause();
        stopLocationUpdates();
    }

    @Override
    protected void onDestroy() {
        // A search still in flight is disposed so its handlers can no longer change this screen's
        // dialog or start an activity.
        if (tripsSearch != null)
            tripsSearch.dispose();
        super.onDestroy();
    }

    public void setCurrentLocation(Location l) {
        this.currentLocation = l;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // On a grant the near-me action runs again. In either case the button becomes clickable,
        // because nearMeAction returned with it disabled when it asked for permission.
        if (requestCode == REQUEST_CODE_LOCATION_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                nearMeAction();
            }
            nearMeButton.setClickable(true);
        }
    }


    /**
     * Called only after hasLocationPermission has passed. It asks for high-accuracy updates every
     * 50 ms and also takes the last known location, so currentLocation can be filled before the
     * first update arrives. A new client is created on every resume.
     */
    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        // setup location update request
        LocationRequest locationRequest = new LocationRequest()
                .setInterval(50)
                .setFastestInterval(50)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // instantiate location client
        locationClient = LocationServices.getFusedLocationProviderClient(this);

        // listen to the last known location
        locationClient.getLastLocation().addOnSuccessListener(this, this::setCurrentLocation);

        // listen to the updated location
        locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }

    /**
     * locationClient is null until updates have been started once, so pausing before that does
     * nothing.
     */
    private void stopLocationUpdates() {
        if (locationClient != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }
    }

    /**
     * Logout clears the stored user data and finishes this screen before opening authentication.
     * The icon is shown only when user data is stored.
     */
    private void setupUserUI(ImageView logout) {
        if (Config.getProfile().hasUserLogin()) {
            SPManger.getUserData();
        }

        logout.setOnClickListener(v -> {
            SPManger.setUserData(null);
            Intent intent = new Intent(WelcomeActivity.this, AuthenticationActivity.class);
            finish();
            startActivity(intent);
        });

        if (SPManger.getUserData() != null) {
            logout.setVisibility(View.VISIBLE);
        } else {
            logout.setVisibility(View.GONE);
        }
    }

    private void searchAction() {
        // Disabled to block repeat taps while the search screen opens; onResume turns it back on.
        searchButton.setClickable(false);
        Intent intent = new Intent(this, HomeTabsActivity.class);
        startActivity(intent);
    }

    /**
     * Without permission, it asks for it and returns with the button still disabled;
     * onRequestPermissionsResult takes over from there. Location counts as enabled when either the
     * GPS or the network provider is on.
     */
    private void nearMeAction() {
        nearMeButton.setClickable(false);
        boolean isLocationEnabled = false;
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        if (!Utils.hasLocationPermission(this)) {
            Utils.requestLocationPermission(
                    this,
                    REQUEST_CODE_LOCATION_PERMISSION
            );
            return;
        } else if (locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            isLocationEnabled = true;
        }

        if (isLocationEnabled) {
            if (currentLocation != null) {
                showProcessingDialog(R.string.searching_next_stops);
                // Records in preferences that the results come from the user's own location.
                SPManger.setParameter(this, "ShowFromUserLocation", true);
                List<Stop> stops = SharedObjects.getInstance().getNearestStopsByDistance(DISTANCE, currentLocation);
                nextStops(stops);
            } else {
                Toast.makeText(this, getString(R.string.loading_near_stops), Toast.LENGTH_LONG).show();
                nearMeButton.setClickable(true);
            }
        } else {
            Toast.makeText(this, getString(R.string.location_disabled), Toast.LENGTH_LONG).show();
            nearMeButton.setClickable(true);
        }
    }

    private void favoriteAction() {
        favoritesButton.setClickable(false);
        // An empty list only shows a toast and re-enables the button; otherwise the picker dialog
        // opens.
        final List<Favorite> favs = Data.getInstance().getAllFavorites();

        if (favs.isEmpty()) {
            Toast.makeText(context, getString(R.string.no_favorites_string), Toast.LENGTH_SHORT).show();
            favoritesButton.setClickable(true);
        } else {
            showFavoritesDialog(favs);
        }
    }

    /**
     * Labels come from each favourite's toString in list order, so the click handler's which
     * indexes straight back into favs.
     */
    public void showFavoritesDialog(final List<Favorite> favs) {
        String[] items = new String[favs.size()];
        for (int i = 0; i < favs.size(); i++)
            items[i] = favs.get(i).toString();

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.main_favorites_choose).setItems(items, (dialog, which) -> {
            boolean lineSelected = false;
            boolean originZoneSelected = false;
            boolean destinationZoneSelected = false;

            // A favourite counts as having a line when its company line code is non-empty, and as
            // having a zone when that zone id is non-zero. Line plus both zones gives a zone
            // search limited to that line; line alone opens the line screen. Otherwise both zone
            // ids are looked up whatever their values, and schedules reports whichever zone comes
            // back null.
            if (favs.get(which).getIdCompanyLine() != null && !favs.get(which).getIdCompanyLine().equals("")) {
                lineSelected = true;
            }

            if (favs.get(which).getOriginZoneId() != 0) {
                originZoneSelected = true;
            }

            if (favs.get(which).getDestinationZoneId() != 0) {
                destinationZoneSelected = true;
            }

            Favorite f = favs.get(which);

            if (lineSelected && originZoneSelected && destinationZoneSelected) {
                schedules(f.getIdCompanyLine(), Data.getInstance().getOperatorZoneByID(f.getOriginZoneId()), Data.getInstance().getOperatorZoneByID(f.getDestinationZoneId()));
            } else if (lineSelected) {
                schedules(f.getIdCompanyLine(), null, null);
            } else {
                schedules(null, Data.getInstance().getOperatorZoneByID(f.getOriginZoneId()), Data.getInstance().getOperatorZoneByID(f.getDestinationZoneId()));
            }

        });

        AlertDialog alert = builder.create();

        alert.show();

        // Re-enabled as soon as the dialog shows, not when a favourite is picked.
        favoritesButton.setClickable(true);
    }

    /**
     * Internet is checked only after the processing dialog is dismissed; a null list gives the
     * no-stops toast. The list is cast to ArrayList because the parcelable-list extra needs one.
     */
    private void nextStops(List<Stop> stops) {
        dismissProcessingDialog();

        if (!Utils.isInternetAvailable()) {
            Toast.makeText(context, getResources().getString(R.string.main_search_no_internet), Toast.LENGTH_SHORT).show();
            nearMeButton.setClickable(true);
            return;
        } else if (stops == null) {
            Toast.makeText(context, getResources().getString(R.string.no_stops_nearby), Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(context, NextStopsActivity.class);
            intent.putParcelableArrayListExtra(NextStopsActivity.ORIGIN_STOP_LIST, (ArrayList<? extends Parcelable>) stops);
            startActivity(intent);
        }

        nearMeButton.setClickable(true);
    }

    /**
     * With a known line and no zones, it opens the line screen. is_single_trip is set when either
     * direction is missing, and is_return when the going direction is missing; for example, a line
     * with only a return path sends both as true. With both zones, it runs the trip search.
     * Otherwise a toast names the missing zone, with the origin checked first.
     */
    private void schedules(final String lineCode, OperatorZone originZone, OperatorZone destinationZone) {
        if (!Utils.isInternetAvailable()) {
            Toast.makeText(context, getResources().getString(R.string.main_search_no_internet), Toast.LENGTH_SHORT).show();
            favoritesButton.setClickable(true);
            return;
        }

        final Line line = Data.getInstance().getLineByCode(lineCode);

        if (line != null && originZone == null && destinationZone == null) {
            Line goingLine = Data.getInstance().getLine(line.getId(), true);
            Line returnLine = Data.getInstance().getLine(line.getId(), false);
            boolean isOnlyOneWayAvailable = false;
            boolean isGoingAvailable = false;
            if ((goingLine == null || returnLine == null)) { //Only going or returning path available
                isOnlyOneWayAvailable = true;
            }
            if (goingLine != null) {
                isGoingAvailable = true;
            }
            Intent intent = new Intent(context, LineActivity.class);
            intent.putExtra("is_single_trip", isOnlyOneWayAvailable);
            intent.putExtra("is_return", !isGoingAvailable);
            intent.putExtra("line", line.getId());
            intent.putExtra("is_from_search", true);
            intent.putExtra("departure_date", Calendar.getInstance());
            startActivity(intent);
        } else if (originZone != null && destinationZone != null) {

            showProcessingDialog(getResources().getString(R.string.main_search_waiting));

            Calendar currentTime = Calendar.getInstance();
            BusServices busServices = new BusServices(this);

            // A non-empty result opens the search results with departure set to now, both zones,
            // the line, no specific stops and direct trips not required; the processing dialog is
            // dismissed only after that activity starts. An empty list or an error turns the
            // dialog into a cross with a message.
            tripsSearch = busServices.getTrips(originZone.getId(), destinationZone.getId(), true, lineCode, currentTime)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            tripList -> {
                                Utils.print("tripList SUCCESS");

                                if (tripList.size() > 0) {
                                    final Intent intent = new Intent(this, SearchResultsActivity.class);
                                    SearchParameters params = new SearchParameters();

                                    params.setDateDeparture(Calendar.getInstance());
                                    params.setOriginOperatorZone(originZone);
                                    params.setDestinationOperatorZone(destinationZone);
                                    params.setOriginStop(null);
                                    params.setDestinationStop(null);
                                    params.setLine(line);
                                    params.setOnlyDirect(false);
                                    intent.putExtra("params", params);
                                    intent.putExtra("line_code", lineCode);
                                    startActivity(intent);
                                    dismissProcessingDialog();
                                } else {
                                    changeProcessingDialog(R.drawable.cross, getResources().getString(R.string.main_search_no_results), 1);
                                }
                            },
                            throwable -> {
                                Utils.print("tripList ERROR");
                                changeProcessingDialog(R.drawable.cross, getResources().getString(R.string.main_search_error), 1);
                            }
                    );
        } else if (originZone == null) {
            // This branch is also reached when only one zone is present, or when neither zone is
            // present and the line is unknown.
            Toast.makeText(context, getResources().getString(R.string.main_search_error_origin), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, getResources().getString(R.string.main_search_error_destination), Toast.LENGTH_SHORT).show();
        }
    }
}
