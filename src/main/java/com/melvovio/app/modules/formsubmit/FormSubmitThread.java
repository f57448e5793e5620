/*
 * Sends each locally queued form submission to the server on a background thread and deletes a row
 * from the local table once it is accepted. Entries with a lead code go to a separate endpoint,
 * and a failure there keeps the row but lets the loop continue. For ordinary entries, the first
 * error stops the loop so later rows stay queued. Only the Activity constructor sets activity, so
 * error toasts appear only when the thread is built with an Activity.
 */
package com.melvovio.app.modules.formsubmit;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.EventTracker;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EmailSettings;
import com.melvovio.app.utils.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FormSubmitThread extends Thread {
	
	private Context context;
	private Activity activity;
	
	public FormSubmitThread(Context context) {
		this.context = context;
	}
	
	public FormSubmitThread(Activity activity) {
		this.activity = activity;
		this.context = activity.getApplicationContext();
	}

	public void run() {
		super.run();
		// The whole queue is read once, before any request is sent.
		final List<DataRecord> drs = DatabaseHelper.queryAll("formsubmission");
		for (final DataRecord record : drs) {
			List<NameValuePair> request = new ArrayList<NameValuePair>();
			request.add(new BasicNameValuePair("appid", AppConfig.appId));
			request.add(new BasicNameValuePair("formid", record.getText("formid")));
			request.add(new BasicNameValuePair("deviceid", EmailSettings.getDeviceId(context)));
			request.add(new BasicNameValuePair("fields", record.getText("json")));
			
			if(SessionStore.isLoggedIn(context)) {
				request.add(new BasicNameValuePair("userid", SessionStore.getUserId(context)));
			}
			
			// A missing lead code defaults to an empty string, which sends the record down the
			// ordinary path below.
			final String leadcode = record.getTextOrDefault("leadcode", "");
			
			// Lead forms go to their own endpoint; failures are shown to the user and the entry is kept
			if(!leadcode.equals("")) {
				request.add(new BasicNameValuePair("leadcode", leadcode));
				
				String s = ApiClient.requestWithContext("leadform/submit", request, context);
				try {
					final JSONObject json = new JSONObject(s);
					String status = json.getString("status");
					// The status is compared as a string, so a numeric 200 in the JSON would not
					// match. A missing key throws and is caught below, keeping the row.
					if(status.equals("200")) {
						DatabaseHelper.deleteRows("formsubmission", "id", record.getText("id"));
						EventTracker.instance.track("submittedform", "form", record.getText("id"));
					} else {
						if(activity != null) {
							try {
							// Toasts must be shown on the UI thread. The final json object is
							// captured so the runnable can read its error message.
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									try {
										Toast.makeText(activity, json.getString("error"), Toast.LENGTH_SHORT).show();
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
							} catch(Exception e) { }
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
				continue;
			}
			
			String s = ApiClient.requestWithContext("submitForm", request, context);
			
			// Stop on a server error so the remaining entries are retried later
			if(s.trim().startsWith("ERROR") || s.equals(""))
				break;
			// Any other non-empty response counts as success.
			DatabaseHelper.deleteRows("formsubmission", "id", record.getText("id"));
		}
	}

}
