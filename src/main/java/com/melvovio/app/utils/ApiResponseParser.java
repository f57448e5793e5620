/*
 * Parses streamed JSON responses from the login and event-data API calls, turning top-level keys
 * into a login outcome, stored preferences and database rows. Both entry paths, parseLoginResponse
 * and parseEventResponse, walk one top-level object with a lenient JsonReader and dispatch on each
 * key. Status keys ("message", "error", "checklogin") set a LoginResult, keys found in
 * ColumnMap.tableColumns become EventRecord lists through parseTable, and other keys are skipped.
 * Records are buffered in memory and written only after the stream is read without an exception,
 * in one DatabaseHelper transaction that first clears the tables being replaced and then inserts.
 * The userTables, eventTables and sharedTables lists decide which cached tables each path may
 * delete, and messageFor maps a returned LoginResult to localized alert text.
 */
package com.melvovio.app.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.JsonReader;
import android.util.JsonToken;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.data.model.OidcSettings;
import com.melvovio.app.login.LoginThreadHelper;
import com.melvovio.app.modules.activityFeed1.ActivityFeedManager;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.database.ColumnMap;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds no parse state between calls apart from the context, so one instance can serve several
 * parses made one after another.
 */
public class ApiResponseParser {

    /**
     * Used for preferences, the DatabaseHelper instance and storing the user's email while
     * registrant rows are parsed.
     */
    private Context context;

    /**
     * Tables that neither clearNonUserTables nor clearTables ever delete, so rows in them survive
     * both a login and an event refresh.
     */
    private ArrayList<String> userTables = new ArrayList<String>() {{
        add("note");
        add("tag");
        add("favorites");
        add("personal");
        add("messages");
        add("push");
        add("persprog");
        add("checkins");
        add("favoritesv2");
        add("checkins");
        add("checkincount");
        add("userscore");
        add("posts");
        add("conversation");
        add("conversationparticipant");
        add("conversationmessage");
        add("Topics");
        add("ratings");
        add("reviews");
        add("formsubmissionV1");
        add("myagenda");
        add("pushtoken");
        add("tmp_registrant");
        add("registrant");
        add("registrantcategory");
        add("registrantmetavalue");
        add("registranteseatingdata");
    }};

    /**
     * In clearNonUserTables only tables in this list are cleared on login, and only if they are
     * not user tables and are not "events" or "app". For example, "venues" is cleared when it is a
     * ColumnMap key, but "events" is not.
     */
    private ArrayList<String> eventTables = new ArrayList<String>() {{
        add("app");
        add("appearance");
        add("eventappearance");
        add("eventlanguages");
        add("events");
        add("languages");
        add("venues");
        add("notaccessibleevents");
    }};

    /**
     * clearTables skips these tables together with userTables, so an event refresh leaves their
     * rows in place.
     */
    private ArrayList<String> sharedTables = new ArrayList<String>() {{
        add("app");
        add("appearance");
        add("eventappearance");
        add("languages");
        add("votingpolls");
        add("eventappearance");
        add("tags");
    }};

    public ApiResponseParser(Context context) {
        this.context = context;
    }

    /**
     * Outcome of a parse. Callers pass it to messageFor; Continue and the activation
     * results produce no error text.
     */
    public enum LoginResult {
        Continue,
        LoginText,
        LoginPincode,
        NoAccess,
        Suspended,
        /**
         * Set when the settings object has accountregistration "1". If passwordrecovery "1" also
         * appears, in either order, the result becomes ACTIVATION_WITH_PASSWORD_RECOVERY.
         */
        ACTIVATION,
        ACTIVATION_WITH_PASSWORD_RECOVERY,
        PASSWORD_RECOVERY
    }

    /**
     * Call parseLogin to do the following:
     * - Parse the API output of a standard login request
     * - Create DB records in all APIs found in response
     * - Save user preferences in shared preferences
     *
     * @param  data  The inputstream with the API output
     * @return parsingResult A {@see LoginResult} with if the parsing was successful or why it failed
     */
    public LoginResult parseLogin(java.io.InputStream data) {
        // Passes overrideSuspention as false, so the result of the checklogin key is discarded and
        // only "message" and "timestamp" decide the outcome.
        return parseLoginResponse(data, false);
    }


