/*
 * Reads and updates rows of the conversationmessage table for the event id currently held by
 * EventManager. Messages and notifications share that table and differ only in the isnotification
 * flag ('0' or '1'). The list queries join messagingsettings on conversationid to filter by event,
 * skip deleted rows and return newest first, while the unread checks and counts run count(*)
 * queries and read the single "count" column back as text. Every event-scoped method returns an
 * empty list, false or 0 without querying when no event id is set. A single message is addressed
 * by conversationid, senderid and timestamp, which is how findMessage and markMessageRead locate
 * it.
 */
package com.melvovio.app.modules.notifications;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.data.model.MessageRecord;

import java.util.ArrayList;
import java.util.List;

public class ConversationMessageQueries {
    public static List<MessageRecord> getMessages() {
        String eventId = EventManager.getInstance().getEventId();

        if (StringUtil.isNullOrBlank(eventId)) {
            return new ArrayList<>();
        }

        // Because the WHERE clause tests messagingsettings.eventid, messages with no matching
        // settings row have a NULL eventid and are dropped, so the LEFT JOIN behaves like an inner
        // join here; the event id is bound through the ? placeholder via queryMessages.
        return queryMessages("SELECT conversationmessage.* FROM conversationmessage LEFT JOIN messagingsettings ON messagingsettings.conversationid = conversationmessage.conversationid WHERE messagingsettings.eventid = ? AND conversationmessage.isdeleted = '0' AND conversationmessage.isnotification = '0' ORDER BY conversationmessage.timestamp DESC", eventId);
    }

    public static List<MessageRecord> getNotifications() {
        String eventId = EventManager.getInstance().getEventId();

        if (StringUtil.isNullOrBlank(eventId)) {
            return new ArrayList<>();
        }

        return queryMessages("SELECT conversationmessage.* FROM conversationmessage LEFT JOIN messagingsettings ON messagingsettings.conversationid = conversationmessage.conversationid WHERE messagingsettings.eventid = ? AND conversationmessage.isdeleted = '0' AND conversationmessage.isnotification = '1' ORDER BY conversationmessage.timestamp DESC", eventId);
    }

    public static boolean hasUnreadNotifications() {
        String eventId = EventManager.getInstance().getEventId();

        if (StringUtil.isNullOrBlank(eventId)) {
            return false;
        }

        // Here the event id is inlined into the SQL text, with DatabaseUtils.sqlEscapeString
        // wrapping it in single quotes and doubling any embedded quote.
        List<DataRecord> dataRecords = DatabaseHelper.rawQueryAll("SELECT count(*) AS count FROM conversationmessage LEFT JOIN messagingsettings ON messagingsettings.conversationid = conversationmessage.conversationid WHERE messagingsettings.eventid = " + DatabaseUtils.sqlEscapeString(eventId) + " AND conversationmessage.isdeleted = '0' AND conversationmessage.isnotification = '1' AND conversationmessage.read = '0' ORDER BY conversationmessage.timestamp DESC");
        if (dataRecords.size() > 0) {
            // The count is compared as text, so "0" or a missing column (defaulting to "0") gives
            // false and any other value, e.g. "5", gives true.
            return !dataRecords.get(0).getTextOrDefault("count", "0").equals("0");
        }

        return false;
    }

    public static boolean hasUnreadMessages() {
        String eventId = EventManager.getInstance().getEventId();

        if (StringUtil.isNullOrBlank(eventId)) {
            return false;
        }

        List<DataRecord> dataRecords = DatabaseHelper.rawQueryAll("SELECT count(*) AS count FROM conversationmessage LEFT JOIN messagingsettings ON messagingsettings.conversationid = conversationmessage.conversationid WHERE messagingsettings.eventid = " + DatabaseUtils.sqlEscapeString(eventId) + " AND conversationmessage.isdeleted = '0' AND conversationmessage.isnotification = '0' AND conversationmessage.read = '0' ORDER BY conversationmessage.timestamp DESC");
        if (dataRecords.size() > 0) {
            return !dataRecords.get(0).getTextOrDefault("count", "0").equals("0");
        }

        return false;
    }

