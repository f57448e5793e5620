/*
 * Serves the event agenda. It builds SQLite query text for sessions, meetings and the personal
 * agenda, and runs background operations that `execute` routes by operation id. Those operations
 * call the server's `myagenda`, `meeting` and session-availability endpoints and mirror the JSON
 * replies into local tables (`myagenda`, `sessions`, `tracks`, `speakers`, `persprog` and others).
 * The static query builders and helpers all read the shared static `appContext`, plus the current
 * event from `EventManager`, at the moment they are called. For query operations the payload's
 * `getEventId()` carries the SQL text itself. Recent searches live in a static list that is
 * persisted per event in shared preferences as one comma-joined string.
 */
package com.melvovio.app.modules.agenda;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.Account.SessionStore;
import com.melvovio.app.utils.Analytics.EventTracker;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.JsonSyncParser;
import com.melvovio.app.utils.AppConfig.DebugLog;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.UrlUtil;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.AsyncInputTask;
import com.melvovio.app.utils.network.ParcelableNameValuePair;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs as an `AsyncInputTask`: each background job reaches `execute`, whose result type depends on
 * the operation, so callers must know which object type their operation id returns.
 */
public class AgendaManager implements AsyncInputTask {
	/**
	 * Shared by every instance and every static helper. It is first assigned inside the
	 * `androidId` initializer below, and each constructor call replaces it afterwards.
	 */
	private static Context appContext;
    /**
     * Evaluated once, when the class is first loaded. The chained assignment fills `appContext`
     * from the application instance, so `TCApplication` must already be running before anything
     * touches this class.
     */
    static String androidId = Settings.Secure.getString(
            (appContext = TCApplication.getInstance().getApplicationContext()).getContentResolver(),
            Settings.Secure.ANDROID_ID);
    public static String chatType = "CHAT";
    public static String checkinType = "CHEKIN";
    public static String speakerType = "SPEAKER";
    /**
     * The aliases `sp` and `tr`, and the tables `locations`, `sessiongroups`, `tagsv2` and
     * `metavalues`, are exactly the joins made in `buildAllSessionsQuery`. That query ends with a
     * dangling AND, so this parenthesized condition can complete its WHERE clause. The literal
     * `word` sits inside every LIKE pattern and is returned unchanged here.
     */
    public static String sessionSearchFilter = "(sessions.name LIKE '%word%' OR  sessions.description LIKE '%word%' OR sp.firstname LIKE '%word%' OR sp.name LIKE '%word%' OR tr.name LIKE '%word%' OR locations.name LIKE '%word%' OR sessiongroups.name LIKE '%word%'" +
            "OR tagsv2.tag LIKE '%word%' OR metavalues.value LIKE '%word%') ";
    /**
     * Starts with AND, so it can only be appended after an existing WHERE condition on the
     * `meetings` table, such as the event filter that ends `buildPersonalMeetingsQuery`.
     */
    public static String meetingSearchFilter = "AND (meetings.name LIKE '%word%' OR meetings.description LIKE '%word%' OR meetings.location LIKE '%word%')";

    /**
     * Held only in memory and not loaded from preferences by this class. `addRecentSearch` caps it
     * at five entries, and `saveRecentAgenda` writes it out.
     */
    public static LinkedList<String> recentSearches = new LinkedList<>();

	/**
	 * Replaces the static context for all users of the class, not just this instance.
	 */
	public AgendaManager(Context ctx) {
		appContext = ctx;
	}

	/**
	 * Returns the meetings the current attendee has confirmed, for the current event. The long
	 * list of NULL aliases gives meeting rows the same column names that session rows carry
	 * (`groupname`, `allowQandA`, `speakernames`, `trackscolor`, `ismyagenda` and so on), so code
	 * that reads a row by column name finds those keys in either kind. The JOIN keeps a meeting
	 * only when its `persprog` row for this attendee has a `meetingstatus` ending in "onfirmed". A
	 * row with a NULL status never matches. The attendee id and event id are inlined when the
	 * method is called.
	 */
	public static String buildPersonalMeetingsQuery() {
		String query = " Select NULL AS \"groupname\",NULL AS \"groupid\"," +
                "meetings.id," +
                "meetings.appid," +
                "meetings.eventid," +
                "meetings.venueid," +
                "meetings.loggingpath," +
                "NULL AS \"allowSessionRating\"," +
                "NULL AS \"allowQandA\"," +
                "meetings.meeting," +
                "\n name," +
                "NULL AS \"order_value\"," +
                "description," +
                "starttime," +
                "endtime," +
                "NULL AS \"speaker\"," +
                "meetings.location," +
                "NULL AS \"sessiongroupid\"," +
                "NULL AS \"mapid\"," +
                "\nNULL AS \"xpos\"," +
                "NULL AS \"ypos\"," +
                "NULL AS \"imageurl\"," +
                "NULL AS \"allowAddToAgenda\"," +
                "NULL AS \"url\"," +
                "NULL AS \"twitter\"," +
                "NULL AS \"date\"," +
                "NULL AS \"confrencebag\"," +
                "\nNULL AS \"imagethumb\"," +
                "startdate," +
                "enddate," +
                "NULL AS \"parentid\"," +
                "NULL AS \"allowAddToConfbag\"," +
                "NULL AS \"registrationrequired\"," +
                "NULL AS \"maximumcapacity\"," +
                "\nNULL AS \"isfull\"," +
                "NULL AS \"isclosed\"," +
                "NULL AS \"regcount\"," +
                "\nNULL AS locationid," +
                "NULL AS \"allowsessionreview\"," +
                "NULL AS \"restrict\"," +
                "NULL AS \"enablesessionchat\"," +
                "NULL AS \"sessionChatConversationId\"," +
                "NULL AS \"pubnubchannelid\"," +
                "starttime," +
                "endtime," +
                "NULL AS \"date\"," +
                "NULL AS \"premium\"," +
                "NULL AS \"extraline\"," +
                "NULL AS \"locationname\"," +
                "NULL AS \"speakernames\"," +
                "NULL AS \"trackscolor\"," +
                "\npersprog.meetingstatus," +
                "date(startdate)AS stdate," +
                "NULL AS ismyagenda" +
                "\n from meetings" +
                " JOIN persprog ON persprog.sessionid == meetings.id  AND persprog.meetingstatus LIKE '%onfirmed' AND persprog.attendeeid =='" + SessionStore.getAttendeeId(appContext) + "'" +
                " where meetings.eventid=='" + getEventId() + "'";

        return query;

    }

    /**
     * Read fresh on every call, so each query built here follows whichever event is current at
     * build time.
     */
    private static String getEventId() {
        return EventManager.getInstance().getEventId();
    }

