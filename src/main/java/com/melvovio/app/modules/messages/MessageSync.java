package com.melvovio.app.modules.messages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melvovio.app.receiver.NewMessageReceiver;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.BroadcastHelper;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.JsonSyncParser;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.database.DatabaseHelper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Sync of the user's messages (the messages module, launcher type 65): "message/get" answers the
 * messages of the signed-in user for the current event that changed after the last sync, and they
 * are kept in the local "messages" table. A message that is new here counts as unread; for one
 * already stored the local read state stays. The calls block on the network, so callers run them
 * off the main thread.
 */
public class MessageSync {

	/**
	 * The newest new message that the login's sync found before the event was set: its popup waits
	 * for the next sync that may show one, as the message detail needs the event.
	 */
	private static String waitingId;

	/**
	 * Syncs the messages, as a notification that opened the app does before it routes on.
	 */
	public static void startSync(Context context) {
		sync(context, false);
	}

	/**
	 * Syncs the messages and announces the newest new one with the new-message popup
	 * (NewMessageReceiver).
	 */
	public static void syncMessages(Context context) {
		sync(context, true);
	}

	private static void sync(Context context, boolean showNewMessage) {
		if (context == null) {
			return;
		}
		String userId = SessionStore.getUserId(context);
		String eventId = EventManager.getInstance().getEventId();
		boolean eventSet = !StringUtil.isNullOrBlank(eventId);
		if (!eventSet) {
			// the login syncs before the event is set: the event the login opens
			eventId = SessionStore.getStoredEventValue(context);
		}
		if (StringUtil.isNullOrBlank(userId)) {
			return;
		}

		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("eventid", eventId));
		params.add(new BasicNameValuePair("userid", userId));
		String lastSync = DatabaseHelper.rawQueryRows("SELECT MAX(timestamp + 0) AS last FROM messages WHERE userid = ?",
				new String[]{userId}).get(0).getTextOrDefault("last", "0");
		params.add(new BasicNameValuePair("lastsynctimestamp", lastSync));

		String newestId = null;
		try {
			JSONObject response = new JSONObject(ApiClient.requestWithContext("message/get", params, context));
			if (!"200".equals(response.optString("status"))) {
				return;
			}
			JSONObject data = response.optJSONObject("data");
			JSONArray messages = data == null ? null : data.optJSONArray("messages");
			for (int i = 0; messages != null && i < messages.length(); i++) {
				JSONObject message = messages.getJSONObject(i);
				DataRecord stored = DatabaseHelper.getFirstRow("messages", "id", message.optString("id"));
				if (stored.hasValue("id")) {
					message.remove("read");
				} else {
					if (!message.has("read")) {
						message.put("read", "0");
					}
					if (!message.has("deleted")) {
						message.put("deleted", "0");
					}
					if ("0".equals(message.optString("read")) && "0".equals(message.optString("deleted"))) {
						newestId = message.optString("id");
					}
				}
				JsonSyncParser.saveObject("messages", message);
			}
		} catch (Exception e) {
			AppConfig.DebugLog.log("MessageSync", "Error while syncing messages : " + e.getMessage());
			return;
		}

		if (newestId != null) {
			Bundle extras = new Bundle();
			extras.putString("MODULE_TYPE_ID", "65");
			BroadcastHelper.sendBroadcast(context, context.getPackageName() + "ACTION_UPDATE_LAUNCHER", extras);
		}

		if (showNewMessage && !eventSet) {
			if (newestId != null) {
				waitingId = newestId;
			}
		} else if (showNewMessage) {
			if (newestId == null) {
				newestId = waitingId;
			}
			waitingId = null;
			if (newestId != null) {
				Intent intent = new Intent(context, NewMessageReceiver.class);
				intent.putExtra("package", context.getPackageName());
				intent.putExtra("id", newestId);
				context.sendBroadcast(intent);
			}
		}
	}
}
