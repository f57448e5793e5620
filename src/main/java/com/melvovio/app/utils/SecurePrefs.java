/*
 * Wraps Android SharedPreferences in static helpers. Nested classes each own fixed preference file
 * names and keys: a per-design logout flag, fingerprint login credentials, fingerprint device
 * settings, the last used camera, and offline sync state. Every read opens its file in private
 * mode, and every write except clearLogin's file deletion goes through commit(). Only the
 * fingerprint login values pass through Crypto on the way in and out. putString2 and getString2
 * call the shared read and write helpers with encryption off.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import com.melvovio.app.TCApplication;

import java.util.Date;

/**
 * SharedPreferences utility class.
 * 
 * Provides plain and encrypted storage for sensitive data like login credentials
 * using the existing Crypto utility.
 */
public class SecurePrefs {

    /**
     * Get preferences object.
     * 
     * @param context the context within which the SharedPreferences is created
     * @param preferenceName the desired SharedPreferences name
     * 
     * @return the desired SharedPreferences from the desired context, or null if the context is null
     */
    public static SharedPreferences getPreferences(Context context, String preferenceName) {
        if (context == null)
            return null;

        // MODE_PRIVATE limits the file to this app. The same name always maps to the same file, so
        // helpers that pass the same name share data.
        return context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    }

    /**
     * Get preferences editor object.
     * 
     * @param context the context within which the SharedPreferences is created
     * @param preferencesName the desired SharedPreferences name
     * @return an editor for the preferences, or null if the context or the preferences are null
     */
    public static SharedPreferences.Editor getEditor(Context context, String preferencesName) {
    	if (context == null)
    		return null;

    	SharedPreferences prefs = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    	if (prefs == null)
    		return null;

    	return prefs.edit();
    }


    /*-- Logout Timeout Preferences --*/
    public static class TimeoutLogout {
		public static boolean isLoggedOut(Context ctx, String designID) {
			// The file is named "timeout_logout_" plus the design ID, so each design keeps its own
			// flag. An unset flag reads as false.
			return ctx.getSharedPreferences("timeout_logout_" + designID, Context.MODE_PRIVATE).getBoolean("logout", false);
		}
		
		/**
		 * out must be non-null, because putBoolean takes a primitive boolean.
		 */
		public static void setLoggedOut(Context ctx, String designID, Boolean out) {
			SharedPreferences.Editor edit = ctx.getSharedPreferences("timeout_logout_" + designID, Context.MODE_PRIVATE).edit();
			edit.putBoolean("logout", out);
			edit.commit();
		}
		
    }

    public static final void putString2(Context context, String preferencesName, String key, String value) {
        // The value is stored as plain text, because the shared writer is called with encryption
        // off.
        writeSecureString(context, preferencesName, key, value, false);
    }

    /**
     * The last argument is the default returned when the key is absent; it is not a value to
     * store.
     */
    public static final String getString2(Context context, String preferencesName, String key, String value) {
        return readSecureString(context, preferencesName, key, value, false);
    }

    /**
     * Internal method to read a plain/encrypted shared preference.
     */
    private static final String readSecureString(Context context, String preferencesName, String key, String defaultValue, boolean encrypt) {
        SharedPreferences prefs = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        if (encrypt) {
            // An empty default means a missing or blank entry returns defaultValue rather than
            // reaching Crypto.decrypt.
            String value = prefs.getString(key, "");

            if (StringUtil.isNullOrBlank(value))
                return defaultValue;

            return Crypto.decrypt(context, value, value);
        } else {
            return prefs.getString(key, defaultValue);
        }
    }

    /** Write string into preferences. */
    private static final void writeSecureString(Context context, String preferencesName, String key, String value, boolean encrypt) {
    	SharedPreferences prefs = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        // Encrypt value before storing
        if (encrypt) {
            value = Crypto.encrypt(context, value, value);
        }
        // commit() writes synchronously on the calling thread, and its boolean result is ignored.
        prefs.edit().putString(key, value).commit();
    }

    
    /*-- Fingerprint Login Preferences. Credentials are stored encrypted. --*/
    public static class FingerprintLogin {
        public static boolean isSkipNextLogout(Context context) {
            SharedPreferences prefs = context.getSharedPreferences("fingerprint_skip_logout", Context.MODE_PRIVATE);
            // An unset flag reads as false.
            return prefs.getBoolean("skipNextLogout", false);
        }

        public static String getStoredLogin(Context context, String accountId, String scopeId) {
        	// A null scopeId becomes an empty string before the file name is built.
        	SharedPreferences login = context.getSharedPreferences(buildPrefsName(context, accountId, scopeId == null ? "" : scopeId), Context.MODE_PRIVATE);

        	// This branch returns an empty string, while a missing or blank entry below returns
        	// null.
        	if (login == null)
        		return "";

        	String value = login.getString("login", "");

            // A null result is what canLoginWithFingerprint reads as no stored login.
            if (StringUtil.isNullOrBlank(value))
                return null;

            return com.melvovio.app.utils.Crypto.decrypt(context, value, value);
        }

