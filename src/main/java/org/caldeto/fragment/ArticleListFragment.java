/*
 * Shows a list of articles for one tab. The list can be all articles, favorites only, or those
 * filtered by a disease or subspecialty id from the arguments, and it is loaded through ArticleDao
 * on the base class's background task. Local broadcasts keep the list current: favorite changes
 * made elsewhere always, and newly added articles on the AllArticles tab. Sorting comes from a
 * popup menu. Toggling a favorite runs FavoriteTask, offers undo, and on the favorites tab
 * animates the row away. Most adapter edits turn notifications off, change the data, re-run the
 * current search filter, and notify once the filter completes.
 */
package org.caldeto.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Filter;
import android.widget.ListAdapter;

import java.util.List;

import org.caldeto.R;
import org.caldeto.activity.MainActivity;
import org.caldeto.activity.ViewArticleActivity;
import org.caldeto.adapter.ArticleListAdapter;
import org.caldeto.dao.ArticleDao;
import org.caldeto.dao.MiscellanyStore;
import org.caldeto.model.ArticleListItem;
import org.caldeto.model.ListTab;
import org.caldeto.model.SortOrder;
import org.caldeto.sync.FavoriteTask;
import org.caldeto.util.Analytics;
import org.caldeto.util.PopupMenus;

public class ArticleListFragment extends BasicListFragment implements PopupMenus.PopupMenuListener {
    /**
     * Set from saved state in createAdapter, changed by the sort menu, and written back in
     * onSaveInstanceState.
     */
    private SortOrder sortMode;
    /**
     * Created only on the AllArticles tab, so it may stay null; onDestroyView checks for that.
     */
    private BroadcastReceiver updateReceiver;
    private BroadcastReceiver favoriteReceiver;

    /*
        Adds an updated article to the list.
     */
    private void refreshItem(ArticleListItem item) {
        final ArticleListAdapter adapter = (ArticleListAdapter) this.adapter;
        // An update that arrives before the adapter is loaded is dropped here.
        if (loaded && adapter != null) {
            adapter.setNotifyOnChange(false);
            // The item is appended, grouping is reapplied for the current sort, and the current
            // search text is re-filtered. Notifications stay off until the filter completes, so
            // the list refreshes once, and a list that was empty shows again.
            adapter.add(item);
            adapter.setGroupBy(sortMode);
            adapter.getFilter().filter(filterText, new Filter.FilterListener() {
                @Override
                public void onFilterComplete(int i) {
                    adapter.notifyDataSetChanged();
                    updateEmptyState();
                }
            });
        }
    }

    private void handleFavoriteBroadcast(Intent intent) {
        String fromTabName = intent.getStringExtra("favoriteSourceTab");
        // A broadcast from this fragment's own tab is skipped because that tab has already applied
        // the change; a null source matches no tab, so every fragment handles it. ListTab.valueOf
        // throws on a name that is not a constant.
        if (fromTabName == null || tab != ListTab.valueOf(fromTabName)) {
            if (loaded) {
                ArticleListItem article = intent.getParcelableExtra("favoriteArticle");
                final ArticleListAdapter adapter = (ArticleListAdapter) this.adapter;
                adapter.setNotifyOnChange(false);
                // getPosition returns -1 when no item in the adapter equals the incoming article.
                int index = adapter.getPosition(article);

                // On the favorites tab, membership follows the flag: a present, unfavorited
                // article is removed, and an absent, favorited one is added and regrouped. Any
                // other combination leaves the data as it is, but the filter still runs.
                if (tab == ListTab.Favorites) {
                    if (index >= 0 && !article.isFavorite()) {
                        adapter.remove(article);
                    } else if (index < 0 && article.isFavorite()) {
                        adapter.add(article);
                        adapter.setGroupBy(sortMode);
                    }
                    adapter.getFilter().filter(filterText, new Filter.FilterListener() {
                        @Override
                        public void onFilterComplete(int i) {
                            updateEmptyState();
                        }
                    });
                } else {
                    if (index >= 0) {
                        // Other tabs flip the flag on the item they already show, because the
                        // broadcast carries a separate parcelled copy.
                        ArticleListItem shown = adapter.getItem(index);
                        shown.setFavorite(article.isFavorite());
                    }
                }
                // Unlike the other paths, this notifies at once; on the favorites tab the filter
                // callback only refreshes the empty panel.
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered when the view is created and unregistered in onDestroyView(). It can fire before loading,
        // so handleFavoriteBroadcast checks loaded.
        favoriteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleFavoriteBroadcast(intent);
            }
        };
        // The action string must match the one the favorite broadcasts are sent with, or no
        // updates arrive.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(favoriteReceiver, new IntentFilter("jc-favorite-intent-filter"));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void onItemSelected(Object selected) {
        ArticleListItem item = (ArticleListItem) selected;
        Intent launch = new Intent(getActivity(), ViewArticleActivity.class)
                .putExtra("org.caldeto.ARTICLE_ID", item.getArticleId());
        startActivity(launch);
    }

