package com.melvovio.app.utils;

import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.mkusapp300000470.R;

/**
 * Switches between variants of the app.
 */
public class FeatureFlags {

    /**
     * The newer variants of appearance loading (from the server) and of fingerprint logins (one
     * per event). The "featureFlags" boolean resource decides it per build.
     */
    public static boolean isEnabled() {
        return TCApplication.getInstance().getResources().getBoolean(R.bool.featureFlags);
    }

    /**
     * The app opens on a brand screen before its events when its row names one
     * ("initialbrandscreen").
     */
    public static boolean usesBrandScreen() {
        DataRecord app = DatabaseHelper.getFirstRow("app", "id", AppConfig.appId);
        return !StringUtil.isNullOrBlank(app.getText("initialbrandscreen"));
    }

    /**
     * A container app (one that loads apps by access code) takes the server environment from the
     * stored apps and events instead of from the build's environment string.
     */
    public static boolean useDynamicEnvironment() {
        // Before the database is open nothing is stored yet.
        return DatabaseHelper.getDatabase() != null && DatabaseHelper.countRows("appcontainer") > 0;
    }
}
