package com.melvovio.app.utils.logging;

import com.melvovio.app.utils.AppConfig;

/**
 * Short logging call for chat and PubNub code; messages go to the app's debug log.
 */
public class TCLog {

    public static void tlog(String tag, String message) {
        AppConfig.DebugLog.log(tag, message);
    }
}
