/*
 * Fetches the rendered page of one stored article, sanitizes it and caches it as the article's
 * HTML in the DAO. It returns the cached text, or null when the article is unknown or nothing was
 * fetched.
 */
package org.caldeto.sync;

import android.content.Context;
import android.net.Uri;

import org.caldeto.dao.ArticleDao;
import org.caldeto.util.HtmlUtils;
import org.caldeto.model.ArticleRecord;

public class SummaryFetcher {
    private final Context context;

    public SummaryFetcher(Context context) {
        this.context = context;
    }

    public String fetchSummary(long articleId) {
        ArticleRecord article = ArticleDao.getInstance(context).getArticle(articleId);
        if (article == null) {
            return null;
        }
        String html = HtmlUtils.fetch("https://www.trialfeed.example/w/index.php?action=render&title="
                + Uri.encode(article.getPageName().replaceAll("\\s", "_")));
        if (html == null) {
            return null;
        }
        String summary = HtmlUtils.sanitize(html);
        // The summary is cached before it is returned, so later loads read it from the DAO instead
        // of fetching.
        ArticleDao.getInstance(context).setArticleHtml(articleId, summary);
        return summary;
    }
}