    /**
     * Call parseLoginResponse to do the following:
     * - Parse the API output of a standard login request
     * - Create DB records in all APIs found in response
     * - Save user preferences in shared preferences
     *
     * @param  data  The inputstream with the API output
     * @param overrideSuspention  If true, the result of the checklogin part replaces the parsing result.
     * @return parsingResult A {@see LoginResult} with if the parsing was successful or why it failed
     */
    public LoginResult parseLoginResponse(java.io.InputStream data, boolean overrideSuspention) {
        // Each status key overwrites this value, so the last one read wins. For example, "message"
        // with a NOT OK value followed by "timestamp" ends as Continue.
        LoginResult loginResult = LoginResult.Continue;
        ArrayList<EventRecord> recordList = new ArrayList<>();

        try {
            JsonReader reader;

            // StandardCharsets exists only from API 19, so older devices pass the charset by its
            // name.
            if (Build.VERSION.SDK_INT > 18) {
                reader = new JsonReader(new InputStreamReader(data, StandardCharsets.UTF_8));
            } else {
                reader = new JsonReader(new InputStreamReader(data, "UTF-8"));
            }

            // The nextString calls below also accept numeric values and return them as text, so
            // settings such as "1" match whether they are sent as strings or as numbers.
            reader.setLenient(true);
            reader.beginObject();
            while (reader.hasNext()) {
                String current = reader.nextName();

                if (current.equals("timestamp")) {
                    loginResult = LoginResult.Continue;
                    reader.skipValue();
                } else if (current.equals("message")) {
                    loginResult = parseMessageStatus(reader);
                } else if (current.equals("checklogin")) {
                    // Runs even when its result is ignored, so the checklogin settings are still
                    // written to preferences and to the usermodulesettings table.
                    LoginResult checkLoginResult = parseUserSettings(context, reader);

                    // the checklogin result only counts when overrideSuspention is set
                    if (overrideSuspention) {
                        loginResult = checkLoginResult;
                    }
                } else if (ColumnMap.tableColumns.containsKey(current)) {
                    // Parse the all the json objects first into an list of ContentValues with the right table names
                    recordList.addAll(parseTable(current, reader, null));
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            reader.close();
        } catch (Exception ex) {
            // Any failure lands here, including malformed JSON, a null stream or a value of an
            // unexpected shape. loginResult keeps whatever it held before the failure.
            ex.printStackTrace();
            // records of an incompletely read response are not stored, so cached tables stay intact
            recordList.clear();
        }

        // These three results wipe the stored user identity. The activation and recovery results
        // and Continue leave it untouched.
        if (loginResult == LoginResult.LoginText || loginResult == LoginResult.Suspended || loginResult == LoginResult.LoginPincode) {
            clearLoginPrefs();
        }

        // Nothing is written when the response held no table keys or failed to parse, so the
        // existing cache stays as it was.
        if (recordList.size() > 0) {
            // getInstance is called with the context before the static transaction methods below,
            // and its return value is not used.
            DatabaseHelper.getInstance(context);
            // The deletes in clearNonUserTables and the inserts in saveRecords run inside this one
            // transaction, which is committed by the two calls after them.
            DatabaseHelper.beginTransaction();

            // clear the non-user tables
            clearNonUserTables();

            // Insert for all tables all records
            saveRecords(recordList, true);

            DatabaseHelper.setTransactionSuccessful();
            DatabaseHelper.endTransaction();
        }
        return loginResult;
    }



    private void clearNonUserTables() {
        // For each ColumnMap table, the filter below keeps only those in eventTables that are
        // neither user tables nor "events" or "app".
        for (String table : ColumnMap.tableColumns.keySet()) {
            if (!userTables.contains(table)
                    && !"events".equals(table) && !"app".equals(table) && eventTables.contains(table)) {
                try {
                    // No filter column or value is passed, so the delete is not limited to one
                    // event.
                    DatabaseHelper.deleteRows(table, null, null);
                } catch (Exception ex) {
                    // A failure on one table is printed, and the loop continues with the next
                    // table.
                    ex.printStackTrace();
                }
            }
        }
    }


    /**
     * Call parseEventData to do the following:
     * - Parse the API output of a standard geteventdata request
     * - Create DB records in all APIs found in response
     * - Save user preferences in shared preferences
     *
     * @param data The inputstream with the API output
     * @return parsingResult A {@see LoginResult} with if the parsing was successful or why it failed
     */
    public LoginResult parseEventData(java.io.InputStream data, String eventid) {
        // Passes isFullSync as false, so clearTables only deletes rows belonging to this eventid.
        return parseEventResponse(data, eventid, false);
    }

    /**
     * Returns null, having done nothing, when there is no data, no network and the event's
     * offlinelogout flag is set. Callers must therefore handle a null result as well as every
     * LoginResult.
     */
    public LoginResult parseEventResponse(java.io.InputStream data, String eventid, boolean isFullSync) {
        // Collects every top-level key in the order read, including skipped ones and after the
        // registrants rename. It is handed to SessionStore.storeResponseKeys at the end.
        ArrayList<String> messages = new ArrayList<String>();
        LoginResult loginResult = LoginResult.Continue;

        SharedPreferences prefs = SessionStore.getEventPreferences(context, eventid);
        if (data == null && !DeviceUtils.isNetworkConnected() && prefs.getBoolean("offlinelogout", false)) {
            // no data while offline after an offline logout: don't log out and don't update app for now!
            return null;
        } else if (prefs != null) {
            // reset offline logout value on succesful update: the user can now be logged in online again (even if event is outdated)
            SharedPreferences.Editor prefEdit = prefs.edit();
            // The flag is also cleared when data is null but the device is online. In that case
            // the parse below fails and stores no records.
            prefEdit.putBoolean("offlinelogout", false);
            // commit writes synchronously, so the flag is reset before parsing starts.
            prefEdit.commit();
        }

        // Buffered until the whole response is read, so a failure partway through stores nothing.
        ArrayList<EventRecord> recordList = new ArrayList<EventRecord>();

        try {

            JsonReader reader;

            if (Build.VERSION.SDK_INT > 18) {
                reader = new JsonReader(new InputStreamReader(data, StandardCharsets.UTF_8));
            } else {
                reader = new JsonReader(new InputStreamReader(data, "UTF-8"));
            }

            reader.setLenient(true);
            reader.beginObject();
            while (reader.hasNext()) {
                String current = reader.nextName();

                // the registrants data is stored in the 'registrant' table
                if (current.equals("registrants")) {
                    // Renamed before it is added to messages and before the ColumnMap lookup, so
                    // both see "registrant".
                    current = "registrant";
                }

                messages.add(current);

                // A timestamp key resets an earlier status to Continue, as in parseLoginResponse.
                if (current.equals("timestamp")) {
                    loginResult = LoginResult.Continue;
                    reader.skipValue();
                } else if (current.equals("message")) {
                    loginResult = parseMessage(reader);
                } else if (current.equals("error")) {
                    // The "error" value must be a string or a number. Any other shape throws and
                    // ends the parse through the catch below.
                    loginResult = parseError(reader);
                } else if (current.equals("checklogin")) {
                    // Unlike the login path, this result always replaces loginResult. A null
                    // eventid is treated as "" inside parseUserSettingsFor.
                    loginResult = parseUserSettingsFor(this.context, reader, eventid);
                } else if (current.equals("votingpolls")) {
                    // parse votingpolls plus the participants
                    parseVotingPolls(reader, eventid, recordList);
                } else if (ColumnMap.tableColumns.containsKey(current)) {
                    // Parse the json table
                    recordList.addAll(parseTable(current, reader, eventid));

                    // This runs while the stream is still being read, before any parsed record is
                    // saved to the database.
                    if (current.equals("launchers")) {
                        BaseActivity currentActivity = TCApplication.getInstance().getCurrentActivity();

                        if (currentActivity instanceof TCActivity) {
                            LoginThreadHelper.runLoginOnUiThread(currentActivity);
                        }
                    }

                } else if ("activityfeedchannels".equals(current)) {
                    // The manager reads the channel value from the same reader and must consume
                    // all of it, or the next nextName call here goes out of step.
                    ActivityFeedManager activityFeedManager = new ActivityFeedManager();
                    activityFeedManager.parseTopicsFromEvent(reader, eventid);
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            reader.close();
        } catch (Exception ex) {
            // The records gathered so far are dropped below, but keys already read still reach
            // storeResponseKeys and the events row is still flagged.
            ex.printStackTrace();
            // records of an incompletely read response are not stored, so cached tables stay intact
            recordList.clear();
        }

        // Only when records were parsed are tables cleared, rows inserted and the personal
        // programme rescheduled.
        if (recordList.size() > 0) {
            DatabaseHelper.getInstance(context);
            DatabaseHelper.beginTransaction();

            // clear all tables that are updated
            clearTables(eventid, isFullSync);
            // Insert for all tables all records
            saveRecords(recordList, false);

            // Commits the deletes from clearTables together with the inserts from saveRecords.
            DatabaseHelper.setTransactionSuccessful();
            DatabaseHelper.endTransaction();

            (new PersonalProgramManager()).reschedule(context, eventid, false);
        }

        // Marks the event row on every non-null return, even when the parse failed or produced no
        // records.
        ContentValues values = new ContentValues();
        values.put("datafromgeteventcall", "1");

        if (eventid != null) {
            // Skipped for a null eventid, because there is then no event row to match.
            DatabaseHelper.updateWhereArgs("events", values, "id = ?", new String[]{eventid});
        }

        // Stores the keys read up to the point of any failure, including skipped ones.
        SessionStore.storeResponseKeys(eventid, messages);
        return loginResult;
    }

    /**
     * Expects an array of poll objects. Each poll becomes one votingpolls record, and each entry
     * of its nested participants array becomes a participants record linked through votingpollid.
     * The poll's "id" must come before its participants in the object; otherwise they take the id
     * of the previous poll, or null for the first.
     */
    private void parseVotingPolls(JsonReader reader, String eventid, ArrayList<EventRecord> recordList) throws IOException {
        reader.beginArray();
        // Columns come from ColumnMap, and "id" is accepted even when it is not listed there.
        List<String> acceptedTags = Arrays.asList(ColumnMap.tableColumns.get("votingpolls"));
        String id = null;
        while (reader.hasNext()) {
            reader.beginObject();
            EventRecord er = new EventRecord("votingpolls");
            while (reader.hasNext()) {
                String key = reader.nextName();
                if (acceptedTags.contains(key) || key.equals("id")) {
                    // A JSON null is skipped, so the column stays unset in the record and is not
                    // stored as null.
                    if (reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                    } else {
                        // nextString throws on an object or array value, which aborts the whole
                        // response and drops all records.
                        String value = reader.nextString();
                        er.put(key, value);
                        if (key.equals("id")) {
                            id = value;
                        }
                    }
                } else if (key.equals("participants")) {
                    // parse and add participants
                    reader.beginArray();
                    // Requires a "participants" entry in ColumnMap, because the array lookup is
                    // passed straight to Arrays.asList.
                    List<String> acceptedTags2 = Arrays.asList(ColumnMap.tableColumns.get("participants"));
                    while (reader.hasNext()) {
                        reader.beginObject();
                        EventRecord er2 = new EventRecord("participants");
                        while (reader.hasNext()) {
                            String key2 = reader.nextName();
                            if (acceptedTags2.contains(key2) || key2.equals("id")) {
                                if (reader.peek() == JsonToken.NULL) {
                                    reader.skipValue();
                                } else {
                                    String value = reader.nextString();
                                    if (key2.equals("id")) {
                                        // The participant's own id is stored as participantid, and
                                        // eventid is set only when an id was present.
                                        er2.put("participantid", value);
                                        er2.put("eventid", eventid);
                                    } else {
                                        er2.put(key2, value);
                                    }
                                }
                            } else {
                                reader.skipValue();
                            }
                        }
                        if (eventid != null) {
                            er.put("eventid", eventid);
                        }
                        // Links the participant to the id of the poll read most recently.
                        er2.put("votingpollid", id);
                        recordList.add(er2);
                        reader.endObject();
                    }
                    reader.endArray();
                } else {
                    reader.skipValue();
                }
            }
            // The caller's eventid replaces any eventid column read from the poll object.
            if (eventid != null) {
                er.put("eventid", eventid);
            }
            recordList.add(er);
            reader.endObject();
        }
        reader.endArray();
    }

    /**
     * Passes isDefaultValue as true, so the OIDC fields of the settings object are skipped and
     * never saved.
     */
    private LoginResult parseMessage(JsonReader reader) throws IOException {
        return parseStatus(reader, true);
    }

    /**
     * Reads the value of the "error" key and returns Continue unless the value matches one of the
     * checks below.
     */
    private LoginResult parseError(JsonReader reader) throws IOException {
        LoginResult loginResult = LoginResult.Continue;
        String errorValue = reader.nextString();

        // An exact match is required here, while SUSPENDED is matched as a substring below and
        // overrides it. For example, "ACCOUNT SUSPENDED" yields Suspended.
        if (errorValue.equals("User has no access to this event")) {
            loginResult = LoginResult.NoAccess;
        }

        if (errorValue.contains("SUSPENDED")) {
            loginResult = LoginResult.Suspended;
        }

        return loginResult;
    }

    /**
     * Passes isDefaultValue as false, so the OIDC fields of the settings object are read and
     * saved.
     */
    private LoginResult parseMessageStatus(JsonReader reader) throws IOException {
        return parseStatus(reader, false);
    }

    /**
     * After reading the message value, the loop below keeps reading names from the enclosing
     * object unless the result is Suspended. Every later top-level key is consumed here: only
     * "settings" is used and the rest, table keys included, are skipped, so the caller's loop ends
     * right after this returns.
     */
    private LoginResult parseStatus(JsonReader reader, boolean isDefaultValue) throws IOException {
        LoginResult loginResult = LoginResult.Continue;
        String messageValue = reader.nextString();

        // A value containing "NOT OK" sets a failure result and also stores "private" as the app
        // type in a separate preferences file.
        if (messageValue.contains("NOT OK")) {
            if (messageValue.contains("SUSPENDED")) {
                loginResult = LoginResult.Suspended;
            } else {
                loginResult = LoginResult.LoginText;
            }

            SharedPreferences pref = context.getSharedPreferences("TAPTARGET", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("APPTYPE", "private");
            editor.commit();
        }

        // A suspended result returns at once, leaving any later keys to the caller's loop.
        if (loginResult != LoginResult.Suspended) {
            while (reader.hasNext()) {
                String current = reader.nextName();
                if (current.equals("settings")) {
                    OidcSettings settings = new OidcSettings();
                    // Only an object is parsed, and any other value under "settings" is skipped.
                    if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String current2 = reader.nextName();
                            // Values other than "1" leave the result unchanged. The two flags
                            // combine in either order; for example, passwordrecovery "1" then
                            // accountregistration "1" gives PASSWORD_RECOVERY, then
                            // ACTIVATION_WITH_PASSWORD_RECOVERY.
                            if ("accountregistration".equals(current2)) {
                                if (reader.nextString().equals("1")) {
                                    if (loginResult == LoginResult.PASSWORD_RECOVERY) {
                                        loginResult = LoginResult.ACTIVATION_WITH_PASSWORD_RECOVERY;
                                    } else {
                                        loginResult = LoginResult.ACTIVATION;
                                    }
                                }
                            } else if ("passwordrecovery".equals(current2)) {
                                if (reader.nextString().equals("1")) {
                                    if (loginResult == LoginResult.ACTIVATION) {
                                        loginResult = LoginResult.ACTIVATION_WITH_PASSWORD_RECOVERY;
                                    } else {
                                        loginResult = LoginResult.PASSWORD_RECOVERY;
                                    }
                                }
                            } else if (current2.equals("pincodes") && LoginResult.ACTIVATION_WITH_PASSWORD_RECOVERY != loginResult && LoginResult.ACTIVATION != loginResult) {
                                // activation and password recovery should be prioritized above pin login. Only check pincode otherwise
                                if (reader.nextString().equals("1")) {
                                    loginResult = LoginResult.LoginPincode;
                                } else {
                                    // Any pincodes value other than "1" forces LoginText,
                                    // replacing an earlier PASSWORD_RECOVERY or Continue. A
                                    // pincodes key read while an activation result is set falls
                                    // through to the branches below and is skipped.
                                    loginResult = LoginResult.LoginText;
                                }
                            } else if (!isDefaultValue) {
                                // When this branch is taken, only these keys fill the OIDC
                                // settings, and all other keys are skipped.
                                if (current2.equals("permissions")) {
                                    settings.setPermissions(reader.nextString());
                                } else if (current2.equals("oidcenabled")) {
                                    settings.setOidcEnabled(reader.nextString());
                                } else if (current2.equals("oidcclientid")) {
                                    settings.setOidcClientId(reader.nextString());
                                } else if (current2.equals("authorizationendpoint")) {
                                    settings.setAuthorizationEndpoint(reader.nextString());
                                } else if (current2.equals("tokenendpoint")) {
                                    settings.setTokenEndpoint(reader.nextString());
                                } else if (current2.equals("logoutendpoint")) {
                                    settings.setLogoutEndpoint(reader.nextString());
                                } else if (current2.equals("oidccallback")) {
                                    settings.setOidcCallback(reader.nextString());
                                } else if (current2.equals("jwttokenpayloadusernameclaim")) {
                                    settings.setJwtTokenPayloadUsernameClaim(reader.nextString());
                                } else if (current2.equals("id")) {
                                    settings.setId(reader.nextString());
                                } else if (current2.equals("appid")) {
                                    settings.setAppId(reader.nextString());
                                } else {
                                    reader.skipValue();
                                }
                            } else {
                                reader.skipValue();
                            }
                        }
                        if (!isDefaultValue) {
                            // Saved once the object ends, even when it held no OIDC keys.
                            settings.save();
                        }
                        reader.endObject();
                    } else {
                        reader.skipValue();
                    }
                } else {
                    reader.skipValue();
                }
            }
        }

        return loginResult;
    }

    /**
     * Uses "" as the event id, so the full identity goes only to the user preferences and no
     * account login is ever cleared.
     */
    public static LoginResult parseUserSettings(Context context, JsonReader reader) throws IOException {
        return parseUserSettingsFor(context, reader, "");
    }

    /**
     * Reads the checklogin object and returns Continue unless its "message" reports a failure.
     * Settings are written to the usermodulesettings table as they are read, and afterwards to the
     * user preferences and, for a non-empty event id, to that event's preferences.
     */
    public static LoginResult parseUserSettingsFor(Context ctx, JsonReader reader, String currentEventId) throws IOException {
        LoginResult loginResult = LoginResult.Continue;
        // Turns null into "", so the isEmpty checks below can tell a user-level call from an
        // event-level one.
        if (currentEventId == null) {
            currentEventId = "";
        }

        reader.beginObject();

        String currentUserId = null;
        String attendeeid = null;
        String leadformid = null;
        String role = null;
        String permissions = null;
        String userregistrantid = null;
        String externaluserid = null;
        boolean stayLoggedIn = true;
        String appid = null;
        String id = null;

        while (reader.hasNext()) {
            String current = reader.nextName();

            if (current.equals("settings")) {
                reader.beginObject();
                while (reader.hasNext()) {
                    String current2 = reader.nextName();
                    // A null value is skipped before any branch, so the variable keeps its earlier
                    // value and nextString never meets a null.
                    if (reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                        continue;
                    }
                    if (current2.equals("attendeeid")) {
                        attendeeid = reader.nextString();
                    } else if (current2.equals("leadformid")) {
                        leadformid = reader.nextString();
                    } else if (current2.equals("permissions")) {
                        permissions = reader.nextString();
                    } else if (current2.equals("externaluserid")) {
                        externaluserid = reader.nextString();
                    } else if (current2.equals("userid")) {
                        currentUserId = reader.nextString();
                        // A userid of "0" is stored as no user, that is, null.
                        if (currentUserId != null && currentUserId.equals("0")) {
                            currentUserId = null;
                        }
                    } else if (current2.equals("role")) {
                        role = reader.nextString();
                    } else if (current2.equals("userregistrantid")) {
                        userregistrantid = reader.nextString();
                    } else if (current2.equals("stayloggedin")) {
                        String stayLoggedInString = reader.nextString();
                        // stayLoggedIn starts as true, and only the value "0" turns it off.
                        if (stayLoggedInString != null && stayLoggedInString.equals("0")) {
                            stayLoggedIn = false;
                        }
                    } else if (current2.equals("id")) {
                        id = reader.nextString();
                    } else if (current2.equals("appid")) {
                        appid = reader.nextString();
                    } else {
                        reader.skipValue();
                    }

                    // Save params from 'checklogin' directly to DB
                    ContentValues values = new ContentValues();
                    // Runs for each settings key, so the row is replaced once per key, and the
                    // final call carries every field read.
                    values.put("id", id);
                    values.put("appid", appid);

                    values.put(PrefKeys.stayLoggedIn, stayLoggedIn ? "1" : "0");
                    values.put(PrefKeys.permissions, permissions);
                    values.put(PrefKeys.userRegistrantId, userregistrantid);
                    values.put(PrefKeys.externalUserId, externaluserid);
                    DatabaseHelper.replaceRow("usermodulesettings", values);
                }
                reader.endObject();
            } else if (current.equals("message")) {
                String messageValue = reader.nextString();
                // Unlike parseStatus, "ERROR IN LOGIN" also counts as a failure here.
                if (messageValue.contains("NOT OK") || messageValue.contains("ERROR IN LOGIN")) {
                    if (messageValue.contains("SUSPENDED")) {
                        loginResult = LoginResult.Suspended;
                    } else {
                        loginResult = LoginResult.LoginText;
                    }

                    // Clear the login of the current user
                    if (!StringUtil.isNullOrBlank(appid) && !StringUtil.isNullOrBlank(currentEventId)) {
                        // Requires the appid from the settings object to have been read already,
                        // so "settings" must come before "message" for the account login to be
                        // cleared.
                        LoginStore.Accounts.clearLogin(ctx, appid, currentEventId);
                    }
                }
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        // persist attendeeid & leadformid & userid
        SharedPreferences pref = SessionStore.getUserPreferences(ctx);
        // With no user preferences available, nothing below is persisted there.
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();

            // The full identity is written to the user preferences only on Continue and only for a
            // call without an event. For example, an event call that succeeds writes just
            // permissions here and the identity to the event preferences.
            if (loginResult == LoginResult.Continue && currentEventId.isEmpty()) {
                editor.putString("userid", currentUserId);
                editor.putString("attendeeid", attendeeid);
                editor.putString("leadformid", leadformid);
                editor.putString("externaluserid", externaluserid);
                editor.putString("role", role);
                editor.putString("userregistrantid", userregistrantid);
                editor.putBoolean("stayloggedin", stayLoggedIn);
            }

            // Written on every call, even after a failed login and even when no permissions value
            // was read, in which case null is stored.
            editor.putString("permissions", permissions);
            editor.commit();
        }

        if (!currentEventId.isEmpty()) {
            if (!currentEventId.equals("")) {
                // For an event id, the identity goes to that event's preferences on Continue.
                // stayloggedin and permissions are not written there.
                pref = SessionStore.getEventPreferences(ctx, currentEventId);
            } else {
                pref = SessionStore.getUserPreferences(ctx);
            }

            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();

                if (loginResult == LoginResult.Continue && editor != null) {
                    editor.putString("userid", currentUserId);
                    editor.putString("attendeeid", attendeeid);
                    editor.putString("leadformid", leadformid);
                    editor.putString("externaluserid", externaluserid);
                    editor.putString("role", role);
                    editor.putString("userregistrantid", userregistrantid);
                }
                // Committed even when nothing was put, for example after a failed login.
                editor.commit();
            }
        }

        return loginResult;
    }

    /**
     * Nulls the stored identity and turns stay-logged-in off. The permissions, role and
     * externaluserid values are left as they are.
     */
    private void clearLoginPrefs() {
        SharedPreferences pref = SessionStore.getUserPreferences(context);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("stayloggedin", false);
            editor.putString("userid", null);
            editor.putString("attendeeid", null);
            editor.putString("leadformid", null);
            editor.putString("userregistrantid", null);
            editor.commit();
        }
    }

    /**
     * Expects the value to be an array of objects and turns each object into one EventRecord for
     * the table. Columns are filtered through ColumnMap, with null values skipped and a few keys
     * renamed or derived.
     */
    private ArrayList<EventRecord> parseTable(String table, JsonReader reader, String eventId) throws IOException {
        ArrayList<EventRecord> recordList = new ArrayList<EventRecord>();

        String dbTable = table;
        if (table.equals("launchers")) {
            dbTable += "";
        }

        // The table must be a ColumnMap key; both callers check containsKey before calling.
        List<String> acceptedTags = Arrays.asList(ColumnMap.tableColumns.get(dbTable));
        reader.beginArray();

        while (reader.hasNext()) {
            reader.beginObject();
            boolean hadImageUrl = false;
            boolean hadSpeakerName = false;
            EventRecord er = new EventRecord(dbTable);

            while (reader.hasNext()) {
                String key = reader.nextName();

                // These keys are SQL keywords and are stored under a suffixed name; for example,
                // "order" becomes "order_value".
                if (key.equals("table") || key.equals("order") || key.equals("autoincrement")) {
                    key += "_value";
                }

                // from the lastname on, a name tag is skipped and every other tag is stored as name
                if (dbTable.equals("speakers")) {
                    if (key.equals("lastname")) {
                        hadSpeakerName = true;
                    }
                    if (hadSpeakerName) {
                        // Each later key overwrites name, so the stored name is the value of the
                        // last accepted key after lastname. Keys that come before lastname keep
                        // their own names.
                        if (key.equals("name")) {
                            reader.skipValue();
                            continue; // go to the next tag
                        } else {
                            key = "name";
                        }
                    }
                }

                // save the email in the current user as well
                if (dbTable.equals("registrant") && reader.peek() != JsonToken.NULL && key.equals("email")) {
                    String email = reader.nextString();
                    SessionStore.setUserEmail(context, email);
                    er.put("email", email);
                } else if (key.equalsIgnoreCase("reg_roles")) {
                    reader.beginArray();
                    String reg_roles = "";
                    while (reader.hasNext()) {
                        String role = reader.nextString();
                        if (StringUtil.isNullOrBlank(reg_roles)) {
                            reg_roles = role;
                        } else {
                            reg_roles += "," + role;
                        }
                    }
                    er.put("reg_roles", reg_roles);
                    reader.endArray();
                } else {
                    // && binds tighter than ||, so an eventid column is read from the JSON only
                    // when no eventId argument was given. id, loggingpath, appid and venueid are
                    // always accepted.
                    if ((acceptedTags.contains(key)) || key.equals("id") || key.equals("loggingpath") || key.equals("appid") || eventId == null && key.equals("eventid") || key.equals("venueid")) {
                        if (reader.peek() == JsonToken.NULL) {
                            reader.skipValue();
                        } else {
                            String value = reader.nextString();
                            er.put(key, value);

                            if (key.equals("imageurl")) {
                                hadImageUrl = true;
                            }
                            // A title is also copied into name when the table has a name column.
                            if (key.equals("title") && acceptedTags.contains("name")) {
                                er.put("name", value);
                            }
                            // The image keys fill imageurl only while no explicit imageurl has
                            // been read, and a later fallback overwrites an earlier one. For
                            // example, image then imagethumb leaves the imagethumb value, while a
                            // later imageurl key replaces both.
                            if (acceptedTags.contains("imageurl")) {
                                if (key.equals("image") || key.equals("image_thumb1") || key.equals("imagethumb") || key.equals("thumblogo")) {
                                    if (!hadImageUrl) {
                                        er.put("imageurl", value);
                                    }
                                }
                            }
                        }
                    } else {
                        reader.skipValue();
                    }
                }
            }

            // The argument replaces any eventid read from the JSON.
            if (eventId != null) {
                er.put("eventid", eventId);
            }

            recordList.add(er);
            reader.endObject();
        }
        reader.endArray();

        return recordList;
    }

    /**
     * Deletes the rows that the new response replaces, but only in tables outside userTables and
     * sharedTables.
     */
    private void clearTables(String eventid, boolean isFullSync) {
        // clear all tables that are updated
        for (String table : ColumnMap.tableColumns.keySet()) {
            try {
                if (!userTables.contains(table) && !sharedTables.contains(table)) {
                    if (table.equals("events")) { // Delete the event
                        // The event row itself is removed by its id, and saveRecords inserts the
                        // fresh copy.
                        DatabaseHelper.deleteRows(table, "id", eventid);

                        // also reset the timestamp in the events table on a full sync
                        if (isFullSync) {
                            ContentValues values = new ContentValues();
                            values.put("timestamp", "0");
                            // On a full sync the timestamp of every remaining events row is set to
                            // "0", since no filter is given.
                            DatabaseHelper.updateRows("events", values);
                        }
                    } else {
                        // Sessions can have meetings in it, don't delete the meetings
                        if (table.equals("sessions")) {
                            // The column argument is extended into a condition that keeps meeting
                            // sessions and removes only those with meeting '0'.
                            DatabaseHelper.deleteRows(table, "meeting == '0' AND eventid", isFullSync ? null : eventid);
                        } else {
                            DatabaseHelper.deleteRows(table, "eventid", isFullSync ? null : eventid);
                        }

                        // clear all participants too for votingpolls!
                        if (table.equals("votingpolls")) {
                            DatabaseHelper.deleteRows("participants", "eventid", isFullSync ? null : eventid);
                        }
                    }
                }
            } catch (Exception ex) {

                // A failure on one table is printed, and the remaining tables are still cleared.
                ex.printStackTrace();
            }
        }
    }

    /**
     * With overrideEvent set (the login path), events and app records whose id is already cached
     * update that row in place. Every other record is inserted. On the event path every record is
     * inserted, after clearTables has removed the old rows.
     */
    private void saveRecords(ArrayList<EventRecord> recordList, boolean overrideEvent) {
        for (EventRecord er : recordList) {
            //check first if the event already exists
            if (er.tableName.equals("events") && overrideEvent && er.values.get("id") != null) {
                // if it is locally cached, update it
                if (DatabaseHelper.getFirstRow("events", "id", er.values.get("id").toString()).hasValue("id")) {
                    // The update sets only the columns present in the record, so other stored
                    // columns keep their values.
                    DatabaseHelper.updateWhereArgs("events", er.values, "id = ?", new String[]{er.values.get("id").toString()});
                    continue;
                }
            } else if (er.tableName.equals("app") && overrideEvent && er.values.get("id") != null) {
                // if it is locally cached, update it
                if (DatabaseHelper.getFirstRow("app", "id", er.values.get("id").toString()).hasValue("id")) {
                    DatabaseHelper.updateWhereArgs("app", er.values, "id = ?", new String[]{er.values.get("id").toString()});
                    continue;
                }
            }

            // Reached for new rows, for all tables other than events and app, and for records
            // without an id.
            DatabaseHelper.insertRow(er.tableName, er.values);
        }
    }

    /**
     * One parsed row: the target table name plus its column values, built during parsing and
     * written by saveRecords.
     */
    private static class EventRecord {
        public String tableName;
        public ContentValues values = new ContentValues();

        public EventRecord(String tableName) {
            this.tableName = tableName;
        }

        public void put(String k, String v) {
            this.values.put(k, v);
        }
    }

    /**
     * Returns null for Continue and the activation results, meaning no alert is shown.
     * PASSWORD_RECOVERY and any other unlisted result fall through to the fixed "Unable to login"
     * text.
     */
    public static String messageFor(LoginResult result) {
        if (result == LoginResult.LoginText || result == LoginResult.LoginPincode) {
            return LocalizationUtil.getStringFromDb("login_alert_message_incorrect_credentials");
        } else if (result == LoginResult.Suspended) {
            return LocalizationUtil.getStringFromDb("login_alert_message_account_suspended");
        } else if (result == LoginResult.NoAccess) {
            return LocalizationUtil.getStringFromDb("login_alert_message_no_access_to_module");
        } else if (result == LoginResult.Continue || result == LoginResult.ACTIVATION || result == LoginResult.ACTIVATION_WITH_PASSWORD_RECOVERY) {
            return null;
        }
        return "Unable to login";
    }
}
