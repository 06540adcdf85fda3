/*
 * Drives one full start of MainActivity under Robolectric against the local feed server and prints
 * what it finds instead of asserting. It starts recording progress messages and waits until they
 * include the update-complete string. It then drains the main looper so queued UI work lands, and
 * prints the title, the tabs with the selected one bracketed, each Trials row with its group
 * separator, and the recorded messages. The server is stopped in finally, so a failed wait still
 * shuts it down.
 */
package org.caldeto;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.List;
import java.util.concurrent.Callable;

import org.caldeto.activity.MainActivity;
import org.caldeto.testing.FeedStandIn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: launches MainActivity while the feed's stand-in serves the sample feed, lets
 * the update run and prints what the screen then shows. Run it with
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        HttpServer server = FeedStandIn.start();
        try {
            // Recording begins before the activity is built, so messages from the first update are
            // caught.
            final List<String> messages = FeedStandIn.recordProgress();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            final String complete = activity.getString(R.string.update_complete);
            // Polls for the completion message with a 60000 ms limit.
            FeedStandIn.runUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return messages.contains(complete);
                }
            }, 60000);
            // Runs the tasks the update queued on the main looper, so the tabs and list reflect
            // the stored data before they are read.
            shadowOf(Looper.getMainLooper()).idle();

            System.out.println("Title: " + activity.getTitle());
            TabLayout tabs = (TabLayout) activity.findViewById(R.id.sliding_tabs);
            StringBuilder tabLine = new StringBuilder("Tabs:");
            for (int i = 0; i < tabs.getTabCount(); i++) {
                // With tab 1 selected the line reads "Tabs: Favorites [Trials] Subspecialties
                // Diseases".
                tabLine.append(i == tabs.getSelectedTabPosition() ? " [" : " ")
                        .append(tabs.getTabAt(i).getText())
                        .append(i == tabs.getSelectedTabPosition() ? "]" : "");
            }
            System.out.println(tabLine);
            System.out.println("Trials list:");
            // Follows fragment tags down to the list: the ViewPager's fragment at position 1 is
            // the Trials tab, and its child list fragment holds the ListView.
            ListView list = (ListView) activity.getSupportFragmentManager()
                    .findFragmentByTag("sliding_tabs_fragment").getChildFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.view_pager + ":1").getChildFragmentManager()
                    .findFragmentByTag("org.caldeto.fragment.list").getView().findViewById(android.R.id.list);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Each row is built fresh with no convertView, so rows off screen are printed too.
                View row = list.getAdapter().getView(i, null, list);
                TextView separator = (TextView) row.findViewById(R.id.separator);
                // Only rows whose separator is visible get a heading line before them.
                if (separator.getVisibility() == View.VISIBLE) {
                    System.out.println("  -- " + separator.getText());
                }
                System.out.println("  " + ((TextView) row.findViewById(R.id.title)).getText()
                        + " | " + ((TextView) row.findViewById(R.id.subtitle)).getText());
            }
            System.out.println("Snackbar messages (the update's progress):");
            for (String message : messages) {
                System.out.println("  " + message);
            }
        } finally {
            server.stop(0);
        }
    }
}
