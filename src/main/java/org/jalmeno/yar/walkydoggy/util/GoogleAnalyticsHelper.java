/*
 * Sends screen views and events to Google Analytics through one Tracker held in a static field, so
 * every helper instance reuses the tracker built on the first send, whatever Context it was
 * injected with. sendView and sendEvent each fetch that tracker through createTracker before
 * sending. disableGoogleAnalytics sets an app-wide opt-out on the GoogleAnalytics instance without
 * touching the tracker.
 */
package org.jalmeno.yar.walkydoggy.util;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.inject.Inject;

import org.jalmeno.yar.walkydoggy.R;

import roboguice.inject.ContextSingleton;

/**
 * Use to collect google analytics.
 *
 */

@ContextSingleton
public class GoogleAnalyticsHelper {
    @Inject
    private Context context;

    private static final String TRACKING_ID = "UA-00000000-0";

    public static final String WALK = "walk";
    public static final String WALK_TIME = "walk time";
    public static final String IS_CHANGED = "is changed";

    /**
     * Static, so it is shared across helper instances, and the app name is read from whichever
     * context first triggers createTracker.
     */
    private static Tracker tracker;

    /**
     * The first call builds the app's one tracker; the lock on this class serializes that setup
     * between threads.
     */
    private Tracker createTracker() {
        synchronized (GoogleAnalyticsHelper.class) {
            // The null check sits inside the lock so that two threads racing on first use cannot
            // both build a tracker.
            if (tracker != null)
                return tracker;
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            tracker = analytics.newTracker(TRACKING_ID);

            tracker.enableAutoActivityTracking(true);
            tracker.enableExceptionReporting(true);
            tracker.enableAdvertisingIdCollection(true);
            tracker.setAppName(context.getString(R.string.app_name));

            return tracker;
        }
    }

    public void sendView(String name) {
        Tracker tracker = createTracker();
        // The screen name stays set on the shared tracker, so later events also carry it until the
        // next sendView.
        tracker.setScreenName(name);
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    public void sendEvent(String category, String action, String label) {
        Tracker tracker = createTracker();
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    public void disableGoogleAnalytics() {
        GoogleAnalytics.getInstance(context).setAppOptOut(true);
    }
}
