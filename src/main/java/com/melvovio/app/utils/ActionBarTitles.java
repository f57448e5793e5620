package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.modules.activityFeed1.ActivityFeedManager;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.database.DatabaseHelper;

import org.apache.http.message.BasicNameValuePair;

import java.util.Arrays;
import java.util.List;

/**
 * The launchers of an event as screens: which tiles show, their badges and titles, and which
 * screen a launcher opens (by its module type).
 */
public class ActionBarTitles {

    //==============================================================================================
    // Visibility
    //==============================================================================================

    /**
     * A launcher shows unless its row hides it ("visible" = "0"), or it is meant for roles
     * ("reg_roles") that the logged-in user does not have.
     */
    public static boolean isLauncherVisible(DataRecord launcher) {
        if (launcher == null || !launcher.hasValue("id"))
            return false;

        if (launcher.getTextOrDefault("visible", "1").equals("0"))
            return false;

        String launcherRoles = launcher.getText("reg_roles", false);
        if (StringUtil.isNullOrBlank(launcherRoles))
            return true;

        Context context = com.melvovio.app.TCApplication.getInstance().getApplicationContext();
        String userRoles = SessionStore.getCurrentUser(context).getText("reg_roles", false);
        if (StringUtil.isNullOrBlank(userRoles))
            return false;

        List<String> roles = Arrays.asList(userRoles.toLowerCase().split("\\s*,\\s*"));
        for (String role : launcherRoles.toLowerCase().split("\\s*,\\s*")) {
            if (roles.contains(role))
                return true;
        }
        return false;
    }

    public static boolean isVisible(DataRecord launcher) {
        return isLauncherVisible(launcher);
    }

    /**
     * A launcher can be opened when it shows and its module has a screen.
     */
    public static boolean canOpenLauncher(DataRecord launcher) {
        Context context = com.melvovio.app.TCApplication.getInstance().getApplicationContext();
        return isLauncherVisible(launcher) && resolveLauncherTarget(context, launcher.getText("id", false)) != null;
    }

    //==============================================================================================
    // Badges and titles
    //==============================================================================================

    /**
     * The count shown on a module's tile: unread inbox items (65), unread chat messages of the
     * event (101) or leads not yet synced (91). Null when there is nothing to count.
     */
    public static String getBadgeText(Context context, String moduleTypeId) {
        if (DatabaseHelper.getDatabase() == null)
            return null;

        int count = 0;
        if ("65".equals(moduleTypeId)) {
            count = DatabaseHelper.countRowsWhere("push", "read", "0");
            String userId = SessionStore.getUserId(context);
            if (userId != null)
                count += DatabaseHelper.countQueryArgs("messages", "deleted = '0' AND read = '0' AND userid = ?", new String[]{userId});
        } else if ("101".equals(moduleTypeId)) {
            String eventId = EventManager.getInstance().getEventId();
            if (eventId != null)
                count = DatabaseHelper.queryInt("SELECT IFNULL(SUM(unreadcount), 0) FROM conversation WHERE eventid = ?", new String[]{eventId});
        } else if ("91".equals(moduleTypeId)) {
            count = DatabaseHelper.countRowsWhere("leads", "synced", "0");
        }

        return count > 0 ? String.valueOf(count) : null;
    }

    /**
     * The title the screen was opened with ("title" extra); "" when it got none.
     */
    public static String getActionBarTitle(Activity activity) {
        if (activity == null || activity.getIntent() == null)
            return "";

        String title = activity.getIntent().getStringExtra(BaseFragment.TITLE_EXTRA);
        return title == null ? "" : title;
    }

    //==============================================================================================
    // Opening launchers
    //==============================================================================================

    /**
     * The screen a launcher opens, with the extras the module screens read (launcherid, eventid,
     * typeid, moduletypeid, title; url for web modules). A launcher with child launchers opens
     * their grid. Null for an unknown launcher or a module without a screen.
     */
    public static Navigator.NavigationTarget resolveLauncherTarget(Context context, String launcherId) {
        if (StringUtil.isNullOrBlank(launcherId))
            return null;

        DataRecord launcher = DatabaseHelper.getFirstRow("launchers", "id", launcherId);
        if (!launcher.hasValue("id"))
            return null;

        String moduleTypeId = launcher.getTextOrDefault("moduletypeid", "");
        String eventId = launcher.getTextOrDefault("eventid", EventManager.getInstance().getEventId());
        String title = launcher.getTextOrDefault("title", "");

        Intent intent = new Intent();
        intent.putExtra("launcherid", launcherId);
        intent.putExtra("eventid", eventId);
        intent.putExtra("typeid", eventId);
        intent.putExtra("moduletypeid", moduleTypeId);
        intent.putExtra("title", title);

        String clazz;
        if (DatabaseHelper.countRowsWhere("launchers", "parentid", launcherId) > 0) {
            intent.putExtra("type", "parentid");
            intent.putExtra("typeid", launcherId);
            clazz = Navigator.launcherClassName;
        } else {
            clazz = getModuleClassName(moduleTypeId);
        }
        if ("103".equals(moduleTypeId))
            clazz = new ActivityFeedManager().getSpeakerFollowRestriction(context);

        if ("21".equals(moduleTypeId) || Navigator.eventDetailClassName.equals(clazz))
            intent.putExtra("id", eventId);
        // The places of a places module hang under its launcher.
        if ("54".equals(moduleTypeId))
            intent.putExtra("parentid", launcherId);
        // A scavenger hunt lists the items of its launcher's group.
        if ("92".equals(moduleTypeId))
            intent.putExtra("groupid", launcher.getText("groupid", false));

        String url = launcher.getText("mobileurl", false);
        if (clazz == null && !StringUtil.isNullOrBlank(url))
            clazz = Navigator.webModuleClassName;
        if (Navigator.webModuleClassName.equals(clazz) || Navigator.pollResultsClassName.equals(clazz))
            intent.putExtra("url", buildLauncherUrl(context, launcher, true));

        if (clazz == null)
            return null;

        return new Navigator.NavigationTarget(intent, clazz, title);
    }

