/*
 * Records scanned leads in the local "leads" table and keeps that table in step with the server's
 * lead endpoints. A save posts the lead to "lead/add" when the device is online, marks the row
 * synced only on a "200" status, and upserts it by GUID. A sync first replays every unsynced,
 * undeleted row through the same save path, then may pull the server's list. The pull replaces
 * synced rows while keeping pending ones. After saves and pulls the launcher is notified with
 * module type "91". Callbacks reach the UI thread only when the context is an Activity and a
 * callback was given.
 */
package com.melvovio.app.modules.leadscanner.sync;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Bundle;

import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.BroadcastHelper;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EmailSettings;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.JsonSyncParser;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.SessionStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class LeadManager {
	/**
	 * Downloads all leads for the current event and user, then replaces the synced local leads with them.
	 * A non-200 status returns before anything is deleted, so local rows survive a rejected
	 * request.
	 */
	private static class FetchLeadsThread extends Thread{
		private Context context;
		private LeadCallback callback;

		public FetchLeadsThread(Context context, LeadCallback callback){
			this.context = context;
			this.callback = callback;
		}

		@Override
		public void run() {
			super.run();

			AppConfig.DebugLog.log("FRD_LEAD", "Get leads call");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			String currentEventId = EventManager.getInstance().getEventId();
			nameValuePairs.add(new BasicNameValuePair("eventid",
					currentEventId));
			nameValuePairs.add(new BasicNameValuePair("userid",
					SessionStore.getUserId(context)));
			nameValuePairs.add(new BasicNameValuePair("lang",
					EmailSettings.resolveLanguage(context, currentEventId)));

			String response = ApiClient.requestWithContext("lead/get",
					nameValuePairs, context);
			try {
				final JSONObject json = new JSONObject(response);
				// Returning here also skips the launcher broadcast and the callback below, so a
				// caller waiting on onResult gets no call for a non-200 reply; a parse exception,
				// by contrast, falls through to both.
				if (!(json.getString("status").equals("200"))) {
					return;
				}
				// Replace the synced local leads with the server's list; unsynced leads are kept
				DatabaseHelper.deleteRows("leads", "synced", "1");

				JSONArray leads = json.getJSONArray("data");
				for (int i = 0, len = leads.length(); i < len; i++) {
					final JSONObject val = leads.getJSONObject(i);
					// Because synced rows were already deleted, a lead flagged deleted on the
					// server is simply not recreated locally.
					if (val.getString("isdeleted").equals("1")) {
						continue;
					}
					JsonSyncParser.parseLead(val);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Notify the launcher that the leads module changed
			Bundle bundle = new Bundle();
			// The same "91" id is what SyncLeadsThread counts in launchers.moduletypeid to decide
			// whether to fetch at all.
			bundle.putString("MODULE_TYPE_ID", "91");
			BroadcastHelper.sendBroadcast(context, context.getPackageName()
					+ "ACTION_UPDATE_LAUNCHER", bundle);

			if(context instanceof Activity && callback != null){
				((Activity)context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onResult(null);
					}
				});
			}
		}
	}

	private static class SaveLeadThread extends Thread{
		private DataRecord lead;
		private LeadCallback callback;
		private Context context;

		public SaveLeadThread(Context context, LeadCallback callback, DataRecord lead){
			this.lead = lead;
			this.callback = callback;
			this.context = context;
		}

		@Override
		public void run() {
			super.run();
			LeadManager.storeScannedLead(context, callback, lead);
		}
	}

	/**
	 * Posts the given address to "lead/mail" and hands the raw response string, unparsed and
	 * possibly null or blank, to the callback.
	 */
	private static class EmailLeadThread extends Thread{
		private Context context;
		private LeadCallback callback;
		private String email;

		public EmailLeadThread(Context context, LeadCallback callback, String email){
			this.context = context;
			this.callback = callback;
			this.email = email;
		}

		@Override
		public void run() {
			super.run();

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("eventid", EventManager.getInstance()
					.getEventId()));
			nameValuePairs.add(new BasicNameValuePair("userid",
					SessionStore.getUserId(context)));
			nameValuePairs.add(new BasicNameValuePair("email", email));
			final String response = ApiClient.requestWithContext("lead/mail",
					nameValuePairs, context);
			if(context instanceof Activity && callback != null){
				((Activity)context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onResult(response);
					}
				});
			}
		}
	}

	private static class SyncLeadsThread extends Thread{
		private Context context;
		private LeadCallback callback;
		/**
		 * A value of 65 suppresses the fetch step; any other value lets it run if a leads launcher
		 * exists.
		 */
		private int syncFlag = 0;

		public SyncLeadsThread(Context context, LeadCallback callback, int syncFlag){
			this.context = context;
			this.callback = callback;
			this.syncFlag = syncFlag;
		}

		@Override
		public void run() {
			super.run();

			// Selects rows whose synced is '0' and whose deleted matches the "0" argument, i.e.
			// scans stored offline or rejected by the server.
			for (DataRecord lead : DatabaseHelper.queryRows("leads",
					"synced == '0' AND deleted", "0")) {
				// lead/add
				new SaveLeadThread(context, null, lead).run();
			}

			// Get leads - do not get when there are no leads modules published
			if (syncFlag != 65
					&& DatabaseHelper.countRowsWhere("launchers",
							"moduletypeid", "91") > 0) {
				// lead/get
				new FetchLeadsThread(context, null).run();
			}

			if(context instanceof Activity && callback != null){
				((Activity)context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						SyncLeadsThread.this.callback.onResult(null);
					}
				});
			}
		}
	}

	/**
	 * Receives null after a fetch or sync, the raw "lead/mail" response after an email, and the
	 * lead's original scanned code after a save.
	 */
	public interface LeadCallback{
		void onResult(String objects);
	}

	/**
	 * Runs the whole save, including the network request, on the calling thread; SaveLeadThread is
	 * used only by the sync loop.
	 */
	public static void saveLead(Context context, LeadCallback callback, DataRecord lead){
		storeScannedLead(context, callback, lead);
	}

	private static void storeScannedLead(Context context, LeadCallback callback, final DataRecord lead){
		// Reuse the stored GUID or generate a new one
		String guid = lead.getTextOrDefault("guid", UUID.randomUUID().toString());
		String userId = SessionStore.getUserId(context);
		String scannedCode = lead.getText("scannedcode");

		ContentValues values = new ContentValues();
		String synced = "0";

		// When offline, no request is made: the row is written with synced "0" and picked up by
		// the next sync.
		if(DeviceUtils.isNetworkConnected()){
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("guid", guid));
			nameValuePairs.add(new BasicNameValuePair("appid", AppConfig.appId));
			nameValuePairs.add(new BasicNameValuePair("eventid", lead.getTextOrDefault("eventid", "0")));
			nameValuePairs.add(new BasicNameValuePair("venueid", lead.getTextOrDefault("venueid", "0")));
			nameValuePairs.add(new BasicNameValuePair("leadcode", lead.getText("scannedcode")));
			nameValuePairs.add(new BasicNameValuePair("userid", userId));

			String response = ApiClient.requestWithContext("lead/add",
					nameValuePairs, context);
			// Skip parsing when the request returned nothing
			if (!StringUtil.isNullOrBlank(response)) {
				try {
					JSONObject object = new JSONObject(response);
					// Only a "200" status gives "1". Any other status, a blank response, or an
					// exception thrown while building the JSON object keeps "0", so the lead is
					// retried.
					synced = object.optString("status", "").equals("200") ? "1"
							: "0";

					// Save registrant, if parsed
					JSONObject data = object.optJSONObject("data");
					if (data != null) {
						if (data.optString("table", "").equals("other")) {
							// For a "table" of "other", a non-empty "extra" replaces the stored
							// scanned code, and that value is also used for the local registrant
							// lookup below.
							if (data.has("extra") && !data.getString("extra").isEmpty()) {
								scannedCode = data.getString("extra");
							}
						}

						// Import the returned registrant
						final JSONObject registrant = data.optJSONObject("registrant");
						if (registrant != null) {
							JsonSyncParser.parseRegistrant(registrant);

							// Add registrantid to lead
							if (registrant.has("id")) {
								// A server-supplied id takes precedence and makes the local lookup
								// below skip.
								values.put("scannedregistrantid",
										registrant.getString("id"));
							}
						}
					}

				} catch (Exception e) {
					AppConfig.DebugLog.log("Lead", "Error while parsing lead response : " + e.getLocalizedMessage());
				}
			}
		}

		values.put("guid", guid);
		values.put("userid", userId);
		values.put("scannedcode", scannedCode);
		values.put("appid", AppConfig.appId);
		values.put("deleted", "0");
		values.put("eventid", lead.getText("eventid"));
		values.put("synced", synced);

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.ENGLISH);
		// Timestamps are stored in GMT with an English locale, formatted like "yyyy-MM-dd
		// HH:mm:ss", independent of the device's zone and language.
		df.setTimeZone(TimeZone.getTimeZone("gmt"));

		values.put("timestampcreated", df.format(new Date()));

		// if scannedregistrantid is not set by the api, look it up locally
		if (!values.containsKey("scannedregistrantid")) {
			// Falls back to a registrant with a matching scancode, then to an attendee's
			// registrantid; if neither has a value, the column is left unset.
			DataRecord registrant = DatabaseHelper.getFirstRow(
					"registrant", "scancode", scannedCode);

			if (registrant.hasValue("id")) {
				values.put("scannedregistrantid", registrant.getText("id"));
			} else {
				DataRecord attendee = DatabaseHelper.getFirstRow(
						"attendees", "scancode", scannedCode);
				if (attendee.hasValue("registrantid")) {
					values.put("scannedregistrantid",
							attendee.getText("registrantid"));
				}
			}
		}

		// sqlEscapeString quotes the GUID so it can be embedded in the clause. If no row changes,
		// this is a new GUID and a row is inserted. For example, a scan saved offline is inserted
		// with synced "0", and a later sync with the same GUID updates that row to "1".
		final String whereClause = "guid == " + DatabaseUtils.sqlEscapeString(guid);
		if (DatabaseHelper.updateWhere("leads", values, whereClause) == 0) {
			DatabaseHelper.insertRow("leads", values);
		}

		// Notify the launcher that the leads module changed
		Bundle bundle = new Bundle();
		bundle.putString("MODULE_TYPE_ID", "91");
		BroadcastHelper.sendBroadcast(context,
				context.getPackageName() + "ACTION_UPDATE_LAUNCHER", bundle);

		if(context instanceof Activity && callback != null){
			((Activity)context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Passes the scanned code from the incoming record, not the "extra" value that
					// may have replaced it in the stored row.
					callback.onResult(lead.getText("scannedcode"));
				}
			});
		}
	}

	public static void sendLeadEmail(Context context, LeadCallback callback, String email){
		// The email request runs on a new background thread; the call returns immediately.
		new EmailLeadThread(context, callback, email).start();
	}

	public static void syncLeads(Context context, LeadCallback callback, int syncFlag){
		// The whole upload-then-fetch sequence runs on one new background thread.
		new SyncLeadsThread(context, callback, syncFlag).start();
	}
}
