/*
 * Builds an app/get request for one app and, through AppInfoHandler, stores the response in local
 * tables. The constructor sends the app id, plus the timestamp of the stored app row when it has
 * one. The handler saves app, events, notaccessibleevents, venues and languages in that order. It
 * then applies the login settings and reports the resolved app id through onSuccess. Request
 * errors go to onIncorrectLogin for that one exact message, and to onError for any other.
 */
package com.melvovio.app.utils.event;

import android.content.Context;
import android.util.JsonReader;

import com.melvovio.app.utils.ApiResponseParser;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.JsonSyncParser;
import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app.utils.database.DatabaseHelper;

import java.io.StringReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppInfoRequest extends RequestBuilder {
	
	/**
	 * Callbacks that concrete AppInfoHandler subclasses implement; the handler calls them with its
	 * result.
	 */
	private interface ResultCallback {
		void onSuccess(String appId);
		public void onError(String message);
		void onIncorrectLogin();
	}
	
	public static abstract class AppInfoHandler extends RequestBuilder.RequestCallback implements ResultCallback {
		
		Context context;
		
		private String appId;
		public AppInfoHandler(Context context, String appId) {
			this.context = context;
			this.appId = appId;
		}
		
		@Override
		public void onJsonObjectReceived(JSONObject json) throws JSONException {
			super.onJsonObjectReceived(json);

			// Starts as the app id given to the constructor; an app entry with an id in the
			// response replaces it.
			String appId = this.appId;
			
			if (json.has("app")) {
				JsonSyncParser.saveArray("app", json.getJSONArray("app"));
				
				try {
					// The loop overwrites appId for each entry, so the last entry with an id wins:
					// for [{id:"a"},{id:"b"}] the result is "b".
					JSONArray appsArr = json.getJSONArray("app");
					for (int i = 0; i < appsArr.length(); i++) {
						JSONObject obj = appsArr.getJSONObject(i);
						if (obj.has("id")) {
							appId = obj.getString("id");
						}
					}
				} catch (Exception ex) {
					// A bad app entry is printed and skipped; the app id found so far is kept.
					ex.printStackTrace();
				}
			}
			if (json.has("events")) {
				String env = null;
				if (appId != null) {
					// Reads the app row that was saved just above, so its environment value can be
					// copied onto each event.
					DataRecord appRec = DatabaseHelper.getFirstRow("app", "id", appId);
					env = appRec.getTextOrDefault("environment", null);
				}

				JSONArray evnts = json.getJSONArray("events");
				int len = evnts.length();

				for(int i = 0; i< len; i++){
					JSONObject event = evnts.getJSONObject(i);
					// Deleting the id from notaccessibleevents lets an event that is now delivered
					// leave that table; the notaccessibleevents array from this same response is
					// written afterwards.
					DatabaseHelper.deleteRows("notaccessibleevents", "id", event.getString("id"));
					if (env != null) {
						event.put("environment", env);
					}
					JsonSyncParser.saveObject("events", event);
				}
			}

			if (json.has("notaccessibleevents")){
				JsonSyncParser.saveArray("notaccessibleevents", json.getJSONArray("notaccessibleevents"));
			}

			
			if(json.has("venues")) {
				JsonSyncParser.saveArray("venues", json.getJSONArray("venues"));
			}
			
			if(json.has("languages")){
				JsonSyncParser.saveArray("languages", json.getJSONArray("languages"));
			}
			
			// A failure while parsing the login block is printed and ignored, so onSuccess still
			// runs.
			if(json.has("checklogin")) {
				try {
					JSONObject obj = json.getJSONObject("checklogin");
					StringReader sr = new StringReader(obj.toString());
					JsonReader jr = new JsonReader(sr);
					ApiResponseParser.parseUserSettings(context, jr);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			// Reached only when none of the unguarded JSON reads threw; a JSONException from the
			// events block propagates instead.
			onSuccess(appId);
		}

		@Override
		public void onRequestError(String error) {
			super.onRequestError(error);
			// Exact, case-sensitive match on the error text.
			if (error.equals("Incorrect login")) {
				onIncorrectLogin();
			} else {
				onError(error);
			}
		}
		
		
		
		@Override
		protected void onNoContentChange() {
			super.onNoContentChange();
			// Nothing new arrived, so the id given to the constructor is reported unchanged.
			onSuccess(appId);
		}
	}
	
	public AppInfoRequest(Context ctx, String appId) {
		super(ctx, "app/get");
		this.context = ctx;
		addParam("appid", appId);
		
		// Adds the timestamp of the stored app row only when that row has a value for it.
		DataRecord appRec = DatabaseHelper.getFirstRow("app", "id", appId);
		if (appRec.hasValue("timestamp")) {
			addParam("timestamp", appRec.getText("timestamp"));
		}
		
		if (ctx != null) {
			String pkgName = ctx.getPackageName();
			// Builds whose package name contains ".demoapp" also send status=pre-event.
			if (pkgName != null && pkgName.contains(".demoapp")) {
				addParam("status", "pre-event");
			}
		}
	}
}
