package com.melvovio.app.utils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Event analytics. An event is given as its parts, mostly action, type, id and value (for
 * example "share", "session", the session id), sometimes with extra key/value parameters.
 * Properties set before (such as the launcher a screen came from) go with every later event.
 * No analytics service is part of this app, so each event goes to the app's debug log.
 */
public class Analytics {

    private static final String TAG = "Analytics";

    /**
     * The same tracker under the names the callers use; its methods are static.
     */
    public static final EventTracker eventTracker = new EventTracker();
    public static final EventTracker instance = eventTracker;
    public static final EventTracker tracker = eventTracker;

    private static final Map<String, String> properties = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    /**
     * A null value removes the property.
     */
    public static void setProperty(String name, String value) {
        if (value == null) {
            properties.remove(name);
        } else {
            properties.put(name, value);
        }
    }

    public static void trackEvent(Object... parts) {
        record(parts);
    }

    private static void record(Object... parts) {
        StringBuilder line = new StringBuilder("event");
        for (Object part : parts) {
            line.append(' ').append(part);
        }
        synchronized (properties) {
            if (!properties.isEmpty()) {
                line.append(' ').append(properties);
            }
        }
        AppConfig.DebugLog.log(TAG, line.toString());
    }

    /**
     * The names the callers use for an event; each records it the same way.
     */
    public static class EventTracker {
        public static void track(Object... parts) { record(parts); }
        public static void trackEvent(Object... parts) { record(parts); }
        public static void trackAction(Object... parts) { record(parts); }
        public static void trackContext(Object... parts) { record(parts); }
        public static void log(Object... parts) { record(parts); }
        public static void logEvent(Object... parts) { record(parts); }
    }

    public static class Properties {
        public static void setProperty(String name, String value) {
            Analytics.setProperty(name, value);
        }
    }

    public static class Tracker {
        public static void trackEvent(Object... parts) {
            record(parts);
        }
    }
}
