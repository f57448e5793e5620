/*
 * Fetches one event from the server and caches what it returns. The constructor collects the
 * request parameters: the event's locally stored timestamp, a language code, the package name and
 * the device id. execute then runs a background task that posts "getEvent", parses the reply for
 * this event, refreshes the event's localized strings and downloads its images unless access is
 * refused. Back on the main thread, the parse result is mapped onto a listener callback. Attach
 * the listener before execute, because it is read only when the result is delivered.
 */
package com.melvovio.app.utils.event;

import android.content.Context;
import android.os.AsyncTask;

import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.ApiResponseParser;
import com.melvovio.app.utils.ApiResponseParser.LoginResult;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.EmailSettings;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;

import java.io.InputStream;

public class EventFetcher extends RequestBuilder {
	private FetchListener listener;
	private String eventId;
	
	public EventFetcher(Context context, String eventId) {
		super(context, "getEvent");
		this.eventId = eventId;
		
		long timestamp = System.currentTimeMillis();
		
		String currenttime = TimeFormatter.currentUnixTime();
		
		String localtimestamp = "0";
		
		// The events row for this id supplies the timestamp sent with the request, and "0" is sent
		// when that row has no timestamp value.
		DataRecord res = DatabaseHelper.getFirstRow("events", "id", eventId);
		localtimestamp = res.getTextOrDefault("timestamp", "0");
		
		String language = EmailSettings.resolveLanguage(context, eventId);
		
		// Only the two Chinese locales are rewritten, so "zh_CN" becomes "zh-Hans", "zh_TW"
		// becomes "zh-Hant", and other codes pass through unchanged; resolveLanguage must not
		// return null or equals throws.
		if (language.equals("zh_CN")) {
			language = "zh-Hans";
		} else if (language.equals("zh_TW")) {
			language = "zh-Hant";
		}
		
		addParam("appid", AppConfig.appId);
		addParam("eventid", eventId);
		addParam("lang", language);
		addParam("currenttimestamp", currenttime);
		addParam("timestamp", localtimestamp);
		addParam("bundleid", context.getPackageName());
		addParam("deviceid", EmailSettings.getDeviceId(context));
		addParam("os", "Android");
	}

	public EventFetcher setListener(FetchListener listener) {
		this.listener = listener;
		
		// The builder is handed to the listener as soon as it attaches, and passing null removes
		// any result delivery.
		if(listener != null) listener.onBuilderAttached(this);
		return this;
	}
	
	@Override
	public void execute() {
		// A new task is created per call, so calling execute twice sends two separate requests.
		new FetchTask().execute();
	}
	
	private class FetchTask extends AsyncTask<Void, String, LoginResult> {
		
		@Override
		protected LoginResult doInBackground(Void... params) {
			
				ApiResponseParser respParser = new ApiResponseParser(context);
				InputStream resp = ApiClient.postStream("getEvent", buildNameValuePairs(), !encodeValues);
				LoginResult result = respParser.parseEventData(resp, eventId);
			
			// Refresh localization
			LocalizationUtil.removeEventStrings(AppConfig.appId, eventId);
			LocalizationUtil.storeEventString(AppConfig.appId, eventId);
			
			
			
			// Images are downloaded for every result except NoAccess and Suspended, failed logins
			// included.
			if (result != ApiResponseParser.LoginResult.NoAccess && result != ApiResponseParser.LoginResult.Suspended) {
				
				// Download the event's images
				ImageUtil.downloadEventImages(eventId);
			}
			
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(LoginResult result) {
			
			if(listener != null) {
				// ACTIVATION maps to onActivated(false) and ACTIVATION_WITH_PASSWORD_RECOVERY to
				// onActivated(true), PASSWORD_RECOVERY to onResult(true), Continue to
				// onContinue(), and anything else, null included, to onResult(false).
				if(result == ApiResponseParser.LoginResult.ACTIVATION || result == ApiResponseParser.LoginResult.ACTIVATION_WITH_PASSWORD_RECOVERY) {
					listener.onActivated(result == ApiResponseParser.LoginResult.ACTIVATION_WITH_PASSWORD_RECOVERY);
				} else if(result == ApiResponseParser.LoginResult.PASSWORD_RECOVERY) {
					listener.onResult(true);
				} else if(result == LoginResult.Continue) {
					listener.onContinue();
				} else {
					listener.onResult(false);
				}
			}
		}
	}
	
	/**
	 * Subclasses supply the RequestCallback behaviour plus the three Callback methods that
	 * onPostExecute chooses between.
	 */
	public static abstract class FetchListener extends RequestCallback implements Callback {}
	
	private interface Callback {
		public void onActivated(boolean viaPasswordRecovery);
		public void onResult(boolean success);
		public void onContinue();
	}
}