    // Agendas stored locally are keyed by the device id, otherwise by the session token when there is one.
    public static String getRegistrantId() {
		// A missing `agendasettings` row for the event is treated as a stored value of "0".
		DataRecord agendaSettings = DatabaseHelper.getFirstRow("agendasettings", "eventid", EventManager.getInstance().getEventId());
		// If the row exists but `storelocally` is null, both branches are skipped and the method
		// falls through to the empty string.
		String storeLocallyValue = agendaSettings != null ? agendaSettings.getText("storelocally") : "0";
		if(storeLocallyValue != null) {
			if(storeLocallyValue.equalsIgnoreCase("1")) {
				return androidId;
			} else if(storeLocallyValue.equalsIgnoreCase("0")){
				// With the value "0", a logged-in user is keyed by session token, and without a
				// token the device id is used, as in the local case.
				return SessionStore.getSessionToken(appContext) == null ? androidId : SessionStore.getSessionToken(appContext);
			}
		}
		// Any other stored value, for example "2", ends here. `buildMyAgendaQuery` then compares
		// `registrantid` against this empty string.
		return "";
	}

    /**
     * Returns an unfinished query: the text ends with "AND ", so a condition such as
     * `sessionSearchFilter` must be appended before it is run. The extra LEFT JOINs on
     * `metavalues`, `tagsv2`, speakers and tracks exist so that filter can search those tables.
     * They multiply rows per session, and DISTINCT folds back rows whose selected columns match.
     * Speaker names and track colors come from correlated subqueries, so they list every speaker
     * or track whatever the joins produce. `ismyagenda` is 1 whenever `myagenda` holds any row for
     * the session, with no registrant condition.
     */
    public static String buildAllSessionsQuery() {
        String query = "SELECT DISTINCT sessiongroups.name AS groupname,\n" +
                "sessiongroups.id AS groupid, sessions.*, sessions.starttime,\n" +
                " sessions.endtime, sessions.date, \n" +
                " premium.tableId AS premium,premium.extraline as extraline,locations.name AS locationname, \n" +
                " (SELECT GROUP_CONCAT(IFNULL(firstname, '') || ' ' || IFNULL(name, ''), ', ') FROM (SELECT  * FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid WHERE speaker_session.sessionid = sessions.id ORDER BY speakers.name COLLATE NOCASE, speakers.firstname COLLATE NOCASE)) AS speakernames,\n" +
                "(SELECT GROUP_CONCAT(color, ',') FROM (SELECT  * FROM tracks JOIN sessiontracks ON tracks.id = sessiontracks.trackid WHERE sessiontracks.sessionid = sessions.id ORDER BY tracks.sortorder+0 DESC,tracks.name)) AS trackscolor, NULL as \"meetingstatus\",date(startdate),case when myagenda.sessionid is null then 0 else 1 end  As ismyagenda\n" +
                " FROM sessions  \n" +
                " LEFT OUTER JOIN metavalues ON metavalues.parentId == sessions.id AND metavalues.parentType == 'session' AND (metavalues.type=='url'OR metavalues.type=='text'OR metavalues.type=='html')\n" +
                "  LEFT OUTER JOIN tagsv2 ON tagsv2.itemid == sessions.id AND tagsv2.itemtype == 'session' \n" +
                "  LEFT OUTER  JOIN speaker_session ON sessions.id=speaker_session.sessionid \n" +
                "  LEFT OUTER JOIN speakers sp ON sp.id == speaker_session.speakerid\n" +
                " LEFT OUTER  JOIN myagenda ON sessions.id=myagenda.sessionid \n" +
                " LEFT OUTER JOIN sessiongroups ON sessiongroups.id == sessions.sessiongroupid \n" +
                " LEFT OUTER  JOIN sessiontracks ON sessiontracks.sessionid == sessions.id \n" +
                " LEFT OUTER JOIN tracks tr ON tr.id == sessiontracks.trackid\n" +
                " LEFT OUTER JOIN premium ON premium.tableId == sessions.id AND premium.tablename == 'session' \n" +
                " LEFT OUTER  JOIN locations ON sessions.locationid=locations.id" +
                " WHERE sessions.eventid=='" + getEventId() + "'\n" +
                "  AND sessions.meeting = 0 AND ";
        return query;
    }




