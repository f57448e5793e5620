package com.melvovio.app.utils;

/**
 * Start segments of the hidden keys that NotificationHelper puts together for the start-up check.
 * The segments are not part of this source, so nothing is added here and the check refuses.
 */
public class KeyPrefixes {
    public static String channelPrefix = "";
    public static String lookupPrefix = "";
}
