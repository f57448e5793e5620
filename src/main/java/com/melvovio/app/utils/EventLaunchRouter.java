package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCApplication;
import com.melvovio.app.login.LogoutHelper;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.modules.launcher.EventsLauncher;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.modules.launcher.LauncherDrawer;
import com.melvovio.app.modules.launcher.LauncherList;
import com.melvovio.app.modules.launcher.TileLauncher;
import com.melvovio.app.modules.launcher.WebLauncher;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.Account.SessionStore;
import com.melvovio.app.utils.localization.LocalizationUtil;

import java.util.List;

/**
 * Routes the app into an event: picks the launcher activity from the event's "launcherview" column
 * and copies navigation extras (event id, linked module, notification data) from the incoming
 * intent.
 */
public class EventLaunchRouter {

    public static void openEventEntry(Activity activity, Intent intent) {
        // Zero or one event takes the else branch. With zero events, getFirstRowByName there has
        // no row to read, so this relies on at least one event being stored.
        if (DatabaseHelper.countRows("events") != 1 && DatabaseHelper.countRows("events") != 0) {
            // Without an app type id nothing is started and the calling activity stays open.
            if (!DatabaseHelper.getFirstRow("app", "id", AppConfig.appId).hasValue("apptypeid"))
                return;
            boolean eventMultiple;
            Intent in;
            if (intent.hasExtra("eventid")) {
                DataRecord rEvent = DatabaseHelper.getFirstRow("events", "id",
                        intent.getStringExtra("eventid"));
                String launcS = rEvent.getTextOrDefault("launcherview", "");
                in = createLauncherIntent(activity, launcS,
                        intent.getStringExtra("eventid"));
                in.putExtra("type", "eventid");
                in.putExtra("typeid", intent.getStringExtra("eventid"));
            } else {
                in = new Intent(activity, EventsLauncher.class);
            }

            // The launcher intent already carries "eventid" from createLauncherIntent; this puts
            // the same value again.
            if (intent.hasExtra("eventid"))
                in.putExtra("eventid", intent.getStringExtra("eventid"));
            if (intent.hasExtra("linktomodule"))
                in.putExtra("linktomodule", intent.getStringExtra("linktomodule"));

            if (intent.hasExtra("notification")) {
                in.putExtra("notification", intent.getStringExtra("notification"));
                if (intent.hasExtra("messageid"))
                    in.putExtra("messageid", intent.getStringExtra("messageid"));
            }

            // This is always true here, because the outer check has already excluded a count of 0
            // or 1.
            eventMultiple = DatabaseHelper.countRows("events") > 1;
            if (eventMultiple) {
                in.putExtra(BaseFragment.SHOW_HOME_AS_UP_EXTRA, true);

                if (intent.hasExtra("eventid")) {
                    DataRecord rEvent = DatabaseHelper.getFirstRow("events", "id",
                            intent.getStringExtra("eventid"));
                    in.putExtra("title", rEvent.getText("name"));
                }
            }

            activity.startActivity(in);
            activity.finish();
        } else {
            DataRecord r = DatabaseHelper.getFirstRowByName("events");
            String eventId = r.getText("id");
            openEventWithDefaults(activity, intent, eventId);
        }
    }

    public static Intent createLauncherIntent(Activity activity, String launcherView, String eventId) {
        // Called on every launcher intent, so each event switch goes through ensurePubNub with the
        // new event id.
        TCApplication.ensurePubNub(eventId);
        Intent intent;

        if (launcherView.equals("web")) {
            intent = new Intent(activity, WebLauncher.class);
        } else if (launcherView.equals("tile")) {
            intent = new Intent(activity, TileLauncher.class);
        } else if (launcherView.equals("slidein") || AppConfig.debugMode) {
            intent = new Intent(activity, LauncherDrawer.class);
        } else if (launcherView.equals("list")) {
            intent = new Intent(activity, LauncherList.class);
        } else {
            intent = new Intent(activity, Launcher.class);
        }

        intent.putExtra("eventid", eventId);
        return intent;
    }

    public static boolean hasRegistrationModule(String eventId) {
        // The id 101 is quoted as a string literal here. hasLauncherOfType below puts its type id
        // into the SQL unquoted and unescaped.
        int count = DatabaseHelper.countRowsWhere("launchers", "moduletypeid = \"101\" AND eventid", eventId);
        return count > 0;
    }

    public static boolean hasLauncherOfType(String eventId, String moduleTypeId) {
        // moduleTypeId is joined straight into the where clause, so callers must pass a bare
        // numeric id.
        int count = DatabaseHelper.countRowsWhere("launchers", "moduletypeid = " + moduleTypeId + " AND eventid", eventId);
        return count > 0;
    }

