/*
 * Runs the sign-up form, whose ten text fields are bound by ButterKnife after the layout is set.
 * createAccount checks, in order, that the e-mail matches its confirmation and contains '@', that
 * the passwords match, and that the phone parses as an int. The first failing check shows a toast
 * and stops there. Only then are all fields sent through UserServices.createAccount on an io
 * thread, with the result handled on the main thread: a toast and finish on success, or a log
 * entry and toast on error.
 */
package pt.beware.buscore.usersession.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import pt.beware.buscore.BasicActivity;
import pt.beware.buscore.R;
import pt.beware.buscore.usersession.services.UserServices;

public class CreateAccountActivity extends BasicActivity {

    private static final String CLASS_NAME = "CreateAccountActivity";
    @BindView(R.id.text_email)
    TextView emailText;
    @BindView(R.id.text_confirm_email)
    TextView confirmEmailText;
    @BindView(R.id.text_password)
    TextView passwordText;
    @BindView(R.id.text_confirm_password)
    TextView confirmPasswordText;
    @BindView(R.id.text_name)
    TextView nameText;
    @BindView(R.id.text_birthdate)
    TextView birthdateText;
    @BindView(R.id.text_address)
    TextView addressText;
    @BindView(R.id.text_phonenumber)
    TextView phoneText;
    @BindView(R.id.text_fiscalnumber)
    TextView fiscalText;
    @BindView(R.id.text_cardnumber)
    TextView cardText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_account);
        // Must follow setContentView, because binding looks the views up in the window's decor
        // view; before this call every bound field is null.
        ButterKnife.bind(this);
    }


    /**
     * Takes a View, the shape of a click handler; it reads the bound fields each time it runs.
     */
    public void createAccount(View v) {

        UserServices userServices = new UserServices(this);

        if (!(emailText.getText().toString().equalsIgnoreCase(confirmEmailText.getText().toString())
            && emailText.getText().toString().contains("@"))) {
            Toast.makeText(this, "Invalid e-mail", Toast.LENGTH_SHORT).show();
            return;
        }
        // This check is case-sensitive, and two empty password fields count as a match.
        if(!passwordText.getText().toString().equals(confirmPasswordText.getText().toString())) {
            Toast.makeText(this, "Passwords do not match", Toast.LENGTH_SHORT).show();
            return;
        }

        // The phone is checked last, so its toast appears only after the e-mail and password
        // checks have passed.
        Integer phone = phoneNumber(this, phoneText);
        if (phone == null)
            return;
        // Name, birthdate, address, fiscal and card values are sent as typed, with no checks, so
        // any of them may be empty.
        userServices.createAccount(emailText.getText().toString(), passwordText.getText().toString(),
                nameText.getText().toString(), birthdateText.getText().toString(), addressText.getText().toString(),
                phone, fiscalText.getText().toString(), cardText.getText().toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(()->{
                    Toast.makeText(this, "Account created with success, confirmation may take up to 48 hours", Toast.LENGTH_LONG).show();
                    // The screen closes only on success; on error the form stays filled in so the
                    // user can retry.
                    finish();
                }, (Throwable e)->{
                    Log.d(CLASS_NAME, String.valueOf(e.getMessage()));
                    Toast.makeText(this, "Error creating account, please try again later.",Toast.LENGTH_LONG).show();
                });
    }

    /**
     * The phone typed, or null after a toast when it is empty, not a number or above 2147483647
     * (Integer.parseInt throws); then nothing is sent. PersonalAreaActivity checks it the same way.
     */
    static Integer phoneNumber(Context context, TextView phoneText) {
        try {
            return Integer.parseInt(phoneText.getText().toString());
        } catch (NumberFormatException e) {
            Toast.makeText(context, "Invalid phone number", Toast.LENGTH_SHORT).show();
            return null;
        }
    }
}
