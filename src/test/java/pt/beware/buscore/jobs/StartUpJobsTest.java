/*
 * Runs the app's start from SplashScreen under Robolectric against the test server, one scenario
 * per test. The scenarios are the first download, later runs with or without a newer schedules
 * version, no network, push registration, surveys, the tutorial and the CIC profile. Each test
 * first seeds stored state through the static helpers tutorialDone, storeData, transdev and
 * downloadedCIC. It then launches the splash with splash(), answers its popups through alert(),
 * and reads the next screen with next(). storeData and downloadedCIC make an update appear by
 * lowering the stored schedulesVersion below the server's by "behind". Waits are used throughout
 * because the start's checks finish after launch.
 */
package pt.beware.buscore.jobs;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import pt.beware.buscore.BusCore;
import pt.beware.buscore.HomeTabsActivity;
import pt.beware.buscore.JobTestCase;
import pt.beware.buscore.R;
import pt.beware.buscore.SplashScreen;
import pt.beware.buscore.TutorialActivity;
import pt.beware.buscore.data.Data;
import pt.beware.buscore.data.SPManger;
import pt.beware.buscore.data.VersionsManager;
import pt.beware.buscore.domain.CIC;
import pt.beware.buscore.domain.VersionsUpdate;
import pt.beware.buscore.misc.Config;
import pt.beware.buscore.misc.Profile;
import pt.beware.buscore.services.BusServices;
import pt.beware.buscore.usersession.ui.AuthenticationActivity;
import pt.beware.surveys.SurveysActivity2;
import pt.beware.surveys.domain.SurveyItem;
import pt.beware.surveys.utils.SurveysManager;
import server.Server;

/** The start: first download, later runs, offline, push set-up, surveys, tutorial, Transdev's CICs. */
public class StartUpJobsTest extends JobTestCase {

    /**
     * One Gson that edits stored objects as JSON trees and turns them back into their classes.
     */
    private static final Gson GSON = new Gson();

    @Test
    public void firstRunDownloadsAndGoesToLogin() {
        tutorialDone();
        SplashScreen splash = splash(null);
        AlertDialog popup = alert(R.string.message_mandatory_download);
        // On a first run the download is mandatory, so the popup hides its negative button.
        assertEquals(View.GONE, popup.getButton(BUTTON_NEGATIVE).getVisibility());
        popup.getButton(BUTTON_POSITIVE).performClick();
        // Accepting downloads the data and moves on to login. The checks below need that data
        // stored.
        assertEquals(AuthenticationActivity.class.getName(), next(splash));
        assertTrue(Data.getInstance().getVersionsUpdate().isUpdated());
        assertNotNull(Data.getInstance().getInformations());
        assertFalse(Data.getInstance().getAllStops().isEmpty());
    }

    @Test
    public void failedFirstDownloadEndsTheStart() {
        Server.stop();
        // the push set-up fails too: that must not be an uncaught error (a crash on a phone)
        List<Throwable> crashes = new ArrayList<>();
        // Collects anything thrown uncaught on the test thread during the start. The default
        // handler is restored once the splash has finished.
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        SplashScreen splash = splash(null);
        waitFor(splash::isFinishing);
        settle();
        Thread.currentThread().setUncaughtExceptionHandler(null);
        // The server error toast shows after the start ends.
        assertEquals("Erro a comunicar com servidor.", latestToast());
        assertEquals(List.of(), crashes);
    }

    @Test
    public void laterRunGoesStraightOn() {
        // behind 0 stores schedules equal to the server's, so no update popup should appear.
        storeData(0);
        tutorialDone();
        assertEquals(AuthenticationActivity.class.getName(), next(splash(null)));
        // At most a progress spinner may be showing. Any other alert fails the check.
        assertTrue(latestAlert() == null || latestAlert() instanceof ProgressDialog);
        // an operator's logo can't be saved (a folder has its name): the start goes on all the same
        File logo = new File(BusCore.getInstance().getFilesDir(), "images/op1.png");
        // Replacing the saved logo file with a directory at the same path makes the next save of
        // that logo fail.
        assertTrue(logo.delete() && logo.mkdir());
        assertEquals(AuthenticationActivity.class.getName(), next(splash(null)));
    }

    @Test
    public void updateOfferedThenTaken() {
        // One version behind, so the start offers an update.
        storeData(1);
        tutorialDone();
        SplashScreen splash = splash(null);
        // Declining keeps the stored data as is. The versions stay not updated, so the offer comes
        // again on the next start.
        alert(R.string.message_new_update).getButton(BUTTON_NEGATIVE).performClick();
        assertEquals(AuthenticationActivity.class.getName(), next(splash));
        assertFalse(Data.getInstance().getVersionsUpdate().isUpdated());

        splash = splash(null);
        AlertDialog popup = alert(R.string.message_new_update);
        // the version check's spinner is not left open under the popup
        for (Dialog d : ShadowDialog.getShownDialogs())
            assertFalse(d instanceof ProgressDialog && d.isShowing());
        popup.getButton(BUTTON_POSITIVE).performClick();
        assertEquals(AuthenticationActivity.class.getName(), next(splash));
        assertTrue(Data.getInstance().getVersionsUpdate().isUpdated());
    }