    /**
     * Runs whatever SQL the payload's `getEventId()` holds and returns one `DataRecord` per row.
     * If the SQL fails, the error is logged and the cursor stays null, so a bad query and a query
     * with no rows both yield an empty list.
     */
    private Object queryToObjectList(AgendaRequestObject requestObject) {
		ArrayList<DataRecord> recordArrayList = new ArrayList<DataRecord>();
		Cursor mCursor = null;
		try {
			mCursor = DatabaseHelper.getDatabase().rawQuery(requestObject.getEventId(), null);
		} catch (Exception exe) {
			exe.printStackTrace();
			DebugLog.log("App Crash Due to wrong Query:-- ",requestObject.getEventId());
		}
        if (mCursor != null) {
            // On a fresh cursor, `moveToNext` moves to the first row, so this test doubles as the
            // empty check before the do-while reads every row.
            if (mCursor.moveToNext()) {
                do {
                    DataRecord entry = new DataRecord(mCursor);
                    recordArrayList.add(entry);
                } while (mCursor.moveToNext());
            }
            mCursor.close();
        }
		return recordArrayList;
	}
    /**
     * Selects only root sessions: `parentid` is 0 or NULL, and meetings are excluded. Unlike the
     * all-sessions query it has no search joins and ends with a complete condition. It also
     * returns `speakerids`, ordered the same way as `speakernames`: by last name, then first name,
     * ignoring case. That ordering lets the two comma lists be paired by position.
     */
    public static String buildTopLevelSessionsQuery() {
        String query = "SELECT DISTINCT sessiongroups.name AS groupname,\n" +
                "sessiongroups.id AS groupid, sessions.*, sessions.starttime,\n" +
                " sessions.endtime, sessions.date, \n" +
                " premium.tableId AS premium,premium.extraline,locations.name AS locationname, \n" +
                " (SELECT GROUP_CONCAT(IFNULL(firstname, '') || ' ' || IFNULL(name, ''), ', ') FROM (SELECT  * FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid WHERE speaker_session.sessionid = sessions.id ORDER BY speakers.name COLLATE NOCASE, speakers.firstname COLLATE NOCASE)) AS speakernames,\n" +
                " (SELECT GROUP_CONCAT(id,',') FROM (SELECT  * FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid WHERE speaker_session.sessionid = sessions.id ORDER BY speakers.name COLLATE NOCASE, speakers.firstname COLLATE NOCASE)) AS speakerids,\n" +
                "(SELECT GROUP_CONCAT(color, ',') FROM (SELECT  * FROM tracks JOIN sessiontracks ON tracks.id = sessiontracks.trackid WHERE sessiontracks.sessionid = sessions.id ORDER BY tracks.sortorder+0 DESC,tracks.name)) AS trackscolor,case when myagenda.sessionid is null then 0 else 1 end  As ismyagenda\n" +
                " FROM sessions  \n" +
                " LEFT OUTER  JOIN myagenda ON sessions.id=myagenda.sessionid \n" +
                " LEFT OUTER JOIN sessiongroups ON sessiongroups.id == sessions.sessiongroupid \n" +
                "LEFT OUTER  JOIN sessiontracks ON sessiontracks.sessionid == sessions.id \n" +
                " LEFT OUTER JOIN premium ON premium.tableId == sessions.id AND premium.tablename == 'session' \n" +
                " LEFT OUTER  JOIN locations ON sessions.locationid=locations.id" +
                " WHERE sessions.eventid='" + getEventId() + "'\n" +
                " AND (sessions.parentid = 0 OR sessions.parentid IS NULL) AND sessions.meeting = 0 ";


        return query;
    }
    /**
     * The inner JOIN on `myagenda` keeps only sessions saved by the registrant that
     * `getRegistrantId` returns, so `ismyagenda` comes out as 1 on every row. Building this text
     * therefore also runs a database read, through `getRegistrantId`. Rows carry the start day as
     * `stdate` for grouping by date.
     */
    public static String buildMyAgendaQuery() {
        String query = "SELECT DISTINCT sessiongroups.name AS groupname,\n" +
                "sessiongroups.id AS groupid, sessions.*, sessions.starttime,\n" +
                " sessions.endtime, sessions.date, \n" +
                " premium.tableId AS premium,premium.extraline,locations.name AS locationname, \n" +
                " (SELECT GROUP_CONCAT(IFNULL(firstname, '') || ' ' || IFNULL(name, ''), ', ') FROM (SELECT  * FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid WHERE speaker_session.sessionid = sessions.id ORDER BY speakers.name COLLATE NOCASE, speakers.firstname COLLATE NOCASE)) AS speakernames,\n" +
                "(SELECT GROUP_CONCAT(color, ',') FROM (SELECT  * FROM tracks JOIN sessiontracks ON tracks.id = sessiontracks.trackid WHERE sessiontracks.sessionid = sessions.id ORDER BY tracks.sortorder+0 DESC,tracks.name)) AS trackscolor, NULL as \"meetingstatus\",date(startdate) AS stdate,case when myagenda.sessionid is null then 0 else 1 end  As ismyagenda\n" +
                " FROM sessions  \n" +
                "  JOIN myagenda ON sessions.id=myagenda.sessionid \n" +
                " LEFT OUTER JOIN sessiongroups ON sessiongroups.id == sessions.sessiongroupid \n" +
                " LEFT OUTER  JOIN sessiontracks ON sessiontracks.sessionid == sessions.id \n" +
                " LEFT OUTER JOIN premium ON premium.tableId == sessions.id AND premium.tablename == 'session' \n" +
                " LEFT OUTER  JOIN locations ON sessions.locationid=locations.id" +
                " WHERE sessions.eventid='" + getEventId() + "'" + "AND myagenda.registrantid='" + getRegistrantId() + "'\n" +
                " AND  sessions.meeting = 0 ";

        return query;
    }


    /**
     * Upserts each track by id. A null array is a no-op. Each element has its own try, so a
     * failing element is logged and skipped while the rest continue. A non-object element gives
     * null from `optJSONObject`, and the resulting exception lands in that catch.
     */
    private void saveTracks(JSONArray tracks) {

        int tracksLength = tracks == null ? 0 : tracks.length();

        for (int trackIndex = 0; trackIndex < tracksLength; trackIndex++) {

            try {
                JSONObject currentTrack = tracks.optJSONObject(trackIndex);

                ContentValues trackContentValue = new ContentValues();

                trackContentValue.put("id", currentTrack.optString("id"));
                trackContentValue.put("eventid", currentTrack.optString("eventid"));
                trackContentValue.put("name", currentTrack.optString("name"));
                trackContentValue.put("color", currentTrack.optString("color"));
                trackContentValue.put("sortorder", currentTrack.optString("sortorder"));

                // Existence is decided by whether the first `tracks` row with this id has an id
                // value. A present row is updated in place, and otherwise a new row is inserted.
                if (DatabaseHelper.getFirstRow("tracks", "id", currentTrack.optString("id")).hasValue("id")) {
                    DatabaseHelper.updateWhereArgs("tracks", trackContentValue, "id=?", new String[]{currentTrack.optString("id")});
                } else {
                    DatabaseHelper.insertRow("tracks", trackContentValue);
                }
            } catch (Exception dbException) {
				DebugLog.log("My Agenda tracks",
                    "Error while updating or inserting tracks table " + dbException.getMessage());
            }

        }

    }

    /**
     * Inserts links only; an existing track–session pair is never updated. The id column is filled
     * with the session id, so a session on two tracks produces two rows that share one id value.
     */
    private void saveSessionTracks(JSONArray sessionTracks){
        int sessionTracksLength = sessionTracks == null ? 0 : sessionTracks.length();

        for (int sessionTracksIndex = 0; sessionTracksIndex < sessionTracksLength; sessionTracksIndex++) {

            try {
                JSONObject currentSessionTrack = sessionTracks.optJSONObject(sessionTracksIndex);

                ContentValues sessionTrackContentValue = new ContentValues();

                sessionTrackContentValue.put("id", currentSessionTrack.optString("sessionid"));
                sessionTrackContentValue.put("sessionid", currentSessionTrack.optString("sessionid"));
                sessionTrackContentValue.put("trackid", currentSessionTrack.optString("trackid"));


                // The track id goes into `existsInTable`'s first parameter, which that method uses
                // as the track id for this table.
                if(!existsInTable(currentSessionTrack.optString("trackid"),currentSessionTrack.optString("sessionid"),"sessiontracks"))
                    DatabaseHelper.insertRow("sessiontracks", sessionTrackContentValue);


            } catch (Exception dbException) {
				DebugLog.log("My Agenda sessiontracks",
                    "Error while updating or inserting sessiontracks table " + dbException.getMessage());
            }

        }
    }

	/**
	 * Routes each operation id to one handler. The payload must be an `AgendaRequestObject`, or
	 * the cast throws. Ids not listed fall through to null. Results differ by handler: a list of
	 * records, a `DataRecord`, an error string, a Boolean, or null.
	 */
	@Override
	public Object execute(AsyncInputOperations task) {
		AgendaRequestObject requestObject = (AgendaRequestObject) task.getPayload();
		switch (task.getOperationId()){
			case 100019:
			case 100026:
			case 100030:
			case 100031:
				return queryMyAgendaSessions(requestObject);
			case 100020:
				return addToAgenda(requestObject);
			case 100021:
				return removeFromAgenda(requestObject);
			case 100024:
			case 100025:
			case 100034:
				// When the event's settings report local storage, the three sync ids return false
				// without any network call. Otherwise they pull the agenda from the server.
				AgendaSettings agendaSettings = AgendaSettings.getForCurrentEvent();
				if(agendaSettings.isStoreLocally())
					return false;
				else
					return syncMyAgenda(requestObject);
            case 100027:
                return fetchMeeting(requestObject);
            case 100028:
            case 100029:
                // Both ids run the payload's SQL verbatim. Unlike the agenda-session path, they do
                // not fill in missing dates.
                return queryToObjectList(requestObject);
            case 100032:
                return updateSessionAvailability(requestObject);
            default:
		}
		return null;
	}

