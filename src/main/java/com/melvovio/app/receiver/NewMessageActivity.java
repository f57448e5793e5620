/*
 * Looks up a stored message by the "id" extra and shows it in a confirm dialog with a localised
 * title and buttons. OK opens the message detail screen through BaseActivity; Cancel just closes
 * this activity.
 */
package com.melvovio.app.receiver;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.app.views.InfoDialog;

public class NewMessageActivity extends TCActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Loads the message row whose id matches the launching intent's "id" extra; its
		// description becomes the dialog body.
		final DataRecord message = DatabaseHelper.getFirstRow("messages", "id", getIntent().getStringExtra("id"));

		InfoDialog.PositiveClickListener pcl = new InfoDialog.PositiveClickListener() {
			@Override public void onPositiveClick(View view, InfoDialog dialog) {
				dialog.dismiss();

				Intent i =  new Intent(NewMessageActivity.this, BaseActivity.class);
				// These extras pass BaseActivity the detail class name, the message id and a
				// localised title.
				i.putExtra("clazz", Navigator.messageDetailClassName);
				i.putExtra("id", message.getText("id"));
				i.putExtra("title", LocalizationUtil.getStringFromDb("inbox_title_detail"));
				startActivityForResult(i, 0);
				// Finishing right after the launch removes this dialog-only activity from the back
				// stack.
				finish();
			}
		};

		InfoDialog.NegativeClickListener ncl = new InfoDialog.NegativeClickListener() {
			@Override public void onNegativeClick(View view, InfoDialog dialog) {
				dialog.dismiss();
				finish();
			}
		};

		DialogHelper.showConfirmDialog(this, false, LocalizationUtil.getStringFromDb("inbox_title_new_chat"), message.getText("description"), LocalizationUtil.getStringFromDb("general_alert_button_ok"), LocalizationUtil.getStringFromDb("general_alert_button_cancel"), pcl, ncl);
	}

}
