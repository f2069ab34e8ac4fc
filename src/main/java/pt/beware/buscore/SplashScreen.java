/*
 * Runs the app's start screen: it sets up crash reporting, may ask the user to take a survey named
 * in the launch intent, sets the locale, configures push notifications from a server-supplied
 * Firebase setup, and then checks whether local content is current before leaving for the next
 * screen. Content checks follow one of two paths. One fetches a list of CICs, lets the user pick
 * one and downloads that CIC's network. The other compares operator-wide versions and downloads
 * informations and then network data. Both paths end in goToNextActivity. The survey flags can
 * hold that call back until the prompt is answered. The shared dialog field holds whichever custom
 * popup is current. Because onResume repeats the locale, push, animation and content steps, coming
 * back to this screen starts the checks again.
 */
package pt.beware.buscore;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import io.fabric.sdk.android.Fabric;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pt.beware.buscore.data.Data;
import pt.beware.buscore.data.SPManger;
import pt.beware.buscore.data.VersionsManager;
import pt.beware.buscore.domain.CIC;
import pt.beware.buscore.domain.VersionsUpdate;
import pt.beware.buscore.misc.Config;
import pt.beware.buscore.misc.ImagesManager;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.services.BusServices;
import pt.beware.buscore.services.NotificationServices;
import pt.beware.buscore.usersession.ui.AuthenticationActivity;
import pt.beware.buscore.utils.Utils;
import pt.beware.surveys.SurveysActivity2;
import pt.beware.surveys.domain.SurveyItem;
import pt.beware.surveys.utils.SurveysManager;

public class SplashScreen extends BasicActivity {

    public static final String TAG = "Firebase";
    /**
     * The custom popup currently shown (CIC list or CIC details). showCICInfo and showCICListPopup
     * replace it, and goToNextActivity and the version-error path dismiss it.
     */
    Dialog dialog;
    private BusServices busServices;

