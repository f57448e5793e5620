/*
 * Refreshes app data in the background each time the service is started. A one-off task sends
 * device, language and session parameters to the app endpoint and, outside the demo package,
 * checks the store for an update. It then parses the response to learn the login state. If exactly
 * one event is stored and login may continue, it also fetches that event's data and strings; if
 * several are stored, it prefetches their splash images. onPostExecute turns the task's integer
 * result into a broadcast on the "<package>.update" action, and the service then stops itself.
 */
package com.melvovio.app.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import com.melvovio.app.TCApplication;
import com.melvovio.app.oidc.SessionManager;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.ApiResponseParser;
import com.melvovio.app.utils.ApiResponseParser.LoginResult;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.AppConfig.DebugLog;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EmailSettings;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.UpdateChecker;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.ControlText;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.localization.NavbarImages;
import com.melvovio.app.utils.SessionStore;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UpdateService extends Service {
	@Override
	public void onCreate() {}

	@Override
	public IBinder onBind(Intent intent) {
	  return null;
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// Each start command launches a new task; the task stops the service when it finishes.
		new DownloadTask().execute();
	  	
	  	return START_STICKY;
	}

	@Override
	public void onDestroy() {}
	
	private class DownloadTask extends AsyncTask<Void, Void, Integer>{
		/**
		 * Shared between doInBackground and onPostExecute; it is set only in the single-event
		 * branch and stays null otherwise.
		 */
		private String eventId;

		/**
		 * Writes all four keys together and commits synchronously. Nothing is stored if the
		 * session preferences are null.
		 */
		private void saveUpdateInfo(String notifyuser, String shouldupdate, String storeurl, String appversion) {
			SharedPreferences user = SessionStore.getPreferences(getApplicationContext());
			if(user != null) {
				SharedPreferences.Editor editor = user.edit();
				
				editor.putString("notifyuser", notifyuser);
				editor.putString("shouldupdate", shouldupdate);
	            editor.putString("storeurl", storeurl);
	            editor.putString("version", appversion);

	            editor.commit();
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				DebugLog.d("FRD_BG", "UpdateService.DownloadTask.doInBackground");
				
				DatabaseHelper.getInstance(UpdateService.this);
				String lang = EmailSettings.resolveLanguage(UpdateService.this, null);

				// addtime becomes false when the stored last language differs from the one just
				// resolved. In that case the request leaves out the app timestamp.
				boolean addtime = true;
				if(EmailSettings.getPreference(UpdateService.this, "lastLang") != null 
				&& !EmailSettings.getPreference(UpdateService.this, "lastLang").equals(lang)) {
					addtime = false;
				}
				
				// Chinese locales are mapped to script tags: "zh_CN" gives "zh-Hans", "zh_TW"
				// gives "zh-Hant", and any other value containing "zh" (for example "zh_HK") gives
				// "zh-Hans".
				if(lang.equals("zh_CN")) {
					lang = "zh-Hans";
				} else if(lang.equals("zh_TW")) {
					lang = "zh-Hant";
				} else if(lang.contains("zh")) {
					lang = "zh-Hans";
				}
				EmailSettings.setPreference(UpdateService.this, "lastLang", lang);
				
				// Clear cached data if the app version has changed
				if (UpdateChecker.hasVersionChanged(UpdateService.this)) {
					// we force an update of all the data
					ContentValues values = new ContentValues();
					// Setting every timestamp to "0" on both tables makes later requests carry a
					// zero timestamp for the app and its events.
					values.put("timestamp", "0");
					DatabaseHelper.updateRows("events", values);
					DatabaseHelper.updateRows("app", values);
					
					// we save the current appVersion for verification next time
					UpdateChecker.saveVersion(UpdateService.this);
				}

				String currentTime = TimeFormatter.currentUnixTime();
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("appid", AppConfig.appId));
				
				if(addtime) {
					try{
						// Uses the timestamp of the first app row. If the table is empty or the
						// read fails, the exception is swallowed and the parameter is simply left
						// out.
						nvps.add(new BasicNameValuePair("timestamp", DatabaseHelper.rawQueryAll("SELECT timestamp as t FROM app").get(0).getText("t")));
						DebugLog.d("FRD_BG", "UpdateService.DownloadTask.doInBackground - app timestamp = " + DatabaseHelper.rawQueryAll("SELECT timestamp as t FROM app").get(0).getText("t"));
					} catch(Exception ex){}
				}

				// Produces a value of the form "android__<manufacturer> <model>__<release>".
				nvps.add(new BasicNameValuePair("devicetype", "android__" + Build.MANUFACTURER + " " + Build.MODEL + "__" + Build.VERSION.RELEASE));
				nvps.add(new BasicNameValuePair("lang", lang));
				nvps.add(new BasicNameValuePair("deviceid", EmailSettings.getDeviceId(UpdateService.this)));
				nvps.add(new BasicNameValuePair("currenttimestamp", currentTime));
				nvps.add(new BasicNameValuePair("bundleid", "com.melvovio.demoapp"));
				nvps.add(new BasicNameValuePair("login", SessionStore.getLogin(UpdateService.this)));
				nvps.add(new BasicNameValuePair("hashversion", "2"));
				// The hash is derived from the same currentTime sent as currenttimestamp, so both
				// parameters must come from this one value.
				nvps.add(new BasicNameValuePair("hash", SessionStore.getHash(UpdateService.this, currentTime)));
				
				String bundleId = getPackageName();
				// A package name containing ".demoapp" marks the request as "pre-event" and also
				// skips the store update check below.
				if(bundleId != null && bundleId.contains(".demoapp")) {
					nvps.add(new BasicNameValuePair("status", "pre-event"));
				}

				// The app stream is fetched before the update check, but it is only parsed after
				// that check.
				InputStream in = ApiClient.getAppStream(nvps);

				// We don't do the check for update on the demoapp
				if(bundleId != null && !bundleId.contains(".demoapp")) {
					String appversion = UpdateChecker.getVersionName(UpdateService.this);
					// Blanks the stored update info first. If the check fails or returns an
					// unhandled status, no stale update prompt remains.
					saveUpdateInfo("", "", "", appversion);

					List<NameValuePair> nvp = new ArrayList<NameValuePair>();
					nvp.add(new BasicNameValuePair("bundleid", bundleId));
					nvp.add(new BasicNameValuePair("os", "android"));
					nvp.add(new BasicNameValuePair("appversion", appversion));
					nvp.add(new BasicNameValuePair("osversion", Build.VERSION.RELEASE));
					nvp.add(new BasicNameValuePair("appid", AppConfig.appId));

					String checkResult = ApiClient.getWithAuthContext("app/checkupdate", nvp, UpdateService.this, false);

					JSONObject result = null;
					try {
						result = new JSONObject(checkResult);
						String status = result.optString("status");
						String error = result.optString("error");

						// Status "200" stores the server's update fields. Statuses "304" and "400"
						// store blanks with the current version.
						if (status.equals("200")) {
							JSONObject data = result.optJSONObject("data");

							if (data != null) {
								String shouldupdate = data.optString("shouldupdate");
								String notifyuser = data.optString("notifyuser");
								String storeurl = data.optString("storeurl");

								saveUpdateInfo(notifyuser, shouldupdate, storeurl, appversion);
							}
						} else if (status.equals("304")) {
							String message = result.optString("message");
							saveUpdateInfo("", "", "", appversion);
						} else if (status.equals("400")) {
							saveUpdateInfo("", "", "", appversion);
						}
					} catch (Exception e) {	}
				}

				// A null stream skips all parsing, and the method falls through to return 0.
				if(in != null) {
					ApiResponseParser parser = new ApiResponseParser(UpdateService.this);
					LoginResult result = parser.parseLogin(in);
					
					// Both login-prompt results clear the stored OIDC session before anything else
					// runs.
					if(result == LoginResult.LoginText || result == LoginResult.LoginPincode) {
						SessionManager.getInstance(UpdateService.this).clearSession();
					} else if(result == LoginResult.Suspended || result == LoginResult.NoAccess) { 
						// no handling for suspended or blocked access
					}
					
					// App strings are removed and then loaded again, so they reflect the response
					// just parsed.
					LocalizationUtil.removeAppStrings(AppConfig.appId);
					LocalizationUtil.loadAppStrings(AppConfig.appId);
					
					int nrOfEvents = DatabaseHelper.countRows("events");
					// Event data is fetched only when login may continue and exactly one event is
					// stored. For example, two stored events take the else branch and only
					// prefetch splash images.
					if(result == LoginResult.Continue && nrOfEvents == 1){
						// Tells receivers that an event refresh has started. A second broadcast
						// with updatingEvent false follows once it ends.
						Intent intent = new Intent(getPackageName() + ".update");
						intent.putExtra("updatingEvent", true);
						sendBroadcast(intent);
						
						eventId = DatabaseHelper.getFirstRowByName("events").getText("id");
						
						// The event request reuses the app request's parameter list and appends
						// the event-specific ones to it.
						nvps.add(new BasicNameValuePair("eventid", eventId));
						nvps.add(new BasicNameValuePair("os", "Android"));
						nvps.add(new BasicNameValuePair("timestamp", DatabaseHelper.getFirstRow("events", "id", eventId).getText("timestamp")));
						nvps.add(new BasicNameValuePair("os", "Android"));
						nvps.add(new BasicNameValuePair("currenttimestamp", currentTime));
						nvps.add(new BasicNameValuePair("login", SessionStore.getLoginForEvent(UpdateService.this, AppConfig.appId, eventId)));
						nvps.add(new BasicNameValuePair("hash", SessionStore.getHashForEvent(UpdateService.this, currentTime, AppConfig.appId, eventId)));
						
						try{
							// The splash image is prefetched before the event request. A failure
							// here is only logged and does not stop the refresh.
							String bitmap = ControlText.getControlString("splashscreeniPhone5", AppConfig.appId, eventId);
							if(!StringUtil.isNullOrBlank(bitmap)) {
								DebugLog.d("UpdateService", "Downloading splash screen for event : " + eventId);
								ImageUtil.loadBitmap(bitmap);
							}
						} catch(Exception ex){
							DebugLog.d("UpdateService", "Error while downloading splash screen for event : " + eventId);
						}
						
						InputStream eventUpdate = ApiClient.postStream("getEvent", nvps, true);
						// result is replaced by the event parse, so the switch below reflects the
						// event response rather than the app response.
						result = parser.parseEventData(eventUpdate, eventId);
						DebugLog.d("FRD", "getEvent done");
						
						LocalizationUtil.removeEventStrings(AppConfig.appId, eventId);
						LocalizationUtil.storeEventString(AppConfig.appId, eventId);
						
						if(!(result == LoginResult.LoginText || result == LoginResult.LoginPincode || result == LoginResult.Suspended || result == LoginResult.NoAccess)){
							// Nothing
						}
						
						Intent intentEventUpdate = new Intent(getPackageName() + ".update");
						intentEventUpdate.putExtra("eventid", eventId);
						intentEventUpdate.putExtra("updatingEvent", false);
						sendBroadcast(intentEventUpdate);
					} else if(nrOfEvents > 1){
						for(DataRecord e : DatabaseHelper.queryAll("events")){
							try{
								String bitmap = ControlText.getControlString("splashscreeniPhone5", AppConfig.appId, e.getText("id"));
								if(!StringUtil.isNullOrBlank(bitmap)) {
									DebugLog.d("UpdateService", "Downloading splash screen for event : " + e.getText("id"));
									ImageUtil.loadBitmap(bitmap);
								}
							} catch(Exception ex){
								DebugLog.d("UpdateService", "Error while downloading splash screen for event : " + e.getText("id"));
							}
						}
					}
					
					// Maps the parse result to the codes read by onPostExecute: 2 for login text,
					// 3 for pincode, 4 for suspended, the enum ordinal for the activation and
					// recovery results, and 1 for everything else. An exception gives -1.
					switch(result){
						case LoginText:					return 2;
						case LoginPincode:				return 3;
						case Suspended:					return 4;
						case ACTIVATION:				return LoginResult.ACTIVATION.ordinal();
						case ACTIVATION_WITH_PASSWORD_RECOVERY:	return LoginResult.ACTIVATION_WITH_PASSWORD_RECOVERY.ordinal();
						case PASSWORD_RECOVERY:			return LoginResult.PASSWORD_RECOVERY.ordinal();
						default:{
							// On success the language is resolved again and applied to the
							// application before the navbar images are cached.
							EmailSettings.resolveLanguage(UpdateService.this, null);
							TCApplication.updateLanguage(getBaseContext(), null);
							
							try{
								// eventId is null here unless the single-event branch ran.
								new NavbarImages().cacheImageAppearances(eventId);
							} catch (Exception e) {
								DebugLog.d("UpdateService", "Error while downloading resource : " + e.getMessage());
							}
							
							return 1;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			DebugLog.d("FRD", "PostExecute: " + result);
			// Codes 2 and 3 ask the UI for a login screen without starting the next screen. Code 3
			// also sets isPincode.
			if(result == 2 || result == 3){
				Intent intent = new Intent(getPackageName() + ".update");
				if(!StringUtil.isNullOrBlank(eventId)){
					intent.putExtra("eventid", eventId);
				}
				intent.putExtra("startnext", false);
				intent.putExtra("homebutton", false);
				if(result == 3){
					intent.putExtra("isPincode", true);
				}
				sendBroadcast(intent);
			} else if( 
					LoginResult.ACTIVATION.ordinal() == result
					|| LoginResult.ACTIVATION_WITH_PASSWORD_RECOVERY.ordinal() == result 
					|| LoginResult.PASSWORD_RECOVERY.ordinal() == result){
				Intent intent = new Intent(getPackageName() + ".update");
				// ACTIVATION sets only activate, PASSWORD_RECOVERY sets only passwordRecovery, and
				// ACTIVATION_WITH_PASSWORD_RECOVERY sets both.
				intent.putExtra("activate", LoginResult.ACTIVATION.ordinal() == result || LoginResult.ACTIVATION_WITH_PASSWORD_RECOVERY.ordinal() == result);
				intent.putExtra("passwordRecovery", LoginResult.ACTIVATION_WITH_PASSWORD_RECOVERY.ordinal() == result || LoginResult.PASSWORD_RECOVERY.ordinal() == result);
				// The id is read from the first stored event rather than from the eventId field.
				intent.putExtra("eventId", DatabaseHelper.getFirstRowByName("events").getText("id"));
				sendBroadcast(intent);
			} else {
				// Any other code, including 1, 0 and -1, tells receivers to continue to the next
				// screen.
				Intent intent = new Intent(getPackageName() + ".update");
				intent.putExtra("startnext", true);
				sendBroadcast(intent);
			}

	  		// Stopping here means one start command runs exactly one refresh.
	  		stopSelf();
		}
		
	}

}
