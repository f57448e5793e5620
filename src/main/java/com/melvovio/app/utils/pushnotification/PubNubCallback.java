/*
 * Handles PubNub subscribe messages through the static handleMessage. It parses the JSON payload
 * and decrypts listed chat fields when the current event's messaging settings turn encryption on.
 * It reads the title, body and event id from the pn_apns block. A message for a conversation
 * missing from the local database is handed to ChatManager. For a known conversation it may post a
 * system notification, then stores the message, updates the conversation's last message and sends
 * two broadcasts. The other callbacks take no action.
 */
package com.melvovio.app.utils.pushnotification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonElement;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.enums.PNStatusCategory;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;
import com.pubnub.api.models.consumer.pubsub.PNSignalResult;
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNMembershipResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNSpaceResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNUserResult;
import com.melvovio.app.SplashPicker;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.chat.ChatManager;
import com.melvovio.app.utils.Account.SessionStore;
import com.melvovio.app.utils.BroadcastHelper;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.NotificationHelper;
import com.melvovio.app.utils.PushUtil;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.mkusapp300000470.R;

import java.util.Iterator;

import org.json.JSONObject;

public class PubNubCallback extends SubscribeCallback {
    /**
     * Kept from construction and passed to handleMessage for every delivered message; the static
     * method lets callers supply their own context.
     */
    private Context context;

    public PubNubCallback(Context context) {
        this.context = context;
    }

