/*
 * Reads and writes rows of the user_settings_app table as OidcSettings objects, looked up by app
 * id.
 */
package com.melvovio.app.oidc;

import android.database.Cursor;

import com.melvovio.app.data.model.OidcSettings;
import com.melvovio.app.utils.database.DatabaseHelper;

public class AuthSessionRepository {

    /**
     * Integer.parseInt throws NumberFormatException for a null or non-numeric id.
     */
    public static OidcSettings findByAppId(String appId) {
        return findByAppId(Integer.parseInt(appId));
    }

    public static OidcSettings loadSettings(String appId) {
        return findByAppId(Integer.parseInt(appId));
    }

    /**
     * Walks every matching row and returns the settings built from the last one, or null when no
     * row matches; the cursor is closed before returning.
     */
    public static OidcSettings findByAppId(int appId) {

        OidcSettings settings = null;

        Cursor cursor = DatabaseHelper.getDatabase().rawQuery("SELECT * FROM user_settings_app WHERE appid = ?", new Object[]{appId});

        if (cursor.moveToFirst()) {
            do {
                settings = new OidcSettings(cursor);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return settings;
    }

    public static void save(OidcSettings settings) {
        DatabaseHelper.replaceRow("user_settings_app", settings.toContentValues());
    }
}
