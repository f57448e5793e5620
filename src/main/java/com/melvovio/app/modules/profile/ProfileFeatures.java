/*
 * Small static helpers for profile features. Push counts as available when the current event has
 * launcher "101" or "100", and discoverability is read from the stored session record. A
 * discoverable update is handed to a new ContactManager built on the activity's Application.
 */
package com.melvovio.app.modules.profile;

import android.app.Activity;
import android.content.Context;

import com.melvovio.app.modules.contacts.ContactManager;
import com.melvovio.app.modules.networking.helper.DataSource;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.SessionStore;

public class ProfileFeatures {

    public static boolean isPushAvailable() {
        return LauncherModules.hasLauncherInCurrentEvent("101")
                || LauncherModules.hasLauncherInCurrentEvent("100");
    }

    public static boolean isDiscoverable(Context context) {
        // Only the exact text "1" yields true; a missing value falls back to "0" and so reads
        // false.
        return SessionStore.getSessionRecord(context).getTextOrDefault("isdiscoverable", "0").equals("1");
    }

    public static void startSync(Activity activity, DataSource dataSource, boolean showProgress) {
        ContactManager contactManager = new ContactManager(activity.getApplication());
        contactManager.startUpdateDiscoverable(dataSource, showProgress);
    }
}
