package pt.beware.buscore.usersession.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import pt.beware.buscore.BasicActivity;
import pt.beware.buscore.R;
import pt.beware.buscore.data.SPManger;
import pt.beware.buscore.usersession.User;
import pt.beware.buscore.usersession.services.UserServices;

/**
 * Account screen. Changes need the password confirmed through a dialog first.
 */
public class PersonalAreaActivity extends BasicActivity {

    private static final String CLASS_NAME = "PersonalAreaActivity";
    User user;
    AlertDialog.Builder dialogBuilder;
    UserServices userServices;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_personal_area);

        // May be null when no user is stored. updateAccount reads it again and checks for null
        // before use.
        user = SPManger.getUserData();

        dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(R.string.title_confirm_password);
        dialogBuilder.setMessage(R.string.message_password_confirmation_required);
        // The dialog cannot be dismissed by back press or by touching outside it, so the user must
        // press a button.
        dialogBuilder.setCancelable(false);

        userServices = new UserServices(this);

        // The account update starts only after login completes. The login result is observed on
        // the main thread, so showProcessingDialog runs on the UI thread.
        dialogBuilder.setPositiveButton(R.string.text_button_ok, (i,r) -> {
            userServices
                    .login(user.getUsername(), "PASSWORD_PLACEHOLDER")
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(() -> {
                    System.out.println("processing item on thread " + Thread.currentThread().getName());
                    showProcessingDialog();
                    userServices
                            .updateAccount("Jane Doe", "1990-01-01", "Example Street", 900000000, "000000000", "CARD00000000")
                            .subscribeOn(Schedulers.io())
                            .subscribe(()-> {
                                // Success and failure both dismiss the processing dialog.
                                Log.d(CLASS_NAME, "updateAccount SUCCESS");
                                    System.out.println("processing item on thread " + Thread.currentThread().getName());
                                    dismissProcessingDialog();
                            },
                                    (Throwable e)->{
                                Log.d(CLASS_NAME, e.getMessage());
                                System.out.println("processing item on thread " + Thread.currentThread().getName());
                                dismissProcessingDialog();
                            });
                    }, (Throwable e) -> {

                        System.out.println("processing item on thread " + Thread.currentThread().getName());
                        Log.d(CLASS_NAME, e.getMessage());
                        dismissProcessingDialog();
                    });
        });

        dialogBuilder.setOnCancelListener((i)-> {
        });
    }

    public void updateAccount(View v) {

        // Reread each time so that data stored since onCreate is used. When it is null, no dialog
        // is shown.
        user = SPManger.getUserData();

        if(user != null)
            dialogBuilder.show();

    }
}
