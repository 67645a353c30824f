/*
 * Holds one process-wide analytics tracker per target, created lazily from the app's tracker
 * configuration. initialize must run exactly once before getInstance, and a second initialize or
 * an early getInstance throws IllegalStateException. getTracker creates a target's tracker on the
 * first request and returns the cached one afterwards, all under the instance lock.
 */
package application;

import android.content.Context;

import com.fpt.radvideovoicecall.v5.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsTrackers {

    private static AnalyticsTrackers instance;

    private final Map<TrackerTarget, Tracker> trackers = new HashMap<>();

    private final Context context;

    public static synchronized void initialize(Context context) {
        if (instance != null) {
            throw new IllegalStateException("Extra call to initialize analytics trackers");
        }
        instance = new AnalyticsTrackers(context);
    }

    public static synchronized AnalyticsTrackers getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Call initialize() before getInstance()");
        }
        return instance;
    }

    private AnalyticsTrackers(Context context) {
        // Keeps the application context, so the singleton never holds on to the activity or
        // service that initialized it.
        this.context = context.getApplicationContext();
    }

    public final synchronized Tracker getTracker(TrackerTarget tracker) {
        if (!trackers.containsKey(tracker)) {
            switch (tracker) {
                case APP:
                    Tracker appTracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.app_tracker);
                    trackers.put(tracker, appTracker);
                    break;
                // Only APP is handled, so any constant added to TrackerTarget without a case
                // reaches this throw on its first request.
                default:
                    throw new IllegalArgumentException("Unhandled analytics target " + tracker);
            }
        }
        return trackers.get(tracker);
    }

    public enum TrackerTarget {
        APP
    }
}
