package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.database.DatabaseHelper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The login and session store of the app.
 *
 * Everything is kept in the app's preferences, next to what EmailSettings keeps there:
 * "melvovio" + appId holds the app-level user values, "melvovio" + appId + "_" + eventId those of
 * one event. ApiResponseParser writes the user values of a "checklogin" answer into both
 * (userid, attendeeid, leadformid, externaluserid, role, userregistrantid, stayloggedin,
 * permissions); this class adds the login name and password hash, at app level and per event,
 * and reads the current user's row from the "registrant" table.
 *
 * Requests are signed with hash version 2: the hash of the stored password hash followed by the
 * "currenttimestamp" that goes with the request.
 */
public class SessionStore {

    /** Preference keys this class writes itself. */
    private static final String KEY_LOGIN = "login";
    private static final String KEY_PASSHASH = "passhash";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_USER_EMAIL = "useremail";
    private static final String KEY_SELECTED_EVENT = "selectedevent";

    /** The user values a "checklogin" answer stores and a logout removes. */
    private static final String[] USER_KEYS = {"id", "userid", "attendeeid", "leadformid", "externaluserid",
            "role", "userregistrantid"};

    //==============================================================================================
    // Preferences
    //==============================================================================================

    private static String getPreferencesName(String appId) {
        return "melvovio" + appId;
    }

    private static String getPreferencesName(String appId, String eventId) {
        return getPreferencesName(appId) + "_" + eventId;
    }

    /**
     * The app-level preferences, the same file EmailSettings keeps the language and e-mail in.
     */
    public static SharedPreferences getUserPreferences(Context context) {
        if (context == null)
            return null;

        return context.getSharedPreferences(getPreferencesName(AppConfig.appId), Context.MODE_PRIVATE);
    }

    public static SharedPreferences getPreferences(Context context) {
        return getUserPreferences(context);
    }

    /**
     * The preferences of one event of the current app; a blank event id gives the app-level ones.
     */
    public static SharedPreferences getEventPreferences(Context context, String eventId) {
        return getAccountPreferences(context, AppConfig.appId, eventId);
    }

    public static SharedPreferences getPreferences(Context context, String eventId) {
        return getEventPreferences(context, eventId);
    }

    /**
     * The preferences of an app/event pair, where the login of that event is kept.
     */
    static SharedPreferences getAccountPreferences(Context context, String appId, String eventId) {
        if (context == null)
            return null;

        if (StringUtil.isNullOrBlank(eventId))
            return context.getSharedPreferences(getPreferencesName(appId), Context.MODE_PRIVATE);

        return context.getSharedPreferences(getPreferencesName(appId, eventId), Context.MODE_PRIVATE);
    }

    /**
     * A copy of the app-level string values, with "id" holding the current user id.
     */
    public static Bundle getPrefs(Context context) {
        Bundle bundle = new Bundle();
        SharedPreferences prefs = getUserPreferences(context);
        if (prefs != null) {
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                if (entry.getValue() instanceof String)
                    bundle.putString(entry.getKey(), (String) entry.getValue());
            }
        }