    public static void markNotificationsRead() {
        String eventId = EventManager.getInstance().getEventId();

        if (StringUtil.isNullOrBlank(eventId)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("read", "1");

        // This update filters on an eventid column of conversationmessage itself rather than on
        // the messagingsettings join used by the read queries, and does not test isdeleted.
        DatabaseHelper.updateWhereArgs("conversationmessage", values, "isnotification = 1 AND eventid = ? AND read = 0", new String[]{eventId});
    }

    public static int countUnreadNotifications() {
        String eventId = EventManager.getInstance().getEventId();

        if (StringUtil.isNullOrBlank(eventId)) {
            return 0;
        }

        List<DataRecord> dataRecords = DatabaseHelper.rawQueryAll("SELECT count(*) AS count FROM conversationmessage LEFT JOIN messagingsettings ON messagingsettings.conversationid = conversationmessage.conversationid WHERE messagingsettings.eventid = " + DatabaseUtils.sqlEscapeString(eventId) + " AND conversationmessage.isdeleted = '0' AND conversationmessage.isnotification = '1' AND conversationmessage.read = '0' ORDER BY conversationmessage.timestamp DESC");
        if (dataRecords.size() > 0) {
            // count(*) yields a single numeric row, so parsing its text turns, for example, "3"
            // into 3.
            return Integer.parseInt(dataRecords.get(0).getTextOrDefault("count", "0"));
        }

        return 0;
    }

    public static int countUnreadMessages() {
        String eventId = EventManager.getInstance().getEventId();

        if (StringUtil.isNullOrBlank(eventId)) {
            return 0;
        }

        List<DataRecord> dataRecords = DatabaseHelper.rawQueryAll("SELECT count(*) AS count FROM conversationmessage LEFT JOIN messagingsettings ON messagingsettings.conversationid = conversationmessage.conversationid WHERE messagingsettings.eventid = " + DatabaseUtils.sqlEscapeString(eventId) + " AND conversationmessage.isdeleted = '0' AND conversationmessage.isnotification = '0' AND conversationmessage.read = '0' ORDER BY conversationmessage.timestamp DESC");
        if (dataRecords.size() > 0) {
            return Integer.parseInt(dataRecords.get(0).getTextOrDefault("count", "0"));
        }

        return 0;
    }

    public static MessageRecord findMessage(int conversationId, int senderId, String timestamp) {
        // The three values must all match, so the triple acts as the lookup key for one message.
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery("SELECT * FROM conversationmessage WHERE conversationid = ? AND senderid = ? AND timestamp = ?", new Object[]{conversationId, senderId, timestamp});

        MessageRecord record = null;
        // Each row overwrites record, so if several rows share the key the last one in cursor
        // order is returned; with no rows the result stays null.
        if (cursor.moveToFirst()) {
            do {
                record = new MessageRecord(cursor);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return record;
    }

    public static boolean markMessageRead(int conversationId, int senderId, String timestamp) {
        ContentValues values = new ContentValues();
        values.put("read", "1");

        // The id arguments are converted to strings for the where args; no event, notification or
        // deleted filter applies, and true means at least one row changed.
        int records = DatabaseHelper.updateWhereArgs("conversationmessage", values, "conversationid = ? AND senderid = ? and timestamp = ?", new String[]{String.valueOf(conversationId), String.valueOf(senderId), timestamp});
        return records > 0;
    }


    /**
     * Shared by getMessages and getNotifications: builds one MessageRecord per cursor row in the
     * query's order and returns an empty list when nothing matches.
     */
    private static List<MessageRecord> queryMessages(String query, String... args) {
        List<MessageRecord> records = new ArrayList<>();

        Cursor cursor = DatabaseHelper.getDatabase().rawQuery(query, args);

        if (cursor.moveToFirst()) {
            do {
                MessageRecord messageRecord = new MessageRecord(cursor);
                records.add(messageRecord);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return records;
    }

}