    /**
     * Rebuilds meeting data for the current event. It first removes earlier `persprog` rows from
     * the API for the event. Then each meeting is saved into both `sessions` and `meetings`,
     * followed by one `persprog` row per participant. A single try wraps the whole loop, so the
     * first failure stops the remaining meetings after the delete has already run. A null array
     * fails at `length()` and leaves no API rows for the event.
     */
    private void saveMeetings(JSONArray sessions) {
        try {
            DatabaseHelper.deleteRows("persprog", "origin == 'api' AND eventid", getEventId());
            int sessionsLength = sessions.length();
            for (int index = 0; index < sessionsLength; index++) {
                JSONObject session = sessions.getJSONObject(index);
                JsonSyncParser.saveObject("sessions", session);
                JsonSyncParser.saveObject("meetings", session);

                // Embedded participant attendee objects are also stored, through `parseAttendee`,
                // so attendee details arrive with the meeting.
                if (session.has("participants")) {
                    JSONArray participants = session.optJSONArray("participants");
                    if (participants != null && participants.length() > 0) {
                        int pLength = participants.length();
                        for (int ci = 0; ci < pLength; ci++) {
                            JSONObject participantObject = participants.optJSONObject(ci);
                            ContentValues persprogContentValues = new ContentValues();
                            persprogContentValues.put("sessionid", session.optString("id"));
                            persprogContentValues.put("eventid", session.optString("eventid"));
                            persprogContentValues.put("origin", "api");
                            // `getString` throws when a key is missing, unlike `optString`. A
                            // participant lacking any of these four keys therefore ends the whole
                            // batch.
                            persprogContentValues.put("attendeeid", participantObject.getString("attendeeid"));
                            persprogContentValues.put("mandatory", participantObject.getString("mandatory"));
                            persprogContentValues.put("meetingstatus", participantObject.getString("meetingstatus"));
                            persprogContentValues.put("meetingrole", participantObject.getString("meetingrole"));
                            DatabaseHelper.insertRow("persprog", persprogContentValues);
                            if (participantObject.has("attendee")) {
                                JSONObject attendee = participantObject.optJSONObject("attendee");
                                JsonSyncParser.parseAttendee(attendee, true);
                            }
                        }
                    } else {
                        // A meeting with an empty participant list, or with no participants key,
                        // still gets a `persprog` row for the current attendee, so it stays linked
                        // to this user.
                        savePersonalProgramEntry(session);
                    }
                } else {
                    savePersonalProgramEntry(session);
                }
                }


        } catch (Exception dbException) {
            dbException.printStackTrace();
        }
    }


    /**
     * Upserts session groups by id. The JSON key "order" is stored in the `order_value` column,
     * which the meetings query also aliases.
     */
    private void saveSessionGroups(JSONArray sessionGroups){
        int sessionGroupsLength = sessionGroups == null ? 0 : sessionGroups.length();

        for (int sessionGroupIndex = 0; sessionGroupIndex < sessionGroupsLength; sessionGroupIndex++) {

            try {
                JSONObject currentSessionGroup = sessionGroups.optJSONObject(sessionGroupIndex);

                ContentValues sessionGroupContentValue = new ContentValues();

                sessionGroupContentValue.put("id", currentSessionGroup.optString("id"));
                sessionGroupContentValue.put("eventid", currentSessionGroup.optString("eventid"));
                sessionGroupContentValue.put("name", currentSessionGroup.optString("name"));
                sessionGroupContentValue.put("order_value", currentSessionGroup.optString("order"));


                if (DatabaseHelper.getFirstRow("sessiongroups", "id", currentSessionGroup.optString("id")).hasValue("id")) {
                    DatabaseHelper.updateWhereArgs("sessiongroups", sessionGroupContentValue, "id=?", new String[]{currentSessionGroup.optString("id")});
                } else {
                    DatabaseHelper.insertRow("sessiongroups", sessionGroupContentValue);
                }
            } catch (Exception dbException) {
				DebugLog.log("My Agenda sessiongroup",
                    "Error while updating or inserting sessiongroups table " + dbException.getMessage());
            }

        }
    }

