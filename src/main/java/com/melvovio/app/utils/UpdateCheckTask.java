/*
 * Asks the server whether this app build should update and caches the answer in the session
 * preferences, then broadcasts "appUpdate" so listeners can read it. doInBackground sends the
 * bundle id, os, app version and OS version to app/checkupdate. It then stores notifyuser,
 * shouldupdate, storeurl and version according to the response status.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.melvovio.app.utils.SessionStore;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UpdateCheckTask extends AsyncTask<Void, Void, Boolean> {

	private Context context;
	
	public UpdateCheckTask(Context context) {
		this.context = context;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		String bundlename = context.getPackageName();
		if(bundlename == null)
			return true;
		// Packages containing ".demoapp" skip the request, but the broadcast still fires.
		if(bundlename.contains(".demoapp"))
			return true;
		List<NameValuePair> postData = new ArrayList<>();
		postData.add(new BasicNameValuePair("bundleid",bundlename));
		postData.add(new BasicNameValuePair("os","android"));
		String versionName = UpdateChecker.getVersionName(context);
		SharedPreferences prefs = SessionStore.getPreferences(context);

		postData.add(new BasicNameValuePair("appversion",versionName));
		postData.add(new BasicNameValuePair("osversion",String.valueOf(Build.VERSION.RELEASE)));

		String result = ApiClient.getWithAuthContext("app/checkupdate", postData, context, false);

		try {
			JSONObject root = new JSONObject(result);

			// status is read as a string, so a numeric 200 also matches because optString converts
			// it.
			String status = root.optString("status");
			String error = root.optString("error");

			if(status.equals("200")){
				JSONObject data = root.optJSONObject("data");
				if(data == null)
					return true;
				String shouldupdate = data.optString("shouldupdate");
				String notifyuser = data.optString("notifyuser");
				String storeurl = data.optString("storeurl");
				if(prefs!=null){
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("notifyuser", notifyuser);
					editor.putString("shouldupdate", shouldupdate);
					editor.putString("storeurl", storeurl);
					editor.putString("version", versionName);
					// commit writes synchronously, which runs here on the background thread.
					editor.commit();
				}
			}else if(status.equals("304")){
				String message = root.optString("message");
				if(prefs!=null){
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("notifyuser", "");
					editor.putString("shouldupdate", "");
					editor.putString("storeurl", "");
					editor.putString("version", versionName);
					editor.commit();
				}
			}else if(status.equals("400")){
				if(prefs!=null){
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("notifyuser", "");
					editor.putString("shouldupdate", "");
					editor.putString("storeurl", "");
					editor.putString("version", versionName);
					editor.commit();
				}
			}
		} catch (Exception e) {

		}


		// Parse failures are swallowed, and the result is always true and unused by onPostExecute.
		return true;
	}

	@Override
	protected void onPostExecute(Boolean aBoolean) {
		super.onPostExecute(aBoolean);
		// This is sent after every run, whether the check succeeded, failed or was skipped.
		Intent intent = new Intent("appUpdate");
		context.sendBroadcast(intent);
	}
}
