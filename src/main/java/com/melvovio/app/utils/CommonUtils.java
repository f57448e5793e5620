/*
 * Small static helpers: an id built by hashing a timestamp, an MD5 hex digest, and an email format
 * check.
 */
package com.melvovio.app.utils;

import android.text.TextUtils;
import android.util.Patterns;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

public class CommonUtils {

    public static String generateUniqueId() {
        // Prefixes the current time in milliseconds, so ids made in the same millisecond are
        // equal.
        String uniqueId = "TC" + new Date().getTime();
        uniqueId = md5(uniqueId);

        return uniqueId;
    }

    public static String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            digest.reset();
            // getBytes uses the platform default charset, so non-ASCII input hashes according to
            // that charset.
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder(messageDigest.length << 1);
            for (byte b : messageDigest) {
                // Writes the high nibble, then the low one, in lowercase hex. For example, byte
                // 0xAF gives "a" then "f". The 16-byte digest always yields 32 characters.
                hexString.append(Character.forDigit((b & 240) >> 4, 16));
                hexString.append(Character.forDigit((b & 15), 16));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable, so callers get null.
        return null;
    }

    public static boolean isValidEmail(String email) {
        if(TextUtils.isEmpty(email)) {
            return false;
        }
        // Null and "" are rejected first; everything else must match the platform's email pattern
        // in full.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