    /*
        Toggles the favorite flag of an article, offers to undo it and
        removes the row from the favorites list if needed.
     */
    public void toggleFavorite(final ArticleListItem article, final View itemView, View star) {
        // Mark the article as a favorite or remove the flag.
        new FavoriteTask(tab, getActivity()).execute(article);

        // Notify the user what happened.
        MainActivity.getInstance().showSnackbar(
                article.isFavorite() ? getString(R.string.toast_favorite_added) :
                        getString(R.string.toast_favorite_removed), R.string.undo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undo flips the flag back on the same object and runs FavoriteTask again with a
                // null tab.
                article.setFavorite(!article.isFavorite());
                new FavoriteTask(null, getActivity()).execute(article);
            }
        });

        // The event name is chosen from the flag as it stands after the toggle: true gives
        // add_favorite, false gives remove_favorite.
        Analytics.trackEvent(getActivity(),
                article.isFavorite() ? "add_favorite" : "remove_favorite",
                article.getPageName());

        // If the article is being removed from the favorites list, play an animation to remove the row.
        if (tab == ListTab.Favorites && !article.isFavorite() && loaded) {
            // Clearing the star's listener stops further taps from toggling the article again
            // while the row animates away.
            star.setOnClickListener(null);
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.list_item_remove);
            final ArticleListAdapter adapter = (ArticleListAdapter) this.adapter;
            anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) { }
                public void onAnimationRepeat(Animation animation) { }
                // The row is removed only when the animation ends, so it stays visible while it
                // fades; removing it earlier would reuse the animating view for another row.
                public void onAnimationEnd(Animation animation) {
                    adapter.setNotifyOnChange(false);
                    adapter.remove(article);
                    adapter.getFilter().filter(filterText, new Filter.FilterListener() {
                        @Override
                        public void onFilterComplete(int i) {
                            adapter.notifyDataSetChanged();
                            updateEmptyState();
                        }
                    });
                }
            });
            itemView.startAnimation(anim);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // sortMode is still null if the state is saved before the background load has run
        // createAdapter.
        if (sortMode != null) {
            outState.putInt("org.caldeto.ARTICLE_SORT_ORDER", sortMode.getId());
        }
    }

    /*
        Creates the adapter that is displayed in the list.
     */
    @Override
    protected ListAdapter createAdapter(Bundle savedInstanceState) {
        // -1 is the value passed to the DAO when the arguments give no disease or subspecialty id.
        long subspecialtyId = -1, diseaseId = -1;
        boolean favoritesOnly = false;

        // With no saved state, or no saved key, -1 is handed to SortOrder.fromId.
        int prevSortOrderId =
                (savedInstanceState == null ? -1
                        : savedInstanceState.getInt("org.caldeto.ARTICLE_SORT_ORDER", -1));
        sortMode = SortOrder.fromId(prevSortOrderId);

        Bundle extras = getArguments();
        if (extras != null) {
            diseaseId = extras.getLong("diseaseId", -1);
            subspecialtyId = extras.getLong("subspecialtyId", -1);
            favoritesOnly = extras.getBoolean("favorites");
        }

        MiscellanyStore store = MiscellanyStore.getInstance(getContext());
        // Stored setting with key 7, passed on to the article query.
        String searchFields = store.getValue(7);
        ArticleDao dao = ArticleDao.getInstance(getContext());
        List<ArticleListItem> data = dao.getListItems(sortMode, searchFields,
                subspecialtyId, diseaseId, favoritesOnly);

        // activity was assigned in the base onCreateView, which runs before onViewCreated starts
        // this load.
        return new ArticleListAdapter(activity, R.layout.article_list_item, data, sortMode, this);
    }

    @Override
    public void showSortMenu(View overflowButton) {
        // Each tab supplies its own set of sort choices.
        PopupMenus.show(activity, overflowButton, this, tab.getSortOptions());
    }

    @Override
    public void onMenuItemSelected(int id) {
        SortOrder newOrder = SortOrder.fromId(id);
        // Choosing the order already in use does nothing.
        if (sortMode != newOrder) {
            sortMode = newOrder;

            if (loaded) {
                final ArticleListAdapter adapter = (ArticleListAdapter) this.adapter;
                adapter.setNotifyOnChange(false);
                // Grouping is rebuilt for the new order, then the current search text is
                // re-applied, and the list is notified once the filter has finished.
                adapter.setGroupBy(sortMode);
                adapter.getFilter().filter(filterText, new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int i) {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        // Only defers to the base class, which registers the search receiver.
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // favoriteReceiver is always registered in onCreateView, so it can be unregistered here
        // without a null check.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(favoriteReceiver);
        if (updateReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View fragView, Bundle savedInstanceState) {
        super.onViewCreated(fragView, savedInstanceState);

        // Only the AllArticles tab listens for newly added articles; on other tabs updateReceiver
        // stays null.
        if (tab == ListTab.AllArticles) {
            updateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    ArticleListItem article = intent.getParcelableExtra("jc-update-article");
                    refreshItem(article);
                }
            };
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, new IntentFilter("jc-update-article-added"));
        }
    }
}
