/*
 * Hosts a ViewPager with one SingleTabFragment page per ListTab value, linked to a TabLayout, plus
 * a toolbar SearchView that the floating action button opens. Swiping or tapping a tab reaches
 * selectTab through the page-change listener, which records currentTab, refreshes the action bar
 * from that page's fragment and clears the search. Each query change is sent as a local
 * "jc-search-intent-filter" broadcast, and a local "jc-clear-search-intent-filter" broadcast,
 * which SingleTabFragment sends when it opens or leaves a sublist, empties the search.
 * onViewCreated sets searchView and viewPager, so the search and back-handling methods depend on
 * it having run.
 */
package org.caldeto.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.caldeto.R;
import org.caldeto.activity.AbbreviationListActivity;
import org.caldeto.activity.AcronymListActivity;
import org.caldeto.activity.EditPreferencesActivity;
import org.caldeto.activity.ViewStaticPageActivity;
import org.caldeto.model.ListTab;
import org.caldeto.util.Analytics;
import org.caldeto.util.EmailComposer;

public class MainTabFragment extends Fragment {
    /**
     * One entry per ListTab, filled in onCreate in values() order, so a pager position equals both
     * the list index and the tab's ordinal.
     */
    private List<TabEntry> tabs = new ArrayList<>();

    private SearchView searchView;
    private BroadcastReceiver searchClearReceiver;
    private ListTab currentTab;
    private ViewPager viewPager;

    private void clearSearchQuery() {
        searchView.setQuery("", false);
        searchView.setIconified(true);
    }

