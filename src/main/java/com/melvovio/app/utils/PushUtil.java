package com.melvovio.app.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.melvovio.app.SplashPicker;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.networking.helper.ActionReceiver;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Push notifications: the device's registration id (the Firebase token), its registration per
 * event ("pushtoken" rows, "push/register"), the per-event switch and the notifications shown for
 * incoming pushes.
 */
public class PushUtil {

    private static final String PREFERENCES_NAME = "push_registration";
    private static final String KEY_REGISTRATION_ID = "registrationid";

    /**
     * Key segment of the push service. It is not part of this source, so nothing is added here.
     */
    public static String getAppKey() {
        return "";
    }

    /**
     * Sender segment of the push service, likewise empty here.
     */
    public static String getSenderId() {
        return "";
    }

    //==============================================================================================
    // Registration id
    //==============================================================================================

    /**
     * The token Firebase handed to this device, or null before it has done so.
     */
    public static String getRegistrationId(Context context) {
        SharedPreferences prefs = SecurePrefs.getPreferences(context, PREFERENCES_NAME);
        if (prefs == null)
            return null;

        return prefs.getString(KEY_REGISTRATION_ID, null);
    }

    public static String loadRegistrationId(Context context) {
        return getRegistrationId(context);
    }

    /**
     * Keeps a new token and registers it for the current event, off the main thread.
     */
    public void registerTokenAsync(final String token) {
        final Context context = TCApplication.getInstance().getApplicationContext();
        SharedPreferences.Editor editor = SecurePrefs.getEditor(context, PREFERENCES_NAME);
        if (editor == null)
            return;
        editor.putString(KEY_REGISTRATION_ID, token).commit();

        final String eventId = EventManager.getInstance().getEventId();
        if (StringUtil.isNullOrBlank(eventId))
            return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                registerEventIfNew(context, AppConfig.appId, eventId);
            }
        }).start();
    }

    /**
     * Registers the device's token for an event unless the event's "pushtoken" row already holds
     * it. The answer's id is stored with the token, so push/enable and push/disable can name the
     * registration. Blocks on the network.
     */
    public static void registerEventIfNew(Context context, String appId, String eventId) {
        String token = getRegistrationId(context);
        if (StringUtil.isNullOrBlank(token) || StringUtil.isNullOrBlank(eventId))
            return;

        DataRecord row = DatabaseHelper.getFirstRow("pushtoken", "eventid", eventId);
        if (token.equals(row.getText("token", false)))
            return;

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("appid", appId));
        params.add(new BasicNameValuePair("eventid", eventId));
        params.add(new BasicNameValuePair("deviceid", EmailSettings.getDeviceId(context)));
        params.add(new BasicNameValuePair("token", token));
        params.add(new BasicNameValuePair("os", "android"));

        String response = ApiClient.requestWithContext("push/register", params, context);
        try {
            JSONObject answer = new JSONObject(response);
            JSONObject data = answer.optJSONObject("data");
            if (data == null)
                data = answer;

            String id = data.optString("id");
            if (StringUtil.isNullOrBlank(id))
                return;

            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("appid", appId);
            values.put("eventid", eventId);
            values.put("token", token);
            values.put("enabled", data.optString("enabled", row.getTextOrDefault("enabled", "1")));
            DatabaseHelper.replaceRow("pushtoken", values);
        } catch (Exception e) {
            AppConfig.DebugLog.log("Push", "Push registration failed : " + e.getMessage());
        }
    }

    //==============================================================================================
    // Per-event switch
    //==============================================================================================

    /**
     * Pushes are on for an event unless its "pushtoken" row says otherwise.
     */
    public static boolean isEventEnabled(String eventId) {
        DataRecord row = DatabaseHelper.getFirstRow("pushtoken", "eventid", eventId);
        String enabled = row.getTextOrDefault("enabled", "1");
        return !enabled.equals("0") && !enabled.equalsIgnoreCase("false");
    }

    public static void setEventEnabled(String eventId, boolean enabled) {
        if (StringUtil.isNullOrBlank(eventId))
            return;

        ContentValues values = new ContentValues();
        values.put("enabled", enabled ? "1" : "0");
        DatabaseHelper.updateWhereArgs("pushtoken", values, "eventid = ?", new String[]{eventId});
    }

    //==============================================================================================
    // Incoming pushes
    //==============================================================================================

    /**
     * The launcher id a payload path points at ("path:launcherId:12/detailId:34" gives "12"), or
     * null when it names none.
     */
    public static String getLauncherPath(String payload) {
        if (StringUtil.isNullOrBlank(payload))
            return null;

        for (String segment : payload.replace("\\/", "/").split("/")) {
            int index = segment.toLowerCase(Locale.US).indexOf("launcherid:");
            if (index >= 0) {
                String launcherId = segment.substring(index + "launcherid:".length()).trim();
                return StringUtil.isNullOrBlank(launcherId) ? null : launcherId;
            }
        }

        return null;
    }

    /**
     * Shows the notification of a push. Its data is the push service's "alert", a JSON object with
     * title, body, eventid and conversationid, as ChatManager sends it (a plain text alert is the
     * body). Tapping it restarts the app the way a chat notification does, which routes to the
     * event. An alert that names a contact request ("requestid", "registrantid") gets the accept
     * and deny actions that ActionReceiver handles.
     */
    public static void handlePushIntent(Context context, Intent intent) {
        if (context == null || intent == null)
            return;

        String alert = intent.getStringExtra("alert");
        if (StringUtil.isNullOrBlank(alert))
            return;

        JSONObject alertJson;
        try {
            alertJson = new JSONObject(alert);
        } catch (Exception e) {
            alertJson = new JSONObject();
        }
        String title = alertJson.optString("title", context.getString(R.string.app_name));
        String body = alertJson.optString("body", alertJson.length() == 0 ? alert : null);
        String eventId = alertJson.optString("eventid", null);
        String conversationId = alertJson.optString("conversationid", null);
        String requestId = alertJson.optString("requestid", null);

        if (StringUtil.isNullOrBlank(body))
            return;

        if (!StringUtil.isNullOrBlank(eventId) && !isEventEnabled(eventId))
            return;

        Intent openIntent = new Intent(context, SplashPicker.class);
        openIntent.putExtra("notificationClicked", true);
        openIntent.putExtra("eventid", eventId);
        openIntent.putExtra("isNotification", StringUtil.isNullOrBlank(conversationId));
        if (!StringUtil.isNullOrBlank(conversationId))
            openIntent.putExtra("conversationId", conversationId);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // A conversation's pushes share one notification, as PubNubCallback's do; so do a request's.
        int notificationId;
        try {
            notificationId = Integer.parseInt(StringUtil.isNullOrBlank(requestId) ? conversationId : requestId);
        } catch (Exception e) {
            notificationId = body.hashCode();
        }

        if (StringUtil.isNullOrBlank(requestId)) {
            NotificationHelper.showNotification(context, notificationId, title, body, openIntent,
                    StringUtil.isNullOrBlank(conversationId) ? R.drawable.icon : R.drawable.icon_chat);
            return;
        }

        Intent[] actions = new Intent[]{
                contactRequestAction(context, "acceptContactRequest", "networking_action_accept", notificationId, alertJson),
                contactRequestAction(context, "denyContactRequest", "networking_action_decline", notificationId, alertJson)};
        NotificationHelper.showGroupedNotification(context, notificationId, title, body, actions, openIntent, R.drawable.icon);
    }

    private static Intent contactRequestAction(Context context, String action, String titleKey, int notificationId,
                                               JSONObject alertJson) {
        Intent intent = new Intent(context, ActionReceiver.class);
        intent.setAction(action);
        intent.putExtra("title", LocalizationUtil.getStringFromDb(titleKey));
        intent.putExtra("notificationid", String.valueOf(notificationId));
        intent.putExtra("requestid", alertJson.optString("requestid"));
        intent.putExtra("registrantid", alertJson.optString("registrantid"));
        return intent;
    }
}