    @Test
    public void offlineAsksAndRetries() {
        ConnectivityManager cm = (ConnectivityManager) BusCore.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the start asks to retry. Accepting starts a new splash and
        // finishes this one.
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashScreen splash = splash(null);
        alert(R.string.general_no_internet).getButton(BUTTON_POSITIVE).performClick();
        assertEquals(SplashScreen.class.getName(), next(splash));
        assertTrue(splash.isFinishing());
        assertEquals(1, ShadowDialog.getShownDialogs().size()); // push set-up and versions check: one popup
    }

    @Test
    public void pushSetUpRegistersTheStoredId() {
        storeData(0);
        tutorialDone();
        // A registration id is already stored, so each start registers it on the server and logs
        // that once.
        SPManger.setStoreRegistrationID("token-1");
        splash(null);
        waitFor(() -> logged("Firebase token registered on server") == 1);
        splash(null);
        waitFor(() -> logged("Firebase token registered on server") == 2);
        // After two starts there is still a single FirebaseApp, so the second start reuses the
        // first rather than adding another.
        List<FirebaseApp> apps = FirebaseApp.getApps(BusCore.getInstance());
        assertEquals(1, apps.size());
        assertEquals("stand-in-api-key", apps.get(0).getOptions().getApiKey());
    }

    @Test
    public void surveyYesOpensItNoBlocksIt() {
        storeData(0);
        tutorialDone();
        // The survey_id extra makes the start ask about that survey.
        SplashScreen splash = splash("satisfacao");
        AlertDialog ask = alert(R.string.surveys_new);
        versionsChecked(1); // the start waits for the answer
        ask.getButton(BUTTON_POSITIVE).performClick();
        Intent survey = started(splash);
        assertEquals(SurveysActivity2.class.getName(), survey.getComponent().getClassName());
        assertEquals("satisfacao", survey.getStringExtra(SurveysActivity2.SURVEY_ITEM_ID));
        // The splash stays open while the survey is shown.
        assertFalse(splash.isFinishing());
        waitFor(() -> SurveysManager.getSurveyItems().iterator().hasNext());
        // Once the survey items have loaded, opening home asks about the survey again.
        launch(HomeTabsActivity.class);
        alert(R.string.surveys_new);

        splash = splash("satisfacao");
        // Answering no blocks the survey. Home then raises no alert, so the latest alert is still
        // the same object as before.
        alert(R.string.surveys_new).getButton(BUTTON_NEGATIVE).performClick();
        assertEquals(AuthenticationActivity.class.getName(), next(splash));
        AlertDialog before = latestAlert();
        launch(HomeTabsActivity.class);
        settle();
        assertEquals(before, latestAlert());
    }

    @Test
    public void surveyLaterThenAnsweredAndSent() {
        storeData(0);
        tutorialDone();
        SplashScreen splash = splash("satisfacao");
        AlertDialog ask = alert(R.string.surveys_new);
        versionsChecked(1);
        // Neutral means "later": the start goes on, and home does not ask for now.
        ask.getButton(BUTTON_NEUTRAL).performClick();
        assertEquals(AuthenticationActivity.class.getName(), next(splash));
        AlertDialog before = latestAlert();
        launch(HomeTabsActivity.class);
        settle();
        assertEquals(before, latestAlert()); // blocked for now

        splash = splash("satisfacao");
        ask = alert(R.string.surveys_new);
        versionsChecked(2);
        ask.getButton(BUTTON_POSITIVE).performClick();
        SurveysActivity2 survey = launch(SurveysActivity2.class, started(splash));
        LinearLayout questions = survey.findViewById(R.id.survey_questions);
        waitFor(() -> questions.getChildCount() > 0);
        // Children alternate between question and answer group, so the odd ones are RadioGroups.
        // The first option of each is chosen.
        for (int i = 1; i < questions.getChildCount(); i += 2)
            ((RadioGroup) questions.getChildAt(i)).getChildAt(0).performClick();
        survey.findViewById(R.id.survey_send).performClick();
        waitFor(survey::isFinishing);
        assertEquals(survey.getString(R.string.survey_thanks), latestToast());
        // Once the answers are sent, the survey is blocked from being asked again.
        SurveyItem item = SurveysManager.getSurveyItem("satisfacao").blockingGet();
        assertTrue(SurveysManager.isSurveyBlocked(item));

        // back on the prompt is "later": the start goes on
        splash = splash("satisfacao");
        alert(R.string.surveys_new).cancel();
        assertEquals(AuthenticationActivity.class.getName(), next(splash));
    }

