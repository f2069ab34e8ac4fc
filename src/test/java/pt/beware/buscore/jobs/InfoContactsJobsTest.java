/*
 * Exercises the info tab, the contacts tab and the toolbar's web page entry from a launched home
 * screen. The info tab's buttons are read as the ordered labels of one container. Clicking a
 * button either replaces that container's children with a group's pages or stores the chosen page
 * in SharedObjects and starts the page screen. Contacts are rows of icon and text, and tapping a
 * row starts a call, e-mail, map or browser intent. When no app resolves the intent, the tap shows
 * a toast instead. The web page test also makes a real HTTP request to the configured URL.
 */
package pt.beware.buscore.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import pt.beware.buscore.BusCore;
import pt.beware.buscore.HomeTabsActivity;
import pt.beware.buscore.InformationItemActivity;
import pt.beware.buscore.JobTestCase;
import pt.beware.buscore.R;
import pt.beware.buscore.TutorialActivity;
import pt.beware.buscore.WebViewActivity;
import pt.beware.buscore.data.Data;
import pt.beware.buscore.domain.CIC;
import pt.beware.buscore.fragments.InfoFragment;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.services.BusServices;

/** The info tab's pages, the contacts tab and the operator's web page, from the home tabs. */
public class InfoContactsJobsTest extends JobTestCase {

    /**
     * Launched fresh before every test, after the operator data is downloaded.
     */
    private HomeTabsActivity home;
    private TabHost tabs;

    @Before
    public void openHome() {
        downloadOperatorData();
        home = launch(HomeTabsActivity.class);
        tabs = home.findViewById(android.R.id.tabhost);
    }

    private ViewGroup infoButtons() {
        // Selects the info tab and returns its button container through the fragment's static
        // instance; later menu changes repopulate this same container.
        tabs.setCurrentTabByTag("info");
        return InfoFragment.instance.get().getView().findViewById(R.id.layout);
    }

