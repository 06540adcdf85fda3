package org.caldeto.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.caldeto.R;
import org.caldeto.model.ListTab;
import org.caldeto.util.Analytics;

/**
 * Manages a single tab in the ViewPager.
 * <p/>
 * For all tabs, there is at least the possibility to navigate to a sublist of articles.
 */
public class SingleTabFragment extends Fragment {
    /**
     * True while a sublist sits on the child back stack. It is saved in onSaveInstanceState and
     * read back in onViewCreated, so it survives recreation.
     */
    private boolean inSublist;

    /**
     * Action bar title: the main activity title at the top level, or the label passed to
     * openSublist while in a sublist.
     */
    private String title;

    /**
     * Parsed from the arguments in onViewCreated, so it is null until the view has been created.
     */
    private ListTab tabType;

    /**
     * Factory method to create an instance of a <code>SingleTabFragment</code>.
     *
     * @param tabType The type of tab to create. This tab type will describe the tab's content, but it
     *                might not be the only type of content displayed in this tab, since clicking on certain
     *                items may launch a sublist.
     * @return A new <code>SingleTabFragment</code>
     */
    public static SingleTabFragment newInstance(ListTab tabType) {
        Bundle args = new Bundle();
        // Stored by enum name so ListTab.valueOf in onViewCreated can parse it back. Arguments
        // survive fragment recreation; plain fields do not.
        args.putString("tab_type", tabType.toString());

        SingleTabFragment fragment = new SingleTabFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public boolean isInSublist() {
        return inSublist;
    }

    /**
     * Exit from the sublist within this tab.
     *
     * @return True if we were in a sublist, false if we were already at the top
     */
    public boolean exitSublist() {
        boolean didExit = false;

        if (inSublist) {
            // Tells MainTabFragment to clear the search, so filter text typed in the sublist does
            // not carry over to the top list.
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("jc-clear-search-intent-filter"));
            // Pops the single transaction that openSublist added to the back stack, which restores
            // the top list.
            getChildFragmentManager().popBackStack();

            inSublist = false;
            title = getString(R.string.title_activity_main);
            updateActionBar(true);

            didExit = true;
        }

        return didExit;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_single_tab, container, false);
    }

    public ListTab getTabType() {
        return tabType;
    }

    /**
     * Open a sublist within this tab.
     *
     * @param args  Arguments to the fragment that will be created/attached
     * @param label A new title for the action bar
     */
    public void openSublist(Bundle args, String label) {
        // State is set before updateActionBar so the up arrow and the analytics title describe the
        // sublist.
        inSublist = true;
        title = label;

        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("jc-clear-search-intent-filter"));
        updateActionBar(true);

        Fragment articles = new ArticleListFragment();
        // Overwrites any "tab_type" the caller put in args with this tab's type.
        args.putString("tab_type", tabType.toString());

        articles.setArguments(args);
        // addToBackStack is what lets exitSublist undo this replace with one popBackStack.
        getChildFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.list_content_fragment, articles, "org.caldeto.fragment.sublist")
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Note: if savedInstanceState is non-null, then the arguments will already be set up.
        Bundle args = getArguments();
        if (args != null) {
            // Runs on every creation, including restore, because tabType itself is not saved.
            tabType = ListTab.valueOf(args.getString("tab_type"));
        }

        // The list is only added on first creation. On restore the child fragment manager brings
        // back the list and any open sublist itself, so adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            title = getString(R.string.title_activity_main);
            inSublist = false;

            Bundle listArgs = new Bundle();
            listArgs.putString("tab_type", tabType.toString());

            Fragment listFragment = null;

            switch (tabType) {
                case Favorites:
                    listFragment = new ArticleListFragment();
                    // Favorites reuses the all-articles list, told apart only by this flag.
                    listArgs.putBoolean("favorites", true);
                    break;
                case AllArticles:
                    listFragment = new ArticleListFragment();
                    break;
                case Subspecialties:
                    listFragment = new SubspecialtyListFragment();
                    break;
                case Diseases:
                    listFragment = new DiseaseListFragment();
                    break;
                default:
                    break;
            }

            listFragment.setArguments(listArgs);

            getChildFragmentManager().beginTransaction()
                    .replace(R.id.list_content_fragment, listFragment, "org.caldeto.fragment.list")
                    .commit();
        } else {
            // Falls back to top-level defaults if the saved keys are absent.
            title = savedInstanceState.getString("title", getString(R.string.title_activity_main));
            inSublist = savedInstanceState.getBoolean("inSublist", false);
        }
    }

    /**
     * Updates the action bar appropriately depending on where we are in this tab.
     *
     * @param sendAnalytics Whether to report the currently shown list to analytics
     */
    public void updateActionBar(boolean sendAnalytics) {
        getActivity().setTitle(title);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            // The up arrow is shown only inside a sublist, where it leads back to the top list.
            actionBar.setDisplayHomeAsUpEnabled(inSublist);
            actionBar.setHomeButtonEnabled(inSublist);
        }

        if (sendAnalytics) {
            String analyticsTitle;
            switch (tabType) {
                case Favorites:
                    analyticsTitle = "Favorite Articles List: All";
                    break;
                case Subspecialties:
                    // In a sublist the label is appended: title "X" gives "Article List by
                    // Subspecialty: X".
                    analyticsTitle = inSublist ? "Article List by Subspecialty: " + title : "Subspecialty List";
                    break;
                case Diseases:
                    analyticsTitle = inSublist ? "Article List by Disease: " + title : "Disease List";
                    break;
                default:
                    // Reached by AllArticles; this name does not depend on inSublist.
                    analyticsTitle = "Article List: All";
                    break;
            }

            Analytics.trackScreen(getActivity(), analyticsTitle);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onViewCreated when savedInstanceState is non-null.
        outState.putBoolean("inSublist", inSublist);
        outState.putString("title", title);
    }
}
