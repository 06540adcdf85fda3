/*
 * Robolectric tests of ViewArticleActivity, the article screen, reached either by tapping a Trials
 * row or by an intent that carries an article id. openFromTrialsList runs a full update against
 * the local feed and clicks the row with the given id. It then builds the activity from the intent
 * MainActivity recorded and waits for the WebView to show. shownHtml decodes what was last loaded
 * into that WebView. The tests cover the page's layout, an unknown id, an article whose summary
 * can't be fetched, and the favourite and share menus.
 */
package org.caldeto.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.List;

import org.caldeto.R;
import org.caldeto.dao.ArticleDao;
import org.caldeto.model.ArticleListItem;
import org.caldeto.model.ArticleRecord;
import org.caldeto.testing.FeedStandIn;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ArticleViewTest {

    /**
     * Set only by openFromTrialsList; tests that call FeedStandIn.unreachable leave it null, and
     * stopFeed then skips it.
     */
    private HttpServer server;

    @After
    public void stopFeed() {
        if (server != null) {
            server.stop(0);
        }
    }

    private ViewArticleActivity openFromTrialsList(long articleId) throws Exception {
        server = FeedStandIn.start();
        final List<String> progress = FeedStandIn.recordProgress();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits up to 60000 ms for "Update complete", so the Trials list holds the feed's articles
        // before it is searched.
        FeedStandIn.runUntil(() -> progress.contains("Update complete"), 60000);
        ListView list = (ListView) main.getSupportFragmentManager()
                .findFragmentByTag("sliding_tabs_fragment").getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":1").getChildFragmentManager()
                .findFragmentByTag("org.caldeto.fragment.list").getView().findViewById(android.R.id.list);
        // Rows are matched by article id, not by a fixed position; every matching row is clicked.
        for (int i = 0; i < list.getCount(); i++) {
            if (((ArticleListItem) list.getItemAtPosition(i)).getArticleId() == articleId) {
                list.performItemClick(null, i, i);
            }
        }
        // Under Robolectric the click only records the intent, so the activity is built from it by
        // hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        ViewArticleActivity activity = Robolectric.buildActivity(ViewArticleActivity.class, intent).setup().get();
        final WebView webView = (WebView) activity.findViewById(R.id.webview);
        // The test treats a visible WebView as the page being ready, polling for up to 10000 ms.
        FeedStandIn.runUntil(() -> webView.getVisibility() == View.VISIBLE, 10000);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String shownHtml(ViewArticleActivity activity) {
        // getLastLoadData holds the data string passed to loadData; it is Base64-decoded here, so
        // the page must have been loaded in that encoding.
        return new String(Base64.decode(shadowOf((WebView) activity.findViewById(R.id.webview))
                .getLastLoadData().data, Base64.DEFAULT));
    }

    @Test
    public void aTappedRowShowsTitleSummaryAndReferenceBeforeAdditionalLinks() throws Exception {
        // Article 102 is the sample feed's KIDNEY SHIELD entry.
        ViewArticleActivity activity = openFromTrialsList(102);

        assertEquals("KIDNEY SHIELD", activity.getTitle().toString());
        String html = shownHtml(activity);
        // The stored style sheet, with its rule for the reference paragraph, must be part of the
        // page.
        assertTrue(html.contains("#reference { font-size: 0.9em"));
        int results = html.indexOf("Sustained fall in eGFR");
        int reference = html.indexOf("<h2>Reference</h2><p id='reference'>Roe A, et al. &quot;Drug B");
        int links = html.indexOf("<h2><span id=\"Additional_links\">");
        // Checks order as well as presence: results text, then the Reference heading, then
        // Additional links. A missing part gives -1, which fails results > 0 or one of the
        // comparisons.
        assertTrue(results > 0 && results < reference && reference < links);
        assertTrue(html.contains("<a href='https://pubmed.ncbi.nlm.nih.gov/99000102/'>PubMed</a>"));
    }

    @Test
    public void anUnknownIdShowsTheToastAndCloses() throws Exception {
        // No server is started, and the feed is made unreachable, so nothing can supply article
        // 555.
        FeedStandIn.unreachable();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewArticleActivity.class)
                .putExtra("org.caldeto.ARTICLE_ID", 555L);
        final ViewArticleActivity activity = Robolectric.buildActivity(ViewArticleActivity.class, intent).setup().get();
        // Polls up to 10000 ms for the activity to finish, then reads the toast it left.
        FeedStandIn.runUntil(activity::isFinishing, 10000);
        assertEquals("The article could not be found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withNoSummaryToBeHadTheErrorTextShows() throws Exception {
        FeedStandIn.unreachable();
        // A record with only its id, page name and dates. With no stored summary and an
        // unreachable feed, the screen has only its error text to show.
        ArticleRecord record = new ArticleRecord();
        record.setArticleId(301);
        record.setPageName("OFFLINE");
        record.setPublishedDate(new java.util.Date());
        record.setUpdatedDate(new java.util.Date());
        ArticleDao.getInstance(RuntimeEnvironment.getApplication()).insert(record);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewArticleActivity.class)
                .putExtra("org.caldeto.ARTICLE_ID", 301L);
        ViewArticleActivity activity = Robolectric.buildActivity(ViewArticleActivity.class, intent).setup().get();
        final WebView webView = (WebView) activity.findViewById(R.id.webview);
        FeedStandIn.runUntil(() -> webView.getVisibility() == View.VISIBLE, 10000);
        // assertEquals shows the error text is loaded alone, with no HTML frame or style sheet
        // around it.
        assertEquals("There was an error fetching the article summary", shownHtml(activity));
    }

    @Test
    public void theStarTogglesTheFavouriteWithUndoAndShareStartsTheMails() throws Exception {
        final ViewArticleActivity activity = openFromTrialsList(102);
        final ArticleDao dao = ArticleDao.getInstance(activity);

        // The star sets the favourite; the wait below needs both the stored flag and the snackbar.
        activity.findViewById(R.id.menu_favorite).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The snackbar waits for the main screen's own to time out first.
        FeedStandIn.runUntil(() -> dao.getArticle(102).isFavorite()
                && activity.findViewById(android.support.design.R.id.snackbar_text) != null, 30000);
        TextView message = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Added to favorites", message.getText().toString());
        // The snackbar's action undoes the change, so the flag must clear again within 10000 ms.
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        FeedStandIn.runUntil(() -> !dao.getArticle(102).isFavorite(), 10000);

        activity.findViewById(R.id.menu_share).performClick();
        // The share button opens a popup, whose items are then triggered straight through its
        // menu.
        Menu popup = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        popup.performIdentifierAction(R.id.menu_share_email, 0);
        // EmailComposer wraps the mail in a chooser, so the mail itself is the chooser's
        // EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("KIDNEY SHIELD, a summary from "));
        // The body is the Spanned result of Html.fromHtml, so it is read as a CharSequence and
        // compared as plain text with its line breaks.
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(body.startsWith("KIDNEY SHIELD\n\nRoe A, et al."));
        assertTrue(body.contains("Article PDF: https://www.trialfeed.example/pdf/KIDNEY_SHIELD.pdf"));

        // The feedback item addresses a fixed recipient, checked through EXTRA_EMAIL.
        popup.performIdentifierAction(R.id.menu_share_feedback, 0);
        mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Feedback on \"KIDNEY SHIELD\" article; Caldeto 1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("feedback@trialfeed.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
