/*
 * Pages through the tutorial_titles and tutorial_texts arrays, with page holding the current
 * index. next moves forward until the last page and then, like skip, calls done. done records
 * completion in preferences. Only when the tutorial had not been completed before does it start
 * the login, welcome or home screen, and it always finishes. alreadyDone is read once in onCreate,
 * before done can change the stored flag.
 */
package pt.beware.buscore;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import pt.beware.buscore.data.SPManger;
import pt.beware.buscore.misc.Config;
import pt.beware.buscore.usersession.ui.AuthenticationActivity;

/**
 * A few pages on how to use the app, walked through with next / skip. At the end it stores
 * DoneTutorial in TutorialPref (read by SplashScreen). On the first run it then goes on as
 * SplashScreen would after it; opened again from the Info tab it just closes.
 */
public class TutorialActivity extends BasicActivity {

    private String[] titles;
    private String[] texts;
    private int page;
    private boolean alreadyDone;

    private TextView titleText;
    private TextView bodyText;
    private TextView pageText;
    private Button nextButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        // Read before anything writes it, so done can tell the first completion from a later
        // visit.
        alreadyDone = getSharedPreferences("TutorialPref", Context.MODE_PRIVATE).getBoolean("DoneTutorial", false);
        titles = getResources().getStringArray(R.array.tutorial_titles);
        // texts is indexed with the same page number as titles, so it needs at least as many
        // entries as titles.
        texts = getResources().getStringArray(R.array.tutorial_texts);

        titleText = (TextView) findViewById(R.id.tutorial_title);
        bodyText = (TextView) findViewById(R.id.tutorial_text);
        pageText = (TextView) findViewById(R.id.tutorial_page);
        nextButton = (Button) findViewById(R.id.tutorial_next);

        findViewById(R.id.tutorial_skip).setOnClickListener(v -> done());
        nextButton.setOnClickListener(v -> {
            // With 3 titles the pages are 0, 1 and 2; on page 2 the button calls done instead.
            if (page < titles.length - 1)
                showPage(page + 1);
            else
                done();
        });
        showPage(0);
    }

    private void showPage(int p) {
        page = p;
        titleText.setText(titles[p]);
        bodyText.setText(texts[p]);
        // Example: index 1 of 4 pages shows 2/4.
        pageText.setText((p + 1) + "/" + titles.length);
        // Only the last page shows the finish label.
        nextButton.setText(p == titles.length - 1 ? R.string.tutorial_finish : R.string.tutorial_next);
    }

    private void done() {
        SharedPreferences preferences = getSharedPreferences("TutorialPref", Context.MODE_PRIVATE);
        // apply writes to disk in the background, but the in-memory value is true at once for the
        // next read.
        preferences.edit().putBoolean("DoneTutorial", true).apply();
        if (!alreadyDone) {
            // Same order as SplashScreen.goToNextActivity after the tutorial: login, welcome, home.
            Class<?> next;
            // Login comes first only when the profile asks for one and no user data is stored.
            if (Config.getProfile().hasUserLogin() && SPManger.getUserData() == null)
                next = AuthenticationActivity.class;
            else if (Config.getProfile().hasWelcomeActivity())
                next = WelcomeActivity.class;
            else
                next = HomeTabsActivity.class;
            startActivity(new Intent(this, next));
        }
        // Finishing in both cases takes the tutorial off the back stack.
        finish();
    }
}
