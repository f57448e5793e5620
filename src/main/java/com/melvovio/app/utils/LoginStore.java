package com.melvovio.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The logins the app keeps per app and event (see SessionStore).
 */
public class LoginStore {

    public static class Accounts {

        /**
         * Forgets the login of one app/event pair, after the server refused it. The app-level
         * login and the user values stay.
         */
        public static void clearLogin(Context context, String appId, String eventId) {
            SharedPreferences prefs = SessionStore.getAccountPreferences(context, appId, eventId);
            if (prefs == null)
                return;

            prefs.edit()
                    .remove("login")
                    .remove("passhash")
                    .commit();
        }
    }
}
