/*
 * Base for cursor-backed records: holds an integer id and provides column readers that turn SQL
 * nulls into empty text, zero or false. Subclasses run the cursor constructor first, then read
 * their own columns with these helpers.
 */
package com.melvovio.app.data.model;

import android.database.Cursor;

public abstract class BaseRecord {
    protected int recordId;

    public BaseRecord() {
        super();
    }

    public int getRecordId() {
        return recordId;
    }

    public void setId(final String value) {
        this.recordId = Integer.parseInt(value);
    }

    protected String readString(final Cursor dbCursor, final String fieldName) {
        final int recordColumn = dbCursor.getColumnIndex(fieldName);
        return dbCursor.isNull(recordColumn) ? "" : dbCursor.getString(recordColumn);
    }

    public BaseRecord(final Cursor dbCursor) {
        try {
            // Parse failures are printed and leave recordId at 0.
            recordId = readInt(dbCursor, "id");
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    protected int readInt(final Cursor dbCursor, final String fieldName) {
        final String value = readString(dbCursor, fieldName);
        // readString never yields null; an empty (null) column reads as 0.
        return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    protected boolean readBoolean(final Cursor dbCursor, final String fieldName, final boolean defaultValue) {
        final String value = readString(dbCursor, fieldName);
        // Only the exact text "1" reads true; "true" or "0" read false.
        return value == null ? defaultValue : value.equals("1");
    }
}
