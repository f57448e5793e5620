package com.melvovio.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.melvovio.app.Device;
import com.melvovio.app.Splash;
import com.melvovio.app.SplashPicker;
import com.melvovio.app.TestBackend;
import com.melvovio.app.fcm.FCMFirebaseMessagingService;
import com.melvovio.app.loopdcontainer.LoopdAccessCodeActivity;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.modules.launcher.TileLauncher;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/** Background handlers (issue 33): push messages, connectivity sync, update check, localization. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer backend;
    private Device device;

    @Before
    public void startBackend() throws Exception {
        backend = TestBackend.start(TestBackend.SEED);
        device = new Device(System.out);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private FCMFirebaseMessagingService push(Intent intent) {
        FCMFirebaseMessagingService service = Robolectric.setupService(FCMFirebaseMessagingService.class);
        service.handleIntent(intent);
        return service;
    }

    @Test
    public void aPushShowsItsNotificationThatOpensTheMessage() throws Exception {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("alert", new JSONObject().put("title", "Room change").put("body", "Keynote moves to Hall B")
                        .put("eventid", "1001").put("conversationid", "77").toString());
        push(message);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        device.runUntil("the notification", () -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Keynote moves to Hall B", shadowOf(notification).getContentText().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashPicker.class.getName(), open.getComponent().getClassName());
        assertEquals("77", open.getStringExtra("conversationId"));
    }

    @Test
    public void aNewTokenIsRegisteredForTheEvent() {
        EventManager.getInstance().setEventId(app, "1001");
        push(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "device-token-1"));

        device.runUntil("the registration", () -> !backend.rows("pushtoken").isEmpty());
        BackendServer.Request register = backend.received("push/register").get(0);
        assertEquals("device-token-1", register.param("token"));
        assertEquals("1001", register.param("eventid"));
    }

    @Test
    public void backOnlineAQueuedFormIsSent() {
        ContentValues form = new ContentValues();
        form.put("id", "1");
        form.put("formid", "501");
        form.put("json", "[{\"id\":\"1\",\"value\":\"yes\"}]");
        DatabaseHelper.insertRow("formsubmission", form);

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        device.runUntil("the form is sent", () -> DatabaseHelper.countRows("formsubmission") == 0);
        assertEquals(1, backend.received("submitForm").size());
        assertEquals("501", backend.received("submitForm").get(0).param("formid"));
    }

    @Test
    public void anUpdateAnswerShowsTheBanner() throws Exception {
        backend.put("appversions", new JSONObject().put("id", "1").put("bundleid", app.getPackageName())
                .put("version", "999.0").put("storeurl", "market://details?id=" + app.getPackageName()));
        device.launch(LoopdAccessCodeActivity.class);

        device.runUntil("the update banner", () -> device.findText(
                LocalizationUtil.getStringFromDb("update_app_label_update_available_android")) != null);
        assertEquals(UpdateChecker.getVersionName(app), backend.received("app/checkupdate").get(0).param("appversion"));
    }

    @Test
    public void localizedStringsFromTheServerReplaceTheDefaults() throws Exception {
        // the app asks for the strings of the device's language ("lang" en) and looks them up
        // under that language's code, 4 (EmailSettings.languageCodes)
        backend.put("localization", new JSONObject().put("id", "1").put("lang", "en").put("language_id", "4")
                .put("event_id", "").put("key", "profile_action_allow_push").put("value", "Push-Nachrichten erlauben")
                .put("timestampupdated", "100"));
        device.launch(Splash.class);
        device.runUntilOnTop(TileLauncher.class);
        device.runUntil("the server's strings", () -> "Push-Nachrichten erlauben".equals(
                LocalizationUtil.getStringFromDb("profile_action_allow_push")));

        device.tapMenu(BaseLauncher.MENU_SETTINGS);
        device.runUntil("the localized label", () -> device.findText("Push-Nachrichten erlauben") != null);
        // a key the server has no string for shows as the key itself
        assertNotNull(device.findText("settings_label_version_android"));
    }
}