    /**
     * Uses the page's own fragment for the title and up arrow when it exists. getTabFragment
     * returns null if the adapter has not created that page yet, and then the main title is shown
     * with up/home turned off.
     */
    private void refreshTab(int position, boolean sendAnalytics) {
        SingleTabFragment fragment = getTabFragment(position);

        if (fragment != null) {
            fragment.updateActionBar(sendAnalytics);
        } else {
            getActivity().setTitle(getString(R.string.title_activity_main));
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setHomeButtonEnabled(false);
            }
        }
    }

    /**
     * Hide the options, show the search view
     */
    private void showSearch(Toolbar toolbar) {
        // The up arrow is enabled so that tapping it reaches android.R.id.home in
        // onOptionsItemSelected, which closes the search through handleBackPressed.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        searchView.setIconified(false);
        searchView.setVisibility(View.VISIBLE);
        // The list menu items are hidden while searching and restored in finishHideSearch.
        toolbar.getMenu().setGroupVisible(R.id.menu_group_list_items, false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The reveal is centred on the toolbar's left edge at half its height and grows from
            // radius 0 to the toolbar width. For a 1080 by 168 toolbar the centre is (0, 84) and
            // the radius ends at 1080, which reaches the right edge.
            Animator expandAnimation = ViewAnimationUtils.createCircularReveal(
                    searchView,
                    0,
                    toolbar.getHeight() / 2,
                    0,
                    toolbar.getWidth());

            expandAnimation.start();
        }
    }

    /**
     * Called for every page change. Clearing the query here stops a filter typed on one tab from
     * carrying over to the next.
     */
    private void selectTab(int position) {
        currentTab = tabs.get(position).getTab();

        refreshTab(position, true);
        clearSearchQuery();
    }

    /**
     * Refreshes without analytics because the tab itself has not changed. The page's fragment
     * resets the up arrow to its own sublist state, undoing the arrow that showSearch enabled.
     */
    private void finishHideSearch(Toolbar toolbar) {
        searchView.setVisibility(View.GONE);
        toolbar.getMenu().setGroupVisible(R.id.menu_group_list_items, true);
        refreshTab(viewPager.getCurrentItem(), false);
    }

    private SingleTabFragment getTabFragment(int position) {
        // Pages of a FragmentPagerAdapter are tagged "android:switcher:<pager id>:<position>"
        return (SingleTabFragment) getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
    }

    /**
     * Hide the search view, show the options
     */
    private void hideSearch(final Toolbar toolbar) {
        // Animates only when the view is actually on screen. The radius shrinks from the toolbar
        // width to 0, which reverses showSearch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && searchView.isShown()) {
            Animator hideAnimation = ViewAnimationUtils.createCircularReveal(
                    searchView,
                    0,
                    toolbar.getHeight() / 2,
                    toolbar.getWidth(),
                    0);

            // The view is made GONE only after the animation ends; hiding it earlier would cut the
            // animation off.
            hideAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    finishHideSearch(toolbar);
                }
            });

            hideAnimation.start();
        } else {
            // With no animation, the search is torn down at once.
            finishHideSearch(toolbar);
        }
    }

    /**
     * If the search is open, then close it. If it is closed, and we are in a sublist,
     * go back to the top of the current list
     *
     * @return True if the back button was handled
     */
    public boolean handleBackPressed() {
        // Search comes first: a shown search view is collapsed and the press counts as handled.
        // Otherwise the press is handled only if the current page exists, is in a sublist and
        // exitSublist succeeds. The && chain means exitSublist is never called outside a sublist.
        boolean handled = true;

        if (searchView.isShown()) {
            searchView.setIconified(true);
        } else {
            SingleTabFragment tabFragment = getTabFragment(viewPager.getCurrentItem());

            if (tabFragment == null || !tabFragment.isInSublist() || !tabFragment.exitSublist()) {
                handled = false;
            }
        }

        return handled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tab_layout, container, false);
    }

    public ListTab getCurrentTab() {
        return currentTab;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this the fragment receives neither onCreateOptionsMenu nor
        // onOptionsItemSelected.
        setHasOptionsMenu(true);

        for (ListTab tab : ListTab.values()) {
            tabs.add(new TabEntry(tab));
        }

        // Registered in onCreate and unregistered in onDestroy, so the receiver lives as long as
        // the fragment instance.
        searchClearReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                clearSearchQuery();
            }
        };

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                searchClearReceiver,
                new IntentFilter("jc-clear-search-intent-filter"));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_main, menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);

        // currentTab is set directly because the page-change listener that would call selectTab is
        // attached further down.
        currentTab = ListTab.AllArticles;
        viewPager.setCurrentItem(currentTab.ordinal());

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Reselecting a tab also sets the pager item, the same as selecting it.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }
        });

        // Slide tabs in from the right!
        // This is a hack that relies on the 1st child of the tab layout being a tab strip
        if (tabLayout.getChildCount() > 0) {
            View child = tabLayout.getChildAt(0);
            if (child instanceof LinearLayout) {
                LinearLayout tabStrip = (LinearLayout) child;
                // Tabs are staggered: tab i starts 500 px to the right and transparent, then
                // slides in after (i + 1) * 100 ms over 250 ms. The third tab (i = 2) starts at
                // 300 ms and finishes at 550 ms.
                for (int i = 0; i < tabStrip.getChildCount(); i++) {
                    View tabStripChild = tabStrip.getChildAt(i);
                    tabStripChild.setTranslationX(500);
                    tabStripChild.setAlpha(0);
                    tabStripChild.animate()
                            .setStartDelay((i + 1) * 100)
                            .setDuration(250)
                            .alpha(1)
                            .translationX(0);
                }
            }
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });

        final FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.floating_action_button);
        // The toolbar and its search view belong to the activity layout, not to this fragment's
        // view.
        final Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        searchView = (SearchView) toolbar.findViewById(R.id.search_view);

        // Starts collapsed and empty whenever the view is created.
        searchView.setIconified(true);
        searchView.setQuery("", false);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show the search bar, then activate the search
                showSearch(toolbar);
                // The button stays hidden while searching; the close listener shows it again.
                fab.hide();
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // We don't care about the submit button
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Every change, including an empty query, is broadcast with the text under
                // "filter_text", so listeners can also drop their filter. Returning true marks the
                // change as handled.
                Intent filterIntent = new Intent("jc-search-intent-filter")
                        .putExtra("filter_text", query);

                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(filterIntent);
                return true;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning true tells SearchView that this listener replaces its default
                // dismissal, so hideSearch does the animated hide instead.
                fab.show();
                hideSearch(toolbar);
                return true;
            }
        });

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus loss the keyboard is hidden, but the search collapses only when the
                // query is empty, so an active filter stays visible.
                if (!hasFocus) {
                    // Hide the keyboard
                    InputMethodManager manager = (InputMethodManager)
                            getActivity().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);

                    manager.hideSoftInputFromWindow(
                            searchView.getWindowToken(), 0);

                    if (TextUtils.isEmpty(searchView.getQuery())) {
                        searchView.setIconified(true);
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item listed below reports true; only unknown ids defer to the superclass result.
        boolean applicationHandled = true;

        switch (item.getItemId()) {
            case R.id.menu_preferences:
                startActivity(new Intent(getActivity(), EditPreferencesActivity.class));
                break;
            case R.id.menu_rate: {
                Analytics.trackEvent(getActivity(), "rate_app", "");
                // Opens the store page for this app's package. If no activity handles market:
                // URIs, a toast is shown instead of crashing.
                Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), "Couldn't launch the Android market", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.menu_feedback: {
                Analytics.trackEvent(getActivity(), "send_app_feedback", "");
                // Formulate a subject for the email
                String subject = "General feedback on " + getString(R.string.app_name_full);

                try {
                    PackageInfo packageInfo = getActivity()
                            .getPackageManager()
                            .getPackageInfo(getActivity().getPackageName(), 0);
                    // The installed version name is appended when the package lookup succeeds; on
                    // NameNotFoundException the subject goes without it.
                    subject += " " + packageInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                }
                EmailComposer.compose(
                        getActivity(),
                        subject,
                        getString(R.string.email_feedback),
                        null);
                break;
            }
            case R.id.menu_suggest: {
                EmailComposer.compose(
                        getActivity(),
                        "Suggest a Trial",
                        getString(R.string.email_contact),
                        getString(R.string.email_suggest_body));
                break;
            }
            case R.id.menu_about:
                // Opens the static page activity with an id extra and the About title.
                startActivity(new Intent(getActivity(), ViewStaticPageActivity.class)
                        .putExtra("org.caldeto.MISCELLANY_ID", 3)
                        .putExtra("org.caldeto.HTML_TITLE", getString(R.string.title_about)));
                break;
            case R.id.menu_acronyms:
                startActivity(new Intent(getActivity(), AcronymListActivity.class));
                break;
            case R.id.menu_abbreviations:
                startActivity(new Intent(getActivity(), AbbreviationListActivity.class));
                break;
            case R.id.menu_recent_updates:
                startActivity(new Intent(getActivity(), ViewStaticPageActivity.class)
                        .putExtra("org.caldeto.MISCELLANY_ID", 2)
                        .putExtra("org.caldeto.HTML_TITLE", getString(R.string.title_recent)));
                break;
            case android.R.id.home:
                // The up arrow acts like back, but its result is ignored and the item is reported
                // as handled anyway.
                handleBackPressed();
                break;
            default:
                applicationHandled = super.onOptionsItemSelected(item);
                break;
        }

        return applicationHandled;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, before the superclass teardown.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(searchClearReceiver);
        super.onDestroy();
    }

    /**
     * Binds a ListTab to its page: it builds the SingleTabFragment for that tab and supplies its
     * title resource.
     */
    static class TabEntry {
        private final ListTab tab;

        TabEntry(ListTab tab) {
            this.tab = tab;
        }

        Fragment createFragment() {
            return SingleTabFragment.newInstance(tab);
        }

        public ListTab getTab() {
            return tab;
        }

        int getTitleResId() {
            return tab.getTitleRes();
        }
    }

    /**
     * A non-static inner class so it can read the enclosing fragment's tabs list.
     * FragmentPagerAdapter calls getItem only when no fragment with that position's tag exists
     * yet.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            return tabs.get(i).createFragment();
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int i) {
            return getString(tabs.get(i).getTitleResId());
        }
    }
}
