package com.melvovio.app.utils;

/**
 * Event tracking under the names some screens use; each event goes to {@link Analytics}.
 */
public class EventTracker {

    /**
     * The tracker as an object, for callers that reach it through a field; its methods are static.
     */
    public static final EventTracker instance = new EventTracker();

    public static void track(Object... parts) {
        Analytics.trackEvent(parts);
    }

    public static void trackEvent(Object... parts) {
        Analytics.trackEvent(parts);
    }

    public static void trackAction(Object... parts) {
        Analytics.trackEvent(parts);
    }

    /**
     * A screen shown for an item, given as its type and id (for example "speaker" and its id).
     */
    public static void trackScreen(String type, String id) {
        Analytics.trackEvent("screen", type, id);
    }
}
