package com.melvovio.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.melvovio.app.Device;
import com.melvovio.app.modules.agenda.AgendaSeed;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.mkusapp300000470.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import backend.BackendServer;

/**
 * Personal programme and conference bag (issue 12): the buttons of session detail, the list of
 * the programme tile, and the session reminders with their notification.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class PersonalProgramTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final TimeZone deviceZone = TimeZone.getDefault();
    private BackendServer backend;
    private Device device;

    @Before
    public void loadEvent() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        backend = AgendaSeed.start();
        device = new Device(System.out);
        AgendaSeed.loadEvent();
    }

    @After
    public void stopBackend() {
        backend.stop();
        TimeZone.setDefault(deviceZone);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Opens session 4002 from a link and taps the button of the personal programme or the bag. */
    private void tapOnSession(String button) {
        AgendaSeed.open(device, new Intent().putExtra("id", "4002"), Navigator.sessionDetailClassName);
        device.tap(device.findText(button));
    }

    /** 11:00 on 12 May 2031, the start of session 4002, less 15 minutes, in the zone. */
    private static long reminderTime(String zone) {
        Calendar start = Calendar.getInstance(TimeZone.getTimeZone(zone));
        start.clear();
        start.set(2031, Calendar.MAY, 12, 10, 45);
        return start.getTimeInMillis();
    }

    @Test
    public void anAddedSessionIsInTheProgrammeWithItsReminder() {
        tapOnSession("persprog_label_add_android");
        assertNotNull(device.findText("persprog_label_remove_android"));
        assertEquals(reminderTime("UTC"), alarms().peekNextScheduledAlarm().getTriggerAtMs());

        AgendaSeed.openTile(device, "2105");
        assertTrue(device.texts().containsAll(List.of("Remote Teams Workshop", "11:00 - 12:00")));
    }

    @Test
    public void noReminderWhenTheEventAllowsNoNotifications() {
        ContentValues off = new ContentValues();
        off.put("allowlocalnotifications", "0");
        DatabaseHelper.updateWhere("personalsettings", off, null);
        tapOnSession("persprog_label_add_android");
        assertEquals(1, DatabaseHelper.countRowsWhere("persprog", "sessionid", "4002"));
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void theReminderShowsANotificationThatOpensTheSession() {
        tapOnSession("persprog_label_add_android");
        Intent alarm = shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent();
        new AlarmBroadcastReceiver().onReceive(app, alarm);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification reminder = shadowOf(notifications).getNotification(4002);
        assertEquals("Remote Teams Workshop", shadowOf(reminder).getContentTitle());

        device.backOutOfApp();
        app.startActivity(shadowOf(reminder.contentIntent).getSavedIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        device.runUntil("the session", () -> device.findText("persprog_label_remove_android") != null);
        assertNotNull(device.findText("Remote Teams Workshop"));
    }

    @Test
    public void aTimeZoneChangeMovesTheReminder() {
        tapOnSession("persprog_label_add_android");
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(reminderTime("Asia/Tokyo"), alarms().peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void aSessionRemovedFromTheProgrammeListLeavesIt() {
        tapOnSession("persprog_label_add_android");
        device.backOutOfApp();
        AgendaSeed.openTile(device, "2105");
        removeFromList("Remote Teams Workshop");

        assertNull(device.findText("Remote Teams Workshop"));
        assertEquals(0, DatabaseHelper.countRowsWhere("persprog", "sessionid", "4002"));
    }

    @Test
    public void theConferenceBagKeepsTheSessionAtTheBackendUntilItIsRemoved() {
        tapOnSession("confbag_label_add_android");
        assertNotNull(device.findText("confbag_label_remove_android"));
        device.runUntil("the bag item at the backend", () -> !backend.rows("userpersonal").isEmpty());
        JSONObject item = backend.rows("userpersonal").get(0);
        assertEquals("4002", item.optString("tableid"));
        assertEquals("anna@example.com", item.optString("email"));

        device.backOutOfApp();
        AgendaSeed.openTile(device, "2105");
        removeFromList("Remote Teams Workshop");
        device.runUntil("the removal at the backend", () -> "1".equals(backend.rows("userpersonal").get(0).optString("deleted")));
    }

    /** A bag item the backend refused is sent again when the user next changes the bag. */
    @Test
    public void aBagItemTheBackendRefusedIsSentAgainWithTheNextChange() throws Exception {
        backend.on("addToPersonalProgramme", request -> BackendServer.error(500, "Not saved"));
        tapOnSession("confbag_label_add_android");
        device.tap(device.findText("general_alert_button_cancel"));
        device.tap(device.findText("general_alert_button_yes"));
        device.runUntil("the refused sync", () -> !backend.received("addToPersonalProgramme").isEmpty() && !syncing());
        backend.stop();
        backend = AgendaSeed.start();

        ContentValues bag = new ContentValues();
        bag.put("allowAddToConfbag", "1");
        DatabaseHelper.updateWhere("sessions", bag, "id = '4003'");
        AgendaSeed.open(device, new Intent().putExtra("id", "4003"), Navigator.sessionDetailClassName);
        device.tap(device.findText("confbag_label_add_android"));
        device.runUntil("the next sync", () -> !backend.rows("userpersonal", "tableid", "4003").isEmpty() && !syncing());
        assertEquals(1, backend.rows("userpersonal", "tableid", "4002").size());
    }

    /** Whether a thread of ApiClient.syncPersonalProgramme is still running. */
    private static boolean syncing() {
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(ApiClient.class.getName() + "$") && frame.getMethodName().equals("run")));
    }

    /** Session 4003 asks for a registration, and the event takes registrations. */
    private void openRegistration() {
        ContentValues enabled = new ContentValues();
        enabled.put("sessionregistrationenabled", "1");
        DatabaseHelper.updateWhere("events", enabled, null);
        ContentValues required = new ContentValues();
        required.put("registrationrequired", "1");
        DatabaseHelper.updateWhere("sessions", required, "id = '4003'");
        AgendaSeed.open(device, new Intent().putExtra("id", "4003"), Navigator.sessionDetailClassName);
        device.tap(device.findText("session_action_register"));
    }

    @Test
    public void aRegistrationReachesTheBackendAndShowsTheSessionAsRegistered() {
        openRegistration();
        device.runUntil("the registered session", () -> device.findText("session_label_registered") != null);
        assertEquals("4003", backend.received("myprogram/add").get(0).param("objectid"));
        assertEquals("3101", backend.rows("personal_download", "tableid", "4003").get(0).optString("registrantid"));
        assertNotNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void aRegistrationForAFullSessionIsRefused() throws Exception {
        backend.put("sessions", backend.rows("sessions", "id", "4003").get(0).put("maximumcapacity", "1"));
        backend.put("personal_download", new JSONObject().put("id", "90").put("tableid", "4003").put("registrantid", "3999"));
        openRegistration();
        device.runUntil("the refusal", () -> device.dialogTexts().contains("The session is full"));
        assertEquals(0, DatabaseHelper.countRowsWhere("persprog", "sessionid", "4003"));
    }

    /** A long press on the row of the list on screen, confirmed. */
    private void removeFromList(String text) {
        View row = device.findText(text);
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView list = (ListView) row.getParent();
        list.getOnItemLongClickListener().onItemLongClick(list, row, list.getPositionForView(row), 0);
        device.settle();
        device.tap(ShadowDialog.getLatestDialog().findViewById(R.id.bt_positive));
    }
}
