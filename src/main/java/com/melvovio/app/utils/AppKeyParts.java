package com.melvovio.app.utils;

/**
 * Start segment of the app key (AppConfig.getAppKey). The segment is not part of this source, so
 * nothing is added here and the key stays incomplete.
 */
public class AppKeyParts {
    public static String appKeyPrefix = "";
}