    @Test
    public void tutorialOnceThenFromInfoTab() {
        storeData(0);
        // Without tutorialDone, the first start opens the tutorial.
        SplashScreen splash = splash(null);
        TutorialActivity tutorial = launch(TutorialActivity.class, started(splash));
        // Next is pressed until the tutorial finishes itself, after which it goes to login.
        while (!tutorial.isFinishing())
            tutorial.findViewById(R.id.tutorial_next).performClick();
        assertEquals(AuthenticationActivity.class.getName(), next(tutorial));
        // The second start skips the tutorial.
        assertEquals(AuthenticationActivity.class.getName(), next(splash(null)));

        HomeTabsActivity home = launch(HomeTabsActivity.class);
        ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTabByTag("info");
        // Waits until the info tab's tutorial entry exists before tapping it.
        waitFor(() -> home.findViewById(R.id.layout_tutorial) != null);
        ((ViewGroup) home.findViewById(R.id.layout_tutorial)).getChildAt(0).performClick();
        tutorial = launch(TutorialActivity.class, started(home));
        // Opened from the info tab, skip just closes the tutorial without starting another screen.
        tutorial.findViewById(R.id.tutorial_skip).performClick();
        assertTrue(tutorial.isFinishing());
        assertNull(nextStarted(tutorial));
    }

    @Test
    public void transdevFirstStartChoosesAndDownloadsACIC() {
        transdev();
        tutorialDone();
        SplashScreen splash = splash(null);
        // The CIC chooser is a dialog holding a list. The test waits until that list is present.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.list) != null);
        View mafra = row(ShadowDialog.getLatestDialog().findViewById(R.id.list), 0);
        assertNotNull(((ImageView) mafra.findViewById(R.id.image)).getDrawable());
        // Tapping the first row opens its info dialog. Cancel returns to a list of two CICs.
        mafra.performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("CIC Mafra", ((TextView) info.findViewById(R.id.title)).getText().toString());
        info.findViewById(R.id.cancel_bt).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // The first row is chosen and confirmed, which downloads CIC 11 before going to login.
        row(list, 0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_bt).performClick();
        assertEquals(AuthenticationActivity.class.getName(), next(splash));
        CIC current = SPManger.getCurrentCIC();
        assertEquals(11, current.getId());
        assertFalse(current.neverDownloaded() || current.needsUpdate());
        assertNotNull(Data.getInstance().getInformations());
        assertFalse(Data.getInstance().getAllStops().isEmpty());
    }

    @Test
    public void transdevLaterStartGoesOnOrOffersTheUpdate() {
        // A stored CIC at the server's version goes straight to login. One version behind, the
        // update is offered, and accepting it leaves nothing to update.
        downloadedCIC(0);
        assertEquals(AuthenticationActivity.class.getName(), next(splash(null)));
        downloadedCIC(1);
        SplashScreen splash = splash(null);
        alert(R.string.message_new_update).getButton(BUTTON_POSITIVE).performClick();
        assertEquals(AuthenticationActivity.class.getName(), next(splash));
        assertFalse(SPManger.getCurrentCIC().needsUpdate());
    }

    @Test
    public void transdevNewCICOnTheServerDownloadsAgain() {
        downloadedCIC(0);
        VersionsManager.saveCICs(VersionsManager.getCICs().subList(0, 1)); // the phone knew CIC 11 only
        SplashScreen splash = splash(null);
        // A CIC the phone did not know about makes the download mandatory.
        alert(R.string.message_mandatory_download).getButton(BUTTON_POSITIVE).performClick();
        assertEquals(AuthenticationActivity.class.getName(), next(splash));
        assertNotNull(Data.getInstance().getInformations());
    }

