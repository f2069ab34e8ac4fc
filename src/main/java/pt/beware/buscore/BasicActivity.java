/*
 * Gives every screen a shared base: its Context, keyboard hiding and a set of dialogs. Spinner,
 * timed icon and progress-bar dialogs all pass through showAsProcessing, which first closes
 * whatever processingDialog holds and then stores and shows the new dialog, so only the latest one
 * is tracked. dismissProcessingDialog and showErrorDialog close the tracked dialog. OK and yes/no
 * dialogs are never tracked, and their buttons go through run, so a null callback does nothing.
 */
package pt.beware.buscore;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Base of every screen: its context and the dialogs the screens share. One processing dialog
 * (spinner, icon message or progress) is open at a time; showing another replaces it.
 */
public class BasicActivity extends AppCompatActivity {

    protected Context context;
    /**
     * The processing dialog now shown, or null. Only showAsProcessing sets it;
     * dismissProcessingDialog and the timed dialog's callback clear it.
     */
    private Dialog processingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set only here, so context is null until onCreate has run. Subclasses must call
        // super.onCreate before they read it.
        context = this;
    }

    public Context getContext() {
        return context;
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 hides the keyboard with no extra conditions. The view supplies the window token,
        // so it must be attached to a window.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void showProcessingDialog() {
        showProcessingDialog(R.string.dialog_processing);
    }

    public void showProcessingDialog(int message) {
        showProcessingDialog(getString(message));
    }

    public void showProcessingDialog(String message) {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(message);
        // Back cannot close it, so the caller has to call dismissProcessingDialog or show another
        // dialog.
        dialog.setCancelable(false);
        showAsProcessing(dialog);
    }

    /**
     * An icon and a message that close themselves after the given seconds.
     */
    public void showProcessingDialog(String message, int drawable, int seconds) {
        Dialog dialog = new AlertDialog.Builder(this).setIcon(drawable).setTitle(message).create();
        showAsProcessing(dialog);
        // The delay is computed as a long, so 3 seconds gives 3000 ms. When it fires, the dialog
        // is left alone if it is already closed or the activity is destroyed.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (dialog.isShowing() && !isDestroyed())
                dialog.dismiss();
            // Clears the field only while it still points at this dialog, so a newer processing
            // dialog shown meanwhile stays tracked.
            if (processingDialog == dialog)
                processingDialog = null;
        }, seconds * 1000L);
    }

    public void changeProcessingDialog(int drawable, String message, int seconds) {
        showProcessingDialog(message, drawable, seconds);
    }

    public void dismissProcessingDialog() {
        if (processingDialog != null)
            processingDialog.dismiss();
        // Cleared even when nothing was open, so calling this twice does no harm.
        processingDialog = null;
    }

    /**
     * A progress bar; updatePieDialog moves it (progress from 0 to 1).
     */
    public void showPieDialog(String message) {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // A maximum of 100 lets updatePieDialog turn a 0..1 fraction into a percent.
        dialog.setMax(100);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        showAsProcessing(dialog);
    }

    public void updatePieDialog(String message, float progress) {
        // Any tracked ProgressDialog qualifies, including the spinner from
        // showProcessingDialog(String), whose message is then replaced. The timed icon dialog is
        // ignored.
        if (processingDialog instanceof ProgressDialog) {
            ProgressDialog dialog = (ProgressDialog) processingDialog;
            dialog.setMessage(message);
            // Example: progress 0.456 gives Math.round(45.6) = 46.
            dialog.setProgress(Math.round(progress * 100));
        }
    }

    private void showAsProcessing(Dialog dialog) {
        // Closes the previous dialog before its only reference is overwritten and lost.
        dismissProcessingDialog();
        processingDialog = dialog;
        dialog.show();
    }

    public void showOKDialog(int title, int message, int button, Runnable onOk) {
        showOKDialog(getString(title), getString(message), getString(button), onOk);
    }

    public void showOKDialog(String title, String message, String button, Runnable onOk) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(button, (d, which) -> run(onOk))
                .show();
    }

    public void showYesNoDialog(int title, int message, int yes, int no, Runnable onYes, Runnable onNo) {
        showYesNoDialog(getString(title), getString(message), getString(yes), getString(no), onYes, onNo);
    }

    public void showYesNoDialog(String title, String message, String yes, String no, Runnable onYes, Runnable onNo) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(yes, (d, which) -> run(onYes))
                .setNegativeButton(no, (d, which) -> run(onNo))
                .show();
    }

    /**
     * Replaces the processing dialog, if one is open, with the error message. A cancelable one
     * also closes with Back or a touch outside; otherwise only its OK button closes it.
     */
    public void showErrorDialog(String message, boolean cancelable) {
        // Closes the processing dialog first, so the error is not left behind a spinner that
        // nobody will dismiss.
        dismissProcessingDialog();
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.text_button_ok, null)
                .show();
    }

    /**
     * Lets callers pass null for a button whose press needs no action.
     */
    private static void run(Runnable runnable) {
        if (runnable != null)
            runnable.run();
    }
}
