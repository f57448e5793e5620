/*
 * Triggers a check-in sync with the application context, passing false as its flag.
 */
package com.melvovio.app.login;

import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.checkin.flow.CheckinSync;

public class LogoutHelper {

    public static void logout(String userId) {
        CheckinSync.syncCheckins(TCApplication.getInstance().getApplicationContext(), false);
    }
}
