/*
 * Adds an integer application id to the base record, filled from a parsed string or from the
 * cursor's appid column.
 */
package com.melvovio.app.data.model;

import android.database.Cursor;

public abstract class AppRecord extends BaseRecord {
    protected int appId;

    public AppRecord() {
        super();
    }

    public void setAppId(final String value) {
        // Throws NumberFormatException on non-numeric text.
        this.appId = Integer.parseInt(value);
    }

    public AppRecord(final Cursor dbCursor) {
        super(dbCursor);

        // A failed read is printed and appId stays 0.
        try {
            appId = readInt(dbCursor, "appid");
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
}
