/*
 * Record that also carries an event id, read from the eventid column after the base id; read
 * failures leave it 0.
 */
package com.melvovio.app.data.model;

import android.database.Cursor;

public abstract class EventRecord extends BaseRecord {
    protected int eventId;

    public EventRecord(final Cursor dbCursor) {
        super(dbCursor);

        try {
            eventId = readInt(dbCursor, "eventid");
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public int getEventId() {
        return eventId;
    }
}
