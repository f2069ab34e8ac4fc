package pt.beware.buscore.misc;

import android.content.Context;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import pt.beware.buscore.R;
import pt.beware.buscore.data.SPManger;

/**
 * The operator's settings: which screens and features the app offers. Read with Gson from
 * res/raw/profile.json, whose keys are the field names below.
 */
public class Profile {

    private boolean surveysEnabled;
    private boolean hasGenericSurveys;
    private boolean hasUserLogin;
    private boolean hasWelcomeActivity;
    private boolean hasTutorial;
    private boolean hasFirebaseNotifications;
    private boolean notificationsEnabled;
    private String customerID;
    private String notificationsAppID;
    private boolean isMultiLanguage;
    private String lang;
    private int operatorID;
    private boolean hasSearchByLine;
    private boolean hasSearchByStop;
    private boolean hasODFilter;
    private boolean hasETA;
    private boolean hasFindBus;
    private boolean hasReturnDate;
    private boolean hasShowStopsOnMapButton;
    private boolean hasDestinationsByOrigin;
    private boolean showClosestInDestination;
    private boolean ticketSaleEnabled;
    private boolean switchOD;
    private boolean showLogoInSearchResults;
    private boolean pricesEnabled;
    private boolean hasPricesWithOverflow;
    private boolean showLinesInSchedulesResults;
    private boolean showNamesInSchedulesResults;
    private boolean isStaging;
    private boolean showViaInNextStops;
    private boolean showZoneInSpine;
    private boolean hasAlphanumericLinecode;
    private boolean showOperatorZoneInMap;
    private boolean isTransdev;
    private boolean isMateus;

    public static Profile load(Context context) {
        try (InputStreamReader reader = new InputStreamReader(
                context.getResources().openRawResource(R.raw.profile), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, Profile.class);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("profile.json unreadable", e);
        }
    }

    public boolean surveysEnabled() { return surveysEnabled; }

    /**
     * Called at start before the survey list is refreshed. SurveysManager reaches the server and
     * keeps its blocks by itself, so nothing has to be set up for it.
     */
    public void prepareSurveys() {
    }

    public boolean hasGenericSurveys() { return hasGenericSurveys; }
    public boolean hasUserLogin() { return hasUserLogin; }
    public boolean hasWelcomeActivity() { return hasWelcomeActivity; }
    public boolean hasTutorial() { return hasTutorial; }
    public boolean hasFirebaseNotifications() { return hasFirebaseNotifications; }
    public boolean notificationsEnabled() { return notificationsEnabled; }
    public String getCustomerID() { return customerID; }
    public String getNotificationsAppID() { return notificationsAppID; }
    public boolean isMultiLanguage() { return isMultiLanguage; }

    /**
     * The language the user chose, else the profile's own.
     */
    public String getLang() {
        String chosen = SPManger.getLanguage();
        return chosen != null ? chosen : lang;
    }

    public int getOperatorID() { return operatorID; }
    public boolean hasSearchByLine() { return hasSearchByLine; }
    public boolean hasSearchByStop() { return hasSearchByStop; }
    public boolean hasODFilter() { return hasODFilter; }
    public boolean hasETA() { return hasETA; }
    public boolean hasFindBus() { return hasFindBus; }
    public boolean hasReturnDate() { return hasReturnDate; }
    public boolean hasShowStopsOnMapButton() { return hasShowStopsOnMapButton; }
    public boolean hasDestinationsByOrigin() { return hasDestinationsByOrigin; }
    public boolean showClosestInDestination() { return showClosestInDestination; }
    public boolean ticketSaleEnabled() { return ticketSaleEnabled; }
    public boolean switchOD() { return switchOD; }
    public boolean showLogoInSearchResults() { return showLogoInSearchResults; }
    public boolean pricesEnabled() { return pricesEnabled; }
    public boolean hasPricesWithOverflow() { return hasPricesWithOverflow; }
    public boolean showLinesInSchedulesResults() { return showLinesInSchedulesResults; }
    public boolean showNamesInSchedulesResults() { return showNamesInSchedulesResults; }
    public boolean isStaging() { return isStaging; }
    public boolean showViaInNextStops() { return showViaInNextStops; }
    public boolean showZoneInSpine() { return showZoneInSpine; }
    public boolean hasAlphanumericLinecode() { return hasAlphanumericLinecode; }
    public boolean showOperatorZoneInMap() { return showOperatorZoneInMap; }
    public boolean isTransdev() { return isTransdev; }
    public boolean isMateus() { return isMateus; }
}