    /**
     * Refreshes the `isfull` flag of each session the server returns. The method always returns
     * null, so the caller learns nothing about success, and any failure inside the update loop is
     * only printed.
     */
    private Object updateSessionAvailability(AgendaRequestObject requestObject) {
        InputStream responseStream = ApiClient.postStream("myprogram/sessionAvailability", new ArrayList(requestObject.getParams()), requestObject.isLocalOnly());
        JSONObject response = null;
        if (responseStream != null) {
            response = UrlUtil.parseJson(responseStream);
            if (response != null) {
                String status = response.optString("status");
                String error = response.optString("error");
                // `optString` gives "" for a missing key and turns a numeric 200 into "200". So a
                // reply of `{"status":200}` with no error key passes as success.
                if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase("")) {
                    try {
                        JSONArray sessions = response.optJSONArray("data");
                        if (sessions != null) {
                            for (int count = 0; count < sessions.length(); count++) {
                                JSONObject session = sessions.getJSONObject(count);
                                ContentValues sessionUpdate = new ContentValues();
                                sessionUpdate.put("isfull", session.getString("isfull"));
                                // Each update matches on the session id from the reply. Ids not
                                // present locally update nothing.
                                DatabaseHelper.updateWhereArgs("sessions", sessionUpdate, "id = ?", new String[]{session.getString("id")});
                            }
                        }
                    } catch (Exception dbException) {
                        dbException.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Upserts by agenda item id. Within `syncMyAgenda` the table has just been cleared, so in
     * practice every item is inserted.
     */
    private void saveMyAgendaItems(JSONArray myAgendaItems){
        int myAgendaItemsLength = myAgendaItems == null ? 0 : myAgendaItems.length();

        for (int myAgendaItemIndex = 0; myAgendaItemIndex < myAgendaItemsLength; myAgendaItemIndex++) {

            try {
                JSONObject currentMyAgendaItem = myAgendaItems.optJSONObject(myAgendaItemIndex);

                ContentValues myAgendaItemContentValue = new ContentValues();

                myAgendaItemContentValue.put("id", currentMyAgendaItem.optString("id"));
                myAgendaItemContentValue.put("sessionid", currentMyAgendaItem.optString("sessionid"));
                myAgendaItemContentValue.put("registrantid", currentMyAgendaItem.optString("registrantid"));


                if (DatabaseHelper.getFirstRow("myagenda", "id", currentMyAgendaItem.optString("id")).hasValue("id")) {
                    DatabaseHelper.updateWhereArgs("myagenda", myAgendaItemContentValue, "id=?", new String[]{currentMyAgendaItem.optString("id")});
                } else {
                    DatabaseHelper.insertRow("myagenda", myAgendaItemContentValue);
                }
            } catch (Exception dbException) {
				DebugLog.log("My Agenda ", "Error while updating or inserting myagenda table " + dbException.getMessage());
            }

        }

    }

    /**
     * Adds a speaker–session link only if that exact pair is missing. Existing links are never
     * removed here, so links the server drops remain in the table.
     */
    private void saveSpeakerSessions(JSONArray speakerSessions) {
        int speakerSessionsLength = speakerSessions == null ? 0 : speakerSessions.length();

        for (int speakerSessionIndex = 0; speakerSessionIndex < speakerSessionsLength; speakerSessionIndex++) {

            try {
                JSONObject currentSpeakerSession = speakerSessions.optJSONObject(speakerSessionIndex);

                ContentValues speakerSessionContentValue = new ContentValues();

                speakerSessionContentValue.put("speakerid", currentSpeakerSession.optString("speakerid"));
                speakerSessionContentValue.put("sessionid", currentSpeakerSession.optString("sessionid"));

                if(!existsInTable(currentSpeakerSession.optString("speakerid"), currentSpeakerSession.optString("sessionid"), "speaker_session"))
                    DatabaseHelper.insertRow("speaker_session", speakerSessionContentValue);


            } catch (Exception dbException) {
				DebugLog.log("My Agenda speaker_session",
                    "Error while updating or inserting speaker_session table " + dbException.getMessage());
            }

        }

    }

    /**
     * Upserts speakers by id. JSON keys map to differently named columns: "order" goes to
     * `SpeakerOrder`, "email" to `Email`, and the last name to `name`.
     */
    private void saveSpeakers(JSONArray speakers) {
        int speakersLength = speakers == null ? 0 : speakers.length();

        for (int speakerIndex = 0; speakerIndex < speakersLength; speakerIndex++) {

            try {
                JSONObject currentSpeaker = speakers.optJSONObject(speakerIndex);



                ContentValues speakerContentValue = new ContentValues();

                speakerContentValue.put("id", currentSpeaker.optString("id"));
                speakerContentValue.put("eventid", currentSpeaker.optString("eventid"));
                speakerContentValue.put("company", currentSpeaker.optString("company"));
                // `has` plus `!isNull` means a `lastname` key holding JSON null is skipped. For
                // example, `{"lastname":null,"name":"Lee"}` stores "Lee" in `name`.
                if (currentSpeaker.has("lastname") && !currentSpeaker.isNull("lastname")) {
                    speakerContentValue.put("name", currentSpeaker.optString("lastname"));
                }else {
                    speakerContentValue.put("name", currentSpeaker.optString("name"));

                }
                speakerContentValue.put("function", currentSpeaker.optString("function"));
                speakerContentValue.put("imageurl", currentSpeaker.optString("imageurl"));
                speakerContentValue.put("description", currentSpeaker.optString("description"));
                speakerContentValue.put("SpeakerOrder", currentSpeaker.optString("order"));
                speakerContentValue.put("loggingpath", currentSpeaker.optString("loggingpath"));
                speakerContentValue.put("Email", currentSpeaker.optString("email"));
                speakerContentValue.put("registrantid", currentSpeaker.optString("registrantid"));
                speakerContentValue.put("allowspeakerrating", currentSpeaker.optString("allowspeakerrating"));
                speakerContentValue.put("allowspeakerreview", currentSpeaker.optString("allowspeakerreview"));
                speakerContentValue.put("firstname", currentSpeaker.optString("firstname"));



                if(!DatabaseHelper.getFirstRow("speakers", "id", currentSpeaker.optString("id")).hasValue("id")){
                    DatabaseHelper.insertRow("speakers", speakerContentValue);
                } else
                    DatabaseHelper.updateWhereArgs("speakers", speakerContentValue, "id=?", new String[]{currentSpeaker.optString("id")});



            } catch (Exception dbException) {
				DebugLog.log("My Agenda Speakers",
                    "Error while updating or inserting Speakers table " + dbException.getMessage());
            }

        }

    }



    /**
     * Runs the payload's SQL like `queryToObjectList` but patches each record's display date
     * first. Callers of the agenda ids therefore always get a `date` when `startdate` parses.
     */
    private Object queryMyAgendaSessions(AgendaRequestObject requestObject) {
        DataRecord entry;
        ArrayList<DataRecord> recordArrayList = new ArrayList<DataRecord>();
		Cursor mCursor = null;
		try {
			mCursor = DatabaseHelper.getDatabase().rawQuery(requestObject.getEventId(), null);
		} catch (Exception exe) {
            exe.printStackTrace();
            DebugLog.log("App Crash Due to wrong Query:-- ",requestObject.getEventId());
        }
        if (mCursor != null) {
            if (mCursor.moveToNext()) {
                do {
                    entry = new DataRecord(mCursor);
                    String stime = entry.getText("starttime");
                    String etime = entry.getText("endtime");
                    // Rows without a date get one derived from their start date.
                    if (StringUtil.isNullOrBlank(entry.getText("date"))) {
                        String stdate = entry.getText("startdate");
                        // Only the date part survives the reformat below. The parse uses the
                        // default lenient mode, and any parse failure or null `startdate` leaves
                        // `date` blank.
                        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                        Date d = null;
                        try {
                            if (stdate != null)
                                d = parser.parse(stdate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        if (d != null) {
                            // Reorders the day to the front: a `startdate` written year-month-day
                            // with a time becomes day/month/year with the time dropped.
                            SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy");
                            String formatedDate = sdf2.format(d);
                            // Only the in-memory record changes; the table row keeps its empty
                            // date.
                            entry.values.put("date", formatedDate);
                        }
                    }
                    recordArrayList.add(entry);
                } while (mCursor.moveToNext());
            }
            mCursor.close();
        }
		return recordArrayList;
	}

	/**
	 * Pulls the user's meetings and stores them through `saveMeetings`. On success it returns an
	 * empty `DataRecord`, even when the reply has no `data` or the save fails. An API error
	 * returns the error string. A missing or unparsable response returns null.
	 */
	private Object fetchMeeting(AgendaRequestObject requestObject) {
		ArrayList params = new ArrayList(requestObject.getParams());
		requestObject.getParams();
		InputStream responseStream = ApiClient.postStream("meeting/get", params, requestObject.isLocalOnly());
		JSONObject response = null;
		if (responseStream != null) {
			response = UrlUtil.parseJson(responseStream);
			if (response != null) {
				String status = response.optString("status");
				String error = response.optString("error");
				DataRecord data = new DataRecord();


				// Success requires status "200" together with an empty or absent error. Either
				// condition failing takes the error branch.
				if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase("")) {
					try {
						JSONObject dataObject = response.optJSONObject("data");
						if (dataObject != null) {
							JSONArray sessions = dataObject.optJSONArray("meetings");
							saveMeetings(sessions);


						}
					} catch (Exception dbException) {
						DebugLog.log(" MY AGENDA MEETING","Error while parsing MY AGENDA MEETING  " + dbException.getMessage());
					}
					return data;
				} else {
					DebugLog.log("MY AGENDA MEETING", "Error code MY AGENDA MEETING api status:" + status + "error: " + error);
					return error;
				}
			}
		}
		return null;
	}

    /**
     * Adds a session to the user's agenda on the server, then mirrors it into `myagenda`. The
     * session id is first read from the request parameters, matching the name case-insensitively,
     * so a failure record can still name the session. On success the server's `sessionid` replaces
     * it.
     */
    private Object addToAgenda(AgendaRequestObject requestObject) {
        List<ParcelableNameValuePair> params = new ArrayList<ParcelableNameValuePair>(requestObject.getParams());
        InputStream responseStream = ApiClient.postStream("myagenda/add", (List) params, requestObject.isLocalOnly());
        JSONObject response = null;
        String sessionId = "";
        for (ParcelableNameValuePair pair:params) {
            if(pair.getName().equalsIgnoreCase("sessionid")) {
                sessionId = pair.getValue();
                break;
            }
        }
        if (responseStream != null) {
            response = UrlUtil.parseJson(responseStream);
            if (response != null) {
                String status = response.optString("status");
                String error = response.optString("error");
                DataRecord data = new DataRecord();
                ContentValues myAgenda = new ContentValues();

                if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase("")) {
                    try {
                        JSONObject dataObject = response.optJSONObject("data");
                        if (dataObject != null) {
                            String myagendaId = dataObject.optString("id");
                            String registrantId = dataObject.optString("registrantid");
                            // If the reply lacks `data`, `myAgenda` and `data` stay empty, yet the
                            // success path still runs the upsert below and returns the empty
                            // record.
                            sessionId = dataObject.optString("sessionid");
                            data.values.put("id", sessionId);
                            data.values.put("ismyagenda", "1");
                            myAgenda.put("id", myagendaId);
                            myAgenda.put("sessionid", sessionId);
                            myAgenda.put("registrantid", registrantId);
                        }
                    } catch (Exception dbException) {
                        DebugLog.log("ADD AGENDA", "Error while parsing MY AGENDA ADD  " + dbException.getMessage());
                    }
                    try {
                        // Keyed on `sessionid` here, while `saveMyAgendaItems` keys on the item
                        // id. An existing row for the session is rewritten with the server's item
                        // id and registrant.
                        if(DatabaseHelper.getFirstRow("myagenda", "sessionid", sessionId).hasValue("id"))
                            DatabaseHelper.updateWhereArgs("myagenda", myAgenda, "sessionid=?", new String[] {sessionId});
                        else
                            DatabaseHelper.insertRow("myagenda", myAgenda);
                    } catch (Exception dbException) {
                        DebugLog.log("ADD AGENDA", "Error while updating db MY AGENDA ADD " + dbException.getMessage());
                    }
                    // The analytics event fires only on server success, after the local write, and
                    // whether or not that write threw.
                    EventTracker.log("addpersprog", "session", sessionId);
                    return data;
                } else {
                    // Failure returns the session with `ismyagenda` "0" plus the server's error
                    // and message, so the caller can reset its toggle and show why.
                    DebugLog.log("ADD AGENDA", "Error code ADD AGENDA api status:" + status +"error: "+error);
                        String message = response.optString("message");
                        DataRecord dataError = new DataRecord();
                        dataError.values.put("id", sessionId);
                        dataError.values.put("ismyagenda", "0");
                        dataError.values.put("errormessage", error);
                        dataError.values.put("message", message);
                        return dataError;
                }
            }
        }
        return null;
    }

    /**
     * Checks the whole `sessions` table with no event filter and stops at the first matching row.
     */
    public static boolean hasRegistrationRequiredSessions() {
        Cursor mCursor = DatabaseHelper.getDatabase().rawQuery("Select * from sessions where registrationrequired='1'", null);
        if (mCursor != null) {
            if (mCursor.moveToNext()) {
                mCursor.close();
                return true;
            }
            mCursor.close();
        }
        return false;
    }

    /**
     * Removes a session from the server agenda, then deletes its local `myagenda` rows. The
     * session id comes only from the request parameters, and is "" when none is named.
     * `getQuery()` supplies an extra id, which is echoed back as `sessionIdToAdd` when it is not
     * blank. Returns null when there is no response or it cannot be parsed.
     */
    private Object removeFromAgenda(AgendaRequestObject requestObject) {
        DataRecord data = null;
        List<ParcelableNameValuePair> params = new ArrayList<ParcelableNameValuePair>(requestObject.getParams());
        String sessionIdToAdd = requestObject.getQuery();
        String sessionId = "";
        for (ParcelableNameValuePair pair:params) {
            if(pair.getName().equalsIgnoreCase("sessionid")) {
                sessionId = pair.getValue();
                break;
            }
        }
        InputStream responseStream = ApiClient.postStream("myagenda/remove", new ArrayList(params), requestObject.isLocalOnly());
        JSONObject response = null;
        if (responseStream != null) {
            response = UrlUtil.parseJson(responseStream);
            if (response != null) {
                String status = response.optString("status");
                String error = response.optString("error");
                 data = new DataRecord();
                if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase("")) {
                    try {
                        // `optString` returns "" rather than null for a missing key, so on success
                        // this branch always fills the record.
                        if (response.optString("data") != null) {
                            data.values.put("id", sessionId);
                            data.values.put("ismyagenda", "0");

                            if(!StringUtil.isNullOrBlank(sessionIdToAdd))
                                data.values.put("sessionIdToAdd", sessionIdToAdd);
                        }
                    } catch (Exception dbException) {
                        DebugLog.log("REMOVE AGENDA", "Error while parsing MY AGENDA REMOVE  " + dbException.getMessage());
                    }
                    try {
                            // Deletion is by session id, so every `myagenda` row for that session
                            // goes, whatever its registrant.
                            DatabaseHelper.deleteRows("myagenda", "sessionid", sessionId);
                    } catch (Exception dbException) {
                        DebugLog.log("REMOVE AGENDA", "Error while updating db MY AGENDA REMOVE " + dbException.getMessage());
                    }
                    EventTracker.log("removepersprog", "session", sessionId);

                } else {
                    // Failure keeps `ismyagenda` at "1", because the session is still on the
                    // server agenda.
                    DebugLog.log("REMOVE AGENDA", "Error code ADD AGENDA api status:" + status + "error: " + error);
                    DataRecord dataError = new DataRecord();
                    dataError.values.put("id", sessionId);
                    dataError.values.put("ismyagenda", "1");
                    dataError.values.put("errormessage", error);
                    return dataError;
                }
            }
        }

        return data;
	}

	/**
	 * Each session is handed to the shared JSON saver. A failing element is skipped silently, with
	 * nothing logged.
	 */
	private void saveSessions(JSONArray sessions){
		int sessionsLength = sessions == null ? 0 : sessions.length();

		for (int sessionIndex = 0; sessionIndex < sessionsLength; sessionIndex++) {
			try{
				JSONObject currentSession = sessions.optJSONObject(sessionIndex);
				JsonSyncParser.saveObject("sessions", currentSession);
			}catch (Exception dbException) {

			}
		}
	}

    /**
     * Links a meeting to the current attendee without a `meetingstatus`. Because the personal
     * meetings query requires a status ending in "onfirmed", rows written here do not appear in
     * it.
     */
    private void savePersonalProgramEntry(JSONObject session) {
        ContentValues sessionTrackContentValue = new ContentValues();

        sessionTrackContentValue.put("sessionid", session.optString("id"));
        sessionTrackContentValue.put("eventid", session.optString("eventid"));
        sessionTrackContentValue.put("attendeeid", SessionStore.getAttendeeId(appContext));
        sessionTrackContentValue.put("origin", "api");

        DatabaseHelper.insertRow("persprog", sessionTrackContentValue);

    }

    /**
     * Replaces the local agenda with the server's copy. `myagenda` is cleared, then refilled,
     * followed by the sessions and the groups, tracks, locations and speakers they reference.
     * Returns true only when `data` is present and every save call returns. Returns false for a
     * bad status, an error, missing `data` or an exception. Returns null only when no response
     * stream arrives.
     */
    private Object syncMyAgenda(AgendaRequestObject requestObject) {
		InputStream responseStream = ApiClient.postStream("myagenda/get", new ArrayList(requestObject.getParams()), requestObject.isLocalOnly());
		JSONObject response = null;
		if (responseStream != null) {
			response = UrlUtil.parseJson(responseStream);
			if (response != null) {
				String status = response.optString("status");
				String error = response.optString("error");

				if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase("")) {
					try {

                        JSONObject data = response.optJSONObject("data");
                        // Called with no column or value, and before `data` is checked. A success
                        // reply without `data` therefore leaves the table cleared while the method
                        // returns false.
                        DatabaseHelper.deleteRows("myagenda", null, null);

                        if (data != null) {
                            // `myagenda` is written first. The later tables only supply the
                            // sessions and related rows that the agenda query joins on.
                            saveMyAgendaItems(data.optJSONArray("myagenda"));
                            saveSessions(data.optJSONArray("sessions"));
                            saveSessionGroups(data.optJSONArray("sessiongroups"));
                            saveTracks(data.optJSONArray("tracks"));
                            saveSessionTracks(data.optJSONArray("sessiontracks"));
                            saveLocations(data.optJSONArray("locations"));
                            saveSpeakers(data.optJSONArray("speakers"));
                            saveSpeakerSessions(data.optJSONArray("speaker_sessions"));
                            return true;
                        }
                    } catch (Exception dbException) {
						DebugLog.log("My Agenda ", "Error while updating or inserting myagenda table " + dbException.getMessage());
                    }
				}
			}
			return false;
		}
		return null;
	}

    /**
     * Upserts locations by id, including map position and sort order.
     */
    private void saveLocations(JSONArray locations){
        int locationsLength = locations == null ? 0 : locations.length();

        for (int locationIndex = 0; locationIndex < locationsLength; locationIndex++) {

            try {

                JSONObject currenLocation = locations.optJSONObject(locationIndex);

                ContentValues locationContentValue = new ContentValues();

                locationContentValue.put("id", currenLocation.optString("id"));
                locationContentValue.put("eventid", currenLocation.optString("eventid"));
                locationContentValue.put("name", currenLocation.optString("name"));
                locationContentValue.put("mapid", currenLocation.optString("mapid"));
                locationContentValue.put("xpos", currenLocation.optString("xpos"));
                locationContentValue.put("ypos", currenLocation.optString("ypos"));
                locationContentValue.put("sortorder", currenLocation.optString("sortorder"));

                if(DatabaseHelper.getFirstRow("locations", "id", currenLocation.optString("id")).hasValue("id"))
                    DatabaseHelper.updateWhereArgs("locations", locationContentValue, "id=?", new String[]{currenLocation.optString("id")});
                else
                    DatabaseHelper.insertRow("locations", locationContentValue);


            } catch (Exception dbException) {
				DebugLog.log("My Agenda locations",
                    "Error while updating or inserting locations table " + dbException.getMessage());
            }

        }
    }

    /**
     * Returns the stored comma-joined recent searches for the current event, or "" when nothing is
     * saved. It does not refill the in-memory `recentSearches` list.
     */
    public static String getRecentAgenda() {
        SharedPreferences settings = SessionStore.getPreferences(appContext, EventManager.getInstance().getEventId());
        String recentAgenda = "";
        if (settings.contains("recentagenda")) {
            recentAgenda = settings.getString("recentagenda", null);
        }

        return recentAgenda;
    }

	/**
	 * Only `sessiontracks` and `speaker_session` are handled. For `sessiontracks`, the first
	 * parameter carries a track id despite its name. The parameters are bound as query arguments.
	 */
	private boolean existsInTable(String speakerid, String sessionid, String tablename){
		String query = "";
		String[] queryArgs = null;

		if(tablename.equalsIgnoreCase("sessiontracks")) {
			query = "Select * from sessiontracks where trackid = ? and sessionid = ?";
			queryArgs = new String[]{speakerid, sessionid};
		} else if(tablename.equalsIgnoreCase("speaker_session")) {
			query = "Select * from speaker_session where speakerid = ? and sessionid = ?";
			queryArgs = new String[]{speakerid, sessionid};
		}

		Cursor mCursor = DatabaseHelper.getDatabase().rawQuery(query, queryArgs);
		if (mCursor != null) {
			if (mCursor.moveToNext()) {
				mCursor.close();
				return true;
			}
			mCursor.close();
		}
		return false;
	}

    /**
     * Converts "hour h rest" times from 12-hour to 24-hour style. The hour is taken from `s`, and
     * everything after the "h" is taken from `e` with its suffix removed. A string with no "h"
     * makes the substring call throw, and any other text before it makes the parse throw.
     */
    public static String formatTime(String s, String e) {
        String startTime, endTime;
        if (s.contains(" PM")) {
            startTime = s.replace(" PM", "");
            endTime = e.replace(" PM", "");
            int sTime = Integer.parseInt(startTime.substring(0, startTime.indexOf("h")));
            // For example, `s` "2h30 PM" with `e` "30 PM" gives hour 14 and "14h30". 12 PM stays
            // 12, and an hour of 0 is left unchanged.
            if (sTime > 0) {
                if (sTime != 12)
                    sTime = sTime + 12;
                else
                    sTime = 12;
            }
            startTime = sTime + "h" + endTime;
        } else {
            endTime = e.replace(" AM", "");
            int sTime = Integer.parseInt(s.substring(0, s.indexOf("h")));
            // AM hours below 10 are zero-padded: "9h15 AM" with "15 AM" gives "09h15". 12 AM is
            // kept as 12.
            if (sTime < 10) {
                startTime = "0" + sTime + "h" + endTime;
            } else {
                startTime = sTime + "h" + endTime;
            }

        }
        return startTime;
    }

    // Keeps the five most recent distinct searches, dropping the oldest.
    public static void addRecentSearch(String search_item) {
        // A repeated search is ignored and its position stays unchanged.
        if (recentSearches.size() < 5) {
            if (!recentSearches.contains(search_item))
                recentSearches.add(search_item);
        } else if (recentSearches.size() == 5) {
            if (!recentSearches.contains(search_item)) {
                recentSearches.removeFirst();
                // After `removeFirst` the list holds four items, so index 4 is the end. The newest
                // search is always last.
                recentSearches.add(4,search_item);
            }
        }

        // Persists after every call, even when nothing changed.
        saveRecentAgenda(recentSearches);
    }

    /**
     * Returns a lazy `Observable`: no request runs until it is subscribed, and it runs on whatever
     * scheduler the subscriber picks. It emits "complete" once meetings are saved. Otherwise it
     * emits the error text: "" when the status fails with an empty error or `data` is missing, and
     * null when there is no response or an outer exception is swallowed.
     */
    public rx.Observable<Object> syncMeetingsAsync(final Context ctx) {

        return rx.Observable.fromCallable(() -> {
            JSONObject response = null;
            String status = null;
            String error = null;

            try {
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));
                InputStream responseStream = ApiClient.postStream("meeting/get", params, false);

                if (responseStream != null) {
                    response = UrlUtil.parseJson(responseStream);
                }

                if (response != null) {
                    status = response.optString("status");
                    error = response.optString("error");

                    if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase("")) {
                        try {
                            JSONObject dataObject = response.optJSONObject("data");
                            if (dataObject != null) {
                                JSONArray sessions = dataObject.optJSONArray("meetings");
                                // `AgendaManager.this` reaches the enclosing instance's private
                                // saver from inside the lambda.
                                AgendaManager.this.saveMeetings(sessions);
                                return "complete";
                            }
                        } catch (Exception dbException) {
                            DebugLog.log(" MY AGENDA MEETING", "Error while parsing MY AGENDA MEETING  " + dbException.getMessage());
                        }

                    } else {
                        DebugLog.log("MY AGENDA MEETING", "Error code MY AGENDA MEETING api status:" + status + "error: " + error);
                    }
                }
            } catch (Exception e) {

            }
            return error;
        });
    }

    /**
     * Fire-and-forget: the request is skipped when offline, and the caller gets no result or
     * callback once the thread finishes.
     */
    public void startMeetingSync(Context ctx){
        if(DeviceUtils.isNetworkConnected())
            new MeetingSyncThread(ctx).start();

    }

    /**
     * Performs the same meeting request as `syncMeetingsAsync`, but results only reach the
     * database. As an inner class, it keeps a reference to its `AgendaManager` so it can call
     * `saveMeetings`. The fields hold the last response and status for this thread only.
     */
    public class MeetingSyncThread extends Thread {
        JSONObject response = null;
        String status = null;
        String error = null;
        public MeetingSyncThread(Context ctx) {

        }

        @Override
        public void run() {
            // This thread was built without a `Runnable`, so the superclass `run` does nothing and
            // the work below is all that happens.
            super.run();
            try {
                List<NameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));

                    InputStream responseStream = ApiClient.postStream("meeting/get", params, false);

                    if(responseStream != null) {
                        response =  UrlUtil.parseJson(responseStream);
                    }

                if (response != null) {
                    status = response.optString("status");
                    error = response.optString("error");

                    if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase("")) {
                        try {
								JSONObject dataObject = response.optJSONObject("data");
							if (dataObject != null) {
                                JSONArray sessions = dataObject.optJSONArray("meetings");
                                AgendaManager.this.saveMeetings(sessions);


							}
                        } catch (Exception dbException) {
                            DebugLog.log(" MY AGENDA MEETING","Error while parsing MY AGENDA MEETING  " + dbException.getMessage());
                        }


                    } else {
                        DebugLog.log("MY AGENDA MEETING", "Error code MY AGENDA MEETING api status:" + status + "error: " + error);
                    }
                }

            }catch (Exception e){

            }

        }
    }

    /**
     * Joins the entries with commas and no trailing comma, so ["a","b"] is stored as "a,b", under
     * the current event's preferences. `commit` writes synchronously on the calling thread, and
     * its return value is ignored.
     */
    public static void saveRecentAgenda(LinkedList<String> listRecentSearches) {
        StringBuilder recentSearches = new StringBuilder();
        for (int searchIndex = 0; searchIndex < listRecentSearches.size(); searchIndex++) {
            if (searchIndex < listRecentSearches.size() - 1) {
                recentSearches.append(listRecentSearches.get(searchIndex)).append(",");
            } else
                recentSearches.append(listRecentSearches.get(searchIndex));
        }
        SharedPreferences preferences = SessionStore.getPreferences(appContext, EventManager.getInstance().getEventId());
        preferences.edit().putString("recentagenda", recentSearches.toString())
                .commit();
    }
    /**
     * Uses the system display density and truncates toward zero. For example, 10 dp at density
     * 2.75 is 27.5, which becomes 27 px.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int px = (int) (dp * (displayMetrics.density));
        return px;
    }
    /**
     * Parses `stdate` with the caller's pattern and re-emits it as "MMM-d-yyyy" in the default
     * locale. A parse failure returns "", while a null `stdate` throws from `parse`. With input
     * pattern "yyyy-MM-dd", day 5 of March yields "Mar-5-" followed by the year.
     */
    public static String formatDate(String stdate,String format){
        SimpleDateFormat parser = new SimpleDateFormat(format);
        Date d = null;
        try {
            d = parser.parse(stdate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat sdf2 = new SimpleDateFormat("MMM-d-yyyy");
        return d == null ? "" : sdf2.format(d);
    }
}
