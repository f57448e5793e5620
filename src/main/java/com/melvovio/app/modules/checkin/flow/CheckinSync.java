/*
 * Sends locally stored check-in and check-out rows to the server and applies the replies to the
 * local database. Single scans go through checkIn, which starts a CheckinThread. That thread calls
 * sendCheckin and posts the resulting Bundle to a result or error Handler, which calls the
 * CheckinCallback and then runs a CheckinCountTask. Batch sync walks the checkins rows whose
 * synced column is "0", resending live rows and sending server deletes for rows flagged deleted.
 * The static checkinType and checkinSettings are shared by all threads and rewritten on every
 * sendCheckin call.
 */
package com.melvovio.app.modules.checkin.flow;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.melvovio.app.modules.checkin.flow.CheckinManager.CheckinCallback;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DateUtils2;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.JsonSyncParser;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.SessionStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckinSync {
	/**
	 * Default until sendCheckin reads the event's setting; it decides whether a returned
	 * registrant is merged into the local tables or stored in tmp_registrant.
	 */
	private static String checkinType = "fastscan";
	private static DataRecord checkinSettings;
	
	/**
	 * Calls each thread's run() directly, so rows are processed one after another on the caller's
	 * thread and no thread is started here. Rows whose deleted column is "0" are resent; any other
	 * value goes through the delete path.
	 */
	private static void syncPendingCheckins(Context context) {
		List<DataRecord> pendingCheckins = DatabaseHelper.queryRows("checkins", "synced", "0");
		for (DataRecord item : pendingCheckins) {
			if (item.getText("deleted").equals("0")) {
				CheckinThread checkinThread = new CheckinThread(context, item.getText("id"), null);
				checkinThread.run();
			} else {
				DeleteCheckinThread deleteCheckinThread = new DeleteCheckinThread(context, item.getText("id"));
				deleteCheckinThread.run();
			}
		}
	}
	
	/**
	 * Returns at once; the send happens on a new thread, and the listener hears back through the
	 * handlers built in the thread's constructor.
	 */
	public static void checkIn(Context context, String id, CheckinCallback listener) {
		CheckinThread checkinThread = new CheckinThread(context, id, listener);
		checkinThread.start();
	}
	
	/**
	 * Returns null when the row is already synced or the server reply is blank, which makes
	 * CheckinThread stop without calling the listener. A JSONException from a malformed reply
	 * propagates to the caller.
	 */
	public static Bundle sendCheckin(Context context, String id, DataRecord item) throws JSONException {
		if (item.getTextOrDefault("synced", "").equals("1")) {
			return null;
		}
		// The time column holds epoch milliseconds; a value of 0 would be sent as 1970-01-01
		// 00:00:00 in UTC.
		long milliseconds = Long.valueOf(item.getText("time"));
		
		// Reloaded on each call for the current event, so the shared static type follows whichever
		// event was active at the last send.
		checkinSettings = DatabaseHelper.getFirstRow("checkinsettings", "eventid", EventManager.getInstance().getEventId());
		checkinType = checkinSettings.getTextOrDefault("checkintype", "fastscan");
		
    	List<NameValuePair> params = new ArrayList<NameValuePair>();
    	params.add(new BasicNameValuePair("scancode", item.getText("scancode")));
		params.add(new BasicNameValuePair("parenttype", item.getText("parenttype")));
		params.add(new BasicNameValuePair("parentid", item.getText("parentid")));
		params.add(new BasicNameValuePair("timestamp", DateUtils2.formatUtc(new Date(milliseconds), "yyyy-MM-dd HH:mm:ss")));

		String url;
		// Any action other than exactly "checkin", including a missing one, goes to the checkout
		// endpoint.
		if (item.getTextOrDefault("action", "").equals("checkin")) {
			url = "checkin/checkinRegistrant";
		} else {
			url = "checkin/checkoutRegistrant";
		}
		
		String downloaded = ApiClient.requestWithContext(url, params, context);
		
		if (StringUtil.isNullOrBlank(downloaded)) {
			return null;
		}
		
		JSONObject response = new JSONObject(downloaded);
		Bundle bundle = new Bundle();
		bundle.putString("id", id);
		// Status is read as a string, so a reply without a status key throws JSONException. A
		// status other than 200 or 400 leaves the bundle without a status, and CheckinThread then
		// drops it.
		if (response.getString("status").equals("200")) {
			JSONObject objectData = response.getJSONObject("data");
			if (objectData.has("registrant")) {
				JSONObject registrant = objectData.getJSONObject("registrant");
				if (registrant.has("id")) {
					registrant.getString("id");
				}
				
				if (!checkinType.equalsIgnoreCase("scanwithdetailpages")) {
					JsonSyncParser.parseRegistrant(registrant);
				} else {
					JsonSyncParser.saveObject("tmp_registrant", registrant);
				}
			}
			
			if (objectData.has("registranteseatingdata")) {
				String[] compoundKeys = new String[]{"registrantid", 
													 "tableid", 
													 "seatnumber"};
				// The where clause and the key array name the same three columns in the same
				// order, so each placeholder lines up with its key.
				JsonSyncParser.saveArrayByKey("registranteseatingdata", objectData.getJSONArray("registranteseatingdata"), 
								     "registrantid =? AND tableid =? AND seatnumber=?",
								     compoundKeys);
			}
			
			if (objectData.has("metavalues")) {
				JsonSyncParser.saveArray("registrantmetavalue", objectData.getJSONArray("metavalues"));
			}
			
			if (objectData.has("categories")) {
				String[] compoundKeys = new String[]{"registrantid", "categoryid"};
				JsonSyncParser.saveArrayByKey("registrantcategory", 
											  objectData.getJSONArray("categories"), 
											  "registrantid =? AND categoryid =?", 
											  compoundKeys);
			}
			
			if (objectData.has("checkin")) {
				JSONObject checkin = objectData.getJSONObject("checkin");
				// The server's id moves to server_id and the local id is put back, so the saved
				// row keeps the app's key; DeleteCheckinThread later sends server_id.
				checkin.put("server_id", checkin.getString("id"));
				checkin.put("id", id);
				checkin.put("action", "checkin");
				checkin.put("ischeckin", "1");
				checkin.put("synced", "1");
				// Only a checkin object sets this flag; a checkout-only reply leaves it absent,
				// which the result handler reads as false.
				bundle.putBoolean("alreadycheckedin", (checkin.optInt("alreadycheckedin", 0) == 1));
				JsonSyncParser.saveObject("checkins", checkin);
			}
			
			if (objectData.has("checkout")) {
				JSONObject checkout = objectData.getJSONObject("checkout");
				checkout.put("server_id", checkout.getString("id"));
				checkout.put("id", id);
				checkout.put("action", "checkout");
				checkout.put("ischeckin", "0");
				checkout.put("synced", "1");
				JsonSyncParser.saveObject("checkins", checkout);
			}
			
			bundle.putString("status", "200");
			bundle.putString("scancode", item.getText("scancode"));
		} else if (response.getString("status").equals("400")) {
			bundle.putString("status", "400");
			bundle.putString("error", response.getString("error"));
			// A 400 reply removes the local row, so a later pending sync will not retry it.
			DatabaseHelper.deleteRows("checkins", "id", id);
		}
		bundle.putString("scancode", item.getText("scancode"));
		return bundle;
	}
	
	/**
	 * Uses the current time as the checkout timestamp for every registrant under the given parent
	 * list.
	 */
	public static void checkOutAllRegistrants(Context context, String parentListType, String parentListId) {
		long milliseconds = (new Date()).getTime();
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("parenttype", parentListType));
		nameValuePairs.add(new BasicNameValuePair("parentid", parentListId));
		nameValuePairs.add(new BasicNameValuePair("timestamp", DateUtils2.formatUtc(new Date(milliseconds), "yyyy-MM-dd HH:mm:ss")));
		
		String response = ApiClient.requestWithContext("checkin/checkoutAllRegistrants", nameValuePairs, context);
		// A null or non-JSON reply, or one without a status, ends in the catch block and no local
		// rows change.
		try {
			JSONObject responseJSON = new JSONObject(response);
			
			if (responseJSON.getString("status").equals("200")) {
				// GROUP BY registrantid returns one id per registrant, so when a registrant has
				// several pending checkout rows only one of them is marked synced here.
				String query = String.format("SELECT id FROM checkins WHERE parenttype == '%1$s' AND parentid == '%2$s' AND " +
											 "deleted == '0' AND synced == '0' AND action == 'checkout' GROUP BY registrantid", 
											 escapeSql(parentListType), escapeSql(parentListId));
				List<DataRecord> checkins = DatabaseHelper.rawQueryAll(query);
				for (DataRecord record : checkins) {
					ContentValues values = new ContentValues();
					values.put("synced", "1");
					DatabaseHelper.updateWhere("checkins", values, "id == '" + escapeSql(record.getText("id")) + "'");
				}
			}
		} catch (Exception e) {
			AppConfig.DebugLog log = null;
			log.log("CheckIn", "Error while performing checkout all operation : " + e.getMessage());
		}
	}
	
	// Doubles single quotes so the value can sit inside a quoted SQL literal
	private static String escapeSql(String value) {
		// For example, O'Brien becomes O''Brien; null passes through as null.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Either started as its own thread by checkIn or run inline by syncPendingCheckins with a null
	 * listener; in the inline case the handlers skip the callback but still start the count task.
	 */
	private static class CheckinThread extends Thread {
		private Context context;
		private String id;
		private CheckinCallback listener;
		private CheckinResultHandler resultHandler;
		private CheckinErrorHandler errorHandler;

		public CheckinThread(Context context, String id, CheckinCallback listener) {
			this.context = context;
			this.id = id;
			this.listener = listener;
			
			// The handlers below are created on the thread that builds this object and bind to
			// that thread's Looper, not the worker thread's, so a Looper must exist there first.
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}
			
			resultHandler = new CheckinResultHandler(context, this.listener);
			errorHandler = new CheckinErrorHandler(context, this.listener);
		}
		
		@Override
		public void run() {
			super.run();
			
			// With no valid session nothing is sent and no handler is told.
			if (!SessionStore.isSessionValid(context)) {
				return;
			}
			
			DataRecord record = DatabaseHelper.getFirstRow("checkins", "id", this.id);
			
			Bundle responseBundle = null;
			
			try {
				responseBundle = sendCheckin(context, id, record);
				if (responseBundle == null) {
					return;
				}
				Message message = new Message();
				String status = responseBundle.getString("status", "");
				
				if (StringUtil.isNullOrBlank(status)) {
					return;
				} else if ("200".equals(status)) {
					message.setData(responseBundle);
					resultHandler.sendMessage(message);
				} else if ("400".equals(status)) {
					message.setData(responseBundle);
					errorHandler.sendMessage(message);
				}
			} catch (Exception e) {
				// With a connection reported, the exception text goes to the error handler; with
				// none, the scan is reported through the result handler as if it succeeded. Both
				// bundles carry offline true.
				if (DeviceUtils.isNetworkConnected()) {
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("id", id);
					bundle.putBoolean("offline", true);
					bundle.putString("scancode", record.getText("scancode"));
					bundle.putString("error", e.getLocalizedMessage());
					message.setData(bundle);
					errorHandler.sendMessage(message);
				} else {
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("id", id);
					bundle.putBoolean("offline", true);
					bundle.putString("scancode", record.getText("scancode"));
					message.setData(bundle);
					resultHandler.sendMessage(message);
				}
			}
		}
	}
	
	public static void deleteCheckin(Context context, String id) {
		DeleteCheckinThread deleteCheckinThread = new DeleteCheckinThread(context, id);
		deleteCheckinThread.start();
	}
	
	/**
	 * Skips rows already marked synced; otherwise asks the server to delete by attendeeid and
	 * server_id and removes the local row only after a 200 reply. A failed or unparseable reply
	 * leaves the row in place for the next pending sync.
	 */
	private static class DeleteCheckinThread extends Thread {
		private Context context;
		private String checkinId;
		
		public DeleteCheckinThread(Context context, String id) {
			this.context = context;
			this.checkinId = id;
		}
		
		@Override
		public void run() {
			super.run();
			DataRecord record = DatabaseHelper.getFirstRow("checkins", "id", this.checkinId);
			if (record.getTextOrDefault("synced", "").equals("1")) {
				return;
			}
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("attendeeid", record.getText("attendeeid")));
			nameValuePairs.add(new BasicNameValuePair("id", record.getText("server_id")));
			
			String response = ApiClient.requestWithContext("checkin/delete", nameValuePairs, context);
			
			try {
				JSONObject responseJSON = new JSONObject(response);
				if (responseJSON.getString("status").equals("200")) {
					DatabaseHelper.deleteRows("checkins", "id", this.checkinId);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reports the scan code and the alreadycheckedin flag, then refreshes counts whenever a
	 * context is present, even when there is no listener.
	 */
	private static class CheckinResultHandler extends Handler {
		CheckinCallback listener;
		Context context;
		
		public CheckinResultHandler(Context context, CheckinCallback listener) {
			this.context = context;
			this.listener = listener;
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			if ((msg != null) && (listener != null)) {
				Bundle bundle = msg.getData();
				if (bundle != null) {
					listener.onResult(bundle.getString("scancode"),
							bundle.getBoolean("alreadycheckedin", false));
				}
			}
			
			if (context != null) {				
				CheckinCountTask checkinCountTask = new CheckinCountTask(context);
				checkinCountTask.execute();
			}
		}
	}
	
	/**
	 * Passes id, scan code and error text to onError; for network failures the error is the
	 * exception's localized message.
	 */
	private static class CheckinErrorHandler extends Handler {
		Context context;
		CheckinCallback listener;
		
		public CheckinErrorHandler(Context context, CheckinCallback listener) {
			this.context = context;
			this.listener = listener;
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if ((msg != null) && (listener != null)) {
				Bundle bundle = msg.getData();
				if (bundle != null) {
					listener.onError(bundle.getString("id"), bundle.getString("scancode"), bundle.getString("error"));
				}
			}

			if (context != null) {				
				CheckinCountTask checkinCountTask = new CheckinCountTask(context);
				checkinCountTask.execute();
			}
		}
	}
	
	/**
	 * With onlyPending true the work runs synchronously on the caller's thread; false runs the
	 * same pending sync on a new SyncAllThread.
	 */
	public static void syncCheckins(Context context, boolean onlyPending) {
		if (onlyPending) {
			syncPendingCheckins(context);
		} else {
			SyncAllThread syncAllThread = new SyncAllThread(context);
			syncAllThread.start();
		}
	}
	
	private static class SyncAllThread extends Thread {
		private Context context;
		
		public SyncAllThread(Context context) {
			this.context = context;
		}
		
		@Override
		public void run() {
			super.run();
			syncPendingCheckins(context);
		}
	}
}
