/*
 * Shows one stored HTML record from MiscellanyStore, chosen by an int id extra, in a WebView. The
 * record is wrapped with a head from HtmlUtils.loadTemplate, the title comes from an optional
 * extra, and the layout comes from an optional layout id extra, otherwise a bare WebView fills the
 * screen. A null record ends the screen with RESULT_CANCELED before any view is set.
 */
package org.caldeto.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import org.caldeto.R;
import org.caldeto.dao.MiscellanyStore;
import org.caldeto.util.Analytics;
import org.caldeto.util.FootnoteWebViewClient;
import org.caldeto.util.HtmlUtils;

public class ViewStaticPageActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        final int miscRecordId = intent.getIntExtra("org.caldeto.MISCELLANY_ID", -1);
        
        // When the caller asks, this undoes the Up arrow that BaseActivity.onCreate turned on.
        if (intent.getBooleanExtra("org.caldeto.HIDE_UP_BUTTON", false)) {
			android.support.v7.app.ActionBar supportActionBar = getSupportActionBar();
			if (supportActionBar != null) {
				supportActionBar.setDisplayHomeAsUpEnabled(false);
	            supportActionBar.setHomeButtonEnabled(false);
			}
        }

        MiscellanyStore store = MiscellanyStore.getInstance(getApplicationContext());
        String content = store.getValue(miscRecordId);
        // A null value from the store ends the screen, whatever id was asked for, including the
        // default -1.
        if (content == null) {
        	setResult(RESULT_CANCELED);
			finish();
        } else {
            String title = intent.getStringExtra("org.caldeto.HTML_TITLE");
            if (title != null) {
                setTitle(title);
            }
            
            // Record 1 holds the style sheet
            String htmlHead = HtmlUtils.loadTemplate(getApplicationContext());
            content = HtmlUtils.wrapHtml(htmlHead, content);

    		int viewId = intent.getIntExtra("org.caldeto.HTML_VIEW_ID", -1);
    		
    		WebView webView;
    		// A positive layout id must hold a view with id webview; otherwise a WebView is
    		// created in code and used as the whole content.
    		if(viewId > 0) {
    			setContentView(viewId);
    			webView = (WebView)findViewById(R.id.webview);
    		} else {
    			webView = new WebView(this);
    			setContentView(webView);
    		}
    		webView.setWebViewClient(new FootnoteWebViewClient(this));
    		    		
        	// The HTML is handed to the WebView as Base64-encoded data
    		String encoded = Base64.encodeToString(content.getBytes(), Base64.DEFAULT);
        	webView.loadData(encoded, "text/html; charset=utf-8", "base64");
        }

	}

	/**
	 * Public view click handler; only buttonWelcomeOk acts, closing the screen, and other ids are
	 * ignored.
	 */
	public void onHtmlButtonClick(View view) {
		switch (view.getId()) {
		case R.id.buttonWelcomeOk:
			finish();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Logged under the current title, which is the HTML_TITLE extra when one was given.
		Analytics.trackScreen(this, getTitle().toString());
	}
}
