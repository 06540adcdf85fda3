/*
 * Base class for the tab lists. On view creation it reads its tab from the parent
 * SingleTabFragment, routes row taps to onItemSelected, and builds its adapter with createAdapter.
 * When no adapter exists yet, that build runs on an AsyncTask behind a loading panel. Search text
 * arrives by local broadcast while the fragment is resumed; it is kept in filterText and applied
 * to the adapter once loaded is true. Subclasses supply the adapter, the row action and the sort
 * menu, and must check loaded before they touch the adapter.
 */
package org.caldeto.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.caldeto.R;
import org.caldeto.activity.MainActivity;
import org.caldeto.model.ListTab;
import org.caldeto.ui.FilterableArrayAdapter;

public abstract class BasicListFragment extends ListFragment {
    protected ListTab tab;
    protected ListView listView;
    /**
     * Kept on the fragment object, so when only the view is rebuilt, onViewCreated reuses it
     * instead of loading again.
     */
    protected ListAdapter adapter;
    protected View emptyPanel;
    protected FragmentActivity activity;
    /**
     * Becomes true only once the adapter is attached to the list; until then adapter may be null.
     */
    protected boolean loaded = false;
    /**
     * The most recent search text, stored even before loading so subclasses can re-run the filter
     * with it after their own edits.
     */
    protected String filterText;

    private BroadcastReceiver searchReceiver;

    private boolean isCurrentTab() {
        // Requires MainActivity's instance to hold a MainTabFragment under this tag, or this
        // throws.
        MainTabFragment mainTabs =
                (MainTabFragment) MainActivity.getInstance().getSupportFragmentManager().findFragmentByTag("sliding_tabs_fragment");
        return mainTabs.getCurrentTab() == tab;
    }

    /**
     * Before loading, the text is only stored.
     */
    private void applyFilter(String filterText) {
        this.filterText = filterText;
        if (loaded && adapter != null) {
            ((FilterableArrayAdapter)adapter).getFilter().filter(filterText);
        }
    }

    /*
        Creates the root view for the fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        return inflater.inflate(R.layout.fragment_basic_list, container, false);
    }

    protected void updateEmptyState() {
        boolean showEmpty = false;
        // While not loaded, showEmpty stays false, so the list view is the one left visible.
        if (loaded) {
            showEmpty = adapter.isEmpty();
            if (adapter instanceof FilterableArrayAdapter) {
                // For a FilterableArrayAdapter, getTotalCount() replaces isEmpty() in deciding
                // whether to show the empty panel.
                showEmpty = ((FilterableArrayAdapter)adapter).getTotalCount() == 0;
            }
        }

        if (showEmpty) {
            emptyPanel.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyPanel.setVisibility(View.GONE);
        }
    }

    /*
        When a list table row is selected, the implementation of this
        is responsible for doing the appropriate action (e.g. launching an intent, etc.).
    */
    protected abstract void onItemSelected(Object selectedItem);

    /*
        Returns the list adapter for the fragment.
     */
    protected abstract ListAdapter createAdapter(Bundle savedInstanceState);

    /*
        Enables the options menu.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onOptionsItemSelected would never be called for this fragment.
        setHasOptionsMenu(true);
    }

    /*
        Display the sort menu when it has been requested.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every tab fragment receives the menu event, so only the tab currently shown opens its
        // sort menu.
        if (isCurrentTab()) {
            switch(item.getItemId()) {
                case R.id.menu_sort:
                    // The menu item's id doubles as the id of its view in the activity, which is
                    // used as the popup anchor.
                    View overflowButton = getActivity().findViewById(item.getItemId());
                    showSortMenu(overflowButton);
                    return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /*
        Sets up the list and loads its adapter in the background if it is not there yet.
     */
    @Override
    public void onViewCreated(View fragView, Bundle savedInstanceState) {
        super.onViewCreated(fragView, savedInstanceState);

        // The cast requires getParentFragment() to return a SingleTabFragment.
        tab = ((SingleTabFragment) getParentFragment()).getTabType();
        listView = (ListView) fragView.findViewById(android.R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemSelected(parent.getItemAtPosition(position));
            }
        });

        emptyPanel = fragView.findViewById(R.id.emptyPanel);
        TextView emptyTitle = (TextView) fragView.findViewById(R.id.emptyTitle);
        TextView emptyDetail = (TextView) fragView.findViewById(R.id.emptyDetail);
        // Only the favorites tab replaces the empty-state text; other tabs keep the layout's
        // default.
        if (tab == ListTab.Favorites) {
            emptyTitle.setText(R.string.empty_tab_title_fav);
            emptyDetail.setText(R.string.empty_tab_detail_fav);
        }

        // A non-null adapter means the fragment object outlived its previous view, so the list is
        // shown at once without reloading.
        if (adapter != null) {
            loaded = true;
            listView.setAdapter(adapter);
            updateEmptyState();
        } else {
            listView.setVisibility(View.GONE);
            final View loadingPanel = fragView.findViewById(R.id.loadingPanel);
            loadingPanel.setVisibility(View.VISIBLE);

            // createAdapter runs off the main thread, so implementations may query the database
            // there but must not touch views; onPostExecute runs back on the main thread.
            new AsyncTask<Bundle, Void, ListAdapter>() {
                @Override
                protected ListAdapter doInBackground(Bundle... args) {
                    return createAdapter(args[0]);
                }

                @Override
                protected void onPostExecute(ListAdapter listAdapter) {
                    loadingPanel.setVisibility(View.GONE);
                    adapter = listAdapter;
                    listView.setAdapter(adapter);

                    // loaded is set only after the adapter is attached, so receivers that check it
                    // never see a half-built list.
                    loaded = true;
                    updateEmptyState();
                }
            }.execute(savedInstanceState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each call creates a new receiver; it is unregistered in onPause(), so the two overrides must
        // stay paired.
        searchReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String newFilter = intent.getStringExtra("filter_text");
                applyFilter(newFilter);
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(searchReceiver, new IntentFilter("jc-search-intent-filter"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the receiver created in the latest onResume; the two overrides must stay
        // paired.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(searchReceiver);
    }

    /*
        Displays the sort menu.
     */
    protected abstract void showSortMenu(View overflowButton);
}
