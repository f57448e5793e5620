package com.melvovio.app.utils;

/**
 * Launcher questions asked outside the launcher screens.
 */
public class LauncherResolver {

    public static boolean isLoggedIn() {
        return SessionStore.isLoggedIn();
    }

    /**
     * Segment of a hidden key (LauncherModules.getDefaultLauncherPath). It is not part of this
     * source, so nothing is added here.
     */
    public static String getDefaultLauncherId() {
        return "";
    }

    /**
     * Segment of a hidden key (LauncherModules.getCurrentLauncherPath), likewise empty here.
     */
    public static String getCurrentLauncherId() {
        return "";
    }
}
