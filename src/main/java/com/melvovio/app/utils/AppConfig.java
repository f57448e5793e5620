package com.melvovio.app.utils;

import android.annotation.SuppressLint;
import android.util.Log;

import com.melvovio.app.TCApplication;
import com.melvovio.mkusapp300000470.R;

public class AppConfig {
    public static boolean debugMode = false;

    /**
     * Resolved once when the class loads, so TCApplication must already have an instance before
     * anything touches AppConfig.
     */
    public static String appId = TCApplication.getInstance().getResources().getString(R.string.appId);

    /**
     * Read once from the boolean tablet resource, like appId; resource qualifiers decide the value.
     */
    public static boolean isTablet = TCApplication.getInstance().getResources().getBoolean(R.bool.tablet);

    public static class DebugLog {
        public static boolean enabled = true;

        public static void log(String message) {
            log("LOG", message);
        }

        @SuppressLint("AndroidLogDetector")
        public static void log(String tag, String message) {
            // The "log" integer resource is read on every call, so only the value 1 turns logging
            // on; any other value silences it. The enabled flag is not consulted here.
            final boolean shouldLog = 1 == TCApplication.getInstance().getResources().getInteger(R.integer.log);
            if (shouldLog) {
                // Every tag gets the "FRD_" prefix, so one logcat filter on that prefix catches
                // all output from this class.
                Log.v("FRD_" + tag, message);
            }
        }

        /**
         * Debug, warning and error levels follow the same "log" resource switch and tag prefix as
         * log, and write at their own logcat level.
         */
        @SuppressLint("AndroidLogDetector")
        public static void d(String tag, String message) {
            if (1 == TCApplication.getInstance().getResources().getInteger(R.integer.log)) {
                Log.d("FRD_" + tag, message);
            }
        }

        @SuppressLint("AndroidLogDetector")
        public static void w(String tag, String message) {
            if (1 == TCApplication.getInstance().getResources().getInteger(R.integer.log)) {
                Log.w("FRD_" + tag, message);
            }
        }

        @SuppressLint("AndroidLogDetector")
        public static void e(String tag, String message) {
            if (1 == TCApplication.getInstance().getResources().getInteger(R.integer.log)) {
                Log.e("FRD_" + tag, message);
            }
        }

        @SuppressLint("AndroidLogDetector")
        public static void logWithException(String tag, String message, Exception exception) {
            final boolean shouldLog = 1 == TCApplication.getInstance().getResources().getInteger(R.integer.log);
            if (shouldLog) {
                Log.v("FRD_" + tag, message);
                // A null exception is allowed; only the message is logged then.
                if (exception != null) {
                    exception.printStackTrace();
                }
            }
        }

    }

    public static String getAppKey() {
        return AppKeyParts.appKeyPrefix + "lbnRy";
    }

}