        private static String buildPrefsName(Context context, String accountId, String scopeId) {
            // Example: accountId "42" with scopeId "7" gives "fingerprint_login_42_7" when the
            // flag is on, and "fingerprint_login_42" when the flag is off or the scope is blank.
            String name = "fingerprint_login_" + accountId;

            if (FeatureFlags.isEnabled()) {
                if (!StringUtil.isNullOrBlank(scopeId))
                    name += "_" + scopeId;
            }

            return name;
        }

        public static String getStoredPasshash(Context context, String accountId, String scopeId) {
        	SharedPreferences login = context.getSharedPreferences(buildPrefsName(context, accountId, scopeId == null ? "" : scopeId), Context.MODE_PRIVATE);

        	// The empty default sends a missing entry to the null return below.
        	String value = login.getString("passhash", "");

            if (StringUtil.isNullOrBlank(value))
                return null;

            return com.melvovio.app.utils.Crypto.decrypt(context, value, value);
        }

        @Deprecated
        public static void setSkipNextLogout(Context context, Boolean isSkip) {
            // This uses the same file and key as setSkipNextLogoutFromApp; only the context that
            // opens the file differs.
            SharedPreferences.Editor edit = context.getSharedPreferences("fingerprint_skip_logout", Context.MODE_PRIVATE).edit();
            edit.putBoolean("skipNextLogout", isSkip);
            edit.commit();
        }
        
        public static void setSkipNextLogoutFromApp(Boolean isSkip) {
            // Uses the application context from TCApplication, so callers need not supply a
            // context.
            SharedPreferences.Editor edit = TCApplication.getInstance().getApplicationContext().getSharedPreferences("fingerprint_skip_logout", Context.MODE_PRIVATE).edit();
            edit.putBoolean("skipNextLogout", isSkip);
            edit.commit();
        }

        public static void clearLogin(Context context, String accountId, String scopeId) {
        	String name = buildPrefsName(context, accountId, scopeId);

        	// On API 24 and up the whole file is deleted. Older versions clear every key instead,
        	// which leaves an empty file behind.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        		context.deleteSharedPreferences(name);
        	else {
            	SharedPreferences.Editor edit = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
                edit.clear();
                edit.commit();
        	}
        }

        public static void saveLogin(Context context, String accountId, String scopeId, String login, String passhash) {
            // Each value is encrypted separately, and both are written in one commit so they are
            // saved together.
            SharedPreferences.Editor edit = context.getSharedPreferences(buildPrefsName(context, accountId, scopeId == null ? "" : scopeId), Context.MODE_PRIVATE).edit();

            edit.putString("login", Crypto.encrypt(context, login, login));
            edit.putString("passhash", Crypto.encrypt(context, passhash, passhash));
            edit.commit();
        }
    }


    /*-- Device's Fingerprint Preferences. Not encrypted. --*/
    public static class FingerprintSettings {
        // True when the device cannot use a fingerprint, or when the fingerprint prompt was already shown.
        public static boolean isFingerprintAvailable(Context context) {
        	// Starts as true, so devices below API 23, which have no FingerprintManager, report as
        	// unusable.
        	boolean isInvalid = true;

        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        		FingerprintManager fpManager = (FingerprintManager)context.getSystemService(Context.FINGERPRINT_SERVICE);

        		// A missing service, no sensor or no enrolled fingerprint each marks the device as
        		// unusable.
        		isInvalid =  fpManager == null ||
	        					!fpManager.isHardwareDetected() ||
	        					!fpManager.hasEnrolledFingerprints();
        	}

        	// Because || short-circuits, the prompt-shown flag is read only when the device check
        	// passed.
        	return isInvalid ||
        			context.getSharedPreferences("fingerprint", Context.MODE_PRIVATE).getBoolean("fingerprint_prompt_shown", false);
        }

        public static boolean isFingerprintEnabled(Context context) {
            SharedPreferences prefs = context.getSharedPreferences("fingerprint", Context.MODE_PRIVATE);
            return prefs.getBoolean("fingerprint_enabled", false);
        }

        public static void setFingerprintEnabled(Context context, boolean fingerprintEnabled) {
            SharedPreferences.Editor edit = context.getSharedPreferences("fingerprint", Context.MODE_PRIVATE).edit();
            edit.putBoolean("fingerprint_enabled", fingerprintEnabled);
            edit.commit();
        }

        public static void setFingerprintPromptShown(Context context, boolean shown) {
            SharedPreferences.Editor edit = context.getSharedPreferences("fingerprint", Context.MODE_PRIVATE).edit();
            edit.putBoolean("fingerprint_prompt_shown", shown);
            edit.commit();
        }