    /**
     * The list or entry screen of a module type.
     */
    private static String getModuleClassName(String moduleTypeId) {
        switch (moduleTypeId) {
            case "1":
                return Navigator.newsTabsClassName;
            case "2":
            case "19":
                return Navigator.exhibitorsClassName;
            case "10":
            case "107":
                return Navigator.agendaClassName;
            case "14":
                return Navigator.speakersClassName;
            case "40":
                return Navigator.speakerListClassName;
            case "15":
                return Navigator.catalogClassName;
            case "21":
                return Navigator.eventInfoClassName;
            case "35":
                return Navigator.noteListClassName;
            case "100":
                return Navigator.contactListClassName;
            case "43":
                return Navigator.confbagClassName;
            case "44":
            case "99":
                return Navigator.formClassName;
            case "54":
                return Navigator.placesTabsClassName;
            case "5":
            case "72":
                return Navigator.floorPlanClassName;
            case "60":
                return Navigator.ratingReviewClassName;
            case "65":
                return Navigator.messagesClassName;
            case "101":
                return Navigator.messageListClassName;
            case "70":
                return Navigator.conversationListClassName;
            case "90":
                return Navigator.myProfileClassName;
            case "91":
                return Navigator.leadTrackingClassName;
            case "92":
                return Navigator.scavengerHuntClassName;
            case "93":
                return Navigator.checkinScanClassName;
            case "95":
                return Navigator.meetingRequestClassName;
            case "102":
            case "106":
                return Navigator.askAQuestionClassName;
            case "103":
                return Navigator.activityFeedClassName;
            case "104":
                return Navigator.leaderboardClassName;
            case "105":
                return Navigator.pollsClassName;
            case "110":
                return Navigator.pollResultsClassName;
            // The screens the link router opens for these modules' links. As there, a module 50
            // beside a module 48 opens none.
            case "50":
                if (DatabaseHelper.countRowsWhere("launchers", "moduletypeid", "48") > 0)
                    return null;
            case "24":
            case "25":
            case "27":
            case "51":
            case "52":
                return Navigator.exhibitorsClassName;
            case "26":
            case "30":
                return Navigator.eventDetailClassName;
            case "31":
                return Navigator.appLevelDetailClassName;
            default:
                return null;
        }
    }

    /**
     * Opens the screen of a launcher (a tile tap).
     */
    public static void openModule(Activity activity, String launcherId) {
        if (!(activity instanceof FragmentActivity))
            return;

        Navigator.NavigationTarget target = resolveLauncherTarget(activity, launcherId);
        if (target != null)
            Navigator.openActivity((FragmentActivity) activity, target.intent, target.clazz, target.title);
    }

    /**
     * Opens the only launcher of an event: its module takes the place of the launcher screen.
     */
    public static void openLauncher(Activity activity, String launcherId) {
        openModule(activity, launcherId);
    }

    /**
     * Sets the screen up for a loaded event: its name as title and, when openLauncher, the event's
     * launcher screen (the "launcherview" of the event), the way Login opens it.
     */
    public static void configure(Fragment fragment, String eventId, boolean openLauncher) {
        Activity activity = fragment.getActivity();
        if (activity == null)
            return;

        DataRecord event = DatabaseHelper.getFirstRow("events", "id", eventId);
        if (event.hasValue("name"))
            activity.setTitle(event.getText("name"));

        if (!openLauncher)
            return;

        Intent intent = EventLaunchRouter.createLauncherIntent(activity, event.getTextOrDefault("launcherview", ""), eventId);
        intent.putExtra("type", "eventid");
        intent.putExtra("typeid", eventId);
        boolean severalEvents = DatabaseHelper.countRows("events") > 1;
        intent.putExtra(BaseFragment.SHOW_HOME_AS_UP_EXTRA, severalEvents);
        if (severalEvents)
            intent.putExtra("title", event.getText("name"));
        activity.startActivity(intent);
    }

    /**
     * The web address of a launcher ("mobileurl", else "url") with the app language added and,
     * when signed and a user is logged in, the signed login. The result always has a query string.
     */
    public static String buildLauncherUrl(Context context, DataRecord launcher, boolean signed) {
        String url = launcher.getText("mobileurl", false);
        if (StringUtil.isNullOrBlank(url))
            url = launcher.getTextOrDefault("url", "");

        String eventId = launcher.getTextOrDefault("eventid", EventManager.getInstance().getEventId());
        StringBuilder query = new StringBuilder("lang=").append(StringUtil.urlEncode(EmailSettings.resolveLanguage(context, eventId)));
        if (signed && SessionStore.isLoggedIn(context)) {
            for (BasicNameValuePair pair : SessionStore.getExtraParams(context))
                query.append('&').append(pair.getName()).append('=').append(StringUtil.urlEncode(pair.getValue()));
        }

        return url + (url.contains("?") ? "&" : "?") + query;
    }
}
