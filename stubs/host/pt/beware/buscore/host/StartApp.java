/*
 * The start command's launcher: the host's part, not the app's. Robolectric is the phone. It starts
 * the server stand-in, launches SplashScreen, follows each screen that the start-up opens (answering
 * the first-run download popup with OK) and writes a PNG of each screen it reaches, and of each popup,
 * with the texts it shows, under target/screens/. Run it with: mvn -q test -Dtest=StartApp
 */
package pt.beware.buscore.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import pt.beware.buscore.SplashScreen;
import server.Server;

/**
 * Runs under Robolectric's test runner with native graphics, so each view is really drawn into the
 * bitmaps that write saves.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private final File dir = new File("target/screens");
    /**
     * Counts every shot, screens and popups alike, so the file names sort in the order they were
     * taken.
     */
    private int shots;

    @Test
    public void start() throws Exception {
        dir.mkdirs();
        // Started before the first activity is built so anything the start-up asks for can be
        // answered; the finally stops it even when a screen fails.
        Server.start();
        try {
            Activity screen = Robolectric.buildActivity(SplashScreen.class).setup().get();
            AlertDialog answered = null;
            // At most 10 screens are followed; the loop ends sooner when a screen starts no other
            // within its wait.
            for (int screens = 0; screen != null && screens < 10; screens++) {
                Intent next = null;
                // Each screen gets 15 s of wall time; idling the main looper every 50 ms runs what
                // background work has posted there, so dialogs and started activities can appear.
                long end = System.currentTimeMillis() + 15000;
                while (next == null && System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idle();
                    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                    // answered keeps one popup from being written and clicked again on every later
                    // poll.
                    if (dialog != null && dialog.isShowing() && dialog != answered) {
                        write(dialog.getWindow().getDecorView(), "popup");
                        View ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        // A popup without a visible positive button is only written, and the wait
                        // goes on.
                        if (ok != null && ok.getVisibility() == View.VISIBLE)
                            ok.performClick();
                        answered = dialog;
                    }
                    // Robolectric hands back and removes the oldest intent this screen started, or
                    // null if there is none.
                    next = shadowOf(screen).getNextStartedActivity();
                    Thread.sleep(50);
                }
                // Written once its wait ends, whether or not it started another, so the last
                // screen reached is saved too.
                write(screen.getWindow().getDecorView(), screen.getClass().getSimpleName());
                // The next activity is built from the class named in the intent and given that
                // intent, so its extras reach it.
                screen = next == null ? null : (Activity) Robolectric
                        .buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().get();
            }
        } finally {
            Server.stop();
        }
    }

    private void write(View root, String name) throws Exception {
        // Idles first so work posted by the last click is done before drawing.
        shadowOf(Looper.getMainLooper()).idle();
        // The third shot of SplashScreen, for example, is named 03-SplashScreen.
        String base = String.format("%02d-%s", ++shots, name);
        // A view not yet laid out has a width or height of 0, which createBitmap rejects, so each
        // side is at least 1 px.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, base + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter texts = new PrintWriter(new File(dir, base + ".txt"), "UTF-8")) {
            texts(root, texts);
        }
        System.out.println("screen " + base);
    }

    /**
     * Depth first, one line per visible TextView with text, buttons included; a view that is not
     * visible hides its whole subtree.
     */
    private static void texts(View view, PrintWriter out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }
}
