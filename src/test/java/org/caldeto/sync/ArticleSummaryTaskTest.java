/*
 * Checks the Reference block that ArticleSummaryTask.loadArticle adds to a stored summary: which
 * links it shows, how it escapes text and URLs, and where it places the block. show() stores an
 * article and its summary HTML through ArticleDao, then loads the page. It returns only the inside
 * of the journalArticle div, so each assertion sees the summary with the block added.
 */
package org.caldeto.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Date;

import org.caldeto.dao.ArticleDao;
import org.caldeto.model.ArticleRecord;
import org.caldeto.testing.FeedStandIn;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Reference block that ArticleSummaryTask adds to a stored summary. */
@RunWith(RobolectricTestRunner.class)
public class ArticleSummaryTaskTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void noFeed() {
        FeedStandIn.unreachable();
    }

    private long id = 200;

    private String show(long pmid, String fullText, String pdf, String summary) {
        ArticleRecord record = new ArticleRecord();
        // The pre-increment gives each call a new article id, starting at 201 within a test, so
        // stored rows do not overwrite each other.
        record.setArticleId(++id);
        record.setPageName("TRIAL #2?");
        record.setCitation("Cite <b>this</b>");
        record.setPmid(pmid);
        record.setFullTextUrl(fullText);
        record.setPdfUrl(pdf);
        record.setPublishedDate(new Date());
        record.setUpdatedDate(new Date());
        ArticleDao.getInstance(context).insert(record);
        ArticleDao.getInstance(context).setArticleHtml(id, summary);
        String page = new ArticleSummaryTask(context, new ArticleSummaryTask.Callback() {
            public void onSummaryReady(String summary) {
            }

            public void onArticleLoaded(ArticleRecord article) {
            }
        }).loadArticle(id);
        // 25 is the length of the opening div tag, so the result starts right after it.
        return page.substring(page.indexOf("<div id=\"journalArticle\">") + 25, page.lastIndexOf("</div>"));
    }

    @Test
    public void onlyWebLinksAreShown() {
        // The javascript: URL is dropped. The PDF URL is trimmed, and its scheme is accepted in
        // upper case. A pmid of 0 gives no PubMed link.
        String shown = show(0, "javascript:alert(1)", " HTTPS://pdf.example/a.pdf?x=1&y=2 ", "<p>S</p>");
        // The citation and the & in the URL are HTML-escaped, and the WJC link percent-encodes the
        // space, # and ? of the page name.
        assertEquals("<p>S</p><h2>Reference</h2><p id='reference'>Cite &lt;b&gt;this&lt;/b&gt;</p><p id='buttons'>"
                + "<span id='pdf'><a href='HTTPS://pdf.example/a.pdf?x=1&amp;y=2'>PDF</a></span>"
                + "<span id='wjc'><a href='https://www.trialfeed.example/wiki/TRIAL%20%232%3F'>WJC</a></span></p>", shown);
        // The ftp URL and the relative PDF path are both dropped, while pmid 12 gives a PubMed
        // link.
        shown = show(12, "ftp://text.example/", "pdf/a.pdf", "<p>S</p>");
        assertTrue(shown.contains("<span id='pubmed'><a href='https://pubmed.ncbi.nlm.nih.gov/12/'>PubMed</a>"));
        assertFalse(shown.contains("Full Text") || shown.contains("PDF"));
        shown = show(0, "http://text.example/t", null, "<p>S</p>");
        assertTrue(shown.contains("<span id='text'><a href='http://text.example/t'>Full Text</a></span>"));
    }

    @Test
    public void theBlockGoesBeforeTheLinksSectionElseAtTheEnd() {
        String links = "<h2><span id=\"Additional_links\">Additional links</span></h2><ul></ul>";
        String others = "<H2><span id=\"Other_References\">Other references</span></H2><ul></ul>";
        // The block goes before an h2 heading whose span id is Additional_links or
        // Other_References, and the tag matches in either case.
        String shown = show(0, null, null, "<h2>A</h2><p>a</p>" + links);
        assertTrue(shown.startsWith("<h2>A</h2><p>a</p><h2>Reference</h2>"));
        assertTrue(shown.endsWith("</p>" + links));
        shown = show(0, null, null, "<h2>A</h2><p>a</p>" + others);
        assertTrue(shown.startsWith("<h2>A</h2><p>a</p><h2>Reference</h2>"));
        assertTrue(shown.endsWith("</p>" + others));
        // The word inside a paragraph is not such a heading, so the block is added at the end.
        shown = show(0, null, null, "<p>about other_references</p><h2>B</h2>");
        assertTrue(shown.startsWith("<p>about other_references</p><h2>B</h2><h2>Reference</h2>"));
    }
}
