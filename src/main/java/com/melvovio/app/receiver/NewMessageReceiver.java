/*
 * Turns a new-message broadcast into the NewMessageActivity dialog, but only when the broadcast
 * names this app's package and its id matches a stored message.
 */
package com.melvovio.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.database.DatabaseHelper;

public class NewMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String packageName = intent.getStringExtra("package");
		String id = intent.getStringExtra("id");
		AppConfig.DebugLog.log("FRD_GCM", packageName);
		if(!packageName.equals(context.getPackageName()))
			return;
		
		//Check if the id is correct, otherwise show no dialog
		final DataRecord message = DatabaseHelper.getFirstRow("messages", "id", id);
		if(!message.hasValue("id"))
			return;
		
		Intent i = new Intent(context, NewMessageActivity.class);
		// All extras are forwarded so the activity reads the same id. NEW_TASK is needed because
		// the activity is started from a receiver's context.
		i.putExtras(intent.getExtras());
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
		
	}

}
