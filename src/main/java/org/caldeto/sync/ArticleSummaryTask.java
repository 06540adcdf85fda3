/*
 * Builds the HTML page for one article in the background and hands it to a callback on the main
 * thread. Cached summary HTML is used when present, otherwise it is fetched once through
 * SummaryFetcher. A reference block with citation and outbound links is spliced in before the
 * article's closing link section, and the result is wrapped in the app template.
 */
package org.caldeto.sync;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.Locale;

import org.caldeto.R;
import org.caldeto.dao.ArticleDao;
import org.caldeto.util.HtmlUtils;
import org.caldeto.model.ArticleRecord;

public class ArticleSummaryTask extends AsyncTask<Long,Void,String> {
    private Callback callback;
    private Context context;

    public ArticleSummaryTask(Context context, Callback callback) {
        this.callback = callback;
        this.context = context;
    }

    /**
     * Only http and https pass, so a full-text or PDF link with any other scheme, or with none, is
     * left out of the block.
     */
    private static boolean isWebUrl(String url) {
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * The citation goes through String.valueOf, so a null citation shows as the text "null" rather
     * than failing.
     */
    private String buildReferenceHtml(ArticleRecord article) {
        String html = "<h2>Reference</h2>" +
                "<p id='reference'>" + TextUtils.htmlEncode(String.valueOf(article.getCitation())) + "</p>" +
                "<p id='buttons'>";
        // A pmid of 0 means no PubMed link is shown.
        if (article.getPmid() != 0) {
            html += "<span id='pubmed'><a href='" + context.getString(R.string.url_pubmed, article.getPmid()) +
                    "'>PubMed</a></span>";
        }
        String fullText = article.getFullTextUrl();
        // The URL is trimmed both for the scheme check and for output, so surrounding whitespace
        // never reaches the href.
        if (!HtmlUtils.isBlank(fullText) && isWebUrl(fullText.trim())) {
            html += "<span id='text'><a href='" + TextUtils.htmlEncode(fullText.trim()) + "'>Full Text</a></span>";
        }
        String pdf = article.getPdfUrl();
        if (!HtmlUtils.isBlank(pdf) && isWebUrl(pdf.trim())) {
            html += "<span id='pdf'><a href='" + TextUtils.htmlEncode(pdf.trim()) + "'>PDF</a></span>";
        }
        // The WJC link is always added; Uri.encode keeps "/" unescaped so subpage names stay as
        // path segments.
        html += "<span id='wjc'><a href='" + TextUtils.htmlEncode(context.getString(R.string.url_journalclub_article, Uri.encode(article.getPageName(), "/"))) + "'>WJC</a></span>";
        html += "</p>";

        return html;
    }

    /**
     * Returns null for no argument or when no summary can be cached or fetched, and showSummary
     * turns that null into an error message.
     */
    protected String loadArticle(Long... params) {
        if (params.length < 1) {
            return null;
        }
        long articleId = params[0];
        ArticleRecord article = ArticleDao.getInstance(context).getArticle(articleId);
        // This runs on the background thread and before any summary work, with whatever getArticle
        // returned, possibly null.
        callback.onArticleLoaded(article);
        String summary = ArticleDao.getInstance(context).getArticleHtml(articleId);
        if (summary == null) {
            summary = new SummaryFetcher(context).fetchSummary(articleId);
            if (summary == null) {
                return null;
            }
        }
        StringBuilder sbSummary = new StringBuilder(summary);
        // The lowercase copy is only searched; offsets found in it are applied to the original
        // builder so the markers match in any case.
        String searchSummary = summary.toLowerCase(Locale.US);

        String referenceHtml = buildReferenceHtml(ArticleDao.getInstance(context).getArticle(articleId));
        // Example: a summary with "<h2>…Additional_links…" gets the reference block inserted at
        // that <h2>. "other_references" is tried only when the first marker is absent.
        int position = searchSummary.lastIndexOf("additional_links");
        if (position == -1) {
            position = searchSummary.lastIndexOf("other_references");
        }
        if (position != -1) {
            position = searchSummary.lastIndexOf("<h2>", position);
        }
        // With no marker, or no <h2> before it, the block goes at the end.
        if (position == -1) {
            sbSummary.append(referenceHtml);
        }
        else {
            sbSummary.insert(position, referenceHtml);
        }

        String template = HtmlUtils.loadTemplate(context);
        return HtmlUtils.wrapHtml(template, "<div id=\"journalArticle\">" + sbSummary.toString() + "</div>");
    }

    @Override
    protected String doInBackground(Long... params) {
        return loadArticle(params);
    }

    /**
     * A null summary still reaches the callback, as a fixed error string, so the UI always gets
     * one onSummaryReady call.
     */
    protected void showSummary(String summary) {
        if (summary != null) {
            if (callback != null) {
                callback.onSummaryReady(summary);
            }
        }
        else {
            if (callback != null) {
                callback.onSummaryReady("There was an error fetching the article summary");
            }
        }
    }

    @Override
    protected void onPostExecute(String summary) {
        showSummary(summary);
    }

    public interface Callback {
        void onSummaryReady(String summary);
        void onArticleLoaded(ArticleRecord article);
    }

}
