package com.melvovio.app.utils;

import androidx.fragment.app.Fragment;

/**
 * Page views, named and recorded the way {@link Tracker} names and records screens.
 */
public class PageViewTracker {

    public static String createInfo(String moduleTypeId, String view, String id) {
        return Tracker.screenName(moduleTypeId, view, id);
    }

    public static void track(Fragment fragment, Object page) {
        Tracker.trackScreen(fragment, page);
    }
}
