/*
 * Builds a conversation message from one cursor row: body, image URL, sender, conversation, read
 * and notification flags, payload, and a timestamp kept both as the stored seconds text and as
 * milliseconds. The payload is also turned into a display title through the launcher helpers.
 * updateReadStatus asks the notification queries to mark the message read and keeps the flag they
 * return.
 */
package com.melvovio.app.data.model;

import android.database.Cursor;

import com.melvovio.app.modules.notifications.ConversationMessageQueries;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.PushUtil;
import com.melvovio.app.utils.StringUtil;

public class MessageRecord extends EventRecord {

    private int senderId;
    private int conversationId;
    private boolean read;
    /**
     * Raw seconds text as stored; markMessageRead receives it unchanged, so it is kept alongside
     * the millisecond value.
     */
    private String timestamp;
    private String messagePayload;
    private long timestampMillis;
    private String messageBody;
    private String formattedPayload;
    private String imageUrl;
    private boolean notification;

    public MessageRecord(final Cursor dbCursor) {
        // Runs first so eventId is already set when formattedPayload is built below.
        super(dbCursor);

        messageBody = this.readString(dbCursor, "messagebody");
        imageUrl = this.readString(dbCursor, "imageurl");

        // not used
        final String payload = this.readString(dbCursor, "payload");

        senderId = this.readInt(dbCursor, "senderid");
        conversationId = this.readInt(dbCursor, "conversationid");
        read = this.readBoolean(dbCursor, "read", false);
        messagePayload = this.readString(dbCursor, "messagepayload");

        // not used
        final boolean deleted = this.readBoolean(dbCursor, "isdeleted", false);

        notification = this.readBoolean(dbCursor, "isnotification", false);

        timestamp = this.readString(dbCursor, "timestamp");

        // the timestamp is stored in seconds, convert it to milliseconds
        final double timestampDouble = StringUtil.isNullOrBlank(timestamp) ? 0D : Double.valueOf(timestamp) * 1000D;
        // Example: a stored "1500000000.5" gives 1500000000500 ms; a blank timestamp gives
        // 0 ms.
        timestampMillis = new Double(timestampDouble).longValue();

        final String path = PushUtil.getLauncherPath(messagePayload);
        // The launcher path comes from the payload and the event id is passed as text, e.g.
        // eventId 42 becomes "42".
        formattedPayload = LauncherModules.getLauncherTitleById(path, String.valueOf(this.eventId));
    }

    public void updateReadStatus() {
        // The query runs only when the conversation id is positive, the sender id is at least 0
        // and a timestamp exists; otherwise read keeps the value loaded from the cursor.
        if (conversationId > 0 &&
                -1 < senderId &&
                !StringUtil.isNullOrBlank(timestamp)) {
            read = ConversationMessageQueries.markMessageRead(conversationId,
                    senderId,
                    timestamp);
        }
    }

    public boolean isNotification() {
        return notification;
    }

    public int getConversationId() {
        return conversationId;
    }

    public int getSenderId() {
        return senderId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getMessagePayload() {
        return messagePayload;
    }

    public long getTimestampMillis() {
        return timestampMillis;
    }

    public boolean isRead() {
        return read;
    }

    public boolean hasImageUrl() {
        // Blank text and a literal pair of double quotes both count as no image.
        return !StringUtil.isNullOrBlank(getImageUrl()) && !getImageUrl().equalsIgnoreCase("\"\"");
    }

    public String getMessageBody() {
        return messageBody;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getFormattedPayload() {
        return formattedPayload;
    }
}
