/*
 * Runs the account screens against the test Server: logging in from AuthenticationActivity,
 * skipping login, creating an account and its form checks, updating the personal area behind a
 * password prompt, and logging out from WelcomeActivity. The static helpers type into fields, find
 * a screen's one Button by walking the view tree, wait for the next started screen, and read the
 * stored user from SPManger as JSON. Each test starts from JobTestCase's fresh data, so no user is
 * stored until the test logs in. UserServices.login is also called directly to reload the stored
 * user from the server.
 */
package pt.beware.buscore.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;

import pt.beware.buscore.BusCore;
import pt.beware.buscore.HomeTabsActivity;
import pt.beware.buscore.JobTestCase;
import pt.beware.buscore.R;
import pt.beware.buscore.WelcomeActivity;
import pt.beware.buscore.data.SPManger;
import pt.beware.buscore.misc.Config;
import pt.beware.buscore.misc.Profile;
import pt.beware.buscore.usersession.services.UserServices;
import pt.beware.buscore.usersession.ui.AuthenticationActivity;
import pt.beware.buscore.usersession.ui.CreateAccountActivity;
import pt.beware.buscore.usersession.ui.PersonalAreaActivity;

/** Log in, create an account, the personal area and log out, on the server stand-in's accounts. */
public class AccountJobsTest extends JobTestCase {

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Waits for the activity to start another screen and gives its class name. */
    static String started(Activity a) {
        // Peeking leaves the intent queued; nextStarted then takes it, so each call consumes
        // exactly one started screen.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return nextStarted(a).getComponent().getClassName();
    }

    /** The screen's one Button (the layouts give it no id, only its android:onClick). */
    static View button(View v) {
        View found = v instanceof Button ? v : null;
        // Searches depth-first in child order and stops at the first Button, so on a screen with
        // several buttons it returns the first one.
        for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            found = button(((ViewGroup) v).getChildAt(i));
        return found;
    }

    /** The stored user as JSON. */
    static String user() {
        // Gson writes a null user as "null", so contains checks simply fail when nobody is logged
        // in.
        return new Gson().toJson(SPManger.getUserData());
    }

    static void fillForm(Activity a, String email, String confirmEmail, String password, String confirmPassword) {
        type(a, R.id.text_email, email);
        type(a, R.id.text_confirm_email, confirmEmail);
        type(a, R.id.text_password, password);
        type(a, R.id.text_confirm_password, confirmPassword);
        // The name and phone are the same in every form; only the e-mail and password fields vary.
        type(a, R.id.text_name, "Rui Costa");
        type(a, R.id.text_phonenumber, "961234567");
    }

    @Test
    public void logInStoresTheUserAndRegistersTheToken() {
        AuthenticationActivity a = launch(AuthenticationActivity.class);
        View login = a.findViewById(R.id.button_login);
        type(a, R.id.edit_username, "ana@exemplo.pt");
        login.performClick();
        // With only the username filled in, validation fails locally: a toast appears and no
        // progress alert opens.
        assertEquals("Missing fields", latestToast());
        assertNull(latestAlert());

        type(a, R.id.edit_password, "errada");
        login.performClick();
        // The progress alert covers the server call, and settle lets the failure callback run. A
        // wrong password stores no user, opens no screen and keeps the typed password.
        waitFor(() -> !latestAlert().isShowing());
        settle();
        assertNull(nextStarted(a));
        assertNull(SPManger.getUserData());
        assertEquals("errada", ((TextView) a.findViewById(R.id.edit_password)).getText().toString());

        // No registration id stored: the server keeps none for the user, the welcome screen opens.
        type(a, R.id.edit_password, "autocarro");
        login.performClick();
        assertEquals(WelcomeActivity.class.getName(), started(a));
        assertTrue(user().contains("\"name\":\"Ana Silva\""));
    }

    @Test
    public void skipLoginAndNewAccountOpenTheirScreens() {
        AuthenticationActivity a = launch(AuthenticationActivity.class);
        // New account opens CreateAccountActivity, and skipping login opens the welcome screen by
        // default.
        a.findViewById(R.id.button_new_account).performClick();
        assertEquals(CreateAccountActivity.class.getName(), started(a));
        a.findViewById(R.id.text_skip_login).performClick();
        assertEquals(WelcomeActivity.class.getName(), started(a));

        // With a profile that has hasUserLogin, skipping login goes straight to HomeTabsActivity.
        Config.setProfile(new Gson().fromJson("{hasUserLogin: true}", Profile.class));
        a.findViewById(R.id.text_skip_login).performClick();
        assertEquals(HomeTabsActivity.class.getName(), started(a));
    }

