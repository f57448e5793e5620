/*
 * Posts the activity's runLogin call to its UI thread through runOnUiThread.
 */
package com.melvovio.app.login;

import com.melvovio.app.TCActivity;

public class LoginThreadHelper {

    public static void runLoginOnUiThread(TCActivity activity) {
        activity.runOnUiThread(() -> activity.runLogin());
    }
}
