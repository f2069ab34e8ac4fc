/*
 * Shows the stored user's profile in editable fields and saves edits after the password is
 * confirmed again. onCreate fills the fields and builds one non-cancelable password dialog.
 * updateAccount reloads the user and shows that dialog only when a user is stored. The dialog's OK
 * handler checks the phone, logs in again with the stored username and the typed password, then
 * sends the edited fields through UserServices.updateAccount. The user field, the dialog builder
 * and the services object are shared by onCreate, the dialog handler and updateAccount.
 */
package pt.beware.buscore.usersession.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import pt.beware.buscore.BasicActivity;
import pt.beware.buscore.R;
import pt.beware.buscore.data.SPManger;
import pt.beware.buscore.usersession.User;
import pt.beware.buscore.usersession.services.UserServices;

public class PersonalAreaActivity extends BasicActivity {

    private static final String CLASS_NAME = "PersonalAreaActivity";
    /**
     * The OK handler reads the username from this field, and updateAccount reloads it just before
     * each dialog is shown.
     */
    User user;
    /**
     * Built once in onCreate; each show call creates a new dialog from the same settings and
     * listener.
     */
    AlertDialog.Builder dialogBuilder;
    UserServices userServices;
    TextView nameText;
    TextView birthdateText;
    TextView addressText;
    TextView phoneText;
    TextView fiscalText;
    TextView cardText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_personal_area);

        nameText = findViewById(R.id.text_name);
        birthdateText = findViewById(R.id.text_birthdate);
        addressText = findViewById(R.id.text_address);
        phoneText = findViewById(R.id.text_phonenumber);
        fiscalText = findViewById(R.id.text_fiscalnumber);
        cardText = findViewById(R.id.text_cardnumber);

        // May be null when no user is stored: the fields stay empty. updateAccount reads it again
        // and checks for null before use.
        user = SPManger.getUserData();
        if (user != null) {
            nameText.setText(user.getName());
            birthdateText.setText(user.getBirthdate());
            addressText.setText(user.getAddress());
            // String.valueOf turns whatever getPhone returns into text before it is shown.
            phoneText.setText(String.valueOf(user.getPhone()));
            fiscalText.setText(user.getFiscalNumber());
            cardText.setText(user.getCardNumber());
        }

        dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(R.string.title_confirm_password);
        dialogBuilder.setMessage(R.string.message_password_confirmation_required);
        // A password field inflated anew for each dialog shown.
        dialogBuilder.setView(R.layout.dialog_confirm_password);
        // The dialog cannot be closed with back or an outside touch, only with its button.
        dialogBuilder.setCancelable(false);

        userServices = new UserServices(this);

        // The account update starts only after login with the typed password completes. The login
        // result is observed on the main thread, so showProcessingDialog runs on the UI thread and
        // the fields are read there. As in CreateAccountActivity, a phone that is not a number gets
        // a toast and nothing is sent.
        dialogBuilder.setPositiveButton(R.string.text_button_ok, (dialog, which) -> {
            // The password field is found in the dialog being shown, not in the activity layout,
            // since the dialog holds its own inflated view.
            String password = ((TextView) ((AlertDialog) dialog).findViewById(R.id.edit_password)).getText().toString();
            // The phone is checked before any network call, so a bad value costs no login attempt.
            Integer phone = CreateAccountActivity.phoneNumber(this, phoneText);
            if (phone == null)
                return;
            userServices
                    .login(user.getUsername(), password)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(() -> {
                    System.out.println("processing item on thread " + Thread.currentThread().getName());
                    // The processing dialog appears only once login has succeeded; the wait for
                    // the login itself shows none.
                    showProcessingDialog();
                    // Field values are read when login completes, not when OK was pressed, so
                    // edits made in between are included.
                    userServices
                            .updateAccount(nameText.getText().toString(), birthdateText.getText().toString(), addressText.getText().toString(),
                                    phone, fiscalText.getText().toString(), cardText.getText().toString())
                            .subscribeOn(Schedulers.io())
                            .subscribe(()-> {
                                Log.d(CLASS_NAME, "updateAccount SUCCESS");
                                    System.out.println("processing item on thread " + Thread.currentThread().getName());
                                    dismissProcessingDialog();
                            },
                                    (Throwable e)->{
                                Log.d(CLASS_NAME, String.valueOf(e.getMessage()));
                                System.out.println("processing item on thread " + Thread.currentThread().getName());
                                dismissProcessingDialog();
                            });
                    }, (Throwable e) -> {

                        System.out.println("processing item on thread " + Thread.currentThread().getName());
                        Log.d(CLASS_NAME, String.valueOf(e.getMessage()));
                        dismissProcessingDialog();
                    });
        });

        dialogBuilder.setOnCancelListener((dialog)-> {
        });
    }

    public void updateAccount(View v) {

        // Reloaded on every tap, so a user stored after this screen opened is picked up; when none
        // is stored, the tap does nothing.
        user = SPManger.getUserData();

        if(user != null)
            dialogBuilder.show();

    }
}