        public static boolean canLoginWithFingerprint(Context context, String accountId, String scopeId) {
            boolean isFpEnabled = isFingerprintEnabled(context);
            // Both conditions must hold: the enabled flag is set, and a non-null login is stored
            // for this account and scope. For example, enabled with nothing saved gives false.
            return isFpEnabled && FingerprintLogin.getStoredLogin(context, accountId, scopeId) != null;
        }
    }

    /*-- Last used camera, kept in the "fingerprint" preferences. Not encrypted. --*/
    public static class CameraPreference {
        public static String getLastUsedCamera(Context context) {
            // Shares the "fingerprint" file with FingerprintSettings under its own key. A null
            // context gives "back".
            SharedPreferences prefs = getPreferences(context, "fingerprint");
            if (prefs == null)
                return "back";

            String lastUsedCamera = prefs.getString("last_used_camera", "back");
            return lastUsedCamera;
        }

        public static void toggleCamera(Context context) {
            String currentCamera = getLastUsedCamera(context);
            // Any stored value other than "front" switches the camera to "front", including "back"
            // or an unexpected string.
            if (currentCamera.equals("front"))
                setLastUsedCamera(context, "back");
            else
                setLastUsedCamera(context, "front");
        }

        public static void setLastUsedCamera(Context context, String camera) {
            // A null context yields a null editor, so the write is skipped without error.
            SharedPreferences.Editor edit = getEditor(context, "fingerprint");
            if (edit == null)
                return;
            edit.putString("last_used_camera", camera);
            edit.commit();
        }
    }

    /*-- Offline Module - Check-in --*/
    public static class CheckinOffline {
    	private static SharedPreferences getPrefs(Context context, String scannerid) {
    		// One file per scanner ID, so each scanner keeps its own offline flag and sync time.
    		return SecurePrefs.getPreferences(context, "checkin_offline_" + scannerid);
    	}

    	public static void setOfflineUsage(Context context, String scannerid, boolean isOffline) {
  	 		SharedPreferences prefs = SecurePrefs.CheckinOffline.getPrefs(context, scannerid);
    		if (prefs == null)
    			return;

    		SharedPreferences.Editor edit = prefs.edit();
    		if (edit == null)
    			return;

    		// The flag is stored as the strings "1" and "0", which isOfflineUsage compares
    		// against.
    		edit.putString("offline_usage", isOffline ? "1" : "0");
    		// Leaving offline mode drops the last sync time, so getSyncTimestamp returns an empty
    		// string until the next update.
    		if (!isOffline)
    			edit.remove("sync_timestamp");
    		edit.commit();
    	}

    	public static boolean isOfflineUsage(Context context, String scannerid) {
    		SharedPreferences prefs = SecurePrefs.CheckinOffline.getPrefs(context, scannerid);
    		if (prefs == null)
    			return false;

    		// Any value other than "1" reads as not offline, including a missing entry.
    		return prefs.getString("offline_usage", "0").equals("1");
    	}

    	public static String getSyncTimestamp(Context context, String scannerid) {
    		SharedPreferences prefs = SecurePrefs.CheckinOffline.getPrefs(context, scannerid);
    		if (prefs == null)
    			return "";

    		return prefs.getString("sync_timestamp", "");
    	}

    	// This writes now timestamp to "sync_timestamp"
    	public static void updateSyncTimestamp(Context context, String scannerid) {
    		long now = System.currentTimeMillis();
    		Date nowDate = new Date(now);
    		// Stored as formatted text rather than epoch milliseconds; getSyncTimestamp hands it
    		// back unchanged.
    		String timestamp = com.melvovio.app.utils.TimeFormatter.formatDateInLocale(context, nowDate);
    		SharedPreferences prefs = SecurePrefs.CheckinOffline.getPrefs(context, scannerid);
    		if (prefs == null)
    			return;

    		SharedPreferences.Editor edit = prefs.edit();
    		if (edit == null)
    			return;

    		edit.putString("sync_timestamp", timestamp);
    		edit.commit();
    	}
    }

    /*-- Offline Module - Registrants --*/
    public static class RegistrantsOffline {
		// This writes now timestamp to "sync_timestamp"
    	public static void updateSyncTimestamp(Context context) {
			long now = System.currentTimeMillis();
			Date nowDate = new Date(now);
			// Formats with formatDateTime, whereas check-in uses formatDateInLocale.
			String timestamp = com.melvovio.app.utils.TimeFormatter.formatDateTime(context, nowDate);
    		// All registrants share the single "registrants_offline" file, unlike check-in, which
    		// keeps one file per scanner.
    		SharedPreferences.Editor edit = SecurePrefs.getEditor(context, "registrants_offline");
    		if (edit == null)
    			return;

    		edit.putString("sync_timestamp", timestamp);
    		edit.commit();
    	}
    }
}
