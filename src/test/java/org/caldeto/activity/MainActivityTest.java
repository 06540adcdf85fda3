/*
 * Checks the first screen of MainActivity with the feed unreachable. It covers the toolbar title,
 * the four tabs in order with Trials selected, the visible floating action button, and analytics
 * left on by default.
 */
package org.caldeto.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.List;

import org.caldeto.R;
import org.caldeto.testing.FeedStandIn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsToolbarTabsAndSearchButton() throws Exception {
        FeedStandIn.unreachable();
        final List<String> progress = FeedStandIn.recordProgress();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The update starts about 1 s in; awaited so that it ends within this test.
        FeedStandIn.runUntil(() -> !progress.isEmpty(), 10000);

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals("Caldeto", toolbar.getTitle().toString());
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.sliding_tabs);
        assertEquals(4, tabs.getTabCount());
        String[] titles = {"Favorites", "Trials", "Subspecialties", "Diseases"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
        }
        // Position 1 is Trials, the tab shown at start.
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.floating_action_button).getVisibility());
        // Nothing has been stored for the analytics preference yet, so the app does not opt out.
        assertFalse(GoogleAnalytics.getInstance(activity).getAppOptOut());
    }
}