    private ImageView appLogo, operatorLogo;
    private ListView cicListView;
    /**
     * True while the survey item is being fetched or its prompt is open. goToNextActivity returns
     * early while it is set.
     */
    private boolean isShowingDialog;
    /** goToNextActivity was held back by the survey prompt. */
    private boolean isNextActivityHeld;
    /**
     * Only one no-internet popup at a time. When offline, registerPushNotifications and
     * startServices both call showNoInternetPopup in the same onResume, and this flag makes the
     * second call do nothing.
     */
    private boolean isShowingNoInternetDialog;
    /**
     * The last CIC list received from the server. It is used to show the chooser again when a
     * first-run download fails.
     */
    private List<CIC> allCICs;
    /**
     * The chosen CIC. It is read from preferences on later launches, set when the user confirms
     * one in showCICInfo, and saved again as updated after a successful network download.
     */
    private CIC currentCIC;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_splash_screen);
        busServices = new BusServices(SplashScreen.this);

        appLogo = (ImageView) findViewById(R.id.image_logo_app);
        operatorLogo = (ImageView)findViewById(R.id.image_logo_operator_name);

        isShowingDialog = false;
        isShowingNoInternetDialog = false;

        // The survey list is refreshed with empty callbacks, so start-up never waits for it.
        if (Config.getProfile().surveysEnabled()){
            Config.getProfile().prepareSurveys();
            SurveysManager.updateList(() ->{
            },
            ()->{
            });
        }
        // Reads the launch intent only here, so the survey prompt can appear once per creation,
        // while the onResume steps run on every resume.
        checkSurvey(getIntent());
    }

    private void checkSurvey(Intent data) {
        if (data.hasExtra("survey_id")){
            // The flag is set before the survey item is fetched in the background. Any
            // goToNextActivity that runs while the fetch is pending therefore stops before
            // navigating. The error handler clears it again, and goes on if one was held back.
            isShowingDialog = true;
            String id = data.getStringExtra("survey_id");
            SurveysManager.getSurveyItem(id)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::startSurvey, e->{
                        isShowingDialog = false;
                        Utils.print("error getting survey item");
                        if (isNextActivityHeld)
                            goToNextActivity();
                    });
        }
    }

    /**
     * Shows a three-way prompt for the survey. "Yes" opens the survey screen and does not call
     * goToNextActivity; returning to this screen runs onResume again, and its content checks reach
     * goToNextActivity later. "No" blocks the survey with true and continues, while "later"
     * continues and blocks it with false. Each button first clears isShowingDialog, so
     * goToNextActivity is no longer held back.
     */
    public void startSurvey(SurveyItem item){
        isShowingDialog = true;
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            isShowingDialog = false;
            switch (which){
                case Dialog.BUTTON_POSITIVE:
                    Intent intent = new Intent(this, SurveysActivity2.class);
                    intent.putExtra(SurveysActivity2.SURVEY_ITEM_ID, item.getId());
                    intent.putExtra(SurveysActivity2.NEED_DOWNLOAD, true);
                    intent.putExtra(SurveysActivity2.APP_COLOUR, getResources().getColor(R.color.app_first_color));
                    // The user id goes along only when the profile uses login and user data is
                    // stored.
                    if (Config.getProfile().hasUserLogin() && SPManger.getUserData() != null){
                        intent.putExtra(SurveysActivity2.USER_ID, SPManger.getUserData().getUserId());
                    }
                    startActivity(intent);
                    dialog.dismiss();
                    break;
                case Dialog.BUTTON_NEGATIVE:
                    SurveysManager.blockSurvey(item, true);
                    goToNextActivity();
                    break;
                case Dialog.BUTTON_NEUTRAL:
                    goToNextActivity();
                    SurveysManager.blockSurvey(item, false);
                    break;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.surveys_new)+" "+ item.getName()+"?")
                .setPositiveButton(getString(R.string.surveys_new_yes), dialogClickListener)
                .setNegativeButton(getString(R.string.surveys_new_no), dialogClickListener)
                .setNeutralButton(getString(R.string.surveys_new_later), dialogClickListener)
                // Back is taken as "later".
                .setOnCancelListener(dialog -> dialogClickListener.onClick(dialog, Dialog.BUTTON_NEUTRAL));
        builder.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        prepareLanguage();
        registerPushNotifications();
        animateLogoIn();
        startServices();
    }

    /**
     * Does nothing when the profile has no Firebase notifications. Otherwise it fetches the
     * Firebase settings for this customer and notifications app, sending "android" and the
     * installed version code, then starts Firebase and sends any stored registration ID to the
     * server.
     */
    private void registerPushNotifications() {
        if (Utils.isInternetAvailable()){
            if (Config.getProfile().hasFirebaseNotifications()){
                Log.v(TAG, "Firebase configuration is starting...");
                NotificationServices notificationServices = new NotificationServices();
                // Fallback used only when the package lookup throws.
                int versionCode = 6;
                try {
                    versionCode = BusCore.getInstance().getPackageManager().getPackageInfo(BusCore.getInstance().getPackageName(), 0 ).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // A final copy is needed because the lambda below captures it.
                int finalVersionCode = versionCode;
                notificationServices.getNotificationConfiguration(Config.getProfile().getCustomerID(),
                        Config.getProfile().getNotificationsAppID(),"android", versionCode)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(res->{
                            if (res != null && !res.isEmpty()){
                                List<FirebaseApp> apps = FirebaseApp.getApps(context);
                                // The default FirebaseApp is initialized only when none exists,
                                // because initializing the default app twice throws.
                                if (apps.isEmpty()){
                                    FirebaseOptions options = new FirebaseOptions.Builder()
                                                .setApiKey(res.get("apiKey"))
                                                .setApplicationId(getApplication().getPackageName())
                                                .setDatabaseUrl(res.get("databaseUrl"))
                                                .setGcmSenderId(res.get("senderId"))
                                                .setProjectId(res.get("projectId"))
                                                .build();

                                    FirebaseApp.initializeApp(context, options);
                                }
                                // Without a stored registration ID, nothing is sent to the server
                                // here.
                                String storeRegistrationID = SPManger.getStoreRegistrationID();
                                if (storeRegistrationID != null && !storeRegistrationID.equals("")){
                                    Log.v(TAG, "Firebase initialized, sent token to server.");

                                    notificationServices.registerNotificationsService(storeRegistrationID,
                                            Config.getProfile().getCustomerID(),
                                            Config.getProfile().getNotificationsAppID(),
                                            finalVersionCode)
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribeOn(Schedulers.io())
                                            .subscribe(token->{
                                                Log.v(TAG, "Firebase token registered on server");
                                            }, tokenerror->{
                                                Log.v(TAG, "Firebase token NOT registered on server");
                                            });
                                }

                            }

                        }, e -> Log.v(TAG, "Firebase configuration NOT received"));
            }
        }else{
            showNoInternetPopup();
        }
    }

    /**
     * Profiles with one language always use Portuguese: the "pt" locale is saved to preferences
     * and applied to the base context. Multi-language profiles apply the profile's language to the
     * application resources through updateLanguage.
     */
    private void prepareLanguage() {
        if(!Config.getProfile().isMultiLanguage()){
            Locale locale = new Locale("pt");
            SPManger.setLanguage("pt");
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }else{
            SPManger.getLanguage();
            updateLanguage();
        }
    }

    private void updateLanguage(){
        Resources res = BusCore.getInstance().getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // The locale comes from the profile's language, not from the value saved in preferences.
        conf.locale = new Locale(Config.getProfile().getLang());
        res.updateConfiguration(conf, dm);
    }

    /**
     * Loads shared objects and favorites before checking the survey hold. So a navigation that was
     * held back and then released runs this loading a second time.
     */
    final void goToNextActivity() {
        Utils.print("loading all objects...");
        SharedObjects.getInstance().loadAllObjects();
        Data.getInstance().saveSavedFavorites();
        Data.getInstance().checkFavorites();
        if (isShowingDialog){
            isNextActivityHeld = true;
            return;
        }
        Utils.print("all objects loaded - going to next activity");
        // Closes any CIC popup before leaving, so it is not left attached to a finishing activity.
        if (dialog != null){
            dialog.dismiss();
        }

        // Routing checks the tutorial first, then the login, then the welcome screen, and falls
        // back to the home tabs.
        SharedPreferences preferences = getSharedPreferences("TutorialPref", Context.MODE_PRIVATE);
        Boolean tutoDone = preferences.getBoolean("DoneTutorial", false);
        if (Config.getProfile().hasTutorial() && !tutoDone) {
            Intent intent = new Intent(this, TutorialActivity.class);
            startActivity(intent);
        }else if(Config.getProfile().hasUserLogin() && SPManger.getUserData() == null){
            Intent intent = new Intent(this, AuthenticationActivity.class);
            startActivity(intent);
        }else if (Config.getProfile().hasWelcomeActivity()){
            Intent intent = new Intent(this, WelcomeActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, HomeTabsActivity.class);
            startActivity(intent);
        }
        // Finishing the splash screen keeps Back on the next screen from returning here.
        finish();
    }

    /**
     * The only button closes the activity, so start-up stops at this point.
     */
    private void showFatalErrorPopup() {
        showOKDialog(getString(R.string.title_error_downloading), getString(R.string.message_error_downloading), getString(R.string.text_button_ok),
                new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
    }

    /**
     * On the CIC path the CIC list is fetched, but only when online. Otherwise checkVersions
     * handles the operator-wide versions.
     */
    private void startServices() {
        if(BusCore.isTransdev()) {
            if (Utils.isInternetAvailable()) {
                busServices.getCICs(Config.getProfile().getOperatorID())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(this::cicSuccess, e -> cicError());
            }else{
                showNoInternetPopup();
            }
        } else {
            checkVersions();
        }
    }

    private void animateLogoIn(){
        // Fades from transparent to opaque over 2000 ms, and fillAfter keeps the logos opaque
        // afterwards. One Animation object drives both logos, so they fade in together.
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(2000);
        anim.setFillAfter(true);
        appLogo.startAnimation(anim);
        if (operatorLogo != null) {
            operatorLogo.startAnimation(anim);
        }
        Utils.print("animation started");
    }

    /**
     * Handles the server's CIC list. On a first install, or when no CIC is saved, the user must
     * pick one from the list. Otherwise the stored network data is wiped if any CIC is new, CIC
     * images whose version is behind the server are downloaded, and then the current CIC's
     * versions decide what comes next. Behind: update prompt. Data missing: mandatory download.
     * Otherwise: next activity.
     */
    private void cicSuccess(List<CIC> newCICs){
        Utils.print("newCICs.size = " + newCICs.size());
        allCICs = newCICs;
        // The old list is read before the new one is saved; otherwise the new-CIC check below
        // would compare the list with itself.
        List<CIC> oldCICs = VersionsManager.getCICs();
        VersionsManager.saveCICs(newCICs);
        if(SPManger.isFirstTime()) {
            Utils.print("first install");
            showCICList(newCICs);
        }else{
            Utils.print("NOT first install");
            currentCIC = SPManger.getCurrentCIC();
            if (currentCIC == null) {
                Utils.print("current CIC is null");
                showCICList(newCICs);
            } else {
                Utils.print("current CIC : " + currentCIC.getName());

                // if there's a new CIC - we need to download everything
                for (CIC cic : newCICs){
                    boolean found = false;
                    for (CIC oCIC : oldCICs){
                        if (oCIC.getId() == cic.getId()){
                            found = true;
                            break;
                        }
                    }

                    if (!found){
                        Data.getInstance().deleteAllNetworkData();
                    }
                }

                List<CIC> downloadedCICsImages = new ArrayList<>();
                for (CIC cic : newCICs) {
                    // Versions come from VersionsManager, which now holds the just-saved list, not
                    // from the list item itself.
                    CIC versionCIC = VersionsManager.getCIC(cic.getId());
                    if (versionCIC != null){
                        if(versionCIC.getCICsVersion() < versionCIC.getServerCICsVersion()){
                            downloadedCICsImages.add(cic);
                        }
                    }
                }
                if(downloadedCICsImages.size() > 0) {
                    Utils.print("downloadedCICsImages.size() = " + downloadedCICsImages.size());
                    for (CIC cic : downloadedCICsImages){
                        Utils.print("CIC "+cic.getName()+" needs to update its image");
                    }
                    ImagesManager.saveCICImages(downloadedCICsImages, new ImagesManager.SaveImageCallback() {
                        @Override
                        public void onSuccess() {
                            Utils.print("images downloaded");
                            // The versions checked here are those of the saved currentCIC. onError
                            // and the branch without images check the matching entry in newCICs
                            // instead.
                            if (Data.getInstance().getInformations() == null) {
                                Utils.print("appInformations is null - show first run popup");
                                showFirstRunPopup(null, currentCIC);
                            } else {
                                if (currentCIC.getCategoriesVersion() < currentCIC.getServerCategoriesVersion()
                                        || currentCIC.getSchedulesVersion() < currentCIC.getServerSchedulesVersion()
                                        || currentCIC.getStopsVersion() < currentCIC.getServerStopsVersion()){
                                    Utils.print("CICs need update");
                                    showCICUpdatePopup(currentCIC);
                                }else{
                                    Utils.print("all updated - go to next activity");
                                    goToNextActivity();
                                }

                            }
                        }

                        @Override
                        public void onError() {

                            // If the saved CIC is no longer in the server list, no download target
                            // exists and the fatal popup ends start-up.
                            boolean foundCIC = false;
                            for (CIC cic : newCICs){
                                if (cic.getId() == currentCIC.getId()){
                                    foundCIC = true;
                                    if (cic.getCategoriesVersion() < cic.getServerCategoriesVersion()
                                            || cic.getSchedulesVersion() < cic.getServerSchedulesVersion()
                                            || cic.getStopsVersion() < cic.getServerStopsVersion()){
                                        showCICUpdatePopup(currentCIC);
                                    }else{
                                        goToNextActivity();
                                    }
                                    return;
                                }
                            }
                            if (!foundCIC){
                                showFatalErrorPopup();
                            }
                        }
                    });


                    } else {
                    Utils.print("There are no images to show");
                    boolean foundCIC = false;
                    for (CIC cic : newCICs){
                        if (cic.getId() == currentCIC.getId()){
                            foundCIC = true;
                            if (cic.getCategoriesVersion() < cic.getServerCategoriesVersion()
                                    || cic.getSchedulesVersion() < cic.getServerSchedulesVersion()
                                    || cic.getStopsVersion() < cic.getServerStopsVersion()){
                                showCICUpdatePopup(currentCIC);
                            }else{
                                // Versions may be current while no operator zones are stored; that
                                // case still needs the mandatory first download.
                                if (Data.getInstance().getAllOperatorZones().size()==0) {
                                    showFirstRunPopup(null, currentCIC);
                                } else {
                                    goToNextActivity();
                                }
                            }
                            return;
                        }
                    }
                    if (!foundCIC){
                        showFatalErrorPopup();
                    }
                }
            }
        }
    }

    /**
     * Without a first successful setup there is no local data to fall back on, so only later
     * launches continue offline.
     */
    private void cicError(){
        if (SPManger.isFirstTime()){
            showFatalErrorPopup();
        }else{
            goToNextActivity();
        }
    }

    /**
     * Shows a processing dialog, fetches the operator-wide versions, saves them and downloads the
     * operators' images. Fully updated goes straight on. Otherwise the popup depends on whether
     * any stops are stored: none means a mandatory download, some means an optional update prompt.
     */
    private void checkVersions(){
        if (Utils.isInternetAvailable()) {
            showProcessingDialog(R.string.dialog_processing);
            busServices.getVersions(Config.getProfile().getOperatorID())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(update -> {
                        update.save();
                        ImagesManager.saveImages(Data.getInstance().getAllOperators(), new ImagesManager.SaveImageCallback() {
                            @Override
                            public void onSuccess() {
                                Utils.print("SAVING IMAGES COMPLETED!!");
                                if(update.isUpdated()) {
                                    Utils.print("App updated");
                                    goToNextActivity();
                                } else {
                                    Utils.print("Stops: " + update.isStopsUpdated() + " Schedules: " + update.isSchedulesUpdated() + " Informations: " + update.isCategoriesUpdated());
                                    Utils.print("App needs update");
                                    // The thread of the image callback is not fixed here, so the
                                    // dialog work is posted to the UI thread.
                                    runOnUiThread(() -> {
                                        dismissProcessingDialog();
                                        if (Data.getInstance().getAllStops().size() == 0) {
                                            showFirstRunPopup(update, null);
                                        } else {
                                            showUpdateAppPopup(update);
                                        }
                                    });
                                }
                            }

                            // Without the operators' images the start goes on all the same.
                            @Override
                            public void onError() {
                                onSuccess();
                            }
                        });
                    }, throwable -> {
                        // With no stored stops the app has nothing to show, so a failed version
                        // fetch closes it; otherwise start-up goes on with the stored data.
                        if (Data.getInstance().getAllStops().size() == 0) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            Toast.makeText(this, "Erro a comunicar com servidor.", Toast.LENGTH_SHORT).show();
                            this.finish();
                        } else {
                            goToNextActivity();
                        }
                    });
        }else{
            showNoInternetPopup();
        }
    }

    /**
     * Mandatory download with a single confirm button. On the CIC path cic must be non-null and
     * update is unused. On the other path update must be non-null and cic is unused.
     */
    final void showFirstRunPopup(VersionsUpdate update, CIC cic) {
        showOKDialog(getString(R.string.title_alert), getString(R.string.message_mandatory_download), getString(R.string.popup_need_download_confirm),
                () -> {
                    showProcessingDialog(getString(R.string.downloading_content));
                    if(BusCore.isTransdev()) {
                        busServices.getNetwork(cic.getId())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeOn(Schedulers.io())
                                .subscribe(() -> networkSuccess(null), e -> networkError(null));

                    } else {
                        updateVersions(update);
                    }
                });
    }

    /**
     * "Yes" downloads the newer content. "No" continues with what is stored.
     */
    final void showUpdateAppPopup(VersionsUpdate update) {
        showYesNoDialog(R.string.title_update_warning, R.string.message_new_update, R.string.new_update_yes, R.string.new_update_no,
                () -> {
                    showProcessingDialog(getString(R.string.downloading_content));
                    updateVersions(update);
                },
                new Runnable() {
                    @Override
                    public void run() {
                        goToNextActivity();
                    }
                });
    }

    /**
     * Informations are downloaded before network data. appInformationSuccess then calls
     * checkNetwork if stops or schedules are still behind, so one call can run both downloads in
     * turn.
     */
    private void updateVersions(VersionsUpdate update) {
        if (!update.isCategoriesUpdated()){
            Utils.print("Need to download informations");
            checkAppInformation(update);
        }else if (!update.isUpdated()){
            Utils.print("Need to download network info");
            checkNetwork(update);
        } else{
            Utils.print("Don't need to download after all");
            goToNextActivity();
        }
    }


    /**
     * OK restarts the screen by finishing it and relaunching the same intent. This runs onCreate
     * again, including the survey check, and a new attempt at every online step.
     */
    private void showNoInternetPopup(){
        if (!isShowingNoInternetDialog){
            isShowingNoInternetDialog = true;
            showOKDialog(getString(R.string.title_alert), getString(R.string.general_no_internet), getString(R.string.text_button_ok),
                    () -> {
                        isShowingNoInternetDialog = false;
                        Intent intent = getIntent();
                        finish();
                        startActivity(intent);
            });
        }
    }

    private void checkAppInformation(VersionsUpdate update) {
        busServices.getAppInformation(Config.getProfile().getOperatorID())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(() -> appInformationSuccess(update), e -> appInformationError(update));
    }

    private void checkNetwork(VersionsUpdate update) {
        busServices.getNetwork(Config.getProfile().getOperatorID())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(() -> networkSuccess(update), e -> networkError(update));
    }

    /**
     * Same prompt as showUpdateAppPopup, but "yes" downloads the network of the given CIC and then
     * continues through networkSuccess on the CIC path.
     */
    private void showCICUpdatePopup(CIC cic) {
        showYesNoDialog(R.string.title_update_warning, R.string.message_new_update, R.string.new_update_yes, R.string.new_update_no,
                () -> {
                    Utils.print("will update");
                    showProcessingDialog(getString(R.string.downloading_content));
                    busServices.getNetwork(cic.getId())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe(() -> networkSuccess(null), e -> networkError(null));
                },
                new Runnable() {
                    @Override
                    public void run() {
                        goToNextActivity();
                    }
                });
    }

    /**
     * On the CIC path the current CIC is marked updated and saved, and its informations are
     * downloaded next. On the other path the server's schedule, stop and contact versions are
     * copied into the update and saved before continuing. The categories version is left to
     * appInformationSuccess.
     */
    private void networkSuccess(VersionsUpdate update) {
        if(BusCore.isTransdev()){
            currentCIC = CIC.setUpdated(currentCIC);
            SPManger.saveCurrentCIC(currentCIC);
            busServices.getAppInformation(currentCIC.getId())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(() -> appInformationSuccess(null), e -> appInformationError(null));
        }else{
            update.setSchedulesVersion(update.getServerSchedulesVersion());
            update.setStopsVersion(update.getServerStopsVersion());
            update.setContactsVersion(update.getServerContactsVersion());
            update.save();
            goToNextActivity();
        }
    }

    /**
     * On the CIC path only a first run shows the chooser again; on later runs this just dismisses
     * the processing dialog. On the other path, having no stored stops brings the mandatory
     * download back, and otherwise start-up goes on.
     */
    private void networkError(VersionsUpdate update) {
        if (BusCore.isTransdev()){
            dismissProcessingDialog();
            if (SPManger.isFirstTime()){
                showCICList(allCICs);
            }
        }else{
            dismissProcessingDialog();
            Toast.makeText(this, "Erro a ligar ao servidor", Toast.LENGTH_SHORT).show();
            if (Data.getInstance().getAllStops().size() == 0) {
                showFirstRunPopup(update, null);
            } else {
                goToNextActivity();
            }
        }

    }

    /**
     * Clearing the first-time flag here means a first run counts as done only once informations
     * arrive. Example: categories and stops behind leads to updateVersions, checkAppInformation,
     * then here; the categories version is saved, stops are still behind, so checkNetwork runs and
     * networkSuccess leads to goToNextActivity.
     */
    private void appInformationSuccess(VersionsUpdate update) {
        SPManger.setFirstTime(false);
        if(BusCore.isTransdev()) {
            dismissProcessingDialog();
            goToNextActivity();
        } else {
            update.setCategoriesVersion(update.getServerCategoriesVersion());
            update.save();
            if(update.isStopsUpdated() && update.isSchedulesUpdated()) {
                Utils.print("After informations, there's anything left do download");
                update.save();
                goToNextActivity();
            }else {
                Utils.print("After informations, need to download informations");
                checkNetwork(update);
            }
        }
    }

    /**
     * Same handling as networkError, for a failed informations download.
     */
    private void appInformationError(VersionsUpdate update){
        if (BusCore.isTransdev()){
            dismissProcessingDialog();
            if (SPManger.isFirstTime()){
                showCICList(allCICs);
            }
        }else{
            dismissProcessingDialog();
            Toast.makeText(this, "Erro a ligar ao servidor", Toast.LENGTH_SHORT).show();
            if (Data.getInstance().getAllStops().size() == 0) {
                showFirstRunPopup(update, null);
            } else {
                goToNextActivity();
            }

        }
    }

    /**
     * Shows one CIC's name and description, Portuguese when the profile language is "pt" in any
     * case, English otherwise. OK saves it as the current CIC and downloads its network. Cancel or
     * Back return to the list.
     */
    private void showCICInfo(CIC cic, List<CIC> newCICs){
        if (dialog != null){
            dialog.dismiss();
        }
        dialog = new Dialog(this, R.style.Theme_Dialog_Translucent2);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.show_cic_info_popup);

        TextView title = (TextView) dialog.findViewById(R.id.title);
        TextView content = (TextView) dialog.findViewById(R.id.content);

        Button okBtn = (Button)dialog.findViewById(R.id.confirm_bt);
        Button cancelBtn = (Button)dialog.findViewById(R.id.cancel_bt);

        okBtn.setOnClickListener( v -> {
            dialog.dismiss();
            showProcessingDialog(getString(R.string.downloading_content));
            currentCIC = cic;
            SPManger.saveCurrentCIC(cic);
            busServices.getNetwork(cic.getId())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(() -> networkSuccess(null), e -> networkError(null));
        });

        cancelBtn.setOnClickListener( v -> {
            dialog.dismiss();
            showCICListPopup(newCICs);
        });

        title.setText(cic.getName());
        if (Config.getProfile().getLang().toLowerCase().equals("pt")){
            content.setText(cic.getDescription());
        }else{
            content.setText(cic.getDescriptionEN());
        }

        dialog.setOnCancelListener( d-> {
            d.dismiss();
            showCICListPopup(newCICs);
        });
        dialog.show();
    }

    /**
     * Back on the list closes the activity, since start-up cannot go on without a chosen CIC.
     */
    private void showCICListPopup(List<CIC> cics){
        dialog = new Dialog(this, R.style.Theme_Dialog_Translucent2);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.choose_cic_popup);

        cicListView = (ListView)dialog.findViewById(R.id.list);
        CICAdapter adapter = new CICAdapter(this, R.layout.cic_list_item, cics);
        cicListView.setAdapter(adapter);

        dialog.setOnCancelListener(d -> finish());
        dialog.show();
    }

    /**
     * CIC images are saved before the list opens so its rows can show them. The list opens even
     * when saving fails.
     */
    private void showCICList(List<CIC> cics){
        ImagesManager.saveCICImages(cics, new ImagesManager.SaveImageCallback() {
            @Override
            public void onSuccess() {
                Utils.print("SAVING IMAGES COMPLETED!!");
                showCICListPopup(cics);
            }

            @Override
            public void onError() {
                showCICListPopup(cics);
            }
        });
    }

    /**
     * Builds the CIC chooser rows, reusing convertView when given. Each row shows its CIC's stored
     * image, and tapping a row closes the list popup and opens that CIC's details.
     */
    private class CICAdapter extends ArrayAdapter<CIC> {

        private Context context;
        private int resourceID;
        private List<CIC> values;

        public CICAdapter(Context context, int resource, List<CIC> objects) {
            super(context, resource, objects);
            this.context = context;
            this.resourceID = resource;
            this.values = objects;
            Utils.print("There are " + this.values.size() + " CICS to show...");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Utils.print("Presenting row " + position);
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView;
            if (convertView == null) {
                rowView = inflater.inflate(resourceID, parent, false);
            }else {
                rowView = convertView;
            }

            final CIC item = this.values.get(position);
            final ImageView image = (ImageView)rowView.findViewById(R.id.image);
            Utils.print("Loading image of CIC " + item.getName());
            image.setImageBitmap(ImagesManager.loadImage(item));
            rowView.setOnClickListener( v -> {
                // This is the outer activity's dialog field, which holds the list popup at this
                // point.
                if (dialog != null){
                    dialog.dismiss();
                }
                showCICInfo(item, this.values);
            });
            return rowView;
        }

        @Override
        public int getCount() {
            return this.values.size();
        }
    }
}
