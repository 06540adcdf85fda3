/*
 * Shows one article's summary in a WebView and offers favorite and share actions for it. onCreate
 * reads the article id and starts an ArticleSummaryTask with this activity as its callback; the
 * task reports the record through onArticleLoaded and the HTML through onSummaryReady. The options
 * menu stays empty until the record arrives, then is rebuilt so the favorite star and share items
 * appear. Favorite toggles persist through FavoriteTask, and sharing composes email from the
 * record's fields.
 */
package org.caldeto.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.Locale;

import org.caldeto.R;
import org.caldeto.model.ArticleListItem;
import org.caldeto.model.ArticleRecord;
import org.caldeto.sync.ArticleSummaryTask;
import org.caldeto.sync.FavoriteTask;
import org.caldeto.util.Analytics;
import org.caldeto.util.EmailComposer;
import org.caldeto.util.FootnoteWebViewClient;
import org.caldeto.util.HtmlUtils;
import org.caldeto.util.PopupMenus;

public class ViewArticleActivity extends BaseActivity implements ArticleSummaryTask.Callback {

	/**
	 * Null until onArticleLoaded delivers a record; the menu, sharing and favorite actions all
	 * read it.
	 */
	private ArticleRecord article;
	private View loadingPanel;
	private WebView webView;
	/**
	 * Set in onCreateOptionsMenu once the article is known; toggleFavorite updates its icon, so it
	 * needs the menu to have been built.
	 */
	private MenuItem favoriteItem;
	
	/**
	 * Flips the flag on the record, persists it through FavoriteTask using a list item built from
	 * the record, then shows a filled star for a favorite and an outlined one otherwise. The undo
	 * action calls this same method, so a second call restores the earlier state.
	 */
	private void toggleFavorite() {
		article.setFavorite(!article.isFavorite());
		new FavoriteTask(null, this).execute(new ArticleListItem(article));
		favoriteItem.setIcon(article.isFavorite() ? R.drawable.ic_star_white_24dp : R.drawable.ic_star_border_white_24dp);
	}
	
	/**
	 * Builds the HTML body of the share email: a heading with the page name and the citation, the
	 * article page link, a list of additional links, and a closing paragraph with the app name and
	 * its link, wrapped by HtmlUtils.wrapHtml with a null head.
	 */
	private String buildShareBody() {
		StringBuilder buf = new StringBuilder();
		buf.append(String.format(Locale.US, "<h2>%s</h2>\n<p>%s</p>\n", article.getPageName(), article
				.getCitation()));
		String url = getString(R.string.url_journalclub_article, article
				.getPageName());
		buf.append(String.format(
				Locale.US,
				"<p>View on Wiki Journal Club: <a href='%s'>%s</a></p>\n",
				url, url));
		buf.append("<h2>Additional Links</h2>\n").append("<ul>\n");
		// A pmid of 0 means no PubMed link is added.
		if (article.getPmid() != 0) {
			url = getString(R.string.url_pubmed,
					article.getPmid());
			buf.append(String.format(Locale.US,
					"<li>PubMed: <a href='%s'>%s</a></li><br/>\n", url, url));
		}
		// Full text and PDF entries are added only when their URLs are not blank, so the list may
		// hold only the PubMed entry or nothing.
		if (!HtmlUtils.isBlank(article.getFullTextUrl())) {
			buf.append(String.format(Locale.US,
					"<li>Article full text: <a href='%s'>%s</a></li><br/>\n", article
							.getFullTextUrl(), article.getFullTextUrl()));
		}
		if (!HtmlUtils.isBlank(article.getPdfUrl())) {
			buf.append(String.format(Locale.US,
					"<li>Article PDF: <a href='%s'>%s</a></li><br/>\n", article
							.getPdfUrl(), article.getPdfUrl()));
		}
		buf.append("</ul>\n").append("<h2>Join the Club</h2>\n")
				.append("<p>Want landmark trials at your fingertips?<br/>\n")
				.append(String.format(
						"<strong>Download %s at <a href=\"%s\">%s</a></strong></p>",
						getString(R.string.app_name_full),
						getString(R.string.url_journalclubapp),
						getString(R.string.url_journalclubapp)));

		return HtmlUtils.wrapHtml(null, buf.toString());
	}


	@Override
	public void onSummaryReady(String summary) {
		// The HTML is handed to the WebView as Base64-encoded data
		String encoded = Base64.encodeToString(summary.getBytes(), Base64.DEFAULT);
		webView.loadData(encoded, "text/html; charset=utf-8", "base64");
		// The WebView is shown and the loading panel hidden only once the summary is in place.
		webView.setVisibility(View.VISIBLE);
		loadingPanel.setVisibility(View.GONE);
	}

