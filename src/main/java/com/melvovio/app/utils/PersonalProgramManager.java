/*
 * Keeps a personal program of sessions, exhibitors, attendees or catalog items in the local
 * "persprog" table, and sets local alarms 15 minutes before each added session. The toggle path
 * (clickListener, addToProgram, removeFromProgram) writes the database at once and shows dialogs.
 * The registration path (register, sendRegistration) posts the session to the server on a
 * background thread, inserts the row only on success and reports through the caller's handlers.
 * Alarm bookkeeping lives in the "PREFERENCE_PP_NOTIFICATION" preferences: a set of event ids, a
 * set of session ids per event, and each session's start date. verifySessions, reschedule and
 * onLogout compare that record with the database. Methods that read type or itemId need the
 * five-argument constructor.
 */
package com.melvovio.app.utils;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.utils.AppConfig.DebugLog;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.notification.EventNotificationFragment;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.mkusapp300000470.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class PersonalProgramManager {

    /**
     * Identify the item this instance acts on. reschedule and onLogout overwrite eventId so that
     * isPersprogModuleEnabled checks the event being processed.
     */
    private String eventId, itemId;
    private Context ctx;
    /**
     * Set only by createButton, and only when the item is editable; while it is null,
     * updateButtonText does nothing.
     */
    private Cell button;
    private PersonalProgramItemType type;
    private View view;
    /**
     * Holds the "error" text of the last registration reply whose status was not 200; it is put
     * into the bundle sent to the error handler.
     */
    private String lastErrorMessage;

    /**
     * Leaves every field null. This only suits the notification methods that take their own
     * context and event id: verifySessions, reschedule and onLogout.
     */
    public PersonalProgramManager() {
    }

    /**
     * Constant names are used as written through toString to build column names, so type + "id"
     * gives "sessionid", "exhibitorsid" and so on in persprog.
     */
    public enum PersonalProgramItemType {
        session,
        exhibitors,
        attendee,
        catalog
    }

    /**
     * Returns a format string, not final text; addToProgram fills its placeholder with the
     * launcher title. Session items get their own wording; every other type gets the generic one.
     */
    private String getAddedMessage() {
        String message = LocalizationUtil.getStringFromDb("persprog_alert_message_item_added_android");

        if (type == PersonalProgramItemType.session) {
            message = LocalizationUtil.getStringFromDb("persprog_alert_message_session_item_added_android");
        }

        return message;
    }

    /**
     * The add or remove wording depends on isAdded at call time, so the label must be rebuilt
     * after every toggle, which updateButtonText does.
     */
    private String getLabelText() {
        String message;
        if (isAdded()) {
            message = String.format(LocalizationUtil.getStringFromDb("persprog_label_remove_android"), getLauncherTitle());
        } else {
            message = String.format(LocalizationUtil.getStringFromDb("persprog_label_add_android"), getLauncherTitle());
        }
        return message;
    }

    /**
     * Reads the title of the first launcher row with the same moduletypeid that
     * isPersprogModuleEnabled checks, so the labels name the program module as the user sees it.
     */
    private String getLauncherTitle() {
        DataRecord record = DatabaseHelper.getFirstRow("launchers", "moduletypeid", "43");
        return record.getText("title");
    }

    /**
     * Counts launcher rows of that module type for the current eventId field; any count above zero
     * means the module is on for this event.
     */
    private boolean isPersprogModuleEnabled() {
        return DatabaseHelper.countRowsWhere("launchers", "eventid == '" + eventId + "' AND moduletypeid", "43") > 0;
    }

    public void updateButtonText() {
        if (button != null) {
            final String label = getLabelText();
            button.setText(label);
        }
    }

    /**
     * All five conditions must hold: the module is enabled, the session is not a meeting, its
     * persprog row is not mandatory (a missing value counts as "0"), the type is session, and the
     * event's personal settings are not read-only. Non-session items are therefore never editable
     * and never get a button.
     */
    public boolean isEditable() {
        DataRecord item = DatabaseHelper.getFirstRow("persprog", "eventid == '" + eventId + "' AND " + type.toString() + "id", itemId);
        DataRecord ps = DatabaseHelper.getFirstRow("personalsettings", "eventid", eventId);
        return isPersprogModuleEnabled()
                && isNotMeeting()
                && !item.getTextOrDefault("mandatory", "0").equals("1")
                && type == PersonalProgramItemType.session
                && ps.getTextOrDefault("myagendareadonly", "0").equals("0");
    }

    /**
     * Returns true for every non-session type without a lookup; for sessions, a meeting column of
     * "1" makes it false.
     */
    public boolean isNotMeeting() {
        if (type == PersonalProgramItemType.session) {
            DataRecord sessionRecord = DatabaseHelper.getFirstRow("sessions", "id", itemId);
            return !sessionRecord.getText("meeting").equals("1");
        }
        return true;
    }

    /**
     * @param ctx - Context
     * @param view - View that you want to attach the button to
     * @param type - The type for this item (session | exhibitors | ...)
     * @param itemId - Id of the item
     * @param eventId - Id of the event
     */
    public PersonalProgramManager(Context ctx, View view, PersonalProgramItemType type, String itemId, String eventId) {
        this.ctx = ctx;
        this.view = view;
        this.type = type;
        this.itemId = itemId;
        this.eventId = eventId;
    }

    /**
     * Counts persprog rows whose <type>id column equals itemId; the count is not filtered by
     * event, so an item is treated as added if a row exists for any event.
     */
    public boolean isAdded() {
        int count = DatabaseHelper.countRowsWhere("persprog", type.toString() + "id", itemId);
        return count > 0;
    }

    /**
     * Runs the same toggle as a tap, including its dialogs and database writes, on the calling
     * thread, and closes the progress dialog. It then refreshes session availability on a worker
     * thread. okhandler gets message 0 whether or not the request or parsing succeeded.
     */
    public void toggleAndRefresh(View view, Handler okhandler, Handler errorhandler, ProgressDialog progressDialog) {
        clickListener.onClick(view);
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        //refresh sessionAvailability
        final Handler h = okhandler;
        // The API call returns its reply directly, so it runs off the calling thread and only the
        // handler message goes back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("appid", AppConfig.appId));
                params.add(new BasicNameValuePair("eventid", eventId));
                String result = ApiClient.requestWithContext("myprogram/sessionAvailability", params, ctx);
                try {
                    JSONObject obj = new JSONObject(result);
                    // Only a reply with status 200 and a data array changes anything; each element
                    // copies its isfull value onto the sessions row with the same escaped id.
                    if (obj.has("status") && obj.getInt("status") == 200 && obj.has("data")) {
                        JSONArray data = obj.getJSONArray("data");
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject attendee = data.getJSONObject(i);
                            ContentValues values = new ContentValues();
                            values.put("isfull", attendee.getString("isfull"));
                            DatabaseHelper.updateWhere("sessions", values, "id = " + DatabaseUtils.sqlEscapeString(attendee.getString("id")));
                        }
                        Analytics.eventTracker.logEvent("removepersprog", "persprog", itemId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Sits outside the try block, so the handler is told in both the success and the
                // failure case.
                h.sendEmptyMessage(0);
            }
        }).start();
    }

    /**
     * Adds the item if it is absent and removes it if present, then relabels the button. For
     * sessions under the no-parallel-sessions rule, a clash with an existing program entry shows a
     * dialog and returns early instead of adding.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // This local string shadows the field. It becomes "exhibitor" for exhibitors and is
            // only passed to the EventPreferences calls; the database columns still use the enum
            // name.
            String type = PersonalProgramManager.this.type.toString();

            if (type.equals("exhibitors"))
                type = "exhibitor";

            if (isAdded()) {
                Analytics.eventTracker.logEvent("removepersprog", "persprog", itemId);
                removeFromProgram(itemId, type);
            } else {
                Analytics.eventTracker.logEvent("addpersprog", "persprog", itemId);

                if (PersonalProgramManager.this.type == PersonalProgramItemType.session) {
                    // A personal setting of "1" forbids two program sessions with the same slot; a
                    // missing value counts as "0" and skips the check.
                    String notallowparallelsessions = DatabaseHelper.getFirstRowByName("personalsettings").getTextOrDefault("notallowparallelsessions", "0");
                    if (notallowparallelsessions.equals("1")) {
                        DataRecord sessionRecord = DatabaseHelper.getFirstRow("sessions", "id", itemId);
                        // Finds program sessions with exactly the same start and end text, so
                        // sessions that overlap with different times are not caught. The "+0"
                        // sorts mandatory numerically, highest first. Example: clashing rows with
                        // mandatory "0" and "1" put the "1" row first, so the mandatory branch is
                        // taken.
                        final List<DataRecord> sessions = DatabaseHelper.rawQueryAll(
                                String.format("SELECT sessions.id, persprog.mandatory FROM sessions INNER JOIN persprog ON persprog.sessionid == sessions.id" +
                                                " WHERE sessions.startdate == '%1$s' AND sessions.enddate == '%2$s' ORDER BY persprog.mandatory +0 DESC",
                                        sessionRecord.getText("startdate"),
                                        sessionRecord.getText("enddate")));
                        if (sessions.size() > 0) { //cannot add session
                            String mandatory = sessions.get(0).getTextOrDefault("mandatory", "0");
                            // The replace offer appears only when the first row, and therefore
                            // every clashing row, is optional.
                            if (mandatory.equals("0")) { //but could remove the optional one
                                final String typeCopy = type;
                                InfoDialog.PositiveClickListener optionListener = new InfoDialog.PositiveClickListener() {
                                    @Override
                                    public void onPositiveClick(View v, InfoDialog d) {

                                        d.dismiss();
                                        // Removes only the first clashing session, adds this item,
                                        // then relabels the button, because the early return below
                                        // skips the relabel at the end of onClick.
                                        removeFromProgram(sessions.get(0).getText("id"), typeCopy);
                                        addToProgram(typeCopy);
                                        updateButtonText();
                                    }
                                };
                                String message = LocalizationUtil.getStringFromDb("persprog_alert_message_already_scheduled_session_delete_prev");
                                DialogHelper.showDialog(
                                        ctx,
                                        false, "",
                                        message,
                                        LocalizationUtil.getStringFromDb("general_alert_button_yes"),
                                        LocalizationUtil.getStringFromDb("general_alert_button_no"),
                                        optionListener, null
                                );
                            } else { //alert as standard dialog, no option to delete
                                String message = LocalizationUtil.getStringFromDb("persprog_alert_message_already_scheduled_session");
                                DialogHelper.showDialog(
                                        ctx,
                                        false, "",
                                        message
                                );
                            }
                            // Stops here so nothing is added until the user answers; answering no
                            // leaves the program unchanged.
                            return;
                        }
                    }

                }
                //let's add
                addToProgram(type);

            }
            updateButtonText();
        }
    };

    /**
     * Adds the cell only for editable items, using the add or remove label and the program icon
     * tinted with the event's action overlay colour; the background is made transparent.
     */
    public void createButton() {
        if (isEditable()) {

            final String label = getLabelText();

            button = ViewUtils.addClickableCell(view, label, clickListener, ViewUtils.tintDrawableMultiply(ctx, R.drawable.icon_persprog, LocalizationUtil.getEventInt("actionImageOverlayColor")));
            button.setBackgroundDrawable(ViewUtils.transparentDrawable());

        }
    }


    /**
     * Server-side counterpart of the click toggle for sessions. It runs the same same-slot check,
     * and a clash clears doAdd. After that the request is sent only when the user confirms
     * replacing an optional session. Declining, or a mandatory clash, closes the progress dialog
     * and sends nothing.
     */
    public void register(View view, Handler okhandler, Handler errorhandler, ProgressDialog progressDialog) {

        boolean doAdd = true;
        if (this.type == PersonalProgramItemType.session) {
            String notallowparallelsessions = DatabaseHelper.getFirstRowByName("personalsettings").getTextOrDefault("notallowparallelsessions", "0");
            if (notallowparallelsessions.equals("1")) {
                DataRecord sessionRecord = DatabaseHelper.getFirstRow("sessions", "id", itemId);
                final List<DataRecord> sessions = DatabaseHelper.rawQueryAll(
                        String.format("SELECT sessions.id, persprog.mandatory FROM sessions INNER JOIN persprog ON persprog.sessionid == sessions.id" +
                                        " WHERE sessions.startdate == '%1$s' AND sessions.enddate == '%2$s' ORDER BY persprog.mandatory +0 DESC",
                                sessionRecord.getText("startdate"),
                                sessionRecord.getText("enddate")));
                if (sessions.size() > 0) { //cannot add session
                    doAdd = false;
                    String mandatory = sessions.get(0).getTextOrDefault("mandatory", "0");
                    if (mandatory.equals("0")) { //but could remove the optional one
                        InfoDialog.PositiveClickListener optionListener = new InfoDialog.PositiveClickListener() {
                            @Override
                            public void onPositiveClick(View v, InfoDialog d) {
                                d.dismiss();
                                // The clash is removed locally before the server request is sent,
                                // so if the request then fails the earlier session stays removed.
                                removeFromProgram(sessions.get(0).getText("id"), "session");
                                sendRegistration("register", okhandler, errorhandler, progressDialog);
                            }
                        };
                        InfoDialog.NegativeClickListener negativeClickListener = new InfoDialog.NegativeClickListener() {
                            @Override
                            public void onNegativeClick(View v, InfoDialog d) {
                                d.dismiss();
                                if (progressDialog != null && progressDialog.isShowing())
                                    progressDialog.dismiss();
                            }
                        };
                        String message = LocalizationUtil.getStringFromDb("persprog_alert_message_already_scheduled_session_delete_prev");
                        DialogHelper.showDialog(
                                ctx,
                                false, "",
                                message,
                                LocalizationUtil.getStringFromDb("general_alert_button_yes"),
                                LocalizationUtil.getStringFromDb("general_alert_button_no"),
                                optionListener, negativeClickListener
                        );
                    } else { //alert as standard dialog, no option to delete
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                        String message = LocalizationUtil.getStringFromDb("persprog_alert_message_already_scheduled_session");
                        DialogHelper.showDialog(ctx, false, "", message);
                    }
                }
            }

        }
        // Reached with doAdd still true only for non-session types, when the rule is off, or when
        // no clash was found.
        if (doAdd) {
            sendRegistration("register", okhandler, errorhandler, progressDialog);
        }
    }

    /**
     * Only the "register" action does anything. On a worker thread it posts the add and inserts
     * the persprog row if that succeeds, refreshes session availability either way, then either
     * sends the error bundle or schedules the alarm and sends message 0 to okhandler.
     */
    private void sendRegistration(final String action, final Handler okhandler, final Handler errorhandler, final ProgressDialog progressDialog) {

        if (action.equals("register")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The hash joins a fixed prefix, the event secret, the user id, the enum name
                    // and the item id, so it depends on the type while the "object" parameter
                    // below is always "session".
                    String personalhash = DensityUtils.md5Hex("tcadm" + EventPreferences.getSecret() + SessionStore.getUserId(ctx) + type + itemId);
                    List<NameValuePair> params = new ArrayList<NameValuePair>();

                    params.add(new BasicNameValuePair("appid", AppConfig.appId));
                    params.add(new BasicNameValuePair("userid", SessionStore.getUserId(ctx)));
                    params.add(new BasicNameValuePair("externaluserid", ""));
                    params.add(new BasicNameValuePair("personalhash", personalhash));
                    params.add(new BasicNameValuePair("eventid", eventId));

                    params.add(new BasicNameValuePair("object", "session"));
                    params.add(new BasicNameValuePair("objectid", itemId));
                    // A reply of "true" or a bare integer counts as success, but any reply that
                    // parses as JSON is judged only on its status. Examples: "42" succeeds;
                    // {"status":403,"error":"x"} fails and stores "x"; a JSON object without
                    // status fails.
                    String result = ApiClient.requestWithContext("myprogram/add", params, ctx);
                    boolean success = false;

                    if (result.equals("true"))
                        success = true;
                    try {
                        Integer.parseInt(result);
                        success = true;
                    } catch (Exception e) {
                    }

                    try {
                        JSONObject obj = new JSONObject(result);
                        if (obj.has("status")) {
                            if (obj.getInt("status") != 200) {
                                lastErrorMessage = obj.getString("error");
                            }
                        }
                        if (obj.has("status") && obj.getInt("status") == 200)
                            success = true;
                        else
                            success = false;
                    } catch (Exception e) {
                    }
                    // Writes the same row as addToProgram, but without the dialog or the
                    // EventPreferences update.
                    if (success) {
                        String attendeeId = SessionStore.getAttendeeId(ctx);

                        ContentValues values = new ContentValues();
                        values.put(type.toString() + "id", itemId);
                        values.put("eventid", eventId);
                        values.put("attendeeid", (attendeeId == null ? "null" : attendeeId));
                        DatabaseHelper.insertRow("persprog", values);
                    }

                    //refresh sessionAvailability
                    ArrayList<NameValuePair> params2 = new ArrayList<NameValuePair>();
                    params2.add(new BasicNameValuePair("appid", AppConfig.appId));
                    params2.add(new BasicNameValuePair("eventid", eventId));
                    result = ApiClient.requestWithContext("myprogram/sessionAvailability", params2, ctx);
                    try {
                        JSONObject obj = new JSONObject(result);
                        if (obj.has("status") && obj.getInt("status") == 200 && obj.has("data")) {
                            JSONArray data = obj.getJSONArray("data");
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject attendee = data.getJSONObject(i);
                                ContentValues values = new ContentValues();
                                values.put("isfull", attendee.getString("isfull"));
                                DatabaseHelper.updateWhere("sessions", values, "id = " + DatabaseUtils.sqlEscapeString(attendee.getString("id")));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The error path sends a new Message whose bundle holds
                    // "registrationErrorMessage" and closes the progress dialog here; the success
                    // path leaves the dialog to the caller.
                    if (!success) {
                        Message m = new Message();
                        Bundle b = new Bundle();
                        b.putString("registrationErrorMessage", lastErrorMessage);
                        m.setData(b);
                        errorhandler.sendMessage(m);
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                    } else {
                        // The alarm is scheduled before okhandler is told, so its preference
                        // record exists once the caller reacts.
                        scheduleNotification(ctx, itemId, eventId);
                        okhandler.sendEmptyMessage(0);
                        Analytics.eventTracker.logEvent("addpersprog", "persprog", itemId);
                    }
                }
            }).start();

        }
    }

    /**
     * Rows are deleted by the instance's type column, while the type parameter is only used as the
     * EventPreferences key. The itemId parameter can differ from the field, as when a clashing
     * session is replaced.
     */
    private void removeFromProgram(String itemId, String type) {
        DatabaseHelper.deleteRows("persprog", this.type.toString() + "id", itemId);
        if (this.type == PersonalProgramItemType.session)
            cancelNotification(ctx, eventId, itemId);
        EventPreferences.removeItem(ctx, eventId, type, itemId);
    }

    /**
     * Stores attendeeid as the text "null" when no attendee id is known, then confirms with a
     * dialog. An alarm is scheduled only for sessions, and EventPreferences receives the same item
     * under the given type key.
     */
    private void addToProgram(String type) {
        String attendeeId = SessionStore.getAttendeeId(ctx);

        ContentValues values = new ContentValues();
        values.put(this.type.toString() + "id", itemId);
        values.put("eventid", eventId);
        values.put("attendeeid", (attendeeId == null ? "null" : attendeeId));
        DatabaseHelper.insertRow("persprog", values);


        //added message
        final String message = String.format(getAddedMessage(), getLauncherTitle());
        DialogHelper.showDialog(ctx, false, "", message);

        if (this.type == PersonalProgramItemType.session) {
            scheduleNotification(ctx, itemId, eventId);
        }
        EventPreferences.addItem(ctx, eventId, type, itemId);
    }

    /**
     * Lists each session once that is in the program, belongs to eventId and is not a meeting; the
     * id is placed in the SQL without quotes.
     */
    private List<DataRecord> loadPpSessions(String eventId) {

        final List<DataRecord> records = DatabaseHelper.rawQueryAll(
                "select distinct sessions.id, sessions.startdate, sessions.name from persprog join sessions on persprog.sessionid = sessions.id " +
                        " where sessions.meeting != 1 AND sessions.eventid ==" + eventId);
        return records;
    }

    /**
     * Reschedules every program session whose stored start date is missing or differs from the
     * database. This also covers sessions never recorded, or skipped earlier because their alarm
     * time had passed. Unlike reschedule, there is no module check.
     */
    public void verifySessions(Context ctx, final String eventId) {
        SharedPreferences pref = ctx.getSharedPreferences("PREFERENCE_PP_NOTIFICATION", Context.MODE_PRIVATE);
        List<DataRecord> sessions = loadPpSessions(eventId);
        if (sessions != null && !sessions.isEmpty()) {
            DebugLog.log("PPU", "Verify PP sessions");
        } else {
            DebugLog.log("PPU", "Verify : PP sessions not available : " + eventId);
            return;
        }

        for (DataRecord ppSession : sessions) {
            if (!ppSession.hasValue("id") || !ppSession.hasValue("startdate"))
                continue;
            String prefDate = "";
            prefDate = pref.getString("SESSIONS_" + ppSession.getText("id"), "");
            if (StringUtil.isNullOrBlank(prefDate) || !prefDate.equals(ppSession.getText("startdate"))) {
                DebugLog.log("PPU", "Verify : Rescheduling session : " + ppSession.getText("id") + " : " + ppSession.getText("name"));
                cancelNotification(ctx, eventId, ppSession.getText("id"));
                scheduleNotification(ctx, ppSession.getText("id"), eventId);
            }
        }
    }

    /**
     * Builds the tap intent, works out the start time, and sets an alarm 15 minutes earlier. The
     * preference record is written only when the alarm is actually set, so a session skipped at
     * any guard gets retried by verifySessions.
     */
    private void scheduleNotification(Context ctx, String sessionId, String eventId) {
        DataRecord sessionRecord = DatabaseHelper.getFirstRow("sessions", "id", sessionId);
        if (!sessionRecord.hasValue("startdate")) {
            DebugLog.log("PPU", "Create notification : Session start time not available");
            return;
        }

        // Alarms are off unless the event's allowlocalnotifications setting is set; a missing
        // value counts as "0".
        if ("0".equals(DatabaseHelper.getFirstRow("personalsettings", "eventid", eventId).getTextOrDefault("allowlocalnotifications", "0"))) {
            return;
        }

        // The inner intent opens the session detail; it travels as forwardIntent inside the outer
        // intent, which opens BaseActivity hosting the notification fragment.
        Intent it = new Intent();
        it.putExtra("title", LocalizationUtil.getStringFromDb("session_title_detail"));
        it.putExtra("id", sessionId);
        it.putExtra("clazz", Navigator.sessionDetailClassName);


        Intent b = new Intent(ctx, BaseActivity.class);
        b.putExtra("eventid", eventId);
        b.putExtra("clazz", EventNotificationFragment.class.getCanonicalName());
        b.putExtra("forwardIntent", it);

        final String startDate = sessionRecord.getText("startdate");
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
        long d2 = 0;
        // The time zone comes from the event that EventManager currently holds, not from the
        // eventId parameter.
        DataRecord event = DatabaseHelper.getFirstRow("events", "id", EventManager.getInstance().getEventId());
        String timeZone = event.getText("timezone");

        // The start is first read in the device zone, then read again in the event's zone when one
        // is set. Example: a session at 10:30:00 gets its alarm at 10:15:00 in the event's zone.
        try {
            d2 = fmt.parse(startDate).getTime();
            DebugLog.log("PPU", "Session start time in Default : " + startDate + " : " + fmt.parse(startDate));
            if (!StringUtil.isNullOrBlank(timeZone)) {
                SimpleDateFormat fmt1 = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
                fmt1.setTimeZone(TimeZone.getTimeZone(timeZone));
                Date date = fmt1.parse(startDate);
                d2 = date.getTime();
                DebugLog.log("PPU", "Session start time as per event time zone : " + timeZone + " : " + date + " : " + d2);
            }
        } catch (ParseException e) {
            DebugLog.log("PPU", "Error while parsing date : " + e.getMessage());
            return;
        }
        if (0 >= d2) {
            DebugLog.log("PPU", "Error while creating notification : " + d2);
            return;
        }

        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(d2);
        now.add(Calendar.MINUTE, -15);
        long deviceTime = System.currentTimeMillis();
        long timeForNotification = now.getTimeInMillis();

        // Sessions whose alarm time has already passed are skipped without saving preferences.
        if (timeForNotification > deviceTime) {
            DebugLog.log("PPU", "Device Time : " + (new Date(deviceTime)) + " : " + deviceTime + " : Notification Time : " + (new Date(timeForNotification)) + " : " + timeForNotification);
        } else {
            DebugLog.log("PPU", "Device time is already passed for : " + sessionId);
            return;
        }

        String title = sessionRecord.getText("name");
        String message = String.format(LocalizationUtil.getStringFromDb("persprog_alert_message_starts_15_android"), title);

        NotificationHelper.scheduleAlarm(ctx, b, sessionId, title, message, R.drawable.icon, timeForNotification);

        saveNotificationPrefs(ctx, eventId, sessionId, startDate);
    }

    /**
     * Removes the session from its event's set. When that set becomes empty, the event key goes
     * too, and the event is dropped from the event list, whose key is removed once it is empty.
     * The session's date entry is removed only if the session was in the set.
     */
    private void clearNotificationPrefs(Context ctx, final String eventId, final String sessionId) {
        SharedPreferences pref = ctx.getSharedPreferences("PREFERENCE_PP_NOTIFICATION", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();

        Set<String> sessionIdSet = pref.getStringSet("EVENTS_" + eventId, new HashSet<String>());
        if (sessionIdSet.contains(sessionId)) {
            sessionIdSet.remove(sessionId);
            if (sessionIdSet.isEmpty()) {
                edit.remove("EVENTS_" + eventId);
                Set<String> eventIdSet = pref.getStringSet("KEY_PP_EVENTS", new HashSet<String>());
                if (eventIdSet.contains(eventId)) {
                    eventIdSet.remove(eventId);
                    if (eventIdSet.isEmpty()) {
                        edit.remove("KEY_PP_EVENTS");
                    } else {
                        edit.putStringSet("KEY_PP_EVENTS", eventIdSet);
                    }
                }
            } else {
                edit.putStringSet("EVENTS_" + eventId, sessionIdSet);
            }
            edit.remove("SESSIONS_" + sessionId);
        }
        edit.commit();
    }

    /**
     * Adds the event and session ids to their sets. The start date is written only when the
     * session is new to its event's set, so a changed date is stored only after cancelNotification
     * has first cleared the entry, which is why callers cancel before they schedule.
     */
    private void saveNotificationPrefs(Context ctx, String eventId, String sessionId, String sessionStartDate) {
        SharedPreferences pref = ctx.getSharedPreferences("PREFERENCE_PP_NOTIFICATION", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();

        Set<String> eventIdSet = pref.getStringSet("KEY_PP_EVENTS", new HashSet<String>());
        if (!eventIdSet.contains(eventId)) {
            eventIdSet.add(eventId);
            edit.putStringSet("KEY_PP_EVENTS", eventIdSet);
        }

        Set<String> sessionIdSet = pref.getStringSet("EVENTS_" + eventId, new HashSet<String>());
        if (!sessionIdSet.contains(sessionId)) {
            sessionIdSet.add(sessionId);
            edit.putStringSet("EVENTS_" + eventId, sessionIdSet);
            edit.putString("SESSIONS_" + sessionId, sessionStartDate);
        }
        edit.commit();
    }

    /**
     * Rebuilds the title, message and time 15 minutes before the start for the alarm call. If
     * parsing fails, the current time is used instead, and the start is read in the device zone
     * only. Preferences are cleared unless the session has no start date, which returns early.
     */
    private void cancelNotification(Context ctx, String eventId, String sessionId) {
        DataRecord sessionRecord = DatabaseHelper.getFirstRow("sessions", "id", sessionId);
        if (!sessionRecord.hasValue("startdate")) {
            DebugLog.log("PPU", "Cancel notification : Session start time not available");
            return;
        }
        Intent it = new Intent(ctx, BaseActivity.class);
        it.putExtra("title", LocalizationUtil.getStringFromDb("session_title_detail"));
        it.putExtra("id", sessionId);
        it.putExtra("clazz", Navigator.sessionDetailClassName);

        final String startDate = sessionRecord.getText("startdate");
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
        Date d2 = new Date();
        try {
            d2 = fmt.parse(startDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar now = Calendar.getInstance();
        now.setTime(d2);
        now.add(Calendar.MINUTE, -15);

        String title = sessionRecord.getText("name");
        String message = String.format(LocalizationUtil.getStringFromDb("persprog_alert_message_starts_15_android"), title);

        NotificationHelper.cancelAlarm(ctx, it, sessionId, title, message, R.drawable.icon, now.getTimeInMillis());
        clearNotificationPrefs(ctx, eventId, sessionId);
    }

    /**
     * A blank eventId means every event in the saved list, copied into a new set; otherwise only
     * that event. Events whose module is off are skipped. Only sessions that have a saved date are
     * considered.
     */
    public void reschedule(Context ctx, String eventId, boolean whatnew) {

        SharedPreferences pref = ctx.getSharedPreferences("PREFERENCE_PP_NOTIFICATION", Context.MODE_PRIVATE);

        Set<String> eventIdSet = new HashSet<>();
        if (StringUtil.isNullOrBlank(eventId))
            eventIdSet = new HashSet<>(pref.getStringSet("KEY_PP_EVENTS", eventIdSet));
        else
            eventIdSet.add(eventId);

        if (eventIdSet.isEmpty()) {
            DebugLog.log("PPU", "Reschedule : No event found");
            return;
        }
        for (String event : eventIdSet) {
            this.eventId = event;
            if (!isPersprogModuleEnabled()) {
                DebugLog.log("PPU", "Reschedule : PP module is not enabled : " + event);
                continue;
            }
            List<DataRecord> sessions = loadPpSessions(event);
            if (sessions != null && !sessions.isEmpty()) {
                DebugLog.log("PPU", "Rescheduling PP sessions");
            } else {
                DebugLog.log("PPU", "Reschedule : PP sessions not available : " + event);
                continue;
            }

            for (DataRecord ppSession : sessions) {
                if (!ppSession.hasValue("id") || !ppSession.hasValue("startdate"))
                    continue;
                if (!pref.contains("SESSIONS_" + ppSession.getText("id")))
                    continue;
                String prefDate = "";
                prefDate = pref.getString("SESSIONS_" + ppSession.getText("id"), "");
                // Example: a stored "10:00:00" start against "11:00:00" in the database triggers
                // cancel then schedule. When whatnew is true, every tracked session is redone even
                // if its date is unchanged.
                if (!StringUtil.isNullOrBlank(prefDate) && (whatnew || !prefDate.equals(ppSession.getText("startdate")))) {
                    //reschedule
                    DebugLog.log("PPU", "Rescheduling session : " + ppSession.getText("id") + " : " + ppSession.getText("name"));
                    cancelNotification(ctx, event, ppSession.getText("id"));
                    scheduleNotification(ctx, ppSession.getText("id"), event);
                }
            }
        }
    }

    /**
     * Cancels alarms for the event's tracked program sessions when the module is enabled;
     * cancelNotification also clears their preference entries, so reschedule will ignore them
     * later.
     */
    public void onLogout(Context ctx, String eventId) {
        this.eventId = eventId;
        if (!isPersprogModuleEnabled()) {
            DebugLog.log("PPU", "Logout : PP module is not enabled : " + eventId);
            return;
        }
        List<DataRecord> sessions = loadPpSessions(eventId);
        if (sessions != null && !sessions.isEmpty()) {
            DebugLog.log("PPU", "Logout PP sessions");
        } else {
            DebugLog.log("PPU", "Logout : PP sessions not available : " + eventId);
            return;
        }

        SharedPreferences pref = ctx.getSharedPreferences("PREFERENCE_PP_NOTIFICATION", Context.MODE_PRIVATE);

        for (DataRecord ppSession : sessions) {
            if (!ppSession.hasValue("id") || !ppSession.hasValue("startdate"))
                continue;
            if (pref.contains("SESSIONS_" + ppSession.getText("id"))) {
                DebugLog.log("PPU", "Removing notification for session : " + ppSession.getText("id"));
                cancelNotification(ctx, eventId, ppSession.getText("id"));
            }
        }
    }
}
