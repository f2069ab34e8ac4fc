/*
 * Runs the login screen. The login button rejects an empty username or password with a toast;
 * otherwise it shows a processing dialog and logs in through UserServices on an io thread. When
 * login completes, it registers the stored notification token, observes that result on the main
 * thread, and opens WelcomeActivity if registration succeeds or PersonalAreaActivity if it fails.
 * A failed login only logs the message and dismisses the dialog. The other two controls open
 * account creation, or skip login to the welcome or home screen depending on the active profile.
 */
package pt.beware.buscore.usersession.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import pt.beware.buscore.BasicActivity;
import pt.beware.buscore.HomeTabsActivity;
import pt.beware.buscore.R;
import pt.beware.buscore.WelcomeActivity;
import pt.beware.buscore.data.SPManger;
import pt.beware.buscore.misc.Config;
import pt.beware.buscore.usersession.services.UserServices;

public class AuthenticationActivity extends BasicActivity {
    private static final String CLASS_NAME = "AuthenticationActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_authentication);

        TextView usernameText = findViewById(R.id.edit_username);
        TextView passwordText = findViewById(R.id.edit_password);
        Button loginButton = findViewById(R.id.button_login);
        Button newAccountButton = findViewById(R.id.button_new_account);
        TextView skipLoginText = findViewById(R.id.text_skip_login);

        // Reads the fields at click time, so it always uses what is currently typed.
        loginButton.setOnClickListener((View v) -> {
            String username = usernameText.getText().toString();
            String password = passwordText.getText().toString();
            // Only a truly empty field is rejected, so a password of spaces passes. For example,
            // username "ana" with an empty password shows the toast and sends nothing.
            if(!(username.equals("") || password.equals(""))) {
                    showProcessingDialog(R.string.dialog_authenticating);

                    UserServices services = new UserServices(this);
                    services
                            .login(username, password)
                            .subscribeOn(Schedulers.io())
                            .subscribe(() -> {
                                System.out.println("processing item on thread " + Thread.currentThread().getName());
                                // Token registration starts only after login has completed. Its
                                // result is observed on the main thread, so the dialog dismissal
                                // and the activity start below run on the UI thread.
                                services.registerNotificationToken(SPManger.getStoreRegistrationID())
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(() -> {
                                            dismissProcessingDialog();
                                            startActivity(new Intent(this, WelcomeActivity.class));
                                        }, (Throwable e) -> {
                                            dismissProcessingDialog();
                                            startActivity(new Intent(this,PersonalAreaActivity.class));
                                        });

                            }, (Throwable e) -> {
                                System.out.println("processing item on thread " + Thread.currentThread().getName());
                                // String.valueOf turns a null message into the text "null" instead
                                // of passing null to the log call.
                                Log.d(CLASS_NAME, String.valueOf(e.getMessage()));
                                dismissProcessingDialog();
                            });
            }else {Toast.makeText(this, "Missing fields", Toast.LENGTH_SHORT).show();}
        });

        newAccountButton.setOnClickListener((view) -> {
            startActivity(new Intent(this, CreateAccountActivity.class));
        });

        skipLoginText.setOnClickListener((view) -> {
            // The profile decides whether skipping login passes through the welcome screen or goes
            // straight to the home tabs.
            if(Config.getProfile().hasWelcomeActivity())startActivity(new Intent(this, WelcomeActivity.class));
            else
            startActivity(new Intent(this, HomeTabsActivity.class));
        });
    }
}
