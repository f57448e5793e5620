package com.melvovio.app.utils;


import androidx.fragment.app.Fragment;


import java.util.HashMap;

/**
 * Screen tracking. A screen is named by its module type id, its view ("list", "detail", "help"...)
 * and, when it shows one item, that item's id. The builders all make that name (buildParams gives
 * the same three parts as a map); the track methods record it for the fragment that shows it.
 * No analytics or ad service is part of this app, so screens go to the app's debug log and the
 * ads area stays off.
 */
public class Tracker {

    private static final String TAG = "Tracker";


    /**
     * Name of a screen: "moduletypeid/view", plus "/id" when an item id is given.
     */
    public static String screenName(String moduleTypeId, String view, String id) {
        String name = moduleTypeId + "/" + view;
        if (!StringUtil.isNullOrBlank(id)) {
            name += "/" + id;
        }
        return name;
    }

    /**
     * The same parts as screenName, under the keys "moduletypeid", "view" and "id".
     */
    public static HashMap<String, String> buildParams(String moduleTypeId, String view, String id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("moduletypeid", moduleTypeId);
        params.put("view", view);
        if (!StringUtil.isNullOrBlank(id)) {
            params.put("id", id);
        }
        return params;
    }

    /*-- Other names the screens use for screenName --*/

    public static String create(String moduleTypeId, String view, String id) { return screenName(moduleTypeId, view, id); }
    public static String createEvent(String moduleTypeId, String view, String id) { return screenName(moduleTypeId, view, id); }
    public static String createScreenData(String moduleTypeId, String view, String id) { return screenName(moduleTypeId, view, id); }
    public static String createScreenEvent(String moduleTypeId, String view, String id) { return screenName(moduleTypeId, view, id); }
    public static String createScreenInfo(String moduleTypeId, String view, String id) { return screenName(moduleTypeId, view, id); }
    public static String createTrackable(String moduleTypeId, String view, String id) { return screenName(moduleTypeId, view, id); }
    public static String buildEvent(String moduleTypeId, String view, String id) { return screenName(moduleTypeId, view, id); }
    public static String buildKey(String moduleTypeId, String view, String id) { return screenName(moduleTypeId, view, id); }
    public static String buildPage(String moduleTypeId, String view, String id) { return screenName(moduleTypeId, view, id); }
    public static String buildPageName(String moduleTypeId, String view, String id) { return screenName(moduleTypeId, view, id); }
    public static String buildPath(String moduleTypeId, String view, String id) { return screenName(moduleTypeId, view, id); }
    public static String buildScreenId(String moduleTypeId, String view, String id) { return screenName(moduleTypeId, view, id); }
    public static String buildScreenKey(String moduleTypeId, String view, String id) { return screenName(moduleTypeId, view, id); }
    public static String buildScreenName(String moduleTypeId, String view, String id) { return screenName(moduleTypeId, view, id); }
    public static String buildScreenParams(String moduleTypeId, String view, String id) { return screenName(moduleTypeId, view, id); }
    public static String buildScreenPath(String moduleTypeId, String view, String id) { return screenName(moduleTypeId, view, id); }
    public static String buildTag(String moduleTypeId, String view, String id) { return screenName(moduleTypeId, view, id); }
    public static String buildTrackingKey(String moduleTypeId, String view, String id) { return screenName(moduleTypeId, view, id); }
    public static String buildTrackingPath(String moduleTypeId, String view, String id) { return screenName(moduleTypeId, view, id); }
    public static String getScreenName(String moduleTypeId, String view, String id) { return screenName(moduleTypeId, view, id); }
    public static String getTrackerId(String moduleTypeId, String view, String id) { return screenName(moduleTypeId, view, id); }
    public static String screen(String moduleTypeId, String view, String id) { return screenName(moduleTypeId, view, id); }
    public static String screenEvent(String moduleTypeId, String view, String id) { return screenName(moduleTypeId, view, id); }

    /**
     * Records that the fragment shows the screen. The screen is a name or a map from the builders
     * above; a null or empty one is recorded under the fragment's class name alone.
     */
    public static void trackScreen(Fragment fragment, Object screen) {
        String owner = fragment == null ? "" : fragment.getClass().getSimpleName();
        String name = screen instanceof HashMap ? describe((HashMap<?, ?>) screen) : String.valueOf(screen == null ? "" : screen);
        AppConfig.DebugLog.log(TAG, "screen " + owner + (name.isEmpty() ? "" : " " + name));
    }

    /*-- Other names the screens use for trackScreen --*/

    public static void attach(Fragment fragment, Object screen) { trackScreen(fragment, screen); }
    public static void track(Fragment fragment, Object screen) { trackScreen(fragment, screen); }
    public static void trackEvent(Fragment fragment, Object screen) { trackScreen(fragment, screen); }
    public static void trackFragment(Fragment fragment, Object screen) { trackScreen(fragment, screen); }
    public static void trackPage(Fragment fragment, Object screen) { trackScreen(fragment, screen); }
    public static void sendScreenView(Fragment fragment, Object screen) { trackScreen(fragment, screen); }

    /**
     * Keeps a value (such as the event id a notification opens) with the events tracked after it.
     */
    public static void track(String name, String value) {
        Analytics.setProperty(name, value);
    }

    /**
     * Ads need an ad service, which this app does not have, so the ads area is never shown.
     */
    public static boolean adsEnabled() {
        return false;
    }

    public static boolean adsHidden() {
        return true;
    }

    /**
     * Key material for the local database password (DatabaseHelper). The app's own key is hidden
     * and not held here, so none is given: the password is derived from no material.
     */
    public static String getKeyMaterial() {
        return "";
    }

    private static String describe(HashMap<?, ?> params) {
        Object id = params.get("id");
        return params.get("moduletypeid") + "/" + params.get("view") + (id == null ? "" : "/" + id);
    }
}
