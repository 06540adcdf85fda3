/*
 * Sends screen views and "ui_action" events through one tracker, built on first use with the id
 * from a string resource.
 */
package org.caldeto.util;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.caldeto.R;

/**
 * Reports screen views and events to Google Analytics.
 */
public class Analytics {

    private static Tracker tracker;

    /**
     * Synchronized so that two first callers cannot each build a tracker. The application context
     * is passed, not the caller's own.
     */
    static synchronized Tracker getTracker(Context context) {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(context.getApplicationContext())
                    .newTracker(context.getString(R.string.analytics_tracking_id));
        }
        return tracker;
    }

    public static void trackScreen(Context context, String screenName) {
        Tracker tracker = getTracker(context);
        // The screen name stays set on the shared tracker, so later hits carry it until the next
        // trackScreen.
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static void trackEvent(Context context, String action, String label) {
        getTracker(context).send(new HitBuilders.EventBuilder()
                .setCategory("ui_action")
                .setAction(action)
                .setLabel(label)
                .build());
    }
}