        bundle.putString("id", getUserId(context));
        return bundle;
    }

    /**
     * Makes sure the database that the user rows are read from is open.
     */
    public static void init(Context context) {
        if (context != null)
            DatabaseHelper.getInstance(context);
    }

    private static Context getAppContext() {
        return TCApplication.getInstance().getApplicationContext();
    }

    private static String getCurrentEventId() {
        return EventManager.getInstance().getEventId();
    }

    /**
     * A user value of the current event, or the app-level one when the event has none.
     */
    private static String readUserValue(Context context, String key) {
        if (context == null)
            return null;

        String eventId = getCurrentEventId();
        if (!StringUtil.isNullOrBlank(eventId)) {
            String value = getEventPreferences(context, eventId).getString(key, null);
            if (value != null)
                return value;
        }

        return getUserPreferences(context).getString(key, null);
    }

    //==============================================================================================
    // Current user
    //==============================================================================================

    /**
     * The id of the logged-in user (the registrant id the server answered), or null.
     */
    public static String getUserId(Context context) {
        return readUserValue(context, "userid");
    }

    public static String getCurrentUserId(Context context) {
        return getUserId(context);
    }

    public static String getSessionId(Context context) {
        return getUserId(context);
    }

    public static String getSessionKey(Context context) {
        return getUserId(context);
    }

    /**
     * The token that identifies the user's session to the server: the user id, or null when no
     * user is logged in.
     */
    public static String getSessionToken(Context context) {
        return getUserId(context);
    }

    public static String getAttendeeId(Context context) {
        return readUserValue(context, "attendeeid");
    }

    /**
     * The user's registrant id: the "userregistrantid" of the login, else the user id, else "".
     */
    public static String getRegistrantId(Context context) {
        String registrantId = readUserValue(context, "userregistrantid");
        if (StringUtil.isNullOrBlank(registrantId))
            registrantId = getUserId(context);

        return registrantId == null ? "" : registrantId;
    }

    /** The lead form of the lead scanner, as the login answered it. */
    public static String getFormId(Context context) {
        return readUserValue(context, "leadformid");
    }

    public static String getUserRole(Context context) {
        return readUserValue(context, "role");
    }

    /**
     * The user id as a number, 0 when there is none.
     */
    public static long getAccountId(Context context) {
        try {
            return Long.parseLong(getUserId(context));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The user id the login of the given event answered, else the app-level one.
     */
    public static String getEventAccountId(Context context, EventManager eventManager) {
        String eventId = eventManager.getEventId();
        if (context != null && !StringUtil.isNullOrBlank(eventId)) {
            String userId = getEventPreferences(context, eventId).getString("userid", null);
            if (userId != null)
                return userId;
        }

        return context == null ? null : getUserPreferences(context).getString("userid", null);
    }

    private static DataRecord loadRegistrant(String registrantId) {
        if (StringUtil.isNullOrBlank(registrantId))
            return new DataRecord();

        return DatabaseHelper.getFirstRowArgs("registrant", "id = ?", new String[]{registrantId});
    }

    /**
     * The logged-in user's row of the "registrant" table; an empty record when there is none.
     */
    public static DataRecord getAccountRecord(Context context) {
        return loadRegistrant(getUserId(context));
    }

    public static DataRecord getAccount(Context context) {
        return getAccountRecord(context);
    }

    public static DataRecord getCurrentUser(Context context) {
        return getAccountRecord(context);
    }

    public static DataRecord getUser(Context context) {
        return getAccountRecord(context);
    }

    public static DataRecord getRegistrant(Context context) {
        return getAccountRecord(context);
    }

    public static DataRecord getCurrentRegistrant(Context context) {
        return getAccountRecord(context);
    }

    public static DataRecord getCurrentSession(Context context) {
        return getAccountRecord(context);
    }

    public static DataRecord getSessionRecord(Context context) {
        return getAccountRecord(context);
    }

    public static DataRecord loadProfile(Context context) {
        return getAccountRecord(context);
    }

    /**
     * The user's row for the event of the given manager.
     */
    public static DataRecord loadAccountForEvent(Context context, EventManager eventManager) {
        return loadRegistrant(getEventAccountId(context, eventManager));
    }

    /**
     * The current session: the user's record, or null when the app asks for a login that has not
     * been given.
     */
    public static DataRecord getSession(Context context) {
        if (!getLoginMode(context).equals("public") && !isLoggedIn(context))
            return null;

        return getAccountRecord(context);
    }

    //==============================================================================================
    // Login state
    //==============================================================================================

    /**
     * Logged in means a login is stored for the current app and event, and the server answered a
     * user id for it.
     */
    public static boolean isLoggedIn(Context context) {
        if (context == null)
            return false;

        return !StringUtil.isNullOrBlank(getLogin(context)) && getUserId(context) != null;
    }

    public static boolean isLoggedIn() {
        return isLoggedIn(getAppContext());
    }

    public static boolean isSignedIn() {
        return isLoggedIn();
    }

    public static boolean isSessionActive() {
        return isLoggedIn();
    }

    public static boolean isSessionValid(Context context) {
        return isLoggedIn(context);
    }

    /**
     * A logged-in user with a registrant, who can rate, review or post under a name.
     */
    public static boolean isRegistered(Context context) {
        return isLoggedIn(context) && !StringUtil.isNullOrBlank(getRegistrantId(context));
    }

    /**
     * Posting anonymously is a choice only a logged-in user has; without a login everything is
     * anonymous anyway.
     */
    public static boolean isAnonymousAllowed(Context context) {
        return isLoggedIn(context);
    }

    public static boolean canUseMessaging(Context context) {
        return isLoggedIn(context);
    }

    public static boolean isLoggedInToEvent(Context context, String eventId) {
        if (context == null || StringUtil.isNullOrBlank(eventId))
            return false;

        if (StringUtil.isNullOrBlank(getLoginForEvent(context, AppConfig.appId, eventId)))
            return false;

        SharedPreferences prefs = getEventPreferences(context, eventId);
        return prefs.getString("userid", getUserPreferences(context).getString("userid", null)) != null;
    }

    /**
     * An event is open to the user unless it is listed as not accessible, or it asks for a login
     * the user has not given.
     */
    public static boolean isEventAccessible(Context context, String eventId) {
        if (StringUtil.isNullOrBlank(eventId))
            return false;

        DataRecord blocked = DatabaseHelper.getFirstRow("notaccessibleevents", "id", eventId);
        if (blocked.hasValue("id") && blocked.hasValue("status"))
            return false;

        DataRecord event = DatabaseHelper.getFirstRow("events", "id", eventId);
        String permissions = event.getTextOrDefault("permissions", "public");
        return permissions.equals("public") || isLoggedInToEvent(context, eventId);
    }

    /**
     * Whether the event offers logging in with a fingerprint ("fingerprintenabled" of its login
     * settings).
     */
    public static boolean isFingerprintLoginEnabled(String eventId) {
        if (StringUtil.isNullOrBlank(eventId))
            return false;

        DataRecord settings = DatabaseHelper.getFirstRow("loginsettings", "eventid", eventId);
        return settings.getTextOrDefault("fingerprintenabled", "0").equals("1");
    }

    /**
     * The permissions of the app ("public", "loginenabled" or "private") as the last login
     * answered them, else those of the app row; "public" when neither is known.
     */
    private static String getPermissions(Context context) {
        String permissions = null;
        SharedPreferences prefs = getUserPreferences(context);
        if (prefs != null)
            permissions = prefs.getString("permissions", null);

        if (StringUtil.isNullOrBlank(permissions))
            permissions = DatabaseHelper.getFirstRow("app", "id", AppConfig.appId).getTextOrDefault("permissions", "public");

        return StringUtil.isNullOrBlank(permissions) ? "public" : permissions;
    }

    public static String getLoginMode(Context context) {
        return getPermissions(context);
    }

    public static String getLoginType(Context context) {
        return getPermissions(context);
    }

    public static String getAccessType(Context context) {
        return getPermissions(context);
    }

    public static String getAccountType(Context context) {
        return getPermissions(context);
    }

    /**
     * "private" once a login was refused (ApiResponseParser marks the app type in "TAPTARGET"),
     * else the app's permissions.
     */
    public static String getAccessLevel(Context context) {
        SharedPreferences appType = context.getSharedPreferences("TAPTARGET", Context.MODE_PRIVATE);
        return appType.getString("APPTYPE", getPermissions(context));
    }

    //==============================================================================================
    // Logins and request hashes
    //==============================================================================================

    /**
     * The hash that is sent instead of the password.
     */
    public static String hashPassword(Context context, String password) {
        return DensityUtils.sha512Hex(password == null ? "" : password);
    }

    /**
     * Hash version 2 of a request: the password hash and the request's timestamp hashed together.
     */
    private static String buildRequestHash(String passwordHash, String timestamp) {
        if (StringUtil.isNullOrBlank(passwordHash))
            return "";

        return DensityUtils.sha512Hex(passwordHash + timestamp);
    }

    /**
     * The login of an app/event pair, else the app-level login of that app; "" when none.
     */
    public static String getLoginForEvent(Context context, String appId, String eventId) {
        String login = getAccountPreferences(context, appId, eventId).getString(KEY_LOGIN, null);
        if (StringUtil.isNullOrBlank(login))
            login = getAccountPreferences(context, appId, null).getString(KEY_LOGIN, null);

        return login == null ? "" : login;
    }

    private static String getPasswordHashForEvent(Context context, String appId, String eventId) {
        SharedPreferences prefs = getAccountPreferences(context, appId, eventId);
        if (StringUtil.isNullOrBlank(prefs.getString(KEY_LOGIN, null)))
            prefs = getAccountPreferences(context, appId, null);

        return prefs.getString(KEY_PASSHASH, null);
    }

    public static String getHashForEvent(Context context, String timestamp, String appId, String eventId) {
        return buildRequestHash(getPasswordHashForEvent(context, appId, eventId), timestamp);
    }

    public static String getLogin(Context context) {
        return getLoginForEvent(context, AppConfig.appId, getCurrentEventId());
    }

    public static String getUserName(Context context) {
        return getLogin(context);
    }

    public static String getHash(Context context, String timestamp) {
        return getHashForEvent(context, timestamp, AppConfig.appId, getCurrentEventId());
    }

    /**
     * login, hashversion and hash for a login signed at the given time, and the time itself as
     * "currenttimestamp" when withTimestamp; nothing without a login.
     */
    private static List<BasicNameValuePair> loginPairs(String login, String passwordHash, String timestamp, boolean withTimestamp) {
        List<BasicNameValuePair> pairs = new ArrayList<>();
        if (StringUtil.isNullOrBlank(login))
            return pairs;

        pairs.add(new BasicNameValuePair("login", login));
        pairs.add(new BasicNameValuePair("hashversion", "2"));
        pairs.add(new BasicNameValuePair("hash", buildRequestHash(passwordHash, timestamp)));
        if (withTimestamp)
            pairs.add(new BasicNameValuePair("currenttimestamp", timestamp));
        return pairs;
    }

    /**
     * The parameters that sign a request with the given login; none without a login.
     */
    public static List<BasicNameValuePair> buildLoginParams(Context context, String login, String passwordHash) {
        return loginPairs(login, passwordHash, TimeFormatter.currentUnixTime(), true);
    }

    public static List<NameValuePair> getLoginParams(Context context, String login, String passwordHash) {
        return new ArrayList<NameValuePair>(buildLoginParams(context, login, passwordHash));
    }

    /**
     * The stored login of an app/event pair, signed at the given time. The caller sends that time
     * as "currenttimestamp" itself, so it is left out here.
     */
    public static List<NameValuePair> getSessionParams(Context context, String appId, String eventId, String timestamp) {
        String login = getLoginForEvent(context, appId, eventId);
        String passwordHash = getPasswordHashForEvent(context, appId, eventId);
        return new ArrayList<NameValuePair>(loginPairs(login, passwordHash, timestamp, false));
    }

    /**
     * The stored login of the current app and event, signed for a request that is built by hand
     * (a multipart upload).
     */
    public static List<BasicNameValuePair> getExtraParams(Context context) {
        return loginPairs(getLogin(context), getPasswordHashForEvent(context, AppConfig.appId, getCurrentEventId()),
                TimeFormatter.currentUnixTime(), true);
    }

    private static void writeLogin(SharedPreferences prefs, String login, String passwordHash) {
        prefs.edit()
                .putString(KEY_LOGIN, login)
                .putString(KEY_PASSHASH, passwordHash)
                .commit();
    }

    /**
     * Keeps a login for the current app (forApp) and for the current event (forEvent).
     */
    public static void storeLogin(Context context, String login, String passwordHash, boolean forApp, boolean forEvent) {
        if (context == null || StringUtil.isNullOrBlank(login))
            return;

        if (forApp)
            writeLogin(getUserPreferences(context), login, passwordHash);

        String eventId = getCurrentEventId();
        if (forEvent && !StringUtil.isNullOrBlank(eventId))
            writeLogin(getEventPreferences(context, eventId), login, passwordHash);

        // The account of the login is also kept as "id", where screens read the current user.
        getUserPreferences(context).edit().putString("id", getUserId(context)).commit();
    }

    /**
     * Like storeLogin; the credentials of the store of older versions are removed once they are
     * kept in the current form.
     */
    public static void saveCredentials(Context context, String login, String passwordHash, boolean forApp, boolean forEvent) {
        storeLogin(context, login, passwordHash, forApp, forEvent);
        getUserPreferences(context).edit().remove("username").remove("password").commit();
    }

    /** The login name of the store of older versions. */
    public static String getUsername(Context context) {
        return getUserPreferences(context).getString("username", null);
    }

    /** The password hash of the store of older versions. */
    public static String getPassword(Context context) {
        return getUserPreferences(context).getString("password", null);
    }

    /**
     * Keeps the login of one app/event pair (apps whose events each have their own login).
     */
    public static void storeSession(Context context, String login, String passwordHash, String appId, String eventId) {
        if (context == null || StringUtil.isNullOrBlank(login))
            return;

        writeLogin(getAccountPreferences(context, appId, eventId), login, passwordHash);
        getUserPreferences(context).edit().putString("id", getUserId(context)).commit();
    }

    /**
     * Keeps the user name of a single sign-on login; the token of the sign-on stands in for the
     * password hash.
     */
    public static void storeUsername(Context context, String username, String token) {
        storeLogin(context, username, token, true, true);
    }

    /**
     * Removes the login and the user values of an event, and those of the app; the user has to
     * log in again.
     */
    public static void clearSession(Context context, String eventId) {
        if (context == null)
            return;

        List<SharedPreferences> stores = new ArrayList<>();
        stores.add(getUserPreferences(context));
        if (!StringUtil.isNullOrBlank(eventId))
            stores.add(getEventPreferences(context, eventId));

        for (SharedPreferences prefs : stores) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(KEY_LOGIN).remove(KEY_PASSHASH);
            for (String key : USER_KEYS)
                editor.remove(key);
            editor.commit();
        }
    }

    public static void clearSession(Context context) {
        clearSession(context, getCurrentEventId());
    }

    //==============================================================================================
    // E-mail
    //==============================================================================================

    /**
     * The address the user gave (EmailSettings shows it under the same key).
     */
    public static void storeEmail(Context context, String email) {
        getUserPreferences(context).edit().putString(KEY_EMAIL, email).commit();
    }

    public static void saveEmail(Context context, String email) {
        storeEmail(context, email);
    }

    public static String loadEmail(Context context) {
        return getUserPreferences(context).getString(KEY_EMAIL, null);
    }

    public static String getSavedEmail(Context context) {
        return loadEmail(context);
    }

    /**
     * The address of the user's registrant as the server sent it.
     */
    public static void setUserEmail(Context context, String email) {
        getUserPreferences(context).edit().putString(KEY_USER_EMAIL, email).commit();
    }

    /**
     * The address the user gave, else the one the server sent.
     */
    public static String getEmail(Context context) {
        String email = loadEmail(context);
        if (StringUtil.isNullOrBlank(email))
            email = getUserPreferences(context).getString(KEY_USER_EMAIL, null);

        return email;
    }

    public static boolean hasEmail(Context context) {
        return !StringUtil.isNullOrBlank(getEmail(context));
    }

    //==============================================================================================
    // Event values
    //==============================================================================================

    /**
     * The event that EventPreferences.setSelectedEvent stored; "" when none.
     */
    public static String getStoredEventValue(Context context) {
        return getUserPreferences(context).getString(KEY_SELECTED_EVENT, "");
    }

    static void setStoredEventValue(Context context, String eventId) {
        getUserPreferences(context).edit().putString(KEY_SELECTED_EVENT, eventId).commit();
    }

    /**
     * Keeps the top-level keys of the event's last data answer.
     */
    public static void storeResponseKeys(String eventId, Collection<String> keys) {
        getEventPreferences(getAppContext(), eventId).edit()
                .putStringSet("responsekeys", new HashSet<String>(keys))
                .commit();
    }

    /**
     * Keeps the server environment an event was loaded from.
     */
    public static void saveEnvironment(String appId, String eventId, String environment) {
        getAccountPreferences(getAppContext(), appId, eventId).edit()
                .putString("environment", environment)
                .commit();
    }

    //==============================================================================================
    // Launchers linked from content
    //==============================================================================================

    /**
     * Whether a launcher a link points at exists and may be opened by the user.
     */
    public static boolean canOpenLauncher(Activity activity, String launcherId) {
        if (activity == null || StringUtil.isNullOrBlank(launcherId))
            return false;

        DataRecord launcher = DatabaseHelper.getFirstRow("launchers", "id", launcherId);
        return launcher.hasValue("id") && ActionBarTitles.canOpenLauncher(launcher);
    }

    /**
     * Opens the module of a launcher under the given title (the launcher's own title when blank).
     */
    public static void openLauncher(FragmentActivity activity, Fragment fragment, String launcherId, String title) {
        FragmentActivity host = activity != null ? activity : fragment.getActivity();
        Navigator.NavigationTarget target = ActionBarTitles.resolveLauncherTarget(host, launcherId);
        if (host == null || target == null)
            return;

        Navigator.openActivity(host, target.intent, target.clazz, StringUtil.isNullOrBlank(title) ? target.title : title);
    }
}
