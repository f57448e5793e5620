/*
 * Static wrapper over one private SharedPreferences file named after the app package. initialize
 * must run before saveString or getString, because both use the shared prefs field without a null
 * check.
 */
package com.melvovio.app.utils.localization;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    private static SharedPreferences prefs;

    public static void initialize(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        }
    }

    public static void saveString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // commit writes to disk synchronously on the calling thread and returns only when the
        // write is done.
        editor.commit();
    }

    public static String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }
}
