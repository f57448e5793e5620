/*
 * Handles Firebase Cloud Messaging callbacks. A new token is handed to PushUtil for asynchronous
 * registration. Each incoming message has its data payload copied key by key into the extras of a
 * bare Intent. PushUtil.handlePushIntent then processes that Intent with the application context.
 */
package com.melvovio.app.fcm;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.PushUtil;
import com.melvovio.app.utils.StringUtil;

import java.util.Map;
import java.util.Set;

public class FCMFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        handlePushData(remoteMessage);
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        // Null or blank tokens are not registered.
        if (!StringUtil.isNullOrBlank(s)) {
            final PushUtil pushUtil = new PushUtil();
            pushUtil.registerTokenAsync(s);
        }
    }

    private void handlePushData(RemoteMessage remoteMessage) {

        // Messages without a data map are dropped before anything is logged.
        if (remoteMessage == null || remoteMessage.getData() == null) {
            return;
        }

        AppConfig.DebugLog.log("PUSH_NOTI FCM", remoteMessage.getData().toString());

        Map<String, String> data = remoteMessage.getData();

        Set<String> keySet = data.keySet();
        if (keySet == null) {
            return;
        }

        // The intent has no action or component and only carries the payload as string extras; map
        // keys are unique, so no extra overwrites another.
        Intent intent = new Intent();
        for (String key :
                keySet) {
            intent.putExtra(key, data.get(key));
        }

        PushUtil.handlePushIntent(TCApplication.getInstance().getApplicationContext(), intent);

    }
}
