/*
 * Hands out analytics trackers, one per TrackerName, each created on first request from
 * GoogleAnalytics with PROPERTY_ID and then kept in a map for the life of the process. getTracker
 * is synchronized, so two first requests at once still create only one tracker.
 */
package it.rockit.android;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The app's process: it hands out the analytics trackers the screens report to.
 */
public class Application extends android.app.Application {
    private static final String PROPERTY_ID = "UA-00000000-0";

    public enum TrackerName {
        APP_TRACKER
    }

    private final HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!trackers.containsKey(trackerId))
            trackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID));
        return trackers.get(trackerId);
    }
}