    private static List<String> texts(ViewGroup group) {
        // Reads each child's R.id.text label in order; a child without that view would fail here.
        List<String> res = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++)
            res.add(((TextView) group.getChildAt(i).findViewById(R.id.text)).getText().toString());
        return res;
    }

    @Test
    public void infoTabOpensAPageAndTheTutorial() {
        ViewGroup buttons = infoButtons();
        // One button a displayed page, labelled with its title ("Arquivo" is not displayed).
        assertEquals(Arrays.asList("Quem somos", "Frota", "Tarifário", "Passes"), texts(buttons));

        // Button 1 is the second page; its click starts the page screen, which is then built from
        // the recorded intent.
        buttons.getChildAt(1).performClick();
        Intent intent = nextStarted(home);
        assertEquals(InformationItemActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<InformationItemActivity> page = Robolectric.buildActivity(InformationItemActivity.class, intent).setup();
        assertEquals("Frota", ((TextView) page.get().findViewById(R.id.toolbar_title)).getText().toString());
        WebView web = (WebView) ((ViewGroup) page.get().findViewById(R.id.layout)).getChildAt(0);
        // The page body is loaded into the WebView as data with a base URL, so the check looks
        // into that data.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("42 autocarros"));
        // turned: the page is shown again
        page.recreate();
        assertEquals("Frota", ((TextView) page.get().findViewById(R.id.toolbar_title)).getText().toString());
        // The back button finishes the page; once destroyed, the shared info HTML must be null.
        page.get().findViewById(R.id.toolbar_back).performClick();
        assertTrue(page.get().isFinishing());
        page.pause().stop().destroy();
        assertNull(SharedObjects.getInstance().getInfoHTML());

        ViewGroup tutorial = InfoFragment.instance.get().getView().findViewById(R.id.layout_tutorial);
        // The first tutorial entry starts the tutorial screen.
        tutorial.getChildAt(0).performClick();
        assertEquals(TutorialActivity.class.getName(), nextStarted(home).getComponent().getClassName());
    }

    @Test
    public void infoTwoLevelsAndBack() {
        ViewGroup buttons = infoButtons();
        // Forces the grouped first level; clicking group 1 fills the same container with its
        // pages, and clicking a page stores it in SharedObjects.
        InfoFragment.instance.get().showFirstMenus();
        assertEquals(Arrays.asList("A Empresa", "Bilhética"), texts(buttons));
        buttons.getChildAt(1).performClick();
        assertEquals(Arrays.asList("Tarifário", "Passes"), texts(buttons).subList(0, 2));
        buttons.getChildAt(0).performClick();
        assertEquals("Tarifário", SharedObjects.getInstance().getInfoHTML().getTitle());

        // Back leaves the group for the first level, and a second back leaves the info tab for tab
        // 0.
        home.onBackPressed();
        assertEquals(Arrays.asList("A Empresa", "Bilhética"), texts(buttons));
        home.onBackPressed();
        assertEquals(0, tabs.getCurrentTab());
    }

    @Test
    public void infoPagesFollowTheCIC() {
        ViewGroup buttons = infoButtons();
        BusServices services = new BusServices(BusCore.getInstance());
        // Makes CIC 12 current if it is in the list fetched for 1; if it is absent, Data.init is
        // never called.
        for (CIC cic : services.getCICs(1).blockingGet())
            if (cic.getId() == 12)
                Data.init(cic);
        // Waits for that CIC's app information before the menus are rebuilt, so they show the new
        // pages.
        services.getAppInformation(12).blockingAwait();
        // What HomeTabsActivity.updateUI does after a CIC switch.
        InfoFragment.instance.get().refreshMenus();
        // Only one page remains, and its content comes from the new CIC.
        assertEquals(Arrays.asList("Horários"), texts(buttons));
        buttons.getChildAt(0).performClick();
        assertTrue(SharedObjects.getInstance().getInfoHTML().getContent().contains("fim de semana"));
    }

    @Test
    public void contactsTabShowsItemsInOrderAndActsOnThem() {
        tabs.setCurrentTabByTag("contacts");
        ViewGroup table = home.findViewById(R.id.table);
        // Two contacts; each is a group whose child 0 is the name, followed by one row per value.
        assertEquals(2, table.getChildCount());
        ViewGroup contact = (ViewGroup) table.getChildAt(0);
        assertEquals("Mafrense", ((TextView) contact.getChildAt(0)).getText().toString());
        String[] values = {"Rua da Estação 10, 2640-000 Mafra", "261000000", "261000001", "apoio@mafrense.example",
                "38.9366,-9.3275", "261000009", "www.mafrense.example", "Dias úteis, das 8h às 19h"};
        int[] icons = {R.drawable.address_icon, R.drawable.phone_icon, R.drawable.phone_icon, R.drawable.email_icon,
                R.drawable.location_icon, R.drawable.fax_icon, R.drawable.link_icon, 0};
        List<TextView> items = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            // Row i+1 holds values[i], with the icon at child 0 and the text at child 1.
            ViewGroup row = (ViewGroup) contact.getChildAt(i + 1);
            ImageView icon = (ImageView) row.getChildAt(0);
            // The icons are aliases of placeholder art: compare what they stand for.
            TypedValue expected = new TypedValue();
            if (icons[i] != 0)
                home.getResources().getValue(icons[i], expected, true);
            assertEquals(expected.resourceId, icon.getDrawable() == null ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId());
            items.add((TextView) row.getChildAt(1));
            assertEquals(values[i], items.get(i).getText().toString());
        }

        // A phone: the permission first, then the confirmation, then the call.
        items.get(1).performClick();
        // The tap asks for CALL_PHONE first; granting it and replaying the result brings up the
        // confirmation with the number.
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(home.getString(R.string.contacs_calling_string) + " 261000000?", latestAlertMessage());
        // Confirming starts an ACTION_CALL intent with a tel: URI for the first phone.
        latestAlert().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent call = nextStarted(home);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:261000000", call.getDataString());

        // The e-mail row sends plain text with the address in EXTRA_EMAIL.
        items.get(3).performClick();
        Intent email = nextStarted(home);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("text/plain", email.getType());
        assertEquals("apoio@mafrense.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // The location row opens a geo: URI that queries the coordinates and is addressed to a
        // specific maps package.
        items.get(4).performClick();
        Intent map = nextStarted(home);
        assertEquals("geo:0,0?q=38.9366,-9.3275", map.getDataString());
        assertEquals("com.google.android.apps.maps", map.getComponent().getPackageName());

    }

    @Test
    public void contactLinkGetsHttpAndWithoutAnAppEachContactGivesAToast() {
        tabs.setCurrentTabByTag("contacts");
        ViewGroup contact = (ViewGroup) ((ViewGroup) home.findViewById(R.id.table)).getChildAt(0);
        // Child 7 is the link row, which holds values[6] without a scheme.
        ViewGroup link = (ViewGroup) contact.getChildAt(7);
        link.getChildAt(1).performClick();
        assertEquals("http://www.mafrense.example", nextStarted(home).getDataString());
        // No browser on the phone: nothing resolves the link, so the toast instead.
        shadowOf(home.getApplication()).checkActivities(true);
        // With checkActivities(true), Robolectric throws when no activity resolves an intent, and
        // the screen answers each failure with a toast.
        link.getChildAt(1).performClick();
        assertEquals(home.getString(R.string.toast_error_opening_link), latestToast());
        // nor an e-mail, map or phone app
        ((ViewGroup) contact.getChildAt(4)).getChildAt(1).performClick();
        ((ViewGroup) contact.getChildAt(5)).getChildAt(1).performClick();
        // Granting the permission up front sends the phone tap straight to the confirmation, and
        // confirming then fails to start the call.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        ((ViewGroup) contact.getChildAt(2)).getChildAt(1).performClick();
        latestAlert().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // One toast each for the link, e-mail, location and phone taps.
        assertEquals(4, ShadowToast.shownToastCount());
    }

    @Test
    public void webPageShowsTheOperatorsSite() throws Exception {
        ArrayList<View> found = new ArrayList<>();
        // The web page item is found by its visible text inside the toolbar.
        home.findViewById(R.id.home_toolbar).findViewsWithText(found, home.getString(R.string.web_page), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        Intent intent = nextStarted(home);
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        WebViewActivity site = launch(WebViewActivity.class, intent);
        String url = shadowOf((WebView) site.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertEquals(site.getString(R.string.operator_web_url), url);

        // This is a live request, so the test needs network access; the site must answer 200 with
        // an HTML page naming the operator.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        assertTrue(connection.getContentType().startsWith("text/html"));
        try (InputStream in = connection.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Mafrense"));
        }
    }
}
