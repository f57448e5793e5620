package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.database.DatabaseHelper;

/**
 * Which launcher modules need a logged-in user.
 */
public class ModuleAccess {

    public static class SessionStore {

        /**
         * A module is restricted while no user is logged in when it works on the user's own data:
         * the module types LauncherModules.isSupportedModuleType lists (messages, check-in, notes,
         * scavenger hunt, lead scanner).
         */
        public static boolean isRestricted(Context context, String launcherId) {
            if (com.melvovio.app.utils.SessionStore.isLoggedIn(context))
                return false;

            DataRecord launcher = DatabaseHelper.getFirstRow("launchers", "id", launcherId);
            return LauncherModules.isSupportedModuleType(launcher.getText("moduletypeid"));
        }

        /**
         * Asks for the login of the current event instead of opening the module; the fragment gets
         * the login result, the same way a module's "login required" result (246) is handled.
         */
        public static void handleRestricted(Activity activity, Fragment fragment, String launcherId, String title) {
            if (activity == null || fragment == null)
                return;

            Intent loginIntent = Login.createIntent(activity);
            loginIntent.putExtra("homebutton", true);
            loginIntent.putExtra("loginFromModule", true);
            loginIntent.putExtra("restart", false);
            loginIntent.putExtra("eventid", EventManager.getInstance().getEventId());
            fragment.startActivityForResult(loginIntent, 0);
        }
    }
}