	@Override
	public void onArticleLoaded(ArticleRecord article) {
		// Stored before the menu is invalidated, so the rebuilt onCreateOptionsMenu sees the
		// record.
		this.article = article;
		// A null article shows a toast and closes the screen, on the UI thread.
		if (this.article == null) {
			// UI work is posted with runOnUiThread so this callback works whichever thread the
			// task calls it from.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(ViewArticleActivity.this, R.string.toast_article_not_found,
					        Toast.LENGTH_LONG).show();
					finish();
				}
			});
		} else {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					setTitle(ViewArticleActivity.this.article.getPageName());
					// Rebuild the options menu now that the article is known
					supportInvalidateOptionsMenu();
				}
			});
			// Logged as the fixed prefix plus the page name; a page named X appears as View
			// Article: X.
			Analytics.trackScreen(this, "View Article: " + article.getPageName());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// -1 is the default when the extra is absent, so any negative id, given or missing, ends
		// the screen before a layout is set.
		long articleId = intent.getLongExtra("org.caldeto.ARTICLE_ID", -1);
		if (articleId < 0) {
			Toast.makeText(this, R.string.toast_article_not_found,
			        Toast.LENGTH_LONG).show();
			setResult(Activity.RESULT_CANCELED);
			finish();
		} else {
			setContentView(R.layout.activity_html_view);

			webView = (WebView) findViewById(R.id.webview);
			// The JavaScript string is handed to FootnoteWebViewClient, and JavaScript is enabled
			// next so page scripts can run.
			webView.setWebViewClient(new FootnoteWebViewClient(this,
			        "javascript: $.bigfoot({actionOriginalFN: 'ignore', useFootnoteOnlyOnce: false, useExistingFootnoteNumber: true});"));
			webView.getSettings().setJavaScriptEnabled(true);
							
			loadingPanel = findViewById(R.id.loadingPanel);
			
			// This activity is passed both as the context and as the callback that receives the
			// record and the summary.
			ArticleSummaryTask task = new ArticleSummaryTask(this, this);
			task.execute(articleId);
		}
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Before the record arrives no items are added, yet true is returned;
		// supportInvalidateOptionsMenu in onArticleLoaded rebuilds the menu later.
		if (article != null) {
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.menu_view_article, menu);
			favoriteItem = menu.findItem(R.id.menu_favorite);
			favoriteItem.setIcon(article.isFavorite() ? R.drawable.ic_star_white_24dp : R.drawable.ic_star_border_white_24dp);
		}
		return true;
	}
	
	/**
	 * Forwards the chosen share popup item by its id.
	 */
	public void onShareClick(MenuItem item) {
		handleShareAction(item.getItemId());
	}
	
	/**
	 * Email share sends the HTML from buildShareBody with a subject naming the article; feedback
	 * passes the email_feedback string and no body. Any other id does nothing.
	 */
	public void handleShareAction(int id) {
		switch(id) {
		case R.id.menu_share_email:
			Analytics.trackEvent(this, "share_article_via_email", article.getPageName());
			
			EmailComposer.compose(this, article.getPageName()
					+ ", a summary from Journal Club for Android", null,
					buildShareBody());
			break;
		case R.id.menu_share_feedback:
			Analytics.trackEvent(this, "send_article_feedback", article.getPageName());
			
			String feedbackTitleFormat = "Feedback on \"%s\" article; %s";
			String appFullName = getString(R.string.app_name_full);
			// If the package lookup fails, the subject keeps the bare app name with no version
			// appended.
			try {
				PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(),
						0);
				appFullName = String.format("%s %s", appFullName, pi.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				// do nothing
			}
			EmailComposer.compose(this, String.format(feedbackTitleFormat,
					article.getPageName(), appFullName),
					getString(R.string.email_feedback), null);
			break;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.menu_share:
			// The share popup is anchored to the toolbar's share item view.
			PopupMenus.show(this, findViewById(R.id.menu_share), R.menu.menu_share_article);
			break;
		case R.id.menu_favorite:
			toggleFavorite();
			// The message reflects the state after the toggle, and Undo calls toggleFavorite again
			// to flip it back.
			Snackbar.make(webView, article.isFavorite() ? R.string.toast_favorite_added : R.string.toast_favorite_removed, Snackbar.LENGTH_SHORT).setAction(R.string.undo,new View.OnClickListener() {
            	@Override
                public void onClick(View v) {
            		toggleFavorite();
                }
            }).show();
			// Tracked after toggling, so the event name matches the new state; an undo is not
			// tracked.
			Analytics.trackEvent(this, article.isFavorite() ? "add_favorite" : "remove_favorite", article.getPageName());
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
}
