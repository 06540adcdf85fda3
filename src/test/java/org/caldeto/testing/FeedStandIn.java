package org.caldeto.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.caldeto.stubs.FeedServer;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app against the sample feed in stubs/feed, served on this machine by the feed's stand-in.
 */
public final class FeedStandIn {

    private FeedStandIn() {
    }

    /**
     * Starts the stand-in and points the app's feed origin at it. A fresh application also gets
     * fresh singletons, as a new process would.
     */
    public static HttpServer start() throws IOException {
        return start(new File("stubs/feed"));
    }

    /**
     * The same with the pages in the given folder.
     */
    public static HttpServer start(File pages) throws IOException {
        HttpServer server = FeedServer.start(0, pages);
        System.setProperty("org.caldeto.feed", "http://127.0.0.1:" + server.getAddress().getPort());
        resetSingletons();
        return server;
    }

    /**
     * Points the app's feed origin at a port on this machine where nothing answers.
     */
    public static void unreachable() {
        System.setProperty("org.caldeto.feed", "http://127.0.0.1:9");
        resetSingletons();
    }

    private static void resetSingletons() {
        ReflectionHelpers.setStaticField(org.caldeto.util.DatabaseHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(org.caldeto.dao.MiscellanyStore.class, "instance", null);
    }

    /**
     * Records the update's progress messages, from before the activity starts.
     */
    public static List<String> recordProgress() {
        final List<String> messages = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        messages.add(intent.getStringExtra("progressMessage"));
                    }
                }, new IntentFilter("jc-update-progress"));
        return messages;
    }

    /**
     * Runs the main looper, its clock keeping pace, until the condition holds, for at most the
     * given time.
     */
    public static void runUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
