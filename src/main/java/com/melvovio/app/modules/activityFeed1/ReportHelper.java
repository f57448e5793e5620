/*
 * Sends report requests about the record currently held in a LiveData, using a context and an
 * optional progress dialog given at construction. showReportDialog offers a single report option,
 * and choosing it calls sendAbuseReport. reportUser and sendAbuseReport work the same way: they
 * check connectivity, show the progress dialog, run an ActivityFeedManager request on a new
 * thread, and in the callback dismiss the dialog and show a confirmation message.
 */
package com.melvovio.app.modules.activityFeed1;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import androidx.lifecycle.LiveData;

import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.LauncherItem;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.DialogHelper;

import java.util.ArrayList;
import java.util.List;

public class ReportHelper {

	private Context context;
	private LiveData<DataRecord> topic;
	/**
	 * May be null; each show and dismiss below checks for that first, so the requests also run
	 * without a dialog.
	 */
	private ProgressDialog progressDialog;

	public ReportHelper(Context context, LiveData<DataRecord> topic, ProgressDialog progressDialog) {
		this.context = context;
		this.topic = topic;
		this.progressDialog = progressDialog;
	}

	public void showReportDialog() {
		// The id 1 given to the only option is the value onItemSelected tests for, so the two must
		// stay equal.
		List<LauncherItem> items = new ArrayList(1);
		items.add(new LauncherItem(1, LocalizationUtil.getStringFromDb("general_alert_button_reportabuse")));
		DialogHelper.showOptions(context, items, new DialogHelper.DialogListener() {
			@Override
			public void onItemSelected(int id, String name) {
				if(id == 1) {
					sendAbuseReport();
				}
			}
		});
	}

	public void reportUser() {

		// When offline, only a toast appears: no dialog is shown and no thread is started.
		if (!DeviceUtils.isOnline(context)) {
			Toast.makeText(context, LocalizationUtil.getStringFromDb("checkin_label_no_internet"), Toast.LENGTH_LONG).show();
			return;
		}

		if(progressDialog != null) {
			progressDialog.show();
		}

		// The record's "id" value is read when the new thread runs, so the LiveData must hold a
		// record by then.
		new Thread(() -> new ActivityFeedManager().reportUser(context, topic.getValue().values.get("id"), (value, success) -> {
			if(progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Success is compared with the string "200", so any other code or a non-string result
			// gives no message, but the dialog is still dismissed.
			if ("200".equals(success)) {
				DialogHelper.showMessage(context, false, LocalizationUtil.getStringFromDb("general_alert_message_reportuser"));
			}
		})).start();
	}


	public void sendAbuseReport() {

		if (!DeviceUtils.isOnline(context)) {
			Toast.makeText(context, LocalizationUtil.getStringFromDb("checkin_label_no_internet"), Toast.LENGTH_LONG).show();
			return;
		}

		if(progressDialog != null) {
			progressDialog.show();
		}

		new Thread(() -> {
			ActivityFeedManager manager = new ActivityFeedManager();
			// The abuse report sends the record's "PostId" value, not the "id" key that reportUser
			// sends.
			manager.markAbuseComment(context, topic.getValue().values.get("PostId"), (value, success) -> {
				if(progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if ("200".equals(success)) {
					DialogHelper.showMessage(context, false, LocalizationUtil.getStringFromDb("general_alert_message_reportabuse"));
				}
			});
		}).start();
	}
}
