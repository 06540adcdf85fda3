/*
 * Runs the whole feed update against the sample feed served locally and checks the articles, maps
 * and miscellany values it leaves. Value 4 of MiscellanyStore holds the time of the last complete
 * update. runUpdate skips its work while that time is recent, and leaves the value unset when a
 * step fails or the feed cannot be reached. Tests that change pages work on a copy of the sample
 * folder, so the shared pages stay as they are.
 */
package org.caldeto.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.caldeto.activity.MainActivity;
import org.caldeto.activity.ViewStaticPageActivity;
import org.caldeto.dao.AbbreviationDao;
import org.caldeto.dao.AcronymDao;
import org.caldeto.dao.ArticleDao;
import org.caldeto.dao.DiseaseDao;
import org.caldeto.dao.MiscellanyStore;
import org.caldeto.dao.SubspecialtyDao;
import org.caldeto.model.CountedName;
import org.caldeto.testing.FeedStandIn;
import org.caldeto.util.SortCriteria;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedUpdateTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;

    /**
     * The server is null in the unreachable-feed test, which starts none.
     */
    @After
    public void stopFeed() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void startUpdatesFromTheFeedAndOffersRecentUpdates() throws Exception {
        server = FeedStandIn.start();
        // The receiver is registered before the activity is built, so the first message, sent as
        // the update starts, is not missed. setup() then runs the lifecycle that starts the
        // update, and runUntil pumps the main looper until the last message arrives.
        final List<String> progress = FeedStandIn.recordProgress();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FeedStandIn.runUntil(() -> progress.contains("Update complete"), 60000);

        // Each of the four sample articles is announced before trials, acronyms and abbreviations
        // are reported, in that order.
        assertEquals(Arrays.asList("Checking the feed for updates…", "Added LUMOVA-HF", "Added KIDNEY SHIELD",
                "Added SALTWELL-2", "Added GLOWTIDE", "Trials updated", "Trial acronyms updated",
                "Abbreviations updated", "Update complete"), progress);
        for (long id : new long[] {101, 102, 103, 104}) {
            assertTrue(ArticleDao.getInstance(activity).getArticleHtml(id).contains("<h2>"));
        }
        // One full run fills ids 1 to 4. Id 2 is the list of recent updates: it names GLOWTIDE and
        // is the entry the snackbar action opens below.
        MiscellanyStore store = MiscellanyStore.getInstance(activity);
        assertTrue(store.getValue(1).contains("{"));
        assertTrue(store.getValue(2).contains("GLOWTIDE"));
        assertTrue(store.getValue(3).contains("Caldeto"));
        assertNotNull(store.getValue(4));
        assertEquals(5, AcronymDao.create(activity).getAll().size());
        assertEquals(4, AbbreviationDao.create(activity).getAll().size());

        // A snackbar left from an earlier screen may have to leave first.
        FeedStandIn.runUntil(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != null, 10000);
        TextView message = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Update complete", message.getText().toString());
        TextView action = (TextView) activity.findViewById(android.support.design.R.id.snackbar_action);
        assertEquals("Show recent updates", action.getText().toString());
        action.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewStaticPageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("org.caldeto.MISCELLANY_ID", -1));
    }

    @Test
    public void runsAtMostOncePerInterval() throws Exception {
        server = FeedStandIn.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        MiscellanyStore store = MiscellanyStore.getInstance(activity);

        // Seven hours ago is still inside the interval, so the run reports success but stores no
        // article. Nine hours ago is outside it, so the next run fetches article 101. The interval
        // therefore lies between the two.
        store.putValue(4, hoursAgo(7));
        assertTrue(new FeedUpdateTask().runUpdate(activity));
        assertNull(ArticleDao.getInstance(activity).getArticle(101));

        store.putValue(4, hoursAgo(9));
        assertTrue(new FeedUpdateTask().runUpdate(activity));
        assertNotNull(ArticleDao.getInstance(activity).getArticle(101));
    }

    @Test
    public void newerArticlesReplaceStoredOnesAndOrphansGo() throws Exception {
        // A first run stores the unedited feed and sets the update time, so the second run
        // compares the edited pages with stored rows.
        Path feed = copyFeed();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        assertTrue(new FeedUpdateTask().runUpdate(activity));

        // LUMOVA-HF comes with a later timestamp, KIDNEY SHIELD with an earlier one; GLOWTIDE
        // leaves Endocrinology and Type 2 diabetes, which no other article has.
        edit(feed.resolve("Feed:All_articles"),
                "\"Drug A vs. placebo in chronic heart failure\"", "\"Drug A, revised\"",
                "\"2023-06-02T14:20:00Z\"", "\"2024-04-01T00:00:00Z\"",
                "\"Drug B vs. usual care in kidney and heart disease\"", "\"Drug B, revised\"",
                "\"2024-03-01T12:00:00Z\",\n                \"title\": \"Drug B",
                "\"2023-01-01T00:00:00Z\",\n                \"title\": \"Drug B",
                "\"2024-02-20T16:05:00Z\"", "\"2024-04-01T00:00:00Z\"",
                "\"Endocrinology;Cardiology\"", "\"Cardiology\"",
                "\"Type 2 diabetes;Heart failure\"", "\"Heart failure\"");
        edit(feed.resolve("Feed:Miscellany"), "\"latestTimestamp\": \"2024-03-01T12:00:00Z\"",
                "\"latestTimestamp\": \"2024-04-01T00:00:00Z\"");
        // Backdates the update time past the interval; otherwise the second run would be skipped.
        MiscellanyStore.getInstance(activity).putValue(4, hoursAgo(9));
        assertTrue(new FeedUpdateTask().runUpdate(activity));

        ArticleDao dao = ArticleDao.getInstance(activity);
        // Article 101 took its new title because its timestamp rose, while 102 kept the stored
        // title because its timestamp fell.
        assertEquals("Drug A, revised", dao.getArticle(101).getBriefDesignDescription());
        assertEquals("Drug B vs. usual care in kidney and heart disease", dao.getArticle(102).getBriefDesignDescription());
        List<String> subspecialties = new ArrayList<>();
        for (CountedName subspecialty : SubspecialtyDao.getInstance(activity)
                .listWithCounts(SortCriteria.Order.Name)) {
            subspecialties.add(subspecialty.getName());
        }
        // Names come sorted by name. Subspecialties and diseases that no article refers to after
        // the update are deleted, so only these remain.
        assertEquals(Arrays.asList("Cardiology", "Nephrology"), subspecialties);
        List<String> diseases = new ArrayList<>();
        for (CountedName name : DiseaseDao.getInstance(activity).listWithCounts(SortCriteria.Order.Name)) {
            diseases.add(name.getName());
        }
        assertEquals(Arrays.asList("Chronic kidney disease", "Heart failure"), diseases);
    }

    @Test
    public void aFailedStepLeavesTheUpdateTimeUnsetSoTheNextRunRetries() throws Exception {
        Path feed = copyFeed();
        Path abbreviations = feed.resolve("Feed:Abbreviations");
        byte[] page = Files.readAllBytes(abbreviations);
        Files.delete(abbreviations);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        MiscellanyStore store = MiscellanyStore.getInstance(activity);

        // Without the abbreviations page the run still returns true and keeps the articles it
        // stored, but it leaves the update time unset. So the next run fetches the restored page
        // without waiting for the interval.
        assertTrue(new FeedUpdateTask().runUpdate(activity));
        assertNull(store.getValue(4));
        assertNotNull(ArticleDao.getInstance(activity).getArticle(101));
        assertTrue(AbbreviationDao.create(activity).getAll().isEmpty());

        Files.write(abbreviations, page);
        assertTrue(new FeedUpdateTask().runUpdate(activity));
        assertNotNull(store.getValue(4));
        assertEquals(4, AbbreviationDao.create(activity).getAll().size());
    }

    @Test
    public void anUnreachableFeedEndsTheRun() {
        FeedStandIn.unreachable();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        // Nothing listens on port 9, so the feed request fails and the run returns false before
        // anything sets the update time.
        assertFalse(new FeedUpdateTask().runUpdate(activity));
        assertNull(MiscellanyStore.getInstance(activity).getValue(4));
    }

    /**
     * Copies every page of the sample feed into a folder named feed under the test's temporary
     * folder and serves that copy, so a test can edit or delete pages. TemporaryFolder refuses to
     * create the same folder twice, so call this at most once per test.
     */
    private Path copyFeed() throws Exception {
        File copy = folder.newFolder("feed");
        for (File page : new File("stubs/feed").listFiles()) {
            Files.copy(page.toPath(), new File(copy, page.getName()).toPath());
        }
        server = FeedStandIn.start(copy);
        return copy.toPath();
    }

    /**
     * Applies search and replace pairs in order. Each search text must be present, so an edit that
     * no longer matches the sample fails the test instead of silently leaving the page unchanged.
     */
    private static void edit(Path page, String... replacements) throws Exception {
        String text = new String(Files.readAllBytes(page), StandardCharsets.UTF_8);
        for (int i = 0; i < replacements.length; i += 2) {
            assertTrue(replacements[i], text.contains(replacements[i]));
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        Files.write(page, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Formats a time the given number of hours back, in the form the tests store as the update
     * time. Multiplying by a long keeps any int count from overflowing; for example, 9 hours gives
     * 32,400,000 ms.
     */
    private static String hoursAgo(int hours) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                .format(new Date(System.currentTimeMillis() - hours * 3600000L));
    }
}
