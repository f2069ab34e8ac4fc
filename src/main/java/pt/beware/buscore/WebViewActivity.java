/*
 * A screen with a toolbar back button and a WebView that loads the address held in the
 * operator_web_url string resource.
 */
package pt.beware.buscore;

import android.os.Bundle;
import android.widget.TextView;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the operator's web page, whose address is the operator_web_url setting.
 */
public class WebViewActivity extends BasicActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        findViewById(R.id.toolbar_back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.web_page);

        WebView webView = (WebView) findViewById(R.id.web_view);
        // Links open inside this screen rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        // Loaded in onCreate, so a recreated activity loads the page again from the start.
        webView.loadUrl(getString(R.string.operator_web_url));
    }
}
