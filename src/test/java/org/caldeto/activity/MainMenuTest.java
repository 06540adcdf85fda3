/*
 * Robolectric tests of MainActivity's toolbar menu. pick triggers an item through the toolbar's
 * menu and returns the intent it recorded; where a screen follows, open builds that activity from
 * the intent. The tests cover the stored About and Recent Updates pages, the static page screen's
 * extras, the acronym and abbreviation lists and their search, the analytics switch, and the rate,
 * feedback and suggest items. Tests that need feed data go through startUpdated; the others make
 * the feed unreachable.
 */
package org.caldeto.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.sun.net.httpserver.HttpServer;

import java.util.List;

import org.caldeto.R;
import org.caldeto.dao.MiscellanyStore;
import org.caldeto.testing.FeedStandIn;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /**
     * Left null by tests that don't call startUpdated, so stopFeed skips it.
     */
    private HttpServer server;

    @After
    public void stopFeed() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Starts the feed server, launches MainActivity and waits up to 60000 ms for "Update
     * complete", so the tables hold the sample feed before a menu screen reads them.
     */
    private MainActivity startUpdated() throws Exception {
        server = FeedStandIn.start();
        final List<String> progress = FeedStandIn.recordProgress();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FeedStandIn.runUntil(() -> progress.contains("Update complete"), 60000);
        return main;
    }

    /**
     * Robolectric records activities rather than starting them, so the item's result is read back
     * as the next started intent, or null when nothing started.
     */
    private static Intent pick(MainActivity main, int itemId) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
        return shadowOf(main).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Intent intent) throws Exception {
        // The target class comes from the intent's component, so one helper serves every screen;
        // the unchecked cast relies on the caller's variable type matching that class.
        T activity = (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()),
                intent).setup().get();
        // Runs what the new activity queued on the main looper, so its content is in place before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String pageOf(Activity activity) {
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        // When a screen has no view with the webview id, its WebView is taken to be the first
        // child of the content view.
        if (webView == null) {
            webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        }
        return new String(Base64.decode(shadowOf(webView).getLastLoadData().data, Base64.DEFAULT));
    }

    /**
     * Builds the row afresh and joins its two text lines with " | ", the form the assertions
     * compare.
     */
    private static String row(ListView list, int position) {
        ViewGroup row = (ViewGroup) list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(android.R.id.text1)).getText() + " | "
                + ((TextView) row.findViewById(android.R.id.text2)).getText();
    }

    @Test
    public void aboutAndRecentUpdatesShowTheStoredPagesStyled() throws Exception {
        MainActivity main = startUpdated();

        ViewStaticPageActivity about = open(pick(main, R.id.menu_about));
        assertEquals("About", about.getTitle().toString());
        String page = pageOf(about);
        // The page is wrapHtml's frame with loadTemplate's style element in the head, so it begins
        // with the meta tag and then the stored sheet.
        assertTrue(page.startsWith("<html><head><meta charset=\"utf-8\"><style type=\"text/css\">body {"));
        assertTrue(page.contains("</style></head><body><h2><span id=\"About_Caldeto\">"));

        ViewStaticPageActivity recent = open(pick(main, R.id.menu_recent_updates));
        assertEquals("Recent Updates", recent.getTitle().toString());
        page = pageOf(recent);
        // Recent Updates is styled the same way and keeps the feed's own links in its body.
        assertTrue(page.contains("#buttons span") && page.contains("Added <a href=\"https://www.trialfeed.example/wiki/GLOWTIDE\">"));
    }

    @Test
    public void staticPageExtras() throws Exception {
        // Miscellany id 30 has nothing stored yet, so the first open must finish with
        // RESULT_CANCELED.
        FeedStandIn.unreachable();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewStaticPageActivity.class)
                .putExtra("org.caldeto.MISCELLANY_ID", 30);
        ViewStaticPageActivity missing = open(intent);
        assertTrue(missing.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(missing).getResultCode());

        // Once a value is stored the same intent shows it; HIDE_UP_BUTTON and HTML_VIEW_ID are
        // added to check those extras.
        MiscellanyStore.getInstance(RuntimeEnvironment.getApplication()).putValue(30, "<p>About</p>");
        ViewStaticPageActivity page = open(intent.putExtra("org.caldeto.HIDE_UP_BUTTON", true)
                .putExtra("org.caldeto.HTML_VIEW_ID", R.layout.activity_html_view));
        // Masking with DISPLAY_HOME_AS_UP gives 0 only when the up option is off.
        assertEquals(0, page.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // The body holds only the stored value.
        assertTrue(pageOf(page).contains("<body><p>About</p></body>"));
    }

    @Test
    public void acronymAndAbbreviationListsShowBothLinesAndFilterAsOneTypes() throws Exception {
        MainActivity main = startUpdated();

        AcronymListActivity acronyms = open(pick(main, R.id.menu_acronyms));
        final ListView list = (ListView) acronyms.findViewById(android.R.id.list);
        // The sample feed gives 5 acronyms, and row 0 is the first in the list's order.
        assertEquals(5, list.getCount());
        assertEquals("GLOWTIDE | Glucose Lowering With Tide-like Dosing", row(list, 0));
        ((SearchView) acronyms.findViewById(R.id.menu_search)).setQuery("shield", false);
        FeedStandIn.runUntil(() -> list.getCount() == 1, 5000);
        // "shield" matches the description, not the acronym, so the filter searches both lines and
        // ignores case.
        assertEquals("KSHLD | Kidney Shield Trial", row(list, 0));

        AbbreviationListActivity abbreviations = open(pick(main, R.id.menu_abbreviations));
        final ListView list2 = (ListView) abbreviations.findViewById(android.R.id.list);
        assertEquals(4, list2.getCount());
        assertEquals("HbA1c | Glycated haemoglobin, a marker of average blood glucose", row(list2, 2));
        ((SearchView) abbreviations.findViewById(R.id.menu_search)).setQuery("Kidney", false);
        FeedStandIn.runUntil(() -> list2.getCount() == 1, 5000);
        assertEquals("CKD | Chronic kidney disease", row(list2, 0));
    }

    @Test
    public void theAnalyticsSwitchIsStoredAndTheNextStartOptsOut() throws Exception {
        // No server: only the first screen and the preferences are needed.
        FeedStandIn.unreachable();
        final List<String> progress = FeedStandIn.recordProgress();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On a first start analytics is not opted out.
        assertFalse(GoogleAnalytics.getInstance(main).getAppOptOut());

        EditPreferencesActivity preferences = open(pick(main, R.id.menu_preferences));
        ListView list = preferences.getListView();
        // Clicks the first preference, the analytics switch, turning prefs_analytics from its
        // default of true to false.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("prefs_analytics", true));

        // A second start reads the stored switch and opts out of analytics.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(GoogleAnalytics.getInstance(main).getAppOptOut());
        // With two starts, the test waits for at least two progress messages before it ends.
        FeedStandIn.runUntil(() -> progress.size() >= 2, 10000);
    }

    @Test
    public void rateStartsTheMarketLinkOrToastsAndTheMailsStart() throws Exception {
        FeedStandIn.unreachable();
        final List<String> progress = FeedStandIn.recordProgress();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Without activity checking, the rate item's market intent is recorded as started.
        assertEquals("market://details?id=org.caldeto", pick(main, R.id.menu_rate).getDataString());
        // With activity checking on, nothing resolves the market link, so nothing starts and the
        // app shows its toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertNull(pick(main, R.id.menu_rate));
        assertEquals("Couldn't launch the Android market", ShadowToast.getTextOfLatestToast());
        // Turned off again so the mail choosers below are recorded.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        // Each mail comes wrapped in a chooser, so its fields are read from the inner
        // EXTRA_INTENT.
        Intent feedback = pick(main, R.id.menu_feedback).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("General feedback on Caldeto 1.0", feedback.getStringExtra(Intent.EXTRA_SUBJECT));
        assertArrayEquals(new String[] {"feedback@trialfeed.example"}, feedback.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Intent suggest = pick(main, R.id.menu_suggest).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Suggest a Trial", suggest.getStringExtra(Intent.EXTRA_SUBJECT));
        assertArrayEquals(new String[] {"contact@trialfeed.example"}, suggest.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Trial name:\nCitation or link:\nWhy it should be summarized:",
                suggest.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        // Waits for the launch's first progress message so its update ends within this test.
        FeedStandIn.runUntil(() -> progress.size() >= 1, 10000);
    }
}
