/*
 * Drives the main screen's menu to open the acronym list and to rate the app. It then checks
 * Google Analytics' own log to confirm that the screen view and the event were saved locally as
 * hits instead of being sent.
 */
package org.caldeto.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Log;
import android.support.v7.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import org.caldeto.R;
import org.caldeto.activity.AcronymListActivity;
import org.caldeto.activity.MainActivity;
import org.caldeto.testing.FeedStandIn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /** Google Analytics' own log of what became of each hit. */
    private static List<String> hitLog(String prefix) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            if (item.msg.startsWith(prefix)) {
                messages.add(item.msg);
            }
        }
        return messages;
    }

    /**
     * Returns true when some saved-hit message contains the given parameter; in a hit, cd is the
     * screen name and ea is the event action.
     */
    private static boolean saved(String hit) {
        for (String message : hitLog("Hit saved to database")) {
            if (message.contains(hit)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void screensAndEventsReachTheTrackerAndStayOnTheMachine() throws Exception {
        // Turns on verbose logging for the GAv4 tag, so the hit messages read by hitLog reach
        // ShadowLog.
        ShadowLog.setLoggable("GAv4", Log.VERBOSE);
        // With no feed to reach, no server is needed, and the startup update still sends the
        // progress message that the final wait requires.
        FeedStandIn.unreachable();
        final List<String> progress = FeedStandIn.recordProgress();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);

        toolbar.getMenu().performIdentifierAction(R.id.menu_acronyms, 0);
        Intent acronyms = shadowOf(main).getNextStartedActivity();
        // Building the started activity with setup() runs its lifecycle, which sets the tracker's
        // screen name checked next.
        Robolectric.buildActivity(AcronymListActivity.class, acronyms).setup();
        assertEquals("Trial Acronyms", Analytics.getTracker(main).get("&cd"));
        toolbar.getMenu().performIdentifierAction(R.id.menu_rate, 0);

        // Each hit is kept on the machine: every delivery requested is refused for want of network
        // permissions, and the hit is saved to Google Analytics' local database instead.
        FeedStandIn.runUntil(() -> progress.size() >= 1 && saved("cd=Trial Acronyms") && saved("ea=rate_app")
                && hitLog("Hit delivery requested").size()
                == hitLog("Hit delivery not possible. Missing network permissions").size(), 10000);
    }
}
