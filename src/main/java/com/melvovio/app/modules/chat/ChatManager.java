/*
 * Sends and receives chat messages over PubNub and mirrors them into the local conversationmessage
 * and conversation tables. Outgoing messages are built in publishMessage with APNs and GCM push
 * sections. When the current event has encryption enabled, the listed fields are encrypted with
 * the event's key, and insertMessage reverses this on incoming JSON before upserting a row.
 * Channel upkeep runs through refreshChannels, which loads the server's conversation list for an
 * event, drops subscriptions and push registrations for conversations no longer listed, and
 * subscribes to the rest. LoadChannelsTask runs that refresh and then starts ChannelHistoryTask,
 * which pages each channel's history into insertMessage and updateLastMessage. The static
 * historyRunning, totalCount and processedCount fields are shared by these tasks: they keep a
 * second history pass from starting and decide when the completion broadcast goes out.
 */
package com.melvovio.app.modules.chat;

import static com.melvovio.app.utils.logging.TCLog.tlog;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.pubnub.api.PubNub;
import com.pubnub.api.builder.SubscribeBuilder;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.enums.PNPushType;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.history.PNHistoryItemResult;
import com.pubnub.api.models.consumer.history.PNHistoryResult;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.push.PNPushAddChannelResult;
import com.pubnub.api.models.consumer.push.PNPushRemoveChannelResult;
import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.callback.CompletionCallback;
import com.melvovio.app.callback.SimpleCallback;
import com.melvovio.app.utils.Account.SessionStore;
import com.melvovio.app.utils.Analytics.EventTracker;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.BroadcastHelper;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DateUtils2;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.JsonSyncParser;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.PushUtil;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.pushnotification.PubNubCallback;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.mkusapp300000470.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers do most of the work. The instance side serves BackgroundTaskUtil:
 * onMessageReceived queues the "Get_Channel_Task" tag, and performTask runs the refresh and
 * message handling off the main thread.
 */
public class ChatManager implements BackgroundTaskUtil.TaskCallback {

    /**
     * insertMessage stores incoming messages for this conversation as already read; null matches
     * no conversation.
     */
    public static String currentConversationId;

    /**
     * Set by ChannelHistoryTask.onPreExecute and cleared in its onPostExecute. doInBackground only
     * issues asynchronous history requests, so the flag clears once every request is sent, not
     * when every response has arrived.
     */
    protected static boolean historyRunning = false;

    /**
     * Number of records queued for history in the current pass: every conversation row plus the
     * synthetic personal-channel record.
     */
    protected static int totalCount;
    /**
     * Raised once per non-null history response, follow-up pages included, and once per
     * conversation whose fetch threw. When it reaches totalCount, the completion broadcast is
     * sent.
     */
    protected static int processedCount;

    /**
     * Only String values under these keys are encrypted or decrypted. A numeric value, such as
     * isVideoCallStatusMsg put as the integer 1, passes through as it is.
     */
    public static final List<String> encryptedFields = Arrays.asList(
            "messageBody", "messageImageUrl", "messagePayload",
            "messageSenderId", "messageTimestamp", "messageConversationId", "messageIsDeleted", "isNotification");