    public static boolean openDataCaptureIfNeeded(Activity activity, String eventId) {
        if (DatabaseHelper.countRowsWhere("launchers", "moduletypeid = \"99\" AND eventid", eventId) > 0) {
            // With no preferences, the form counts as not completed and can open again.
            final SharedPreferences preferences = SessionStore.getPreferences(activity, eventId);
            final String completed = preferences != null
                    ? preferences.getString("datacapturemodulecompleted", "0")
                    : "0";

            if (completed.equals("0")) {
                // Assumes a form row exists for this launcher; form is dereferenced without a null
                // check.
                DataRecord r = DatabaseHelper.getFirstRow("launchers", "moduletypeid = \"99\" AND eventid", eventId);
                DataRecord form = DatabaseHelper.getFirstRow("forms", "launcherid", r.getText("id"));

                Intent in = new Intent();
                String url = ActionBarTitles.buildLauncherUrl(activity, r, true);

                // The device id is appended with "&", so buildLauncherUrl is expected to return a
                // URL that already has a query string.
                url += "&udid=" + EmailSettings.getDeviceId(activity);

                in.putExtra("launcherid", r.getText("id"));
                in.putExtra("formid", form.getText("id"));
                in.putExtra("url", url);

                // With a single event the form is the first screen, so up navigation is turned
                // off.
                if (DatabaseHelper.countRows("events") == 1) {
                    in.putExtra(BaseFragment.SHOW_HOME_AS_UP_EXTRA, false);
                }

                // Only the screen with order_value 0 is checked. The form opens only when that
                // screen has at least one field.
                DataRecord firstFormScreen = DatabaseHelper.getFirstRow(
                        "formscreens", "order_value == '0' AND formscreens.formid", form.getText("id"));

                if (firstFormScreen != null && firstFormScreen.hasValue("id")) {
                    List<DataRecord> fields = DatabaseHelper.queryRowsOrdered(
                            "formfields", "formscreenid", firstFormScreen.getText("id"), "order_value +0 DESC");

                    if (fields != null && !fields.isEmpty()) {
                        if (!com.melvovio.app.utils.StringUtil.isNullOrBlank(eventId)) {
                            com.melvovio.app.utils.EventManager.getInstance()
                                    .setEventId(activity.getApplicationContext(), eventId);
                        }

                        Navigator.openActivity(
                                (FragmentActivity) activity,
                                in,
                                Navigator.formClassName,
                                form.getText("title"));
                        // Returning true tells startEvent to finish without starting the launcher.
                        // The launcher opens again only after the form has been completed.
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public static void openEventWithDefaults(Activity activity, Intent intent, String eventId) {
        final boolean showHomeAsUp;

        // With the brand screen, up navigation is shown unless the event detail page is the
        // initial screen.
        if (FeatureFlags.usesBrandScreen()) {
            DataRecord rApp = DatabaseHelper.getFirstRow("app", "id", AppConfig.appId);
            String initialScreen = rApp.getTextOrDefault("initialbrandscreen", "");
            showHomeAsUp = !initialScreen.equals("eventdetail");
        } else {
            showHomeAsUp = DatabaseHelper.countRows("events") > 1;
        }

        startEvent(activity, intent, eventId, showHomeAsUp);
    }

    public static void startEvent(Activity activity, Intent intent, String eventId, boolean showHomeAsUp) {
        // The data capture form takes priority over the launcher for this event.
        if (openDataCaptureIfNeeded(activity, eventId)) {
            activity.finish();
            return;
        }

        EventManager.getInstance().setEventId(activity, eventId);

        DataRecord event = DatabaseHelper.getFirstRow("events", "id", eventId);
        String launcherView = event.getTextOrDefault("launcherview", "");
        Intent in = createLauncherIntent(activity, launcherView, eventId);
        in.putExtra(BaseFragment.SHOW_HOME_AS_UP_EXTRA, showHomeAsUp);

        // Without the brand screen, the launcher replaces the whole task so back does not return
        // to the event list. With it, the existing back stack is kept.
        if (!FeatureFlags.usesBrandScreen()) {
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        // The returned value is discarded.
        hasRegistrationModule(eventId);
        LogoutHelper.logout(eventId);

        in.putExtra("eventid", eventId);
        if (intent.hasExtra("linktomodule")) {
            in.putExtra("linktomodule", intent.getStringExtra("linktomodule"));
        }

        if (intent.hasExtra("notification")) {
            in.putExtra("notification", intent.getStringExtra("notification"));
        }

        activity.startActivity(in);
        activity.finish();
    }

    public static void openEventFromNotification(Activity activity, Intent intent, String eventId, String conversationId) {
        boolean eventMultiple;
        if (FeatureFlags.usesBrandScreen()) {
            DataRecord rApp = DatabaseHelper.getFirstRow("app", "id", AppConfig.appId);
            String initialScreen = rApp.getTextOrDefault("initialbrandscreen", "");
            eventMultiple = !initialScreen.equals("eventdetail");
        } else eventMultiple = DatabaseHelper.countRows("events") > 1;

        EventManager.getInstance().setEventId(activity.getApplicationContext(), eventId);

        DataRecord r = DatabaseHelper.getFirstRow("events", "id", eventId);
        DataRecord rapp = DatabaseHelper.getFirstRow("app", "id", r.getText("appid"));

        // Changes the global app id to the event's owning app before any later lookup by
        // AppConfig.appId.
        AppConfig.appId = rapp.getText("id");

        // With no session, nothing is launched. A non-launcher caller finishes with result code
        // 245, and a launcher logs out itself.
        if (SessionStore.getSession(activity) == null) {
            if (!(activity instanceof BaseLauncher)) {
                activity.setResult(245);
                activity.finish();
            } else {
                ((BaseLauncher) activity).logout();
            }

            return;
        }
        if (activity.getApplicationContext() != null && rapp.getText("id") != null) {
            LocalizationUtil.storeEventString(rapp.getText("id"), eventId);
        }

        String launcherView = r.getTextOrDefault("launcherview", "");
        Intent in = createLauncherIntent(activity, launcherView, eventId);
        in.putExtra(BaseFragment.SHOW_HOME_AS_UP_EXTRA, eventMultiple);
        if (!FeatureFlags.usesBrandScreen()) {
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        in.putExtra("isNotification", intent.getBooleanExtra("isNotification", false));
        in.putExtra("eventid", eventId);
        in.putExtra("notificationClicked", true);
        in.putExtra("conversationId",conversationId);
        // CLEAR_TASK is added even when the brand screen is used. It only takes effect together
        // with NEW_TASK, which is set above only without the brand screen.
        in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Unlike the other entry points, the calling activity is not finished here.
        activity.startActivity(in);

    }
}
