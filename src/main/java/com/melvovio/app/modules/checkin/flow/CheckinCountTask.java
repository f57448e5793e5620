/*
 * Refreshes the stored check-in counts for the current event from the server in the background.
 * doInBackground sends the event id to the "checkin/checkincount" endpoint and, on a 200 status,
 * replaces that event's "checkincount" rows with the returned records. onPostExecute then
 * broadcasts "<package>.checkin_count_updated" and reports the outcome to the optional listener.
 */
package com.melvovio.app.modules.checkin.flow;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.melvovio.app.callback.CompletionCallback;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.JsonSyncParser;
import com.melvovio.app.utils.SecurePrefs;
import com.melvovio.app.utils.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class CheckinCountTask extends AsyncTask<Void, Boolean, String> {

	Context context;
	CompletionCallback listener;

	public CheckinCountTask(Context context) {
		super();

		this.context = context;
		this.listener = null;

	}

	public CheckinCountTask(Context context, CompletionCallback listener) {
		super();
		
		this.context = context;
		this.listener = listener;
		
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Runs on the UI thread before the background work, so the listener hears onSuccess first
		// and onFinish or onSuccessWithMessage afterwards.
		if(listener != null) listener.onSuccess();
	}

	@Override
	protected String doInBackground(Void... params) {

        String error = null;

		// Returning null here sends no request, yet onPostExecute still broadcasts and calls
		// onFinish.
		if(SecurePrefs.CheckinOffline.isOfflineUsage(context,EventManager.getInstance().getEventId())) {
			return null;
		}

		if(context != null) {
			
			List<NameValuePair> args = new ArrayList<NameValuePair>();
			
			String eventId = EventManager.getInstance().getEventId();
			
			args.add(new BasicNameValuePair("eventid", eventId));
			
			String response = ApiClient.requestWithContext("checkin/checkincount", args, context);
			
			try {
				JSONObject json = new JSONObject(response);
				
				if (json.has("status") && json.getInt("status") == 200) {
					// The event's old rows are deleted before the new ones are inserted, so an
					// empty data array leaves the event with no count rows.
					JSONArray records = json.getJSONArray("data");
					
					// Remove current records
					DatabaseHelper.deleteRows("checkincount", "eventid", eventId);
					// Insert new records
					for(int i=0; i<records.length(); i++) {
						JSONObject item = records.getJSONObject(i);
						JsonSyncParser.saveObject("checkincount", item);
					}
				} else {
					if(json.has("error")) error = json.getString("error");
					else error = "Something went wrong";
				}
			} catch(Exception e) {
				e.printStackTrace();
                // Any failure, including a response that is not valid JSON, becomes the returned
                // error.
                error = e.getLocalizedMessage();
			}
			
		}
		
		return error;
		
	}
	
	@Override
	protected void onPostExecute(String error) {
		super.onPostExecute(error);

		if(context != null) {
			Intent intent = new Intent(context.getPackageName() + ".checkin_count_updated");
			context.sendBroadcast(intent);
		}

		if(listener != null) {
			if(error != null) {
				listener.onSuccessWithMessage(error);
			} else {
				listener.onFinish();
			}
		}
	}
	
}
