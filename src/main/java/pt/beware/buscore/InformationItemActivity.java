/*
 * Shows one information page whose title and HTML content come from the info object in
 * SharedObjects, which must be set before launch. The title goes in the toolbar, and the content
 * goes into a WebView created here and added to the layout; closing the screen clears the shared
 * info.
 */
package pt.beware.buscore;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.utils.Utils;

public class InformationItemActivity extends BasicActivity {

    String content = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information_item);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The built-in title is cleared so that only the custom toolbar_title view shows the page
        // title.
        getSupportActionBar().setTitle(null);
        findViewById(R.id.toolbar_back).setOnClickListener(v -> finish());

        ((TextView) findViewById(R.id.toolbar_title)).setText(SharedObjects.getInstance().getInfoHTML().getTitle());

        content = SharedObjects.getInstance().getInfoHTML().getContent();

        LinearLayout layout = (LinearLayout) findViewById(R.id.layout);

        // Created in code with a transparent background, so the layout's background shows behind
        // the page.
        WebView webView = new WebView(this);
        webView.setLayoutParams(new LinearLayout.LayoutParams(WebView.LayoutParams.MATCH_PARENT, WebView.LayoutParams.MATCH_PARENT));
        layout.addView(webView);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // The content string is loaded as HTML, decoded as UTF-8 (as it is, with no URL encoding).
        webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        Utils.print("Destroying!");

        // Clears the shared info when the screen is closed, so it has to be set again before each
        // launch. A screen recreated (turned) keeps it.
        if (isFinishing())
            SharedObjects.getInstance().setInfoHTML(null);
    }

    /**
     * The lifecycle callbacks below only log.
     */
    @Override
    public void onStart() {

        super.onStart();
        Utils.print("Starting!");
    }

    @Override
    public void onStop() {

        super.onStop();
        Utils.print("Stopping!");
    }

    @Override
    public void onResume() {

        super.onResume();
        Utils.print("Resuming!");
    }

    @Override
    public void onPause() {

        super.onPause();
        Utils.print("Pausing!");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The home (up) item closes the screen, like the toolbar_back view.
            case android.R.id.home:

                finish();
                return true;

            default:

                return super.onOptionsItemSelected(item);
        }
    }
}
