/*
 * Reacts to connectivity broadcasts by rebroadcasting the new state under a package-scoped action.
 * Only when a connection is present does it start background sync of form submissions, leads,
 * scavenger hunt items and check-ins. A static helper also totals the pending items across those
 * stores.
 */
package com.melvovio.app.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.melvovio.app.modules.checkin.flow.CheckinSync;
import com.melvovio.app.modules.formsubmit.FormSubmitThread;
import com.melvovio.app.modules.forms.FormSubmitter;
import com.melvovio.app.modules.leadscanner.sync.LeadManager;
import com.melvovio.app.modules.scavengerhunt.ScavengerHuntManager;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.database.DatabaseHelper;

public class NetworkChangeReceiver extends WakefulBroadcastReceiver {

	public static String disconnectedAction = "network_changed_disconnected";
	public static String connectedAction = "network_changed_connected";

	public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and reports connected; having no active network
        // counts as disconnected.
        return !(activeNetworkInfo == null || !activeNetworkInfo.isConnected());
    }

    public static boolean hasNothingToSync(Context context) {

    	int formsubmission;
    	int leads;
    	int scavengeritems;
    	int checkinitems;

    	formsubmission = DatabaseHelper.countRows("formsubmission");
    	formsubmission += new FormSubmitter().getPendingCount();
    	leads = DatabaseHelper.queryRows("leads", "synced", "0").size();
		scavengeritems = new ScavengerHuntManager().deleteUnsynced(EventManager.getInstance().getEventId());
		checkinitems = DatabaseHelper.queryRows("checkins", "synced", "0").size();

		// Sums pending forms (table rows plus the submitter's pending count), leads and check-ins
		// with synced = "0", and the count returned by deleteUnsynced for the current event. The
		// result is true only when that total is zero.
		return formsubmission + leads + scavengeritems + checkinitems == 0;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
			return;
		boolean conn = isNetworkConnected(context);

		// The action is the package name plus a suffix, so package a.b with a connection sends
		// a.b.network_changed_connected.
		if (context != null)
			context.sendBroadcast(new Intent(context.getPackageName() + "." + (conn?connectedAction:disconnectedAction)));


		if(!conn)
			return;

		// The database helper is obtained with this context before any sync job below starts.
		DatabaseHelper.getInstance(context);
		new FormSubmitThread(context).start();
		new FormSubmitter().scheduleSubmission(context);
		LeadManager.syncLeads(context, null, 65);
		new ScavengerHuntManager().syncInBackground();
		CheckinSync.syncCheckins(context, false);

	}

}
