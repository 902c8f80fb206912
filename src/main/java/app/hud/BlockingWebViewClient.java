package app.hud;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the WebView from navigating to any URL.
 */
public class BlockingWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true for every URL means link clicks and redirects never change the loaded
        // page.
        return true;
    }
}
