package com.melvovio.app.utils.tracking;

import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AppConfig;

/**
 * Tracking by plain names, for screens that are not given as a fragment: an event goes to
 * {@link Analytics}, a screen to the app's debug log, like {@link com.melvovio.app.utils.Tracker}'s.
 */
public class Tracker {

    public static void trackEvent(String action, String type, String id, String value) {
        Analytics.trackEvent(action, type, id, value);
    }

    /**
     * A screen given as its type and id (for example "launcher" and the launcher id).
     */
    public static void trackScreen(String type, String id) {
        AppConfig.DebugLog.log("Tracker", "screen " + type + "/" + id);
    }
}
