/*
 * Serves hand-written pages from a temporary folder and checks what SummaryFetcher,
 * AcronymsUpdater and AbbreviationsUpdater store from them. Each test writes pages with serve and
 * inserts article rows that name those pages. It then calls the reader and checks both its return
 * value and what the DAO holds afterwards.
 */
package org.caldeto.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.caldeto.dao.AbbreviationDao;
import org.caldeto.dao.AcronymDao;
import org.caldeto.dao.ArticleDao;
import org.caldeto.model.ArticleRecord;
import org.caldeto.testing.FeedStandIn;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SummaryFetcher, AcronymsUpdater and AbbreviationsUpdater: what they store from the feed's pages. */
@RunWith(RobolectricTestRunner.class)
public class FeedPageReadersTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @After
    public void stopFeed() {
        server.stop(0);
    }

    /**
     * Takes name and body pairs, so pages must have an even length, and each name becomes a file
     * in the served folder. The server starts only on the first call, so a later call rewrites
     * pages under the same running server, which the second test relies on.
     */
    private void serve(String... pages) throws Exception {
        File feed = folder.getRoot();
        for (int i = 0; i < pages.length; i += 2) {
            Files.write(new File(feed, pages[i]).toPath(), pages[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        if (server == null) {
            server = FeedStandIn.start(feed);
        }
    }

    /**
     * Stores a minimal article row that ties an id to a page name, which is how a summary is found
     * for an id.
     */
    private void add(long id, String pageName) {
        ArticleRecord record = new ArticleRecord();
        record.setArticleId(id);
        record.setPageName(pageName);
        record.setPublishedDate(new Date());
        record.setUpdatedDate(new Date());
        ArticleDao.getInstance(context).insert(record);
    }

    @Test
    public void aSummaryIsStoredSanitizedAndAFailedFetchStoresNothing() throws Exception {
        // The files carry underscores where the page names have spaces. The server splits its
        // query on '&' and decodes '+' as a space, and an unencoded '#' would end the URL. So
        // article 404 passes only if the title is encoded before it is sent. The first page checks
        // that a script element is removed when it is in upper case, has attributes, contains a
        // line break and has a spaced closing tag.
        serve("A_NEW_TRIAL", "<h2>Q</h2><SCRIPT type=\"x\">go()\n</script ><p>A</p>", "A+B_&_C#1?_\u00c9", "<p>E</p>");
        add(401, "A NEW TRIAL");
        add(402, "NO PAGE");
        add(404, "A+B & C#1? \u00c9");
        ArticleDao dao = ArticleDao.getInstance(context);

        assertEquals("<h2>Q</h2><p>A</p>", new SummaryFetcher(context).fetchSummary(401));
        assertEquals("<h2>Q</h2><p>A</p>", dao.getArticleHtml(401));
        // Article 402 names a page that does not exist, and 403 has no row at all; both give null,
        // and the failed fetch stores no HTML.
        assertNull(new SummaryFetcher(context).fetchSummary(402));
        assertNull(dao.getArticleHtml(402));
        assertNull(new SummaryFetcher(context).fetchSummary(403));
        assertEquals("<p>E</p>", new SummaryFetcher(context).fetchSummary(404));
    }

    @Test
    public void anEmptyOrMissingMapStoresNothingAndReportsFailure() throws Exception {
        serve("Feed:Trial_Acronyms", "{\"trial_acronyms\": {}}", "Feed:Abbreviations", "{\"abbreviations\": {}}");

        assertFalse(new AcronymsUpdater(context).update());
        assertFalse(new AbbreviationsUpdater(context).update());
        assertTrue(AcronymDao.create(context).getAll().isEmpty());
        assertTrue(AbbreviationDao.create(context).getAll().isEmpty());
        // The second serve replaces both pages on the running server, so a missing key, and an
        // array in place of an object, must also make update() return false.
        serve("Feed:Trial_Acronyms", "{}", "Feed:Abbreviations", "{\"abbreviations\": []}");
        assertFalse(new AcronymsUpdater(context).update());
        assertFalse(new AbbreviationsUpdater(context).update());
    }
}
