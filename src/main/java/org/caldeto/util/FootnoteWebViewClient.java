package org.caldeto.util;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Runs a script, such as the one that sets up the footnotes, on each page once it has loaded.
 */
public class FootnoteWebViewClient extends WebViewClient {

    private final String script;

    public FootnoteWebViewClient(Activity activity) {
        this(activity, null);
    }

    public FootnoteWebViewClient(Activity activity, String script) {
        this.script = script;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (script != null) {
            view.loadUrl(script);
        }
    }
}