    @Test
    public void transdevDrawerMarksAndSwitchesCIC() {
        downloadedCIC(1);
        HomeTabsActivity home = launch(HomeTabsActivity.class);
        ListView drawer = home.findViewById(R.id.left_drawer);
        // The current CIC, one version behind, shows the update icon. The other one, never
        // downloaded, shows the download icon.
        assertTrue(shows(row(drawer, 0), R.drawable.update));
        View oeste = row(drawer, 1);
        assertTrue(shows(oeste, R.drawable.download));
        // Choosing the second row and confirming both dialogs switches the current CIC to 12 and
        // loads its stops.
        oeste.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_bt).performClick();
        alert(R.string.schedules_update_message).getButton(BUTTON_POSITIVE).performClick();
        waitFor(() -> SPManger.getCurrentCIC().getId() == 12);
        assertFalse(Data.getInstance().getAllStops().isEmpty());
    }

    private static SplashScreen splash(String surveyId) {
        // Starts the splash from the application context and adds the survey extra only when one
        // is given.
        Intent intent = new Intent(BusCore.getInstance(), SplashScreen.class);
        if (surveyId != null)
            intent.putExtra("survey_id", surveyId);
        return launch(SplashScreen.class, intent);
    }

    private static Intent started(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return nextStarted(activity);
    }

    /** The class name of the next screen the activity starts. */
    private static String next(Activity activity) {
        return started(activity).getComponent().getClassName();
    }

    /** Waits for a popup whose message starts with the string. */
    private static AlertDialog alert(int message) {
        String text = BusCore.getInstance().getString(message);
        // Uses startsWith because the message may carry more text after the resource string.
        waitFor(() -> latestAlert() != null && latestAlert().isShowing() && String.valueOf(latestAlertMessage()).startsWith(text));
        return latestAlert();
    }

    private static View row(ListView list, int position) {
        // Builds the row view straight from the adapter, so its click and images can be checked
        // without any layout pass.
        return list.getAdapter().getView(position, null, list);
    }

    private static boolean shows(View row, int drawable) {
        ImageView status = row.findViewById(R.id.status);
        // Compares the resource each drawable was created from, because two loads of the same
        // drawable are different objects.
        return status.getVisibility() == View.VISIBLE && shadowOf(status.getDrawable()).getCreatedFromResId()
                == shadowOf(BusCore.getInstance().getDrawable(drawable)).getCreatedFromResId();
    }

    private static long logged(String message) {
        // Counts exact messages under the splash's tag, so repeated starts add up: 1 after the
        // first, 2 after the second.
        return ShadowLog.getLogsForTag(SplashScreen.TAG).stream().filter(l -> l.msg.equals(message)).count();
    }

    /** Waits until the start has checked the versions that many times ("App updated"). */
    private static void versionsChecked(int times) {
        // Uses ">=" so that checks logged by earlier starts in the same test count towards the
        // total.
        waitFor(() -> ShadowLog.getLogsForTag("BusCore").stream().filter(l -> l.msg.equals("App updated")).count() >= times);
    }

    private static void tutorialDone() {
        // Sets the preference the start reads to skip the tutorial. apply writes to disk later but
        // updates the in-memory value at once.
        BusCore.getInstance().getSharedPreferences("TutorialPref", Context.MODE_PRIVATE).edit().putBoolean("DoneTutorial", true).apply();
    }

    /** The operator's data stored, with the stored schedules that many versions behind the server's. */
    private static void storeData(int behind) {
        downloadOperatorData();
        try {
            // Fetches the server's versions, lowers schedulesVersion by behind, and stores the
            // result as if it had been downloaded. For example, with behind 1 and a server value
            // of 5, the stored value is 4, which the start sees as an update.
            JsonObject versions = GSON.fromJson(BusServices.get("versions/1"), JsonObject.class);
            versions.addProperty("schedulesVersion", versions.get("schedulesVersion").getAsInt() - behind);
            Data.getInstance().saveVersionsUpdate(GSON.fromJson(versions, VersionsUpdate.class));
        } catch (java.io.IOException e) {
            // An I/O failure fails the test rather than being declared.
            throw new AssertionError(e);
        }
    }

    private static void transdev() {
        // The profile makes a round trip through JSON, so only isTransdev changes and every other
        // setting is kept.
        JsonObject profile = GSON.toJsonTree(Config.getProfile()).getAsJsonObject();
        profile.addProperty("isTransdev", true);
        Config.setProfile(GSON.fromJson(profile, Profile.class));
    }

    /** Transdev after a first start in CIC 11, its stored schedules that many versions behind. */
    private static void downloadedCIC(int behind) {
        transdev();
        tutorialDone();
        // Stores the server's CIC list and marks the first one, CIC 11, as current and downloaded,
        // with its schedulesVersion lowered by behind.
        BusServices services = new BusServices(BusCore.getInstance());
        List<CIC> cics = services.getCICs(1).blockingGet();
        VersionsManager.saveCICs(cics);
        JsonObject mafra = GSON.toJsonTree(CIC.setUpdated(cics.get(0))).getAsJsonObject();
        mafra.addProperty("schedulesVersion", mafra.get("schedulesVersion").getAsInt() - behind);
        SPManger.saveCurrentCIC(GSON.fromJson(mafra, CIC.class));
        // Downloads that CIC's network and information. The first-time flag is then cleared, so
        // the start treats the next launch as a later run.
        services.getNetwork(11).blockingAwait();
        services.getAppInformation(11).blockingAwait();
        SPManger.setFirstTime(false);
    }
}
