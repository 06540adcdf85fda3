/*
 * Saves an article's favorite flag off the main thread and announces the change through a local
 * broadcast. The broadcast carries the source tab's name and the item, so other lists can mirror
 * the change.
 */
package org.caldeto.sync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import org.caldeto.dao.ArticleDao;
import org.caldeto.model.ArticleListItem;
import org.caldeto.model.ListTab;

public class FavoriteTask extends AsyncTask<ArticleListItem,Void,Boolean> {
    private final Context context;
    private final ListTab sourceTab;

    public FavoriteTask(ListTab sourceTab, Context context) {
        this.sourceTab = sourceTab;
        this.context = context;
    }

    protected Boolean saveFavorite(ArticleListItem... articleListItems) {
        // Only the first item is used; calling execute with no items throws here.
        ArticleListItem item = articleListItems[0];
        Intent intent = new Intent("jc-favorite-intent-filter")
                .putExtra("favoriteSourceTab", sourceTab == null ? null : sourceTab.toString())
                .putExtra("favoriteArticle", item);
        // The broadcast is sent before the database write, so listeners hear of the change even
        // when setFavorite then returns false.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        return ArticleDao.getInstance(context).setFavorite(item.getArticleId(), item.isFavorite());
    }


    @Override
    protected Boolean doInBackground(ArticleListItem... params) {
        return saveFavorite(params);
    }
}
