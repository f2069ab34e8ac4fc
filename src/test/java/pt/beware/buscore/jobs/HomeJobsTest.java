/*
 * Drives the home tabs screen end to end with Robolectric against the local test server. It covers
 * switching tabs and the back-key rules, the language menu that restarts the screen, the
 * notifications dialog with its unseen tint and bold rows, and the home button's version check and
 * download. Each test first downloads the operator data. It then calls open, which keeps the
 * controller, the activity and its tab host in fields so later steps can pause, resume or query
 * them. Tests that need the server down stop it before acting and start it again before the next
 * request.
 */
package pt.beware.buscore.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.ColorFilter;
import android.graphics.Typeface;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import pt.beware.buscore.BusCore;
import pt.beware.buscore.HomeTabsActivity;
import pt.beware.buscore.JobTestCase;
import pt.beware.buscore.R;
import pt.beware.buscore.data.Data;
import pt.beware.buscore.domain.BNotification;
import pt.beware.buscore.fragments.InfoFragment;
import pt.beware.buscore.misc.Config;
import pt.beware.buscore.services.BusServices;
import server.Server;

/** The home tabs, their language, notifications and manual update. */
public class HomeJobsTest extends JobTestCase {

    /**
     * Kept so a test can pause and resume the same activity after open.
     */
    private ActivityController<HomeTabsActivity> controller;
    /**
     * The language test replaces it with the restarted activity, so the helpers always read the
     * current screen.
     */
    private HomeTabsActivity home;
    private TabHost tabs;

    @Before
    public void download() {
        downloadOperatorData();
    }

    private void open() {
        // setup takes the activity through create, start and resume before any view is looked up.
        controller = Robolectric.buildActivity(HomeTabsActivity.class).setup();
        home = controller.get();
        tabs = home.findViewById(android.R.id.tabhost);
        settle();
    }

    private void menu(int id) {
        // Clicks the item through the activity shadow; settling afterwards lets a dialog or
        // restart it triggers be in place before the assertions run.
        shadowOf(home).clickMenuItem(id);
        settle();
    }

    @Test
    public void theFourTabsSwitchAndBackStepsOutOfThem() {
        open();
        // Requires the very drawable instance held by BusCore, not just an equal one.
        assertSame(BusCore.getInstance().background, home.findViewById(R.id.layoutbg).getBackground());
        String[] tags = {"search", "network", "info", "contacts"};
        for (int i = 0; i < tags.length; i++) {
            tabs.setCurrentTab(i);
            settle();
            // Tab index i must show the fragment tagged tags[i]; the tag also serves as the
            // failure message.
            assertTrue(tags[i], home.getSupportFragmentManager().findFragmentByTag(tags[i]).isVisible());
        }
        tabs.setCurrentTab(2);
        InfoFragment.instance.get().showSecondMenus(0);
        // With the info tab on its second-level menus, back first returns to the first level and
        // stays on tab 2.
        home.onBackPressed();
        assertEquals(2, tabs.getCurrentTab());
        assertTrue(!InfoFragment.instance.get().canGoBack);
        // On a tab other than the first, back goes to tab 0, and this holds for contacts too; only
        // back on tab 0 finishes the activity.
        home.onBackPressed();
        assertEquals(0, tabs.getCurrentTab());
        tabs.setCurrentTab(3);
        home.onBackPressed();
        assertEquals(0, tabs.getCurrentTab());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void aLanguageInTheMenuRestartsTheTabsInItAndStays() {
        open();
        String[][] choices = {{"en", "Origin"}, {"pt", "Origem"}};
        for (String[] choice : choices) {
            // The old screen must finish and start its replacement, which is then launched from
            // the intent it recorded.
            menu(choice[0].equals("en") ? R.id.item_en : R.id.item_pt);
            waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
            assertTrue(home.isFinishing());
            home = launch(HomeTabsActivity.class, nextStarted(home));
            // The origin label shows that the restarted screen uses the chosen language, for
            // example "pt" expects "Origem".
            assertEquals(choice[1], ((TextView) home.findViewById(R.id.text_origin_label)).getText().toString());
            // what the next start applies
            assertEquals(choice[0], Config.getProfile().getLang());
        }
    }

    /**
     * The notifications icon's colour filter acts as the unseen marker: it is non-null while
     * unseen notifications exist and null once all have been seen.
     */
    private ColorFilter tint() {
        return ((Toolbar) home.findViewById(R.id.home_toolbar)).getMenu().findItem(R.id.action_notifications).getIcon().getColorFilter();
    }

    private ListAdapter openNotifications() {
        menu(R.id.action_notifications);
        // Reads the latest shown dialog, so this must run right after the menu click.
        return ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).getAdapter();
    }

