/*
 * Handles taps on contact-request notification actions. It clears the notification, copies the
 * requestid and registrantid extras into a DataRecord, then accepts or denies by the intent
 * action, with names compared case-insensitively.
 */
package com.melvovio.app.modules.networking.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.contacts.ContactManager;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.NotificationHelper;
import com.melvovio.app.utils.StringUtil;

public class ActionReceiver extends BroadcastReceiver {
    /**
     * Built once per receiver instance and used by each onReceive call.
     */
    ContactManager contactRequests;

    public ActionReceiver() {
        contactRequests = new ContactManager(TCApplication.getInstance());
    }

    /**
     * Any action other than the two names builds the record and then does nothing with it.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // Starts empty so the cancel step is skipped when no notificationid extra arrives.
        String notificationId = "";
        if(intent.hasExtra("notificationid"))
            notificationId = intent.getStringExtra("notificationid");

        // 1. Cancel the notification in system bar
        if(!StringUtil.isNullOrBlank(notificationId)) {
            // The extra must be integer text: a non-numeric value makes Integer.parseInt throw
            // before any request is handled.
            NotificationHelper.cancelNotification(
                    TCApplication.getInstance(), Integer.parseInt(notificationId));
        }

        // 2. Fill in required fields
        DataRecord request = new DataRecord();
        if (intent != null) {
            if(intent.hasExtra("requestid")) {
                String requestId = intent.getStringExtra("requestid");
                request.setValue("requestid", requestId);
            }
            if(intent.hasExtra("registrantid")) {
                String id = intent.getStringExtra("registrantid");
                // The registrantid extra is stored under the key "id", not under its own name.
                request.setValue("id", id);
            }
        }

        // 3. Process the incoming intents
        if (intent.getAction().equalsIgnoreCase("acceptContactRequest")) {
            // Handle the accept action
            contactRequests.acceptRequest(request);
        }
        else if (intent.getAction().equalsIgnoreCase("denyContactRequest")) {
            // Handle the deny action
            contactRequests.denyRequest(request);
        }
    }
}