    /**
     * Triggered when a message is received.
     *
     * @param context the context used for notifications and broadcasts
     * @param message A {@link PNMessageResult} object. Contains information about the received message.
     */
    public static void handleMessage(Context context, PNMessageResult message) {
        try {
            JsonElement msg = message.getMessage();
            AppConfig.DebugLog.log("PubNub", "Received msg : " + msg);
            JSONObject payload = new JSONObject(msg.toString());
            AppConfig.DebugLog.log("PUSH_NOTI PUBNUB",payload.toString());

            // Settings are looked up for the event currently selected in EventManager, not the
            // event named in the message, so that event's key and flag decide decryption.
            DataRecord messagingSetting = DatabaseHelper.getFirstRow("messagingsettings", "eventid", EventManager.getInstance().getEventId());
            try {
                String isEncryption = messagingSetting.getTextOrDefault("encryptionenabled", "0");

                // Only fields named in ChatManager.encryptedFields whose values are strings are
                // decrypted and overwritten in place; other keys and non-string values stay as
                // received.
                if (isEncryption.equals("1") && messagingSetting.hasValue("encryptionkey")) {
                    String key = messagingSetting.getText("encryptionkey");
                    Iterator<String> keys = payload.keys();
                    while (keys.hasNext()) {
                        String jsonKey = keys.next();
                        if (ChatManager.encryptedFields.contains(jsonKey)){
                            if(payload.get(jsonKey) instanceof String){
                                String message_json = payload.getString(jsonKey);
                                String decrypt = TCApplication.getPubNub().decrypt(message_json, key);
                                payload.put(jsonKey,  StringUtil.stripQuotes(decrypt));
                            }
                        }
                    }
                }
            }catch (Exception ignored){
                // A decryption failure is only printed, so processing goes on with whatever fields
                // were already replaced.
                ignored.printStackTrace();
            }


            String title = null;
            String body = null;
            String eventid = null;

            // Title, body and event id stay null unless pn_apns.aps carries them, and a null body
            // later suppresses the system notification.
            if (payload.has("pn_apns")) {
                JSONObject pn_apns = payload.getJSONObject("pn_apns");
                if (pn_apns.has("aps")) {
                    JSONObject aps = pn_apns.getJSONObject("aps");
                    title = null;
                    body = null;
                    if (aps.has("alert")) {
                        JSONObject alert = aps.getJSONObject("alert");

                        if (alert.has("title") && !alert.isNull("title")) {
                            title = alert.getString("title");
                        }
                        if (alert.has("body") && !alert.isNull("body")) {
                            body = alert.getString("body");
                        }
                    }
                    if (aps.has("payload")) {
                        JSONObject p = aps.getJSONObject("payload");
                        if (p.has("eventid")) {
                            eventid = p.getString("eventid");
                        }
                    }
                }
            }


            // optString gives an empty string for a missing key, so these ids are never null; a
            // missing isNotification counts as "0", i.e. false.
            String conversationid = payload.optString("messageConversationId");
            String senderid = payload.optString("messageSenderId");
            String messageTimestamp = payload.optString("messageTimestamp");
            String messagebody = payload.optString("messageBody");
            String messagePayload = payload.optString("messagePayload");
            String isNotificationKey = payload.optString("isNotification", "0");
            boolean isNotification = isNotificationKey.equals("1");


            DataRecord conversation = DatabaseHelper.getFirstRow("conversation", "id", conversationid);
            DataRecord senderRegistrant = DatabaseHelper.getFirstRow("registrant", "id", senderid);

            // For a conversation not stored locally, ChatManager takes over with the application
            // context, and nothing below runs.
            if (!conversation.hasValue("id")) {
                new ChatManager().onMessageReceived(context.getApplicationContext(), message);
                return;
            }

            int unreadCount = Integer.parseInt(conversation.getTextOrDefault("unreadcount", "0"));
            // The conversation id doubles as the notification id, so each conversation has one
            // notification slot that a newer message replaces; a non-numeric id throws here and
            // the outer catch drops the message before it is stored.
            int notificationid = Integer.parseInt(conversationid);

            boolean broadcast = false;
            // A message sent by the logged-in user only skips the system notification; it is still
            // stored and broadcast below.
            if (senderid != null) {
                if (senderid.equals(SessionStore.getUserId(context))) {
                    broadcast = true;
                }
            }

            // Without an event id in the payload, the conversation's own eventid is used for the
            // event-enabled check.
            if (eventid == null && conversation.hasValue("eventid")) {
                eventid = conversation.getText("eventid");
            }

            boolean currentConversation = false;
            // The conversation currently open in chat, matched case-insensitively, gets no system
            // notification.
            if (ChatManager.currentConversationId != null && conversationid.equalsIgnoreCase(ChatManager.currentConversationId)) {
                currentConversation = true;
            }



            if (conversation.getText("muted") == null) {
                conversation.setValue("muted", "0");
            }

            if (conversation.getText("muted") == null) {
                conversation.setValue("muted", "0");
            }

            // A notification needs all of these: the conversation is unmuted, its event id is null
            // or enabled in PushUtil, the sender is not the current user, and the conversation is
            // not open.
            if (conversation.hasValue("id") && conversation.getTextOrDefault("muted", "0").equals("0")) {

                if (eventid == null || PushUtil.isEventEnabled(eventid)) {
                    if (!broadcast && !currentConversation) {


                        // Tapping the notification starts SplashPicker in a fresh task, because
                        // NEW_TASK with CLEAR_TASK clears the task's existing activities; the
                        // conversation's event id, conversation id and notification flag ride
                        // along as extras.
                        Intent openIntent = new Intent(context, SplashPicker.class);
                        openIntent.putExtra("notificationClicked", true);
                        openIntent.putExtra("eventid", conversation.getText("eventid"));
                        openIntent.putExtra("isNotification", isNotification);
                        openIntent.putExtra("conversationId", conversationid + "");
                        openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);


                        AppConfig.DebugLog.log("FRD_GCM", "TCSUBSCRIBECALLBACK " + body);


                        // This second gate checks the currently selected event rather than the
                        // message's event, requires a body, and never shows session conversations
                        // (is_session_conversation other than "0").
                        if (PushUtil.isEventEnabled(EventManager.getInstance().getEventId()) && body != null) {
                            if (conversation.getTextOrDefault("is_session_conversation", "0").equalsIgnoreCase("0"))
                                NotificationHelper.showNotification(context, notificationid, title, body, openIntent, R.drawable.icon_chat);
                        }

                    }
                }

            }

            if (conversation.hasValue("id")) {
                // The raw message from PNMessageResult is stored, not the decrypted payload,
                // followed by the last-message update for this conversation.
                ChatManager.insertMessage(context, message.getMessage());

                ChatManager.updateLastMessage(context, conversationid);

                Bundle updateConversationsId = new Bundle();
                updateConversationsId.putString("conversationid", conversationid);
                updateConversationsId.putBoolean("isNotification", isNotification);
                // Listeners get the conversation id and notification flag; the second broadcast
                // asks the launcher page to refresh the module with type id "101".
                BroadcastHelper.sendBroadcast(context, context.getPackageName() + ".TC.PUBNUB.message_received", updateConversationsId);

                Bundle updateLauncherPage = new Bundle();
                updateLauncherPage.putString("MODULE_TYPE_ID","101");
                BroadcastHelper.sendBroadcast(context, context.getPackageName() + "ACTION_UPDATE_LAUNCHER", updateLauncherPage);
            }

        } catch (Exception ex) {
            // Any parse, number or database error is printed and the message is dropped without
            // rethrowing.
            ex.printStackTrace();
        }
    }


    @Override
    public void status(PubNub pubnub, PNStatus status) {
        // Status categories are inspected but no action is taken for any of them
        if (status.getCategory() == PNStatusCategory.PNUnexpectedDisconnectCategory) {
        } else if (status.getCategory() == PNStatusCategory.PNConnectedCategory) {
        } else if (status.getCategory() == PNStatusCategory.PNReconnectedCategory) {
        } else if (status.getCategory() == PNStatusCategory.PNDecryptionErrorCategory) {
        }
    }

    @Override
    public void message(PubNub pubnub, PNMessageResult message) {
        // Delegates with the context captured in the constructor.
        handleMessage(context, message);
    }

    @Override
    public void presence(PubNub pubnub, PNPresenceEventResult presence) {

    }

    @Override
    public void signal(PubNub pubnub, PNSignalResult signal) {

    }

    @Override
    public void user(PubNub pubnub, PNUserResult user) {

    }

    @Override
    public void space(PubNub pubnub, PNSpaceResult space) {

    }

    @Override
    public void membership(PubNub pubnub, PNMembershipResult membership) {

    }

    @Override
    public void messageAction(PubNub pubnub, PNMessageActionResult pnActionResult) {

    }


}
