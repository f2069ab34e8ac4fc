/*
 * Base class for the Robolectric job tests. Before each test it starts the local Server, empties
 * the static collections a real restart would lose, resets Data and reloads SharedObjects; after
 * each test it stops the server. Network work runs on real io threads and its results are posted
 * to the main Looper, so waitFor and settle idle that looper repeatedly while the work finishes.
 * The other helpers launch activities and read the next started intent, the latest alert and the
 * latest toast.
 */
package pt.beware.buscore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pt.beware.buscore.data.Data;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.services.BusServices;
import pt.beware.surveys.utils.SurveysManager;
import com.google.firebase.FirebaseApp;
import server.Server;

/** The jobs' tests: the server stand-in running, fresh app data, and ways to wait for the app. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestCase {

    @Before
    public void startServerAndClearData() throws Exception {
        Server.start();
        // Clearing comes before Data.init and loadAllObjects, so the new state is built on an
        // empty process.
        freshProcess();
        Data.init(null);
        SharedObjects.getInstance().loadAllObjects();
    }

    /** Each test is a new start of the app: clears what a process keeps in static fields. */
    private static void freshProcess() throws Exception {
        // The collections are emptied in place rather than replaced, so the final blockedForNow
        // keeps its object; surveyItems is emptied the same way.
        clearStatic(SurveysManager.class, "surveyItems");
        clearStatic(SurveysManager.class, "blockedForNow");
        clearStatic(FirebaseApp.class, "apps");
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        // The field must hold a mutable Collection. Otherwise the cast throws ClassCastException,
        // or clear throws UnsupportedOperationException on an immutable one.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        ((Collection<?>) field.get(null)).clear();
    }

    @After
    public void stopServer() {
        Server.stop();
    }

    /** Runs the main looper until the condition holds (io work runs on real threads), at most 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        // The condition is tested before the deadline, so one that already holds returns even
        // late. One that never holds fails with AssertionError after about 10000 ms.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs the callbacks that io work has posted to the main thread before testing the
            // condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            try {
                // The 20 ms pause gives the io threads time to run without a busy spin.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets pending io work finish and the main looper run it in. */
    public static void settle() {
        long end = System.currentTimeMillis() + 300;
        // The condition becomes true only after 300 ms, so the looper is idled about every 20 ms
        // for that long. It never times out, since 300 is less than 10000.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Stores the operator's network, pages and contacts as a first run would, and loads them. */
    public static void downloadOperatorData() {
        BusServices services = new BusServices(BusCore.getInstance());
        // Each blockingAwait makes one download finish before the next starts, and all finish
        // before loadAllObjects reads what was stored.
        services.getAppInformation(1).blockingAwait();
        services.getNetwork(1).blockingAwait();
        services.getContacts(1).blockingAwait();
        SharedObjects.getInstance().loadAllObjects();
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() drives the activity through create, start and resume, so by the time it returns,
        // its onCreate work has been started.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(BusCore.getInstance(), type));
    }

    public static Intent nextStarted(Activity activity) {
        // Removes the intent from the queue, so the next call returns the following one, or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    public static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static String latestAlertMessage() {
        AlertDialog dialog = latestAlert();
        // Null when no alert has been shown. A null message becomes "null" through String.valueOf.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    public static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
