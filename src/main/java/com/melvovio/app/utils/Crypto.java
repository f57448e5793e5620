/*
 * Encrypts strings to Base64 text and decrypts them back, using a key derived once from the server
 * URL for the given context and then cached. Both directions build the cipher from the same
 * Base64-encoded transformation name supplied by ImageUtil, so they stay in step. Blank input
 * returns the caller's default without touching the cipher. Any failure, including a missing key,
 * is logged through AppConfig.DebugLog and also turns into the default value, so callers never see
 * an exception.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Simple Encrypt/Decrypt functionality
 */

public class Crypto {

    /**
     * Shared by encrypt and decrypt. Once set it is never rebuilt, so for the life of the process
     * the key stays tied to the server URL seen on the first call.
     */
    private static SecretKeySpec secretKey;

    public static String logKey = "";

    /**
     * Simple decrypt tool
     *
     * @param context       active activity
     * @param base64Encoded value to decrypt
     * @param defaultValue  fall back
     * @return decoded value
     */
    public static String decrypt(Context context, String base64Encoded, String defaultValue) {

        if (StringUtil.isNullOrBlank(base64Encoded)) {
            return defaultValue;
        }

        String decryptedVar = null;
        try {
            // Expects exactly what encrypt returns: Base64 of the raw cipher output. Bad Base64 or
            // bad padding lands in the catch and yields defaultValue.
            byte[] encodeByte = Base64.decode(base64Encoded, Base64.DEFAULT);

            Cipher cipher = Cipher.getInstance(new String(Base64.decode(ImageUtil.getAlgorithmName(), Base64.DEFAULT)));
            // If key derivation failed, getSecretKey returns null, init throws, and the default
            // value comes back.
            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(context));
            decryptedVar = new String(cipher.doFinal(encodeByte));

        } catch (Exception e) {
            AppConfig.DebugLog.log("S", "D : " + e.getMessage());
            decryptedVar = defaultValue;
        }
        return decryptedVar;
    }

    /**
     * Simple encrypt tool
     *
     * @param context      active activity
     * @param plainText    value to encode
     * @param defaultValue fall back
     * @return encoded value
     */
    public static String encrypt(Context context, String plainText, String defaultValue) {

        if (StringUtil.isNullOrBlank(plainText)) {
            return defaultValue;
        }

        String encryptedVar;

        try {

            Cipher cipher = Cipher.getInstance(new String(Base64.decode(ImageUtil.getAlgorithmName(), Base64.DEFAULT)));
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(context));
            // The same API split as elsewhere: StandardCharsets on API 19 and up, the charset-name
            // overload below that. Both encode the plain text as UTF-8.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                encryptedVar = Base64.encodeToString(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
            } else {
                encryptedVar = Base64.encodeToString(cipher.doFinal(plainText.getBytes("UTF-8")), Base64.DEFAULT);
            }

        } catch (Exception e) {
            AppConfig.DebugLog.log("S", "E : " + e.getMessage());
            encryptedVar = defaultValue;
        }
        return encryptedVar;
    }

    /**
     * Custom secret key for encryption
     *
     * @param context active activity
     * @return the secret key
     */
    private static SecretKeySpec getSecretKey(Context context) {

        byte[] key = null;

        // The key is derived only on the first call. If derivation throws, secretKey stays null,
        // the caller's cipher init fails, and the next call tries again.
        if (secretKey == null) {

            try {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    key = ApiClient.buildServerUrl(context).getBytes(StandardCharsets.UTF_8);
                } else {
                    key = ApiClient.buildServerUrl(context).getBytes("UTF-8");
                }

                // SHA-1 yields 20 bytes, and copyOf keeps the first 16, giving a 128-bit key. The
                // same URL always gives the same key.
                byte[] key64 = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(key), 16);
                // The key algorithm name is decoded from a Base64 literal at run time.
                secretKey = new SecretKeySpec(key64, new String(Base64.decode("QUVT", Base64.DEFAULT)));
            } catch (Exception e) {
                AppConfig.DebugLog.log("S", "SK : " + e.getMessage());
            }
        }

        return secretKey;
    }

}