    /**
     * Synchronized on the class, so history callbacks and live messages write rows one at a time.
     * Non-object elements are ignored. Any exception is printed and the message is dropped;
     * nothing is rethrown to the caller.
     */
    public static synchronized void insertMessage(Context context, JsonElement obj) {
        try {
            if (obj != null && obj.isJsonObject()) {

                // Rebuilt as an org.json object so decrypted values can be written back in place
                // before the fields are read.
                JSONObject json = new JSONObject(obj.toString());

                tlog("PubNub", "Insert new msg " + json);

                // Encryption settings are looked up for the app's current event id, not for the
                // event of the message's conversation.
                DataRecord settings = DatabaseHelper.getFirstRow("messagingsettings",
                        "eventid", EventManager.getInstance().getEventId());
                try {
                    if (settings.getTextOrDefault("encryptionenabled", "0").equals("1") &&
                            settings.hasValue("encryptionkey")) {
                        String key = settings.getText("encryptionkey");
                        Iterator<String> iter = json.keys();
                        while (iter.hasNext()) {
                            String f_json = iter.next();
                            if (encryptedFields.contains(f_json) && json.get(f_json) instanceof String)
                                json.put(f_json, StringUtil.stripQuotes(TCApplication.getPubNub().decrypt(json.getString(f_json), key)));
                        }
                    }
                }
                catch (Exception e) {
                    // A decryption failure is only logged: the remaining fields keep whatever
                    // values were already there, and the insert goes on.
                    e.printStackTrace();
                }
                // getString throws when the conversation id is missing, and the outer catch then
                // drops the whole message.
                String conversationId = json.getString("messageConversationId");
                String messageBody = null;
                String messageSenderId = null;
                String messagePayload = null;
                // These flags default to "0" when the JSON lacks them or holds the two-character
                // quoted-empty value.
                String messageIsDeleted = "0";
                String messageIsNotification = "0";
                String isVideoCallStatusMsg = "0";



                // The sender name comes from the push title that publishMessage builds. Group
                // titles have the form "First Last @ Group", so the split keeps "First Last". A
                // message without pn_apns.aps.alert throws here and is not stored.
                String sender_name =((JSONObject) (((JSONObject) json.getJSONObject("pn_apns")).getJSONObject("aps")).getJSONObject("alert")).optString("title");

                if (!TextUtils.isEmpty(sender_name)){
                    sender_name=sender_name.split("@")[0].trim();
                }


                // A value equal to a pair of double quotes counts as absent, so the field stays
                // null.
                if (json.has("messageSenderId") && !"\"\"".equals(json.getString("messageSenderId")))
                    messageSenderId = json.getString("messageSenderId");
                if (json.has("messageBody") && !"\"\"".equals(json.getString("messageBody")))
                    messageBody = json.getString("messageBody");
                if (json.has("messagePayload") && !"\"\"".equals(json.getString("messagePayload")))
                    messagePayload = json.getString("messagePayload");
                if (json.has("messageIsDeleted") && !"\"\"".equals(json.getString("messageIsDeleted")))
                    messageIsDeleted = json.getString("messageIsDeleted");
                if (json.has("isNotification") && !"\"\"".equals(json.getString("isNotification")))
                    messageIsNotification = json.getString("isNotification");
                if (json.has("isVideoCallStatusMsg") && !"\"\"".equals(json.getString("isVideoCallStatusMsg")))
                    isVideoCallStatusMsg = json.getString("isVideoCallStatusMsg");

                // Video call status bodies carry a status code instead of text. The code is
                // swapped for a localized label chosen by direction: UNAVAILABLE is a missed call
                // either way, and MEETINGJOINED is outgoing for the current user's own messages
                // and incoming otherwise.
                if (isVideoCallStatusMsg.equals("1")) {
                    // The current user id decides which direction label applies.
                    String uid = SessionStore.getUserId(context);
                    if (messageSenderId != null) {
                        if (!messageSenderId.equals(uid)) {
                            if (messageBody.equals("UNAVAILABLE"))
                                messageBody = LocalizationUtil.getStringFromDb("video_chat_label_missed_call");
                            else if (messageBody.equals("MEETINGJOINED"))
                                messageBody = LocalizationUtil.getStringFromDb("video_chat_label_incoming");
                        } else {
                            if (messageBody.equals("UNAVAILABLE"))
                                messageBody = LocalizationUtil.getStringFromDb("video_chat_label_missed_call");
                            else if (messageBody.equals("MEETINGJOINED"))
                                messageBody = LocalizationUtil.getStringFromDb("video_chat_label_outgoing");
                        }
                    }
                }


                // Maps the JSON field names onto the snake-free lowercase column names of
                // conversationmessage.
                ContentValues values = new ContentValues();
                values.put("messagebody", messageBody);
                values.put("messagepayload", messagePayload);
                values.put("senderid", messageSenderId);
                values.put("isdeleted", messageIsDeleted);
                values.put("isnotification", messageIsNotification);
                values.put("isvideocallstatusmsg", isVideoCallStatusMsg);
                // The parsed sender name is stored with every message; it is empty when the push
                // title was empty.
                values.put("name",sender_name);

                // publishMessage omits a null image key, because org.json's put with null removes
                // the mapping, so a missing key stores an empty imageurl.
                if (json.has("messageImageUrl") && !json.get("messageImageUrl").equals("\"\""))
                    values.put("imageurl", json.getString("messageImageUrl"));
                else
                    values.put("imageurl", "");

                // The event id is copied from the local conversation row only when that row
                // already exists.
                DataRecord conversation = DatabaseHelper.getFirstRow("conversation",
                        "id", conversationId);
                if (conversation.hasValue("eventid"))
                    values.put("eventid", conversation.getText("eventid"));

                DataRecord account = SessionStore.getAccount(context);

                // The timestamp may arrive as a number or as a string
                String timestamp = "0";
                // The timestamp is normalised to a plain decimal string so a number and a string
                // for the same instant give the same key. For example, the Integer 300 becomes
                // 300.0, then "3E+2" after stripping zeros, and "300" as plain text. A Long or any
                // other type leaves the value 0.
                if (json.has("messageTimestamp")) {
                    double ts = 0.0;
                    Object o = json.get("messageTimestamp");
                    if (o instanceof Double) {
                        ts = (double) o;
                    } else if (o instanceof String) {
                        ts = Double.parseDouble((String) json.get("messageTimestamp"));
                    } else if (o instanceof Integer) {
                        ts = (int) o;
                    }
                    // String.valueOf of a double can produce exponent notation. Passing it through
                    // BigDecimal and toPlainString removes the exponent.
                    timestamp = new BigDecimal(String.valueOf(ts)).stripTrailingZeros().toPlainString();
                }

                // The timestamp is stored as text. updateLastMessage therefore sorts with
                // "timestamp +0" to force numeric order.
                values.put("timestamp", timestamp);
                values.put("conversationid", conversationId);

                // Messages are keyed by timestamp, sender and conversation. A history re-fetch of
                // a known message updates its row instead of adding a duplicate.
                if (!messageExists(timestamp, messageSenderId, conversationId)) {
                    // Only new rows get a read flag. They count as read when sent by the current
                    // account or when their conversation is open. Updates leave the existing read
                    // state alone.
                    if (account.getTextOrDefault("id", "").equals(messageSenderId) ||
                            (currentConversationId != null && currentConversationId.equals(conversationId)))
                        values.put("read", "1");
                    else
                        values.put("read", "0");

                    DatabaseHelper.insertRow("conversationmessage", values);
                } else {
                    // The update uses the same three-column key as messageExists, bound as
                    // arguments; a null here becomes the text "null".
                    DatabaseHelper.updateWhereArgs("conversationmessage", values,
                            "timestamp = ? AND senderid = ? AND conversationid = ?",
                            new String[]{String.valueOf(timestamp), String.valueOf(messageSenderId), String.valueOf(conversationId)});
                }
            }
        } catch (Exception ex) {
            // Catches JSON and parsing failures for the whole message, so one bad entry in a
            // history page does not stop the rest of the loop.
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing without a context or an initialised PubNub client. Otherwise it runs a fresh
     * LoadChannelsTask on the application context, for the current event and with no listener.
     */
    public static void loadChannels(Context context) {
        if (context == null || TCApplication.getPubNub() == null || context.getApplicationContext() == null)
            return;

        // A message-triggered refresh queued by onMessageReceived under the same tag is cancelled
        // first, so the two refreshes do not overlap.
        if (BackgroundTaskUtil.isTaskRunning("Get_Channel_Task"))
            BackgroundTaskUtil.cancelTask3("Get_Channel_Task");

        LoadChannelsTask getChannelsTask = new LoadChannelsTask(context.getApplicationContext(), null);
        getChannelsTask.execute();
    }
    /**
     * Same as loadChannels, but for a given event. A blank eventId falls back to the current event
     * inside the task.
     */
    public static void loadChannelsForEvent(Context context,String eventId) {
        if (context == null || TCApplication.getPubNub() == null || context.getApplicationContext() == null)
            return;

        if (BackgroundTaskUtil.isTaskRunning("Get_Channel_Task"))
            BackgroundTaskUtil.cancelTask3("Get_Channel_Task");

        LoadChannelsTask getChannelsTask = new LoadChannelsTask(context.getApplicationContext(), null,eventId);
        getChannelsTask.execute();
    }

    /**
     * Builds the query by concatenating escaped literals. It returns true when at least one row
     * matches.
     */
    public static boolean messageExists(String timestamp, String senderId, String conversationId) {
        String query = "SELECT * FROM conversationmessage" +
                " WHERE timestamp = " + sqlLiteral(timestamp) +
                " AND senderid = " + sqlLiteral(senderId) +
                " AND conversationid = " + sqlLiteral(conversationId);
        return DatabaseHelper.rawQueryAll(query).size() > 0;
    }

    /**
     * String.valueOf turns null into the text "null", which is then quoted. A null argument
     * therefore matches only rows holding that text, never SQL NULL.
     */
    private static String sqlLiteral(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }


    /**
     * Publishes an image URL with an optional caption; the push body gets the image marker prefix.
     */
    public static void sendImageMessage(
            TCActivity context,
            String conversationId,
            String image,
            String message) {
        publishMessage(context, message, image, null, conversationId,false);
    }


    /**
     * Publishes a plain text message with no image or payload.
     */
    public static void sendMessage(
            TCActivity context,
            String conversationId,
            String message) {
        publishMessage(context, message, null, null, conversationId,false);
    }

    /**
     * Note the argument order: message comes before conversationId, unlike the other senders. The
     * message is flagged so receivers translate its status code into a call label.
     */
    public static void sendVideoCallStatus(
            TCActivity context,
            String message,
            String conversationId) {
        publishMessage(context, message , null , null, conversationId,true);

    }

    /**
     * Publishes only a payload string with no body. updateLastMessage turns such a payload into a
     * preview title through ShareItem.
     */
    public static void sendPayload(
            TCActivity context,
            String conversationId,
            String payload)
    {
        publishMessage(context, null, null, payload, conversationId,false);
    }

    /**
     * Builds the message JSON, encrypts the listed String fields when the event requires it, adds
     * the plaintext push sections, and publishes to the conversation's PubNub channel. It writes
     * nothing to the local database itself.
     */
    private static void publishMessage(
            Context context,
            String message,
            String image,
            String payload,
            String conversationId,boolean isVideoCallStatus) {

        // The conversation row supplies the channel id and decides whether the push title includes
        // the group name.
        DataRecord conversation = DatabaseHelper.getFirstRow("conversation", "id", conversationId);
        DataRecord account = SessionStore.getAccount(context);

        // The sender id is the current account's id. insertMessage compares against it to mark the
        // user's own messages as read.
        String senderId = account.getText("id");

        // Whole seconds, sent as a string. ChannelHistoryTask later multiplies such second values
        // by 1E07 to get PubNub timetokens.
        Long tsLong = System.currentTimeMillis() / 1000;
        String timestamp = tsLong.toString();

        String name = "";

        // One-on-one titles are "First Last". Named group conversations append " @ Group", which
        // insertMessage strips off again with its split on "@".
        if (conversation.hasValue("one_on_one_registrant_id")) {
            name = account.getTextOrDefault("firstname", "") + " " + account.getTextOrDefault("name", "");
        }
        else
        {
            // Multi
            if (conversation.hasValue("name"))
                name = account.getTextOrDefault("firstname", "") + " " + account.getTextOrDefault("name", "") + " @ " + conversation.getTextOrDefault("name", "");
            else
                name = account.getTextOrDefault("firstname", "") + " " + account.getTextOrDefault("name", "");
        }

        // Body shown in the push notification
        String pushBody = message;
        // Image messages get the image marker character in front of the push body, with no
        // separating space.
        if (image != null && !image.isEmpty())
            pushBody = "\uD83D\uDCF7" + message;

        // Null arguments are left out, because org.json's put with a null value removes the key.
        // The receiving side then treats these fields as absent.
        JSONObject json = new JSONObject();

        try {
            // Normal message data
            json.put("messageBody", message);
            // With image null the key is omitted, so insertMessage stores an empty imageurl.
            json.put("messageImageUrl", image);
            json.put("messagePayload", payload);
            json.put("messageSenderId", senderId);
            json.put("messageTimestamp", timestamp);
            json.put("messageConversationId", conversationId);

            // Put as an integer, so the encryption loop skips it. insertMessage's getString still
            // reads it back as "1".
            if (isVideoCallStatus)
                json.put("isVideoCallStatusMsg", 1);

            // Each encrypted value is wrapped in double quotes first. insertMessage strips those
            // quotes after decrypting. The push sections are added after this loop, so their title
            // and body stay unencrypted.
            DataRecord settings = DatabaseHelper.getFirstRow("messagingsettings",
                    "eventid", EventManager.getInstance().getEventId());
            if (settings.getTextOrDefault("encryptionenabled", "0").equals("1") &&
                    settings.hasValue("encryptionkey")) {
                String key = settings.getText("encryptionkey");
                Iterator<String> iter = json.keys();
                while (iter.hasNext())
                {
                    String f_json = iter.next();
                    // Only String values in encryptedFields are encrypted; integer flags and
                    // absent keys are left untouched.
                    if (encryptedFields.contains(f_json) && json.get(f_json) instanceof String)
                        json.put(f_json, TCApplication.getPubNub().encrypt("\"" + json.getString(f_json) + "\"", key));
                }
            }

            // Push notification data
            JSONObject obj_apns = new JSONObject();
            // APNs section: aps.alert holds the title, body and event id, and aps.payload holds
            // the conversation and event ids. performTask reads the event id back from
            // aps.payload, and insertMessage reads the sender name from aps.alert.title.
            JSONObject obj_aps = new JSONObject();
            JSONObject obj_pn_apns_alert = new JSONObject();
            obj_pn_apns_alert.put("title", name);
            obj_pn_apns_alert.put("body", pushBody);
            obj_pn_apns_alert.put("eventid", EventManager.getInstance().getEventId());

            obj_aps.put("alert", obj_pn_apns_alert);
            obj_aps.put("sound", "default");

            // performTask reads the event id from this payload on the receiving side, so it must
            // stay under aps.payload.
            JSONObject obj_apns_payload = new JSONObject();
            obj_apns_payload.put("conversationid", conversationId);
            obj_apns_payload.put("eventid", EventManager.getInstance().getEventId());
            obj_aps.put("payload", obj_apns_payload);

            obj_apns.put("aps", obj_aps);
            json.put("pn_apns", obj_apns);

            // GCM section: data.alert repeats the title and body and adds the sender id.
            // data.payload carries the raw payload, or nothing when it is null.
            JSONObject obj_gcm = new JSONObject();
            // Push notification data
            JSONObject obj_gcm_alert = new JSONObject();
            obj_gcm_alert.put("title", name);
            obj_gcm_alert.put("body", pushBody);
            obj_gcm_alert.put("conversationid", conversationId);
            obj_gcm_alert.put("messageSenderId", senderId);
            obj_gcm_alert.put("eventid", EventManager.getInstance().getEventId());

            JSONObject obj_gcm_data = new JSONObject();
            obj_gcm_data.put("alert", obj_gcm_alert);
            obj_gcm_data.put("payload", payload);
            obj_gcm.put("data", obj_gcm_data);

            // Both push sections sit at the top level beside the message fields, keyed pn_apns and
            // pn_gcm.
            json.put("pn_gcm", obj_gcm);

        } catch (Exception ex) {
            // A JSON failure only logs. Whatever fields were added before it are still published
            // below.
            ex.printStackTrace();
        }

        // The org.json tree is reparsed into a Gson element, which is what is handed to the PubNub
        // publish call.
        JsonParser parser = new JsonParser();
        JsonElement e = parser.parse(json.toString());

        // Without a PubNub client the message is silently discarded. The callback only logs errors
        // or records an analytics event for a successful publish.
        if (TCApplication.getPubNub() != null) {
            TCApplication.getPubNub().publish()
                    .channel(conversation.getText("pubnubchannelid"))
                    .message(e).async(new PNCallback<PNPublishResult>() {
                        @Override
                        public void onResponse(PNPublishResult result, PNStatus status) {
                            // A null status gives neither the error log nor the analytics event.
                            if (status != null) {
                                if (status.isError()) {
                                    tlog("Pubnub", "Error while sending message : " + message + " : " + status.getErrorData().toString());
                                } else {
                                    EventTracker.track("publishmessage",
                                                       "conversation",
                                                       conversationId, senderId);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * The action is the package name, a dot, then the given suffix. registerReceiver builds names
     * the same way, so the two match.
     */
    private static void sendBroadcast(Context context, String action) {
        if (context != null)
            BroadcastHelper.sendBroadcast(context, context.getPackageName() + "." + action, new Bundle());
    }

    /**
     * Recomputes the conversation row's summary: the preview text and date of the newest
     * non-deleted message, the author when it applies, and the unread count. Everything is written
     * in one update.
     */
    public static void updateLastMessage(Context context, String conversationId) {
        tlog("PubNub", "Updating last message for conversation : " + conversationId);

        // Newest first by numeric timestamp. The "+0" makes SQLite compare the stored text as a
        // number.
        DataRecord msg = DatabaseHelper.getFirstRowFiltered("conversationmessage",
                "isdeleted = '0' AND conversationid",
                conversationId, "timestamp +0 DESC");

        DataRecord registrant = null;

        // A sender with no local registrant row leaves registrant null, and then no author is
        // written.
        if (msg != null && msg.hasValue("senderid"))
            registrant = DatabaseHelper.getFirstRow("registrant", "id", msg.getText("senderid"));

        ContentValues values = new ContentValues();
        // With no message found, the preview and date are cleared to empty strings.
        if (msg.hasValue("timestamp")) {
            String text = msg.getText("messagebody");
            // A payload-only message uses the title of the shared item it points to. That title
            // can be null for an unrecognised module type.
            if ((text == null || text.equals("")) && msg.hasValue("messagepayload")) {
                ShareItem item = new ShareItem(context, text, msg.getText("messagepayload"));
                text = item.title;
            }

            // Image messages get the marker character in front, followed by a space when there is
            // text. With no text the marker stands alone.
            if (msg.hasValue("imageurl")) {
                if (text == null)
                    text = "\uD83D\uDCF7";
                else
                    text = "\uD83D\uDCF7 " + text;
            }

            // The date is the stored seconds string. ChannelHistoryTask uses it as the starting
            // point for the next history fetch.
            values.put("lastmessage", text);
            values.put("lastmessagedate", msg.getTextOrDefault("timestamp", ""));
        } else {
            // An empty lastmessagedate later makes the history loop's number parse throw, and that
            // conversation is then summarised without a fetch.
            values.put("lastmessage", "");
            values.put("lastmessagedate", "");
        }

        // The author is written only for conversations whose fromorganizer matches "0". Otherwise
        // the existing lastmessageauthor value is left as it is, not cleared.
        if (registrant != null && registrant.hasValue("firstname")) {
            if (DatabaseHelper.countRowsWhere("conversation", "id == " + sqlLiteral(conversationId) + " AND fromorganizer", "0") > 0)
                values.put("lastmessageauthor", StringUtil.joinWithSpace(registrant.getText("firstname"), registrant.getText("name")));
        }

        // Counts messages that are not deleted and still unread in this conversation;
        // insertMessage sets the read flag.
        int unreadCount = DatabaseHelper.countRowsWhere(
                "conversationmessage",
                "isdeleted = '0' AND read = '0' AND conversationid", conversationId);

        tlog("PubNub", "Unread msg count for " + conversationId + " is " + unreadCount);

        values.put("unreadcount", unreadCount);

        // Matches the conversation row by id. If no row has that id, nothing is updated.
        DatabaseHelper.updateWhereArgs("conversation", values, "id = ?", new String[]{String.valueOf(conversationId)});
    }

    /**
     * Prefixes the action exactly as sendBroadcast does, so receivers hear this class's
     * "TC.PUBNUB.*" broadcasts.
     */
    public static void registerReceiver(Context context, String action, BroadcastReceiver receiver) {
        if (context != null)
            BroadcastHelper.registerReceiver(context, context.getPackageName() + "." + action, receiver);
    }

    /**
     * Makes a blocking network call, so callers run it off the main thread. It returns false for a
     * blank event id or unparseable JSON, and true otherwise, including when the server status is
     * not "200".
     */
    private static boolean refreshChannels(Context context, PubNub pubNub, String eventId) {
        // Stops before any side effect when no event id is available.
        if(StringUtil.isNullOrBlank(eventId)) {
            tlog("Pubnub", "Get Channel Failed : Event Id not found");
            return  false;
        }
        // Switches the app's current event. Later reads of the current event id, including the
        // push setting check below, see this event.
        EventManager.getInstance().setEventId(context, eventId);
        // The account loaded for the event supplies the registrant id sent to the server and the
        // personal channel subscribed below.
        DataRecord account = SessionStore.loadAccountForEvent(context, EventManager.getInstance());
        String registrantId = account.getText("id");

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("eventid", eventId));
        params.add(new BasicNameValuePair("registrantid", registrantId));

        // The server's conversation list for this event and registrant is the reference for what
        // stays subscribed.
        String result = ApiClient.getWithAuthContext("conversation/get", params, context, true);

        // The event's global conversation is found through messagingsettings. Its stored channel
        // id is compared with the server's to spot a changed channel.
        DataRecord messageingSettings = DatabaseHelper.getFirstRow("messagingsettings","eventid",eventId);
        String globalconversationId = messageingSettings.getText("conversationid");
        String globalconversationPubnubcahnnelId = null;
        // With no global conversation id, the old channel id stays null and the channel-change
        // branches below never run.
        if(globalconversationId!=null){
            DataRecord conversation = DatabaseHelper.getFirstRow("conversation","id",globalconversationId);
            globalconversationPubnubcahnnelId = conversation.getText("pubnubchannelid");
        }

        try {
            List<DataRecord>conversations = DatabaseHelper.queryRows("conversation","eventid",eventId);
            List<String>conversationIds = new ArrayList<>();
            // The local conversation rows are read before parsing, so the stale-channel check
            // compares the earlier local state with the server list.
            JSONObject jsonObject = new JSONObject(result);
            // The push registration id serves as the PubNub device id for every push add and
            // remove call.
            String uid = (PushUtil.loadRegistrationId(context));

            // When the status is not "200", no ids are collected. Every local conversation with a
            // channel then lands on the removal list further down.
            if (jsonObject.has("status") && jsonObject.getString("status").equals("200")) {
                JSONArray data = jsonObject.getJSONArray("data");

                for (int i = 0; i < data.length(); i++) {
                    // If the server gives the global conversation a new channel id, push and the
                    // subscription for the old channel are removed and its stored messages
                    // deleted.
                    if(globalconversationPubnubcahnnelId!=null && globalconversationId.equals(data.getJSONObject(i).getString("id"))){
                        String newConversationPubnubchannelid = data.getJSONObject(i).getString("pubnubchannelid");
                        if(!globalconversationPubnubcahnnelId.equals(newConversationPubnubchannelid)){
                            List<String> channelList = new ArrayList<>();
                            channelList.add(globalconversationPubnubcahnnelId);

                            // The push removal result is ignored; failures are not reported.
                            pubNub.removePushNotificationsFromChannels().deviceId(uid).channels(channelList).pushType(PNPushType.GCM).async(new PNCallback<PNPushRemoveChannelResult>() {
                                @Override
                                public void onResponse(PNPushRemoveChannelResult result, PNStatus status) {

                                }
                            });
                            pubNub.unsubscribe().channels(channelList).execute();
                            DatabaseHelper.deleteRows("conversationmessage","conversationid",globalconversationId);
                        }
                    }

                    // Collects every server conversation id. Local conversations missing from this
                    // list count as stale.
                    conversationIds.add(data.getJSONObject(i).getString("id"));
                    // Deletes the global conversation's messages again under the same condition as
                    // above.
                    if(globalconversationPubnubcahnnelId!=null
                            && globalconversationId.equals(data.getJSONObject(i).getString("id"))
                            && !globalconversationPubnubcahnnelId.equals(data.getJSONObject(i).getString("pubnubchannelid"))){
                        DatabaseHelper.deleteRows("conversationmessage","conversationid",globalconversationId);
                    }

                    // Writes the server's conversation into local tables, tied to the registrant
                    // id that goes with this event's account.
                    JsonSyncParser.parseConversation(data.getJSONObject(i),SessionStore.getEventAccountId(context,EventManager.getInstance()));
                }
            }

            // Channels of local conversations that have an id and a channel but are absent from
            // the server list lose their push registration and subscription.
            List<String>deleteChannels = new ArrayList<>();
            for (DataRecord record : conversations){
                if(record.hasValue("id")){
                    if(record.hasValue("pubnubchannelid") && !conversationIds.contains(record.getText("id"))){
                        deleteChannels.add(record.getText("pubnubchannelid"));
                    }
                }
            }
            pubNub.removePushNotificationsFromChannels().deviceId(uid).channels(deleteChannels).pushType(PNPushType.GCM).async(new PNCallback<PNPushRemoveChannelResult>() {
                @Override
                public void onResponse(PNPushRemoveChannelResult result, PNStatus status) {

                }
            });
            pubNub.unsubscribe().channels(deleteChannels).execute();

            // Re-read after parsing, so the subscription list reflects rows added or changed by
            // parseConversation.
            List<DataRecord> conversationList = DatabaseHelper.queryRows("conversation","eventid",eventId);

            List<String> all_chats = new ArrayList<>();

            // Every conversation channel of the event is added, whether or not it is already
            // subscribed.
            for (DataRecord c : conversationList)
                all_chats.add(c.getText("pubnubchannelid"));

            // Do not forget personal chat
            if(account.hasValue("pubnubchannelid"))
                all_chats.add(account.getText("pubnubchannelid"));

            // One subscribe call covers all the event's conversation channels plus the account's
            // personal channel.
            SubscribeBuilder builder = pubNub.subscribe();
            builder.channels(all_chats);
            builder.execute();

            // Push registration follows the event's push setting: every channel is either added to
            // or removed from GCM push for this device.
            if (PushUtil.isEventEnabled(EventManager.getInstance().getEventId())) {
                pubNub.addPushNotificationsOnChannels().channels(all_chats).pushType(PNPushType.GCM).deviceId(uid).async(new PNCallback<PNPushAddChannelResult>() {
                    @Override
                    public void onResponse(PNPushAddChannelResult result, PNStatus status) {

                    }
                });
            }
            else
            {
                pubNub.removePushNotificationsFromChannels().deviceId(uid).channels(all_chats).pushType(PNPushType.GCM).async(new PNCallback<PNPushRemoveChannelResult>() {
                    @Override
                    public void onResponse(PNPushRemoveChannelResult result, PNStatus status) {

                    }
                });
            }

        } catch (JSONException e) {
            // Only a JSONException reaches this branch; it is logged and reported as failure.
            tlog("Pubnub", "Error while getting channels : " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * BackgroundTaskUtil gets the application context, so the task outlives any screen that queued
     * it.
     */
    @Override
    public Context getContext() {
        return TCApplication.getInstance().getApplicationContext();
    }

    /**
     * Runs refreshChannels on the calling thread, and that makes a network request. The push
     * intent is handed on only when the refresh succeeded with the PubNub client for that event.
     */
    public void onNotificationReceived(Context context,String eventId,  Intent intent) {
        PubNub pubNub = TCApplication.getPubNub(eventId);
        // A missing PubNub client for the event skips both the refresh and the intent handling.
        if ( pubNub != null && refreshChannels(context, pubNub, eventId))
            PushUtil.handlePushIntent(TCApplication.getInstance().getApplicationContext(), intent);
    }

    /**
     * Queues the message under the "Get_Channel_Task" tag without progress UI; loadChannels
     * cancels this tag when it starts its own refresh.
     */
    public void onMessageReceived(Context context, PNMessageResult pnMessageResult) {
        if (context != null && TCApplication.getPubNub() != null)
            BackgroundTaskUtil.runTaskNoProgress(this, "Get_Channel_Task", pnMessageResult);
    }

    @Override
    public void preTask(String tag) {

    }

    /**
     * For the channel task, the message's event is read from pn_apns.aps.payload.eventid, falling
     * back to the current event. Channels for that event are refreshed, and the message is handled
     * only after a successful refresh. Any other tag does nothing.
     */
    @Override
    public Object performTask(String tag, Object params) {
        switch (tag) {
            case "Get_Channel_Task":
                // Stays empty when the message carries no event id; the current event is then
                // used.
                String eventId = "";
                if(params!=null)
                {
                    // The params object is the PNMessageResult passed in by onMessageReceived.
                    PNMessageResult pnMessageResult = (PNMessageResult) params;
                    JsonElement msg = pnMessageResult.getMessage();

                    if (msg != null) {
                        try {
                            JSONObject notification = new JSONObject(msg.toString());
                            if (notification.has("pn_apns")) {
                                JSONObject pnapns = notification.getJSONObject("pn_apns");
                                if (pnapns.has("aps")) {
                                    JSONObject aps = pnapns.getJSONObject("aps");
                                    if (aps.has("alert")) {
                                        // The code checks that aps has an alert but then reads
                                        // aps.payload. A missing payload throws, and the catch
                                        // leaves eventId empty.
                                        JSONObject payload = aps.getJSONObject("payload");
                                        // A JSON null event id is treated the same as a missing
                                        // one.
                                        if (payload.has("eventid") && !payload.isNull("eventid")) {
                                            eventId = payload.getString("eventid");
                                        }
                                    }
                                }
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The fallback makes messages without an event id refresh the app's current event.
                if(StringUtil.isNullOrBlank(eventId)){
                    eventId = EventManager.getInstance().getEventId();
                }
                // The PubNub client for the chosen event is used, matching what publishMessage put
                // in the payload.
                if (refreshChannels(getContext(), TCApplication.getPubNub(eventId), eventId))
                    PubNubCallback.handleMessage(getContext(), (PNMessageResult) params);
                break;
        }

        // The result is always null, and postTask ignores it.
        return null;
    }

    @Override
    public void postTask(String tag, Object result) {

    }

    @Override
    public void cancelTask(String tag, Object params) {

    }

    /**
     * onPreExecute broadcasts that loading started and calls listener.onSuccess as its start
     * signal. doInBackground refreshes channels. onPostExecute broadcasts success or error, starts
     * a history pass on success unless one is running, and calls onFinish or onSuccessWithMessage
     * on the listener.
     */
    public static class LoadChannelsTask extends AsyncTask<Void, String, Boolean> {
        /**
         * The static loaders pass the application context here.
         */
        Context context;
        /**
         * May be null; both static loaders pass null.
         */
        CompletionCallback listener;
        /**
         * Null with the two-argument constructor; doInBackground then uses the current event.
         */
        private String eventId;


        public LoadChannelsTask(Context context, CompletionCallback listener) {
            this.context = context;
            this.listener = listener;
        }
        /**
         * eventId selects which event's channels are refreshed; blank means the current event.
         */
        public LoadChannelsTask(Context context, CompletionCallback listener,String eventId) {
            this.context = context;
            this.listener = listener;
            this.eventId = eventId;
        }

        /**
         * Runs on the main thread before the refresh. Listeners get onSuccess here as a "started"
         * signal, not as a result.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The inner repeat of this null check has no further effect.
            if (context != null) {
                if (context != null) {
                    sendBroadcast(context, "TC.PUBNUB.loading_channels_started");
                    tlog("FRD_PUB", "Broadcast: LOADING_CHANNELS_STARTED");
                }

                // The "started" callback fires only when a context exists.
                if (listener != null)
                    listener.onSuccess();
            }
        }

        /**
         * Returns false without a context or PubNub client; otherwise it returns refreshChannels'
         * result for the chosen event.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            if (context == null)
                return false;

            if (TCApplication.getPubNub() == null)
                return false;

            // Passing the current event through refreshChannels also sets it as the current event
            // again, which has no extra effect.
            if(StringUtil.isNullOrBlank(eventId)){
                return refreshChannels(context, TCApplication.getPubNub(), EventManager.getInstance().getEventId());
            }
            return refreshChannels(context, TCApplication.getPubNub(), eventId);
        }

        /**
         * This broadcasts "completed" once here. The history pass broadcasts "completed" again
         * when its count is reached, so receivers can get it more than once per refresh.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            // A failed refresh never starts a history pass.
            if (aBoolean) {
                if (context != null) {
                    if (context != null) {
                        sendBroadcast(context, "TC.PUBNUB.loading_channels_completed");
                        tlog("FRD_PUB", "Broadcast: LOADING_CHANNELS_COMPLETED - getChannels");

                        // Skips a new history pass while one is marked running; the history task
                        // checks the flag again in onPreExecute.
                        if (!historyRunning) {
                            ChannelHistoryTask channelHistoryTask = new ChannelHistoryTask(context);
                            channelHistoryTask.execute();
                        }
                    }

                    // onFinish means success; failure goes through onSuccessWithMessage with a
                    // fixed message.
                    if (listener != null)
                        listener.onFinish();
                }
            } else {
                if (context != null) {
                    if (context != null) {
                        sendBroadcast(context, "TC.PUBNUB.loading_channels_error");
                        tlog("FRD_PUB", "Broadcast: LOADING_CHANNELS_ERROR");
                    }

                    // The failure text is fixed and not localized.
                    if (listener != null)
                        listener.onSuccessWithMessage("Something went wrong");
                }
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Fetches missed messages for every stored conversation and the personal channel, starting
     * just after each one's last known message. It pages forward asynchronously and writes each
     * page through insertMessage.
     */
    public static class ChannelHistoryTask extends AsyncTask<Void, String, Boolean> {
        Context context;

        public ChannelHistoryTask(Context context) {
            this.context = context;
        }

        /**
         * A second instance that finds a pass running cancels itself; only the instance that
         * proceeds sets the flag.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Only the instance that sets the flag clears it, in onPostExecute.
            if (historyRunning)
                cancel(true);
            else
                historyRunning = true;
        }

        /**
         * Issues one asynchronous history request per record and returns right away. Responses are
         * handled later in fetchHistory's callback.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            // Returns true even when nothing was fetched, so onPostExecute still clears the
            // running flag.
            if (context == null || TCApplication.getPubNub() == null)
                return true;

            // All conversations are read, not only those of the current event.
            List<DataRecord> conversations = DatabaseHelper.queryAll("conversation");

            // Don't forget to add the personal channel ...
            DataRecord ppc_fake_record = new DataRecord();
            // The personal channel has no conversation row. A synthetic record gives it a name, a
            // start date taken from the account, and its channel id, but no id.
            DataRecord account = SessionStore.getAccount(context);

            ppc_fake_record.values.put("name", "personal channel");
            // Read from the registrant row that updateLastMessageTime writes after each
            // personal-channel page.
            ppc_fake_record.values.put("lastmessagedate", account.getText("pubnubchannellastmessagedate"));
            ppc_fake_record.values.put("pubnubchannelid", account.getText("pubnubchannelid"));
            // Appended last, so it counts toward totalCount like any conversation.
            conversations.add(ppc_fake_record);

            tlog("FRD_REF", "history counter = 0");
            // The counters are reset for each pass; they are shared statics, not per-instance
            // fields.
            totalCount = conversations.size();
            processedCount = 0;

            for (DataRecord conversation : conversations) {
                tlog("PubNub", "Fetching history for msg : " + conversation.getText("name") + " : " + conversation.getText("lastmessagedate") + " : " + conversation.getText("pubnubchannelid"));

                try {
                    // Seconds since the epoch as stored text. Null means start from token 1, in
                    // effect from the beginning.
                    String lastMessageDate = conversation.getText("lastmessagedate");
                    long startTimetoken = 0;

                    if (lastMessageDate != null) {
                        // Seconds are scaled to PubNub's 1E07-per-second timetoken. For example,
                        // "300" gives 3.0E9 and a start token of 3000000000. Text that does not
                        // parse throws into the catch below.
                        Double tempDouble = Double.valueOf(lastMessageDate) * 1E07;
                        Double tsDouble = new Double(tempDouble);
                        startTimetoken = tsDouble.longValue();
                    }

                    // Only the record named "personal channel" gets the personal-channel timestamp
                    // update.
                    fetchHistory(conversation.getText("id"), conversation.getText("pubnubchannelid"), startTimetoken, "personal channel".equals(conversation.getText("name")));
                } catch (Exception e) {
                    // A failed start still counts this record as processed, so the completion
                    // broadcast can be reached.
                    tlog("FRD_PUB_LIFE", "Async loop iteration: " + processedCount + " / " + totalCount + " THREW ERROR : " + e.getMessage());
                    e.printStackTrace();
                    // The summary is refreshed from whatever messages are already stored for this
                    // conversation.
                    updateLastMessage(context, conversation.getText("id"));

                    // Counting on failure keeps processedCount able to reach totalCount when some
                    // fetches never run.
                    processedCount++;
                    if (processedCount >= totalCount) {
                        sendBroadcast(context, "TC.PUBNUB.loading_channels_completed");
                        tlog("FRD_PUB", "Broadcast: LOADING_CHANNELS_COMPLETED - history with error");
                    }
                }
            }

            // The result only leads to onPostExecute clearing the running flag.
            return true;
        }

        /**
         * Saves the entry's timestamp on the current account's registrant row as the personal
         * channel's start point for the next pass. Failures are logged and ignored.
         */
        private void updateLastMessageTime(JsonElement obj) {
            tlog("PubNub", "Updating last message time : " + obj.toString());

            // The entry is the raw history element, not the decrypted copy that insertMessage
            // builds.
            if (obj.isJsonObject()) {
                try {
                    JSONObject json = new JSONObject(obj.toString());

                    // getDouble also accepts a numeric string. Anything else throws into the
                    // catch.
                    double messageTimestamp = json.getDouble("messageTimestamp");

                    DataRecord account = SessionStore.getAccount(context);
                    String accountId = account.getText("id");

                    ContentValues values = new ContentValues();
                    // The column is read back as pubnubchannellastmessagedate on the synthetic
                    // personal record.
                    values.put("pubnubchannellastmessagedate", messageTimestamp);

                    String selection = "id =?";
                    String[] selectionArgs = {accountId};
                    // Matches by the current account's id. The row is updated only if the
                    // registrant exists locally.
                    DatabaseHelper.updateWhereArgs("registrant", values, selection, selectionArgs);
                } catch (Exception e) {
                    tlog("PubNub", "Error while storing registrant last message time stamp : " + e.getMessage());
                }
            }
        }

        /**
         * Requests history strictly after startTimetoken, oldest first. Each non-empty page is
         * stored in one transaction, and the next page is fetched from the page's end timetoken
         * until a page comes back empty.
         */
        private void fetchHistory(String conversationId, String channel, long startTimetoken, boolean isPersonalChannel) {
            tlog("Pubnub", "Fetching history for : " + channel + " : " + startTimetoken + " : " + isPersonalChannel);

            // Adding 1 excludes the message at the given token, so the last stored message is not
            // requested again.
            TCApplication.getPubNub().history().channel(channel).start(startTimetoken + 1).reverse(true).async(new PNCallback<PNHistoryResult>() {
                @Override
                public void onResponse(PNHistoryResult result, PNStatus status) {
                    // A null result skips storing, counting and paging, but the message_received
                    // broadcast below still fires.
                    if (result != null) {
                        tlog("Pubnub", "History Result : " + result.getStartTimetoken() + " : " + result.getEndTimetoken());

                        boolean anyMsgs = false;

                        try {
                            tlog("FRD_PUB_LIFE", "Async loop iteration: " + processedCount + " / " + totalCount);
                            // A null message list counts as an empty page.
                            int count = result.getMessages() == null ? 0 : result.getMessages().size();
                            if (count > 0) {
                                List<PNHistoryItemResult> messages = result.getMessages();
                                tlog("PubNub", "History message count : " + messages.size());

                                // The whole page and the summary update commit together.
                                // insertMessage swallows its own errors, so a bad entry does not
                                // roll back the page.
                                DatabaseHelper.beginTransaction();

                                try {
                                    for (PNHistoryItemResult message : messages) {
                                        // Entries are passed as received; insertMessage decrypts
                                        // them and skips duplicates by key.
                                        insertMessage(context, message.getEntry());
                                    }

                                    // With reverse order the last entry is the newest. Its
                                    // timestamp becomes the personal channel's next start point.
                                    if (isPersonalChannel) {
                                        // Save the last message timestamp in the registrant record
                                        JsonElement entry = messages.get(count - 1).getEntry();
                                        tlog("PubNub", "History last message time : " + entry.toString());
                                        updateLastMessageTime(entry);
                                    }

                                    // The summary is recomputed once per page, after all inserts.
                                    updateLastMessage(context, conversationId);
                                    // Without this call, endTransaction would roll back the page's
                                    // inserts.
                                    DatabaseHelper.setTransactionSuccessful();
                                } finally {
                                    // The transaction is ended even when an exception escapes; the
                                    // outer catch then logs it.
                                    DatabaseHelper.endTransaction();
                                }

                                anyMsgs = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Counts every non-null response, so later pages of the same channel also
                        // count toward totalCount.
                        processedCount++;
                        if (processedCount >= totalCount) {
                            sendBroadcast(context, "TC.PUBNUB.loading_channels_completed");
                            tlog("FRD_PUB", "Broadcast: LOADING_CHANNELS_COMPLETED - history");
                        }

                        // The launcher is told to refresh only when this page stored something.
                        if (anyMsgs) {
                            Bundle data = new Bundle();
                            // Tells the receiver which launcher module to update.
                            data.putString("MODULE_TYPE_ID", "101");
                            BroadcastHelper.sendBroadcast(context, context.getPackageName() + "ACTION_UPDATE_LAUNCHER", data);
                        }

                        // Paging continues only after a non-empty page with a positive end token,
                        // so an empty page ends the chain.
                        if (anyMsgs && 0 < result.getEndTimetoken()) {
                            fetchHistory(conversationId, channel, result.getEndTimetoken(), isPersonalChannel);
                        }

                    }

                    // Sent after every response, including a null result and each page of a
                    // channel.
                    BroadcastHelper.sendBroadcast(context, context.getPackageName() + ".TC.PUBNUB.message_received", new Bundle());
                }
            });
        }

        /**
         * Runs once doInBackground has issued the requests, often before their responses arrive.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            // Clearing the flag lets the next LoadChannelsTask start a new pass.
            historyRunning = false;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Opens the existing one-on-one conversation with the given registrant, or creates one when
     * none exists. Creation only happens when the activity is a TCActivity; otherwise nothing
     * opens.
     */
    public static void openDirectChat(final FragmentActivity context, String regIds, final ProgressDialog dialog, final Fragment fragmentToClose) {
        // Remains null unless a matching unnamed conversation is found.
        String conversationId = null;

        // Finds an unnamed conversation where that registrant has joined and is not the current
        // user. The ids are escaped literals, and LIMIT 1 keeps at most one row.
        String query = "SELECT Conversation.* FROM Conversation " +
                "INNER JOIN ConversationParticipant " +
                "ON Conversation.id = ConversationParticipant.conversationid " +
                "INNER JOIN Registrant " +
                "ON Registrant.id = ConversationParticipant.registrantid " +
                "WHERE Registrant.id != " + sqlLiteral(SessionStore.getUserId(context.getApplicationContext())) +
                " AND (Conversation.name IS NULL OR Conversation.name = '')" +
                " AND ConversationParticipant.status = 'joined'" +
                " AND ConversationParticipant.registrantid = " + sqlLiteral(regIds) + " LIMIT 1";
        // The loop keeps the id of the last qualifying row, which is at most one row here.
        List<DataRecord> records = DatabaseHelper.rawQueryAll(query);
        for (DataRecord r : records) {
            String id = r.getText("id");
            // A row whose name has a value is skipped, matching the unnamed filter in the query.
            if (r.hasValue("id") && !r.hasValue("name"))
                conversationId = id;
        }

        // The query above already used the context, so this check only guards the navigation.
        if (context != null) {
            if (conversationId == null) {
                // CreateConversationTask needs a TCActivity; other activities get no new
                // conversation.
                if (context instanceof TCActivity) {
                    // The task calls onSuccess before it starts, onError with the new conversation
                    // id when one was created, and onSuccessWithMessage when none was. The
                    // callbacks are wired to that order.
                    CreateConversationTask task =
                            new CreateConversationTask((TCActivity) context, regIds, new SimpleCallback() {
                                @Override
                                public void onSuccess() {
                                    // Shows the progress dialog while the conversation is being
                                    // created.
                                    if (dialog != null && !dialog.isShowing())
                                        dialog.show();
                                }

                                @Override
                                public void onError(String error) {
                                    // onError is the success path: the new conversation is opened.
                                    if (dialog != null && dialog.isShowing())
                                        dialog.dismiss();

                                    // The title comes from the newly synced conversation row.
                                    DataRecord r = DatabaseHelper.getFirstRow("conversation", "id", error);
                                    Intent intent = new Intent();
                                    // The conversation screen receives the new id under the extra
                                    // "id".
                                    intent.putExtra("id", error);

                                    if (fragmentToClose != null)
                                        Navigator.closeFragment(fragmentToClose);

                                    Navigator.openActivity(context, intent, Navigator.conversationClassName, StringUtil.getRegistrantName(r));
                                }

                                @Override
                                public void onSuccessWithMessage(String message) {
                                    if (dialog != null && dialog.isShowing())
                                        dialog.dismiss();
                                }
                            }, false);
                    task.execute();
                }
            } else {
                // The title for an existing conversation is the registrant's first name and name,
                // joined with a space.
                DataRecord r = DatabaseHelper.getFirstRow("registrant", "id", regIds);
                // A missing registrant gives a title made only of the separating space.
                String name = r.getTextOrDefault("firstname", "") + " " + r.getTextOrDefault("name", "");
                Intent intent = new Intent();
                intent.putExtra("id", conversationId);

                if (fragmentToClose != null)
                    Navigator.closeFragment(fragmentToClose);

                Navigator.openActivity(context, intent, Navigator.conversationClassName, name);
            }
        }
    }
    /**
     * Same lookup and creation flow as openDirectChat. It also passes with_exid through to the
     * creation request and shows an "oops / not discoverable" dialog when no conversation could be
     * created.
     */
    public static void openDirectChatOrCreate(
            final FragmentActivity context,
            String regIds,
            final ProgressDialog dialog,
            final Fragment fragmentToClose,
            boolean  with_exid) {
        String conversationId = null;

        String query = "SELECT Conversation.* FROM Conversation " +
                "INNER JOIN ConversationParticipant " +
                "ON Conversation.id = ConversationParticipant.conversationid " +
                "INNER JOIN Registrant " +
                "ON Registrant.id = ConversationParticipant.registrantid " +
                "WHERE Registrant.id != " + sqlLiteral(SessionStore.getUserId(context.getApplicationContext())) +
                " AND (Conversation.name IS NULL OR Conversation.name = '')" +
                " AND ConversationParticipant.status = 'joined'" +
                " AND ConversationParticipant.registrantid = " + sqlLiteral(regIds) + " LIMIT 1";
        List<DataRecord> records = DatabaseHelper.rawQueryAll(query);
        for (DataRecord r : records) {
            String id = r.getText("id");
            if (r.hasValue("id") && !r.hasValue("name"))
                conversationId = id;
        }

        if (context != null) {
            if (conversationId == null) {
                if (context instanceof TCActivity) {
                    // onError carries the new conversation id; onSuccessWithMessage signals that
                    // no conversation was created.
                    CreateConversationTask task =
                            new CreateConversationTask((TCActivity) context, regIds, new SimpleCallback() {
                                @Override
                                public void onSuccess() {
                                    if (dialog != null && !dialog.isShowing())
                                        dialog.show();
                                }

                                @Override
                                public void onError(String error) {
                                    if (dialog != null && dialog.isShowing())
                                        dialog.dismiss();

                                    DataRecord r = DatabaseHelper.getFirstRow("conversation", "id", error);
                                    Intent intent = new Intent();
                                    intent.putExtra("id", error);

                                    if (fragmentToClose != null)
                                        Navigator.closeFragment(fragmentToClose);

                                    Navigator.openActivity(context, intent, Navigator.conversationClassName, StringUtil.getRegistrantName(r));
                                }

                                @Override
                                public void onSuccessWithMessage(String message) {
                                    if (dialog != null && dialog.isShowing())
                                        dialog.dismiss();
                                    // Shows the failure dialog only in this variant;
                                    // openDirectChat just dismisses the progress dialog.
                                    DialogHelper.showDialog(context, false,
                                            LocalizationUtil.getStringFromDb("empty_label_oops"),
                                            LocalizationUtil.getStringFromDb("general_user_not_discoverable"));
                                }
                            }, with_exid);
                    // AsyncTask instances run once, so each call builds a fresh task.
                    task.execute();
                }
            } else {
                DataRecord r = DatabaseHelper.getFirstRow("registrant", "id", regIds);
                String name = r.getTextOrDefault("firstname", "") + " " + r.getTextOrDefault("name", "");
                Intent intent = new Intent();
                intent.putExtra("id", conversationId);

                if (fragmentToClose != null)
                    Navigator.closeFragment(fragmentToClose);

                Navigator.openActivity(context, intent, Navigator.conversationClassName, name);
            }
        }
    }

    /**
     * Creates a conversation on the server, syncs it locally and subscribes to its channel. The
     * outcome reaches the callback only through conversationId.
     */
    public static class CreateConversationTask extends AsyncTask<Void, String, String> {
        TCActivity activity;
        String registrantIds;
        SimpleCallback callback;
        boolean with_exid;

        /**
         * Set only when the server returns status "200" with an id. onPostExecute decides success
         * from this field alone.
         */
        String conversationId = null;

        /**
         * with_xid adds exid=1 to the request.
         */
        public CreateConversationTask(TCActivity activity, String registrantIds, SimpleCallback callback, boolean with_xid) {
            this.activity = activity;
            this.registrantIds = registrantIds;
            this.callback = callback;
            this.with_exid = with_xid;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // A null activity returns without calling the server; onPostExecute then reports
            // failure.
            if (activity == null)
                return null;

            DataRecord account = SessionStore.getAccount(activity);

            // The ids are wrapped as a bracketed list: "5" becomes "[5]", and "5,7" becomes
            // "[5,7]".
            registrantIds = "[" + registrantIds + "]";

            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));
            // The exid flag is sent only when requested.
            if (with_exid)
                params.add(new BasicNameValuePair("exid", "1"));

            // A fresh random channel id is sent with the request. The channel actually subscribed
            // is the one the server returns.
            params.add(new BasicNameValuePair("pubnubchannelid", UUID.randomUUID().toString()));
            params.add(new BasicNameValuePair("registrants", registrantIds));

            // Posted with the activity as auth context; the raw response is parsed below.
            String result = ApiClient.requestWithContext("conversation/add", params, activity);

            try {
                JSONObject json = new JSONObject(result);

                // Any status other than "200" leaves conversationId null, so the task reports
                // failure.
                if (json.has("status") && json.getString("status").equals("200")) {
                    JSONObject data = json.getJSONObject("data");

                    // The new conversation is written locally first, so onError can read its row
                    // by id.
                    JsonSyncParser.parseConversation(data, SessionStore.getUserId(activity));

                    // getInt throws for a non-numeric id; the catch below then returns with
                    // conversationId still null.
                    if (data.has("id"))
                        conversationId = data.getInt("id") + "";

                    String pubnubchannelid = null;
                    if (data.has("pubnubchannelid"))
                        pubnubchannelid = data.getString("pubnubchannelid");

                    // A response without a channel id passes null, which subscribeToChannel
                    // ignores.
                    subscribeToChannel(activity, pubnubchannelid);
                }
            } catch (JSONException e) {
                // This string is not passed to the callback; onPostExecute reads only
                // conversationId.
                return "Something went wrong";
            }

            // Both branches return null, so the result never carries the outcome.
            if (conversationId != null)
                return null;
            else
                return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // onSuccess serves as the "started" signal and runs on the main thread before the
            // request.
            if (callback != null)
                callback.onSuccess();
        }

        /**
         * A non-null conversationId is passed through onError. Any failure calls
         * onSuccessWithMessage with a fixed text.
         */
        @Override
        protected void onPostExecute(String aString) {
            super.onPostExecute(aString);

            if (callback != null) {
                if (conversationId != null)
                    callback.onError(conversationId);
                else
                    callback.onSuccessWithMessage("Something went wrong, this should not happen");
            }
        }
    }

    /**
     * Subscribes to one channel and, when the current event has push enabled, registers it for GCM
     * push. It never removes a push registration.
     */
    public static void subscribeToChannel(Context context, String channel) {
        // A null channel or a missing PubNub client makes the call a no-op.
        if (channel != null && TCApplication.getPubNub() != null) {
            // The push registration id is used as the PubNub device id, as in refreshChannels.
            String uid = (PushUtil.loadRegistrationId(context));
            List<String> channelList = new ArrayList<>();
            channelList.add(channel);
            SubscribeBuilder builder = TCApplication.getPubNub().subscribe();
            builder.channels(channelList); // subscribe to many
            builder.execute();
            // The push setting is checked for the app's current event, not the channel's.
            if (PushUtil.isEventEnabled(EventManager.getInstance().getEventId())) {
                TCApplication.getPubNub().addPushNotificationsOnChannels().channels(channelList).pushType(PNPushType.GCM).deviceId(uid).async(new PNCallback<PNPushAddChannelResult>() {
                    @Override
                    public void onResponse(PNPushAddChannelResult result, PNStatus status) {

                    }
                });
            }
        }
    }

    /**
     * Resolves a shared-item payload key into display fields: title, subtitle, image and icon. The
     * lookup goes through the launcher's module type and the matching detail row.
     */
    public static class ShareItem {
        public String title;
        public String subtitle;
        public String imageUrl;
        public int iconResId;
        /**
         * True when a module-backed lookup returned a record with no values, meaning no matching
         * row.
         */
        public boolean isEmpty;

        /**
         * Defaults to "70" when the launcher row has no module type, which selects the
         * no-permission branch.
         */
        public String moduleTypeId;

        /**
         * key must be non-null. The payload form "path:launcherId:12/detailId:34" reduces to
         * "12/34", giving launcher 12 and detail 34.
         */
        public ShareItem(Context context, String message, String key) {
            this.isEmpty = false;

            // Both prefixes are removed wherever they occur, so only the id parts and the slash
            // remain.
            key = key.replace("path:launcherId:", "");
            key = key.replace("detailId:", "");

            // Anything other than exactly two parts leaves every display field at its default.
            String[] values = key.split("/");

            if (values.length == 2) {
                String launcherId = values[0];
                String detailId = values[1];

                DataRecord launcher = DatabaseHelper.getFirstRow("launchers", "id", launcherId);
                // A missing launcher row also gives "70".
                this.moduleTypeId = launcher.getTextOrDefault("moduletypeid", "70");

                if (this.moduleTypeId == null)
                    return;

                boolean activate = true;
                DataRecord record = null;

                // Exhibitors show name, booth and image with the exhibitor icon.
                if (this.moduleTypeId.equals(LauncherModules.moduleTypeIds.get(LauncherModules.EXHIBITORS))) {
                    record = DatabaseHelper.getFirstRow(LauncherModules.EXHIBITORS, "id", detailId);

                    this.title = record.getText("name");
                    this.subtitle = record.getText("booth");
                    this.imageUrl = record.getText("imageurl");
                    this.iconResId = R.drawable.icon_share_exhibitor;
                } else {
                    // The sessions entry is added to the shared module id map before the sessions
                    // comparison reads it.
                    LauncherModules.addSessionsModuleId(LauncherModules.moduleTypeIds);

                    if (this.moduleTypeId.equals(LauncherModules.moduleTypeIds.get("sessions"))) {
                        record = DatabaseHelper.getFirstRow("sessions", "id", detailId);

                        this.title = record.getText("name");
                        this.subtitle = "";

                        // "00/00/0000" means the session has no date, and the subtitle stays
                        // empty.
                        if (!"00/00/0000".equalsIgnoreCase(record.getText("date"))) {
                            // Joined with spaces: the date as dd/MM/yyyy, start and end times such
                            // as "09h30", a dash between them, then the event's time zone label.
                            this.subtitle = StringUtil.joinWithSpace(
                                    TimeFormatter.reformatDate(context, record.getText("date"), "dd/MM/yyyy"),
                                    TimeFormatter.formatTimeString(context, record.getTextOrDefault("starttime", ""), "HH'h'mm"),
                                    "-",
                                    TimeFormatter.formatTimeString(context, record.getTextOrDefault("endtime", ""), "HH'h'mm"),
                                    DateUtils2.getTimeZoneLabel(EventManager.getInstance().getEventId())
                            );
                        }

                        this.imageUrl = record.getText("imageurl");
                        this.iconResId = R.drawable.icon_share_session;
                    } else if (this.moduleTypeId.equals(LauncherModules.moduleTypeIds.get(LauncherModules.SPEAKERS))) {
                        record = DatabaseHelper.getFirstRow(LauncherModules.SPEAKERS, "id", detailId);

                        this.title = StringUtil.joinWithSpace(record.getText("firstname"), record.getText("name"));
                        this.subtitle = record.getText("company");
                        this.imageUrl = record.getText("imageurl");

                        this.iconResId = R.drawable.icon_share_speaker;
                    } else if (this.moduleTypeId.equals(LauncherModules.moduleTypeIds.get(LauncherModules.SPONSORS))) {
                        record = DatabaseHelper.getFirstRow(LauncherModules.SPONSORS, "id", detailId);

                        this.title = record.getText("name");
                        this.imageUrl = record.getText("imageurl");

                        this.iconResId = R.drawable.icon_share_sponsor;
                    } else if (this.moduleTypeId.equals(LauncherModules.moduleTypeIds.get(LauncherModules.ATTENDEES))) {
                        record = DatabaseHelper.getFirstRow(LauncherModules.ATTENDEES, "id", detailId);

                        this.title = record.getText("firstname") + " " + record.getText("name");
                        this.subtitle = record.getText("company");
                        this.imageUrl = record.getText("imageurl");

                        this.iconResId = R.drawable.icon_share_contact;
                    } else if (this.moduleTypeId.equals(LauncherModules.moduleTypeIds.get(LauncherModules.PLACES))) {
                        record = DatabaseHelper.getFirstRow(LauncherModules.PLACES, "id", detailId);

                        this.title = record.getText("title");
                        this.imageUrl = record.getText("imageurl");

                        this.iconResId = R.drawable.icon_share_places;
                    } else if (this.moduleTypeId.equals("102")) {
                        this.iconResId = R.drawable.icon_acces_denied;
                        this.subtitle = message;
                    } else if (this.moduleTypeId.equals("70")) {
                        // Type 70 turns off the initials step and shows the localized
                        // no-permission title with the original message.
                        activate = false;
                        this.title = LocalizationUtil.getStringFromDb("inbox_error_no_permission");
                        this.iconResId = R.drawable.icon_acces_denied;
                        this.subtitle = message;
                    }
                }

                // Then the item is flagged empty when a module-backed lookup returned a record
                // with no values. Type 102 is excluded, and unmatched types leave record null, so
                // they are never flagged.
                if (activate) {
                    if (!StringUtil.isNullOrBlank(this.title))
                        StringUtil.initials(this.title);
                }

                // Module type 102 has no record
                if (!this.moduleTypeId.equals("102") && record != null && record.values != null && record.values.size() == 0)
                    this.isEmpty = true;
            }
        }
    }
}
