/*
 * Returns the fixed text "App" as UTF-8 bytes encoded in Base64, and only falls back to the plain
 * text if the charset lookup throws.
 */
package com.melvovio.app.utils;

import android.os.Build;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class AppNameEncoder {

    /**
     * Returns the app name encoded as Base64, or the plain name if encoding fails.
     *
     * @return app name
     */
    public static String getEncodedAppName() {
        // StandardCharsets needs API 19, so older devices use the charset-name overload, whose
        // checked exception is why the catch and fallback exist. Base64.DEFAULT also appends a
        // line terminator to the result.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return Base64.encodeToString("App".getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        } else {
            try {
                return Base64.encodeToString("App".getBytes("UTF-8"), Base64.DEFAULT);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return "App";
            }
        }
    }
}
