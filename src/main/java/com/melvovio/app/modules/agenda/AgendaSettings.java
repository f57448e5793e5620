/*
 * Reads an event's agenda configuration from the local database and answers agenda questions built
 * on it. getForEvent keeps one instance per event id key through InstanceCache. The constructor
 * loads the first agendasettings row of the event that EventManager currently holds. The flag
 * getters read "1" or "0" text from that row and fall back to false. The session queries extend
 * AgendaManager.buildMyAgendaQuery with exact date and time filters.
 */
package com.melvovio.app.modules.agenda;

import android.content.Context;
import android.database.Cursor;

import com.melvovio.app.cache.InstanceCache;
import com.melvovio.app.modules.agenda.AgendaFragment2.FilterType;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class AgendaSettings extends InstanceCache {


    /**
     * Null when the event has no agendasettings row; the getters that read it check for null and
     * return their defaults.
     */
    public DataRecord settings;

    public static AgendaSettings getForEvent(String eventId) {
        return (AgendaSettings) getInstance(eventId,
                new InstanceCache.Factory() {
                    @Override
                    public AgendaSettings newInstance() {
                        return new AgendaSettings();
                    }
                });
    }

    /**
     * Needs at least one launchers row for the current event with moduletypeid equal to 95, and
     * also needs the agenda not to be stored locally. For example, a count of 2 with storelocally
     * "1" gives false.
     */
    public static boolean isLauncherVisible() {
        String eventId = EventManager.getInstance().getEventId();
        String whereClause = "eventid == '" + eventId + "' AND moduletypeid";
        String value = "95";

        int i = DatabaseHelper.countRowsWhere("launchers", whereClause, value);
        return i > 0 ? !getForEvent(EventManager.getInstance().getEventId()).isStoreLocally() : false;
    }

    public static AgendaSettings getForCurrentEvent() {
        return getForEvent(EventManager.getInstance().getEventId());
    }

    public String getDisplayType() {
        if (settings != null) {
            return settings.getTextOrDefault("displaytype", "both");
        }
        return "both";
    }

    /**
     * Only "1" gives true; "0", any other text, a missing column or a missing row all give false.
     */
    public boolean isStoreLocally() {
        boolean value = false;

        String sValue = null;
        if (settings != null)
            sValue = settings.getText("storelocally");
        if (sValue != null) {
            if (sValue.equalsIgnoreCase("1"))
                value = true;
            else if (sValue.equalsIgnoreCase("0"))
                value = false;
        }
        return value;
    }

    /**
     * Reads the events table instead of the cached settings row. A missing column defaults to "0",
     * and only "1" enables registration.
     */
    public boolean isSessionRegistrationEnabled() {
        boolean value = false;
        String sValue = DatabaseHelper.getFirstRow("events", "id",
                EventManager.getInstance().getEventId()).getTextOrDefault("sessionregistrationenabled", "0");
        if (sValue.equalsIgnoreCase("1"))
            value = true;
        return value;

    }

    /**
     * The stored column forbids parallel sessions, so the result is inverted: "1" gives false and
     * "0" gives true. A missing value or any other text gives false.
     */
    public boolean isParallelSessionsAllowed() {
        String sValue = null;
        boolean value = false;
        if (settings != null)
            sValue = settings.getText("notallowparallelsessions");
        if (sValue != null) {
            if (sValue.equalsIgnoreCase("1"))
                value = false;
            else if (sValue.equalsIgnoreCase("0"))
                value = true;
        }
        return value;
    }

    /**
     * Same rule as isStoreLocally: only "1" makes the personal agenda read-only.
     */
    public boolean isMyAgendaReadOnly() {
        boolean value = false;

        String sValue = null;
        if (settings != null)
            sValue = settings.getText("myagendareadonly");
        if (sValue != null) {
            if (sValue.equalsIgnoreCase("1"))
                value = true;
            else if (sValue.equalsIgnoreCase("0"))
                value = false;
        }
        return value;
    }

    public List<DataRecord> getSessions(String date, String starttime, String endtime) {
        String query = AgendaManager.buildMyAgendaQuery();
        // The date and both times are bound as parameters and must match exactly, so a session at
        // the same date with a different end time is left out.
        String statement = query + " AND sessions.date== ?" + " AND sessions.starttime== ?" + " AND sessions.endtime== ?";
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery(statement,
                new String[]{String.valueOf(date), String.valueOf(starttime), String.valueOf(endtime)});
        ArrayList<DataRecord> list = new ArrayList<DataRecord>();
        if (cursor != null) {
            // Wraps each row in a DataRecord. A null cursor or no match gives an empty list.
            if (cursor.moveToNext()) {
                do {
                    list.add(new DataRecord(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return list;
    }


    /**
     * True when at least one meeting of the current event is joined to a persprog row for this
     * attendee whose status ends in "onfirmed". SQLite's LIKE ignores ASCII case, so both
     * "Confirmed" and "confirmed" match.
     */
    public static boolean hasConfirmedMeetings(Context context) {
        String q = "SELECT  * FROM meetings " +
                " JOIN persprog ON persprog.sessionid == meetings.id " +
                " AND persprog.meetingstatus LIKE '%onfirmed' AND persprog.attendeeid == ? " +
                "where meetings.eventid == ?";
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery(q,
                new String[]{String.valueOf(SessionStore.getAttendeeId(context)), String.valueOf(EventManager.getInstance().getEventId())});
        boolean found = false;
        if (cursor != null) {
            found = cursor.moveToNext();
            cursor.close();
        }
        return found;
    }

    /**
     * Runs the same query as getSessions but only tests for a first row. The cursor is closed on
     * both the found and not-found paths.
     */
    public boolean hasSessions(String date, String starttime, String endtime) {
        String query = AgendaManager.buildMyAgendaQuery();
        String statement = query + " AND sessions.date== ?" + " AND sessions.starttime== ?" + " AND sessions.endtime== ?";
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery(statement,
                new String[]{String.valueOf(date), String.valueOf(starttime), String.valueOf(endtime)});
        if (cursor != null) {
            if (cursor.moveToNext()) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * Matches the stored name case-insensitively. For example, "agenda_filter_bydate" gives Day,
     * while a missing or unknown name falls through to Alpha.
     */
    public FilterType getInitialFilterOption() {
        String type = null;
        if (settings != null)
            type = settings.getText("initialfilteroption");

        if (type != null) {
            if (type.equalsIgnoreCase("AGENDA_FILTER_BYDATE"))
                return FilterType.Day;
            if (type.equalsIgnoreCase("AGENDA_FILTER_BYALPHA"))
                return FilterType.Alpha;
            if (type.equalsIgnoreCase("AGENDA_FILTER_BYLOCATION"))
                return FilterType.Location;
            if (type.equalsIgnoreCase("AGENDA_FILTER_TIMELINE"))
                return FilterType.TimeLine;
            if (type.equalsIgnoreCase("AGENDA_FILTER_BYTOPIC"))
                return FilterType.Topic;
            if (type.equalsIgnoreCase("AGENDA_FILTER_BYTRACK"))
                return FilterType.Track;
        }

        return FilterType.Alpha;
    }

    /**
     * Always loads the row of EventManager's current event.
     */
    public AgendaSettings() {
        settings = DatabaseHelper.getFirstRow("agendasettings", "eventid",
                EventManager.getInstance().getEventId());
    }

}