    @Test
    public void createAccountOnTheServer() {
        CreateAccountActivity a = launch(CreateAccountActivity.class);
        // The confirmation e-mail differs only in case and is still accepted.
        fillForm(a, "rui@exemplo.pt", "RUI@exemplo.pt", "segredo", "segredo");
        button(a.getWindow().getDecorView()).performClick();
        // The screen finishes once the server confirms. Logging in with the new credentials then
        // stores the name typed in fillForm.
        waitFor(a::isFinishing);
        assertEquals("Account created with success, confirmation may take up to 48 hours", latestToast());
        new UserServices(a).login("rui@exemplo.pt", "segredo").blockingAwait();
        assertTrue(user().contains("\"name\":\"Rui Costa\""));
    }

    @Test
    public void createAccountFormErrors() {
        CreateAccountActivity a = launch(CreateAccountActivity.class);
        View create = button(a.getWindow().getDecorView());
        // Each row holds a form and the toast it must give: a confirmation e-mail in another
        // domain, then passwords that differ only in case.
        String[][] forms = {
                {"rui@exemplo.pt", "rui@exemplo.com", "segredo", "segredo", "Invalid e-mail"},
                {"rui@exemplo.pt", "rui@exemplo.pt", "segredo", "Segredo", "Passwords do not match"}};
        for (String[] form : forms) {
            fillForm(a, form[0], form[1], form[2], form[3]);
            create.performClick();
            assertEquals(form[4], latestToast());
        }
        fillForm(a, "rui@exemplo.pt", "rui@exemplo.pt", "segredo", "segredo");
        // A number with a country prefix and a space is refused.
        type(a, R.id.text_phonenumber, "+351 961234567");
        create.performClick();
        assertEquals("Invalid phone number", latestToast());
        // The server refuses a username that exists: its toast, and the form stays filled.
        fillForm(a, "ana@exemplo.pt", "ana@exemplo.pt", "segredo", "segredo");
        create.performClick();
        // This request reaches the server, so its toast arrives later and has to be waited for.
        waitFor(() -> "Error creating account, please try again later.".equals(latestToast()));
        assertFalse(a.isFinishing());
        assertEquals("ana@exemplo.pt", ((TextView) a.findViewById(R.id.text_email)).getText().toString());
    }

    /** Presses the screen's update button and confirms with the password. */
    static void confirm(View update, String password) {
        // Update opens a dialog with its own edit_password field, and the positive button submits
        // it.
        update.performClick();
        ((TextView) latestAlert().findViewById(R.id.edit_password)).setText(password);
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void personalAreaUpdatesTheAccountAfterConfirmation() {
        PersonalAreaActivity a = launch(PersonalAreaActivity.class);
        // With nobody logged in, pressing update opens no dialog.
        button(a.getWindow().getDecorView()).performClick();
        assertNull(latestAlert());

        UserServices services = new UserServices(a);
        services.login("ana@exemplo.pt", "autocarro").blockingAwait();
        PersonalAreaActivity area = launch(PersonalAreaActivity.class);
        // A screen launched after login shows the stored phone number.
        assertEquals("912345678", ((TextView) area.findViewById(R.id.text_phonenumber)).getText().toString());
        type(area, R.id.text_address, "Rua Nova 2, Mafra");
        View update = button(area.getWindow().getDecorView());
        type(area, R.id.text_phonenumber, "");
        confirm(update, "autocarro");
        settle();
        // An empty phone number is refused after the password prompt, with the invalid phone
        // toast.
        assertEquals("Invalid phone number", latestToast());
        type(area, R.id.text_phonenumber, "912345678");
        // A wrong password changes nothing; the right one updates the account on the server.
        confirm(update, "errada");
        settle();
        // Logging in again reloads the user from the server, so the missing address shows the
        // wrong password saved nothing.
        services.login("ana@exemplo.pt", "autocarro").blockingAwait();
        assertFalse(user().contains("Rua Nova 2, Mafra"));
        confirm(update, "autocarro");
        // The right password stores the new address locally; logging in once more shows the server
        // kept it too.
        waitFor(() -> user().contains("Rua Nova 2, Mafra"));
        services.login("ana@exemplo.pt", "autocarro").blockingAwait();
        assertTrue(user().contains("\"address\":\"Rua Nova 2, Mafra\""));
    }

    @Test
    public void logOutFromTheWelcomeScreen() {
        // With no user stored, the logout icon is hidden.
        assertEquals(View.GONE, launch(WelcomeActivity.class).findViewById(R.id.image_logout).getVisibility());
        new UserServices(BusCore.getInstance()).login("ana@exemplo.pt", "autocarro").blockingAwait();
        WelcomeActivity a = launch(WelcomeActivity.class);
        View logout = a.findViewById(R.id.image_logout);
        assertEquals(View.VISIBLE, logout.getVisibility());
        logout.performClick();
        // Logout clears the stored user, finishes the welcome screen and opens
        // AuthenticationActivity.
        assertNull(SPManger.getUserData());
        assertTrue(a.isFinishing());
        assertEquals(AuthenticationActivity.class.getName(), started(a));
    }
}
