package com.melvovio.app.utils.log;

import com.melvovio.app.utils.AppConfig;

/**
 * Logging for the application class; messages go to the app's debug log.
 */
public class LogUtil {

    public static void errorLog(String tag, String message) {
        AppConfig.DebugLog.e(tag, message);
    }
}
