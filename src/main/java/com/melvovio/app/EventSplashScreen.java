/*
 * Shows a splash image while it signs in and downloads app or event data in the background, then
 * returns a result code to the calling activity. onCreate copies the intent extras into fields,
 * picks the splash image, builds the request parameters and starts LoginTask. With no event id,
 * the task calls getApp and, when exactly one event is stored, also calls getEvent; with an event
 * id it calls getEvent directly. On success it caches navbar images, stores the session, syncs the
 * account and messages, and records the selected event. onPostExecute then finishes with 1112, or
 * with 1113 plus the `message` field, which both doInBackground and checkEventAccess write.
 */
package com.melvovio.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;

import com.melvovio.app.modules.notedetail.AccountSync;
import com.melvovio.app.modules.messages.MessageSync;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.ApiResponseParser;
import com.melvovio.app.utils.ApiResponseParser.LoginResult;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.AppConfig.DebugLog;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EmailSettings;
import com.melvovio.app.utils.EventPreferences;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.ControlText;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.localization.NavbarImages;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class EventSplashScreen extends TCActivity {
    /**
     * Filled from intent extras in onCreate and left null when an extra is absent; login and
     * passwordHash are read again by storeCredentials on the background thread.
     */
    private String eventId;
    private String appId;
    private String login;
    private String passwordHash;
    /**
     * Resolved per app and event; a null or blank value makes loadSplashImage fall back to a
     * bundled drawable.
     */
    private String splashImageUrl;

    /**
     * The activity result is always RESULT_OK, so callers tell success from failure by the
     * EXTRA_RESULT extra (1112 or 1113 from onPostExecute).
     */
    private void setResultAndFinish(int result) {
        Intent intent = new Intent();
        intent.putExtra("EXTRA_RESULT", result);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Adds the user-facing text under EXTRA_MESSAGE; onPostExecute uses it for the failure code
     * 1113.
     */
    private void finishWithMessage(int result, String message) {
        Intent intent = new Intent();
        intent.putExtra("EXTRA_RESULT", result);
        intent.putExtra("EXTRA_MESSAGE", message);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Returns true from doInBackground when the home screen may start; on false, `message` holds
     * the text passed back to the caller.
     */
    private class LoginTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * May be rewritten in doInBackground when getApp yields a single event, so the later
         * navbar, session and preference steps use the resolved id.
         */
        private String selectedEventId;
        private boolean loginProvided;
        String message;
        /**
         * The same list built in onCreate; it is appended to in place, so a getEvent request also
         * carries every getApp parameter plus eventid, os and timestamp.
         */
        List<NameValuePair> requestParams;

        public LoginTask(List<NameValuePair> requestParams,
                boolean hasLoginCredentials, String eventId) {
            this.requestParams = requestParams;
            this.loginProvided = hasLoginCredentials;
            this.selectedEventId = eventId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Preset so that an exception before any result is parsed still leaves the
            // incorrect-credentials text for onPostExecute.
            message = ControlText
                    .getStringFromDb("login_alert_message_incorrect_credentials");
            // Stays false unless a parsed result equals Continue, which sends the task to the
            // failure path.
            boolean canStartHome = false;

            try {
                ApiResponseParser parser = new ApiResponseParser(
                        EventSplashScreen.this);
                // A null or blank event id means the app itself must be loaded first; otherwise
                // only that event's data is requested.
                if (StringUtil.isNullOrBlank(selectedEventId)) {
                    // There is no event selected -> call getApp
                    String packageName = getPackageName();
                    // Demo app
                    if ((packageName != null)
                            && (packageName.contains(".demoapp"))) {
                        // Only for a demo package, the getApp request asks for pre-event data as
                        // well.
                        requestParams
                                .add(new BasicNameValuePair("status", "pre-event"));
                    }
                    LoginResult loginResult = parser.parseLoginResponse(
                            ApiClient.postStream("getApp", requestParams, true),
                            true);
                    // When the user supplied a login, activation and password-recovery outcomes
                    // are turned into LoginText, so messageFor returns that text instead; without
                    // a login they pass through unchanged.
                    if (loginProvided
                            && (loginResult == LoginResult.ACTIVATION_WITH_PASSWORD_RECOVERY
                                    || loginResult == LoginResult.ACTIVATION || loginResult == LoginResult.PASSWORD_RECOVERY)) {
                        loginResult = LoginResult.LoginText;
                    }
                    // The app - data has been loaded
                    canStartHome = loginResult == LoginResult.Continue;

                    // Reset the previous language strings (of another event)
                    LocalizationUtil.removeAppStrings(AppConfig.appId);
                    // Reload the app strings from database
                    LocalizationUtil.loadAppStrings(AppConfig.appId);

                    // Set even on success, but onPostExecute shows it only when the task returns
                    // false.
                    message = ApiResponseParser.messageFor(loginResult);
                    // Runs after the app strings are reloaded from the database, followed by
                    // LocalizationUtil.init and the application language update, in that order.
                    EmailSettings.resolveLanguage(EventSplashScreen.this, null);
                    LocalizationUtil.init();
                    TCApplication.updateLanguage(getBaseContext(), null);
                    // Number of events
                    if (canStartHome) {
                        // Decides the next step: 1 event fetches it at once, 0 events succeeds
                        // only if no non-accessible events exist, and any other count keeps the
                        // getApp outcome with selectedEventId still blank.
                        int numberOfEvents = DatabaseHelper
                                .countRows("events");

                        // A single event -> call getEvent
                        if (numberOfEvents == 1) {
                            String eventId = DatabaseHelper
                                    .getFirstRowByName("events").getText("id");
                            // Stored in the task field so storeCredentials, NavbarImages and
                            // EventPreferences receive this id, not the blank one passed in.
                            selectedEventId = eventId;
                            // Check if the event can be accessed
                            if (!checkEventAccess(eventId)) {
                                // Returns before getEvent and skips the success steps below;
                                // checkEventAccess has already put the error text in `message`.
                                return false;
                            }
                            requestParams.add(new BasicNameValuePair(
                                    "eventid", eventId));
                            requestParams.add(new BasicNameValuePair("os",
                                    "Android"));

                            // The timestamp of the locally stored event row is sent with the
                            // getEvent request.
                            DataRecord record = DatabaseHelper
                                    .getFirstRow("events", "id", eventId);
                            requestParams.add(new BasicNameValuePair(
                                    "timestamp", record.getText("timestamp")));
                            // Parsed with parseEventData here, while the direct-event branch uses
                            // parseEventResponse with a deleteAllEventData flag.
                            loginResult = parser.parseEventData(
                                    ApiClient.postStream("getEvent",
                                            requestParams, true), eventId);
                            if (loginProvided
                                    && (loginResult == LoginResult.ACTIVATION_WITH_PASSWORD_RECOVERY
                                            || loginResult == LoginResult.ACTIVATION || loginResult == LoginResult.PASSWORD_RECOVERY)) {
                                loginResult = LoginResult.LoginText;
                            }
                            canStartHome = loginResult == LoginResult.Continue;
                            message = ApiResponseParser.messageFor(loginResult);
                            // Reset the previous language strings (of another
                            // event) and load the event strings
                            LocalizationUtil.removeEventStrings(
                                    AppConfig.appId, eventId);
                            // Runs after removeEventStrings, so the event strings are replaced
                            // rather than added to the previous ones.
                            LocalizationUtil.storeEventString(AppConfig.appId,
                                    eventId);
                        } else if (numberOfEvents == 0) {
                            // Check if there are non accessible events
                            canStartHome = checkEventAccess("");
                        }
                    }
                } else {
                    // Download the event resources
                    requestParams
                            .add(new BasicNameValuePair("eventid", selectedEventId));

                    // The timestamp is taken from the stored row of the event chosen by the
                    // caller.
                    DataRecord record = DatabaseHelper.getFirstRow(
                            "events", "id", selectedEventId);
                    requestParams.add(new BasicNameValuePair("timestamp",
                            record.getText("timestamp")));
                    requestParams.add(new BasicNameValuePair("os", "Android"));

                    final Intent startingIntent = getIntent();
                    // Read from the starting intent; createIntent never sets it, so it is false
                    // unless the caller adds the extra itself.
                    final boolean deleteAllEventData = startingIntent.getBooleanExtra(
                            "deleteAllEventData", false);

                    LoginResult loginResult = parser.parseEventResponse(
                            ApiClient.postStream("getEvent", requestParams,
                                    true), selectedEventId, deleteAllEventData);
                    if (loginProvided
                            && (loginResult == LoginResult.ACTIVATION_WITH_PASSWORD_RECOVERY
                                    || loginResult == LoginResult.ACTIVATION || loginResult == LoginResult.PASSWORD_RECOVERY)) {
                        loginResult = LoginResult.LoginText;
                    }
                    canStartHome = loginResult == LoginResult.Continue;
                    message = ApiResponseParser.messageFor(loginResult);
                    // Reset the previous language strings (of another event)
                    // and load the event strings
                    LocalizationUtil.removeEventStrings(AppConfig.appId,
                            selectedEventId);
                    LocalizationUtil.storeEventString(AppConfig.appId,
                            selectedEventId);
                }
            } catch (Exception e) {
                // Any exception is only logged; canStartHome keeps the value it had when the
                // exception was thrown, so a throw after a Continue result still goes on to the
                // success steps.
                DebugLog.e("Login", "Error while login : " + e.getMessage());
            }

            // Download and store the navbar images
            if (canStartHome) {
                try {
                    // A failure here is logged and does not stop the session from being stored or
                    // the task from succeeding.
                    new NavbarImages().cacheImageAppearances(selectedEventId);
                } catch (Exception e) {
                    DebugLog.e("Login", "Error while downloading the image resources : " + e.getMessage());
                }

                // Store the session
                storeCredentials(EventSplashScreen.this, AppConfig.appId, selectedEventId);
                // The account sync runs after the credentials are stored, with the account id read
                // from SessionStore.
                EventSplashScreen screen = EventSplashScreen.this;
                AccountSync.sync(screen,
                        SessionStore.getAccountId(screen));
                // Store the selected event in the prefs
                EventPreferences.setSelectedEvent(EventSplashScreen.this,
                        selectedEventId);
                // Message sync runs last, after the selected event has been written to the
                // preferences.
                MessageSync.syncMessages(EventSplashScreen.this);
            }

            return canStartHome;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isFinishing()) {
                // There's nothing to do if we're already finishing
                return;
            }
        }

        /**
         * A "public" access type stores a session tied to the app and event; any other type,
         * including null, stores only the login and password hash.
         */
        public void storeCredentials(final Context context, final String appId,
                final String eventId) {
            // Store the account/event
            String accessType = SessionStore.getAccessType(context);
            // Checks for null first, so a missing access type takes the storeLogin branch.
            if ((accessType != null) && (accessType.equals("public"))) {
                SessionStore.storeSession(context, login, passwordHash, appId,
                        eventId);
            } else {
                SessionStore.storeLogin(context, login, passwordHash, true,
                        true);
            }
        }

        /*
         * Checks whether the user has access to the given event, based on the
         * stored not-accessible events.
         */
        private boolean checkEventAccess(String eventId) {
            // Check if it is the demo app -> pre-events may be shown
            boolean isDemoApp = (getPackageName() != null)
                    && (getPackageName().contains(".demoapp"));

            // No event given while there are non-accessible events -> error
            // message
            if (StringUtil.isNullOrBlank(eventId)
                    && DatabaseHelper.countRows("notaccessibleevents") > 0) {
                message = LocalizationUtil
                        .getStringFromDb("splashscreen_error_user_permissions");
                return false;
            }

            // Reached with a blank id only when no non-accessible rows exist. A row counts as not
            // accessible only if it has both id and status.
            DataRecord record = DatabaseHelper.getFirstRow(
                    "notaccessibleevents", "id", eventId);
            boolean isPreEvent = false;
            boolean isNotAccessible = false;
            // Check if status == pre-event
            if (record != null && record.hasValue("id")
                    && record.hasValue("status")) {
                isNotAccessible = true;
                // Check if the event is a pre-event (status = pre-event)
                isPreEvent = record.getText("status").equals(
                        "pre-event");
            }

            // For example, a pre-event row outside the demo app gives the unable-to-launch text;
            // inside the demo app the same row gives the permissions text, since only the non-demo
            // case is singled out.
            if (isNotAccessible) {
                // Pre-event, but no demo app -> error message
                if (isPreEvent && !isDemoApp) {
                    message = LocalizationUtil
                            .getStringFromDb("splashscreen_error_unable_to_launch_event");
                } else
                // Error message
                {
                    message = LocalizationUtil
                            .getStringFromDb("splashscreen_error_user_permissions");
                }
                return false;
            }
            // True when no matching row exists or the row lacks an id or a status.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Only start the home screen if canStartHome is true
            if (result) {
                // 1112 signals that the home screen may start; 1113 carries the failure text.
                setResultAndFinish(1112);
            } else {
                finishWithMessage(1113, message);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        // When the intent is null, all four fields stay null, which sends the task down the getApp
        // path with no login.
        if (null != getIntent()) {
            appId = getIntent().getStringExtra("appID");
            eventId = getIntent().getStringExtra("eventId");
            login = getIntent().getStringExtra("login");
            passwordHash = getIntent().getStringExtra(
                    "passwordHash");
        }

        // Looked up for the current app and event ids before any network call, so the splash shows
        // what is already stored locally.
        splashImageUrl = ControlText.getControlString("splashscreeniPhone5",
                appId, eventId);
        loadSplashImage((ImageView) findViewById(R.id.splash), splashImageUrl);

        List<NameValuePair> postData = new ArrayList<NameValuePair>();
        postData.add(new BasicNameValuePair("appid", appId));
        // Built as "android__", then the manufacturer and model joined by a space, then "__" and
        // the OS release; for example manufacturer M, model X and release 10 give "android__M
        // X__10".
        postData.add(new BasicNameValuePair("devicetype", "android__"
                + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL
                + "__" + android.os.Build.VERSION.RELEASE));
        // The language is resolved here for the request and again inside the task after the app
        // strings are reloaded.
        postData.add(new BasicNameValuePair("lang", EmailSettings
                .resolveLanguage(this, null)));
        postData.add(new BasicNameValuePair("deviceid", EmailSettings.getDeviceId(this)));
        postData.add(new BasicNameValuePair("bundleid", getPackageName()));
        postData.add(new BasicNameValuePair("os", "Android"));

        // Login parameters from SessionStore are appended after the device fields, so both getApp
        // and getEvent carry them.
        List<NameValuePair> list = SessionStore.getLoginParams(this, login, passwordHash);
        postData.addAll(list);

        // A null or blank login makes this false, so the task leaves activation and
        // password-recovery results unchanged.
        final boolean hasLoginCredentials = !StringUtil.isNullOrBlank(login);
        new LoginTask(postData, hasLoginCredentials, eventId)
                .execute(new Void[0]);
    }

    /**
     * The extra keys must match those read in onCreate, including the capitalised "appID".
     */
    public static final Intent createIntent(final Context context,
            final String appId, final String eventId, final String login, final String passwordHash) {

        final Intent intent = new Intent(context, EventSplashScreen.class);
        intent.putExtra("appID", appId);
        intent.putExtra("eventId", eventId);
        intent.putExtra("login", login);
        intent.putExtra("passwordHash", passwordHash);

        return intent;
    }

    private void loadSplashImage(final ImageView splashImageView, final String splashImageUrl) {
        if (StringUtil.isNullOrBlank(splashImageUrl)) {
            final Context context = getApplicationContext();
            // The orientation is read once, when the image is set during onCreate.
            if (DeviceUtils.isTablet(context)) {
                // Tablet
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // Tablet in landscape orientation
                    splashImageView.setImageResource(R.drawable.splash_tablet_landscape);
                } else {
                    // Tablet in portrait orientation
                    splashImageView.setImageResource(R.drawable.splash_tablet_portrait);
                }
            } else {
                // Phone
                splashImageView.setImageResource(R.drawable.splash);
            }
        } else {
            // A non-blank URL is handed to ImageUtil instead of using a bundled drawable.
            ImageUtil.showImage(splashImageView, splashImageUrl);
        }
    }
}