    private boolean bold(ListAdapter rows, int row) {
        // Builds a fresh row view from the adapter with a throwaway ListView parent; a null
        // typeface counts as not bold.
        Typeface face = ((TextView) rows.getView(row, null, new ListView(home)).findViewById(R.id.text)).getTypeface();
        return face != null && face.getStyle() == Typeface.BOLD;
    }

    @Test
    public void notificationsShowStoredAndFetchedOnesUnseenInBold() throws Exception {
        // Stores twenty notifications with ids 10 to 29; the server is then stopped, so only these
        // are shown when the screen opens.
        for (int day = 10; day < 30; day++)
            Data.getInstance().createNotification(new Gson().fromJson(
                    "{id: " + day + ", notification: 'Aviso " + day + "', date: '2024-01-" + day + " 10:00'}", BNotification.class));
        Server.stop();
        open();
        assertNotNull(tint());
        ListAdapter rows = openNotifications();
        assertEquals(20, rows.getCount());
        // Newest first: id 29 is row 0, and because it is unseen it is bold.
        assertEquals(29, ((BNotification) rows.getItem(0)).getId());
        assertTrue(bold(rows, 0));
        ShadowDialog.getLatestDialog().findViewById(R.id.close_bt).performClick();
        settle();
        // Closing the dialog marks them all seen, which clears the tint.
        assertNull(tint());

        // fetched on the next return to the tabs
        Server.start();
        // Coming back to the tabs fetches from the restarted server; the wait ends once an unseen
        // notification is stored.
        controller.pause().resume();
        waitFor(() -> Data.getInstance().hasUnseenNotifications());
        rows = openNotifications();
        assertEquals(2, ((BNotification) rows.getItem(0)).getId());
        assertTrue(bold(rows, 0));
        assertTrue(!bold(rows, 2));
    }

    private void tapHomeButton() {
        Toolbar bar = home.findViewById(R.id.home_toolbar);
        // The navigation button has no id, so it is found as the ImageButton whose drawable is the
        // toolbar's navigation icon.
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof ImageButton
                    && ((ImageButton) bar.getChildAt(i)).getDrawable() == bar.getNavigationIcon())
                bar.getChildAt(i).performClick();
        settle();
    }

    @Test
    public void theHomeButtonDownloadsAllWhenNoVersionsAreStored() {
        open();
        tapHomeButton();
        // With no stored versions, confirming the prompt downloads everything and ends on the
        // updated title.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Aplicação actualizada".equals(String.valueOf(shadowOf(latestAlert()).getTitle())));
        assertTrue(Data.getInstance().getVersionsUpdate().isUpdated());
    }

    @Test
    public void theHomeButtonUpdatesStoredVersionsBehindTheServers() throws Exception {
        // Stores versions fetched from the server before the screen opens, so the home button has
        // stored versions to compare against.
        new BusServices(BusCore.getInstance()).getVersions(1).blockingGet().save();
        open();
        // With the server down, the check must end in the sync error message.
        Server.stop();
        tapHomeButton();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Erro a sincronizar".equals(latestAlertMessage()));

        Server.start();
        tapHomeButton();
        assertEquals("Tem uma nova actualização disponível. Deseja efectuar o download?", latestAlertMessage());
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Aplicação actualizada".equals(String.valueOf(shadowOf(latestAlert()).getTitle())));
        assertTrue(Data.getInstance().getVersionsUpdate().isUpdated());
    }
}
