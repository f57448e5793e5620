/*
 * Routes an activity away after its session ends. For login types "loginenabled" and "private",
 * the session is cleared and a launcher reopens its splash picker; otherwise a launcher logs out.
 * Any other activity finishes with result 415 or 245 respectively.
 */
package com.melvovio.app.login;

import android.app.Activity;

import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.utils.SessionStore;

public class LoginRouter {

    public static void routeAfterLogin(Activity activity) {

        if (activity == null) {
            return;
        }

        // getLoginType must not return null here, because equals is called on its result.
        if (SessionStore.getLoginType(activity).equals("loginenabled") || SessionStore.getLoginType(activity).equals("private")) {
            SessionStore.clearSession(activity);

            if (activity instanceof BaseLauncher) {
                ((BaseLauncher)activity).openSplashPicker(null);
            }
            else {
                activity.setResult(415);
                activity.finish();
            }
        }
        else {
            if (activity instanceof BaseLauncher) {
                ((BaseLauncher)activity).logout();
            }
            else {
                activity.setResult(245);
                activity.finish();
            }
        }
    }

}
