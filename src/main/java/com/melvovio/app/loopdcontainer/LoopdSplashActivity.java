/*
 * Splash screen that refreshes app info for each known container app, then decides which screen
 * opens next. loadAppList sends one AppInfoRequest at a time, recording each finished app id in
 * seenAppIds and calling itself again until none are left. routeToNextScreen then picks the event,
 * checks access and either fetches the event or opens the timeline. When the login screen returns,
 * onActivityResult stores the credentials and starts the whole pass again. When the activity is
 * launched from the event list or navbar with a true flag, onCreate skips the app list and routes
 * at once.
 */
package com.melvovio.app.loopdcontainer;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.modules.launcher.ActivateAccountActivity;
import com.melvovio.app.utils.Account.SessionStore;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.AppConfig.DebugLog;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventLaunchRouter;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.EventOpener;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.event.AppInfoRequest;
import com.melvovio.app.utils.event.EventFetcher;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.localization.ControlText;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.ViewUtils3;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Show a splash screen, after performing initial load
 */
public class LoopdSplashActivity extends TCActivity {

    /**
     * Intent extra keys; onCreate only reads a value when the key is present, and records that
     * presence in hasEventListExtra or hasNavbarExtra.
     */
    public static String fromEventListExtra = "from_event_list";
    public static String fromNavbarExtra = "from_navbar";

    /**
     * Runs loadAppList off the main thread, because it starts with a database query.
     */
    private class LoadAppListTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            loadAppList();
            return null;
        }
    }

    /**
     * Credentials returned by the login screen; while both are non-null, every request from this
     * activity sends login params with encoding disabled.
     */
    private String login = null;
    private String passhash = null;
    boolean fromEventList = false;
    boolean hasEventListExtra = false;
    boolean hasNavbarExtra = false;
    /**
     * App ids whose info request succeeded in the current pass; cleared once no unseen id is left,
     * so a later pass starts over.
     */
    private ArrayList<String> seenAppIds = new ArrayList<>();

    private void loadAppList() {
        String eventId = EventManager.getInstance().getEventId();
        String query;
        // With an event, the self-join returns every app sharing an access code with any row of
        // that event: rows A/code1/e1, B/code1/e2 and C/code2/e3 with event e1 give A and B.
        // sqlEscapeString also adds the surrounding quotes.
        if (eventId != null) {
            query = "SELECT sameAccessCode.tcappid FROM %1$s AS ac INNER JOIN %1$s AS sameAccessCode ON ac.accesscode = sameAccessCode.accesscode WHERE ac.tceventid = %2$s GROUP BY sameAccessCode.tcappid";
            query = String.format(query, "appcontainer", DatabaseUtils.sqlEscapeString(eventId));
        } else {
            query = "SELECT tcappid FROM %1$s GROUP BY tcappid";
            query = String.format(query, "appcontainer");
        }

        List<DataRecord> appIds = DatabaseHelper.rawQueryAll(query);

        String nextAppId = null;
        // The loop does not stop at the first unseen id, so nextAppId ends as the last one in
        // result order: for A, B, C with nothing seen it picks C, then B, then A, one request
        // each.
        for (DataRecord appId : appIds) {
            if (seenAppIds.contains(appId.getText("tcappid"))) {
                // Already seen, move on to the next
                continue;
            }
            DebugLog.d("FRD_Load", "Appid: " + appId.getText("tcappid"));
            nextAppId = appId.getText("tcappid");
        }

        // All ids have been fetched, or the query returned none, so routing goes ahead.
        if (nextAppId == null) {
            seenAppIds.clear();
            routeToNextScreen();
        } else {
            final String appId = nextAppId;
            RequestBuilder req = new AppInfoRequest(this, appId);
            req.disableErrorDialog();
            // Success adds the id and recurses, which either requests the next app or routes once
            // all are seen.
            req.setCallback(new AppInfoRequest.AppInfoHandler(this, appId) {
                @Override
                public void onSuccess(String appId) {
                    seenAppIds.add(appId);
                    loadAppList();
                }

                @Override
                public void onIncorrectLogin() {
                    Intent intent = new Intent(LoopdSplashActivity.this, LoopdLoginActivity.class);
                    Intent launchIntent = LoopdSplashActivity.this.getIntent();
                    intent.putExtra("eventid", launchIntent != null ? launchIntent.getStringExtra("eventid") : null);
                    if (!StringUtil.isNullOrBlank(login) && !StringUtil.isNullOrBlank(passhash)) {
                        intent.putExtra("error", LocalizationUtil.getStringFromDb("login_alert_message_incorrect_credentials"));
                    }
                    startActivityForResult(intent, LoopdLoginActivity.REQUEST_LOGIN);
                }

                @Override
                public void onError(String result) {
                    finish();
                }

                @Override
                protected boolean onInternetNotAvailable(String result) {
                    // eventId is the value read at the top of loadAppList; with a known event the
                    // app goes on offline using stored data, and returning false stops the default
                    // handling.
                    if (!StringUtil.isNullOrBlank(eventId)) {
                        routeToNextScreen();
                        return false;
                    }
                    return super.onInternetNotAvailable(result);
                }
            });

            if (login != null && passhash != null) {
                req.disableEncoding();
                req.addParams(SessionStore.buildLoginParams(this, login, passhash));
            }

            req.execute();
        }
    }

    private void routeToNextScreen() {
        // Exactly one container row means there is nothing to choose, so its app is selected
        // without the event list.
        if (!fromEventList) {
            int numEvents = DatabaseHelper.countRows("appcontainer");
            if (numEvents == 1) {
                // open directly
                DataRecord app = DatabaseHelper.getFirstRowByName("appcontainer");
                AppConfig.appId = app.getText("tcappid");
                // An event id passed by extra is kept instead of the container's event
                if (!getIntent().hasExtra("eventid")) {
                    EventManager.getInstance().setEventId(this, app.getText("tceventid"));
                }
            }
        }

        final String eventId = EventManager.getInstance().getEventId();
        // checkEventAccess has already opened the login screen when it returns false.
        if (!checkEventAccess(eventId))
            return;

        DataRecord app = DatabaseHelper.getFirstRow("app", "id", AppConfig.appId);
        AppConfig.appId = app.getText("id");
        // A missing initialbrandscreen falls back to an empty string, which counts as not
        // eventdetail.
        boolean initialEventScreen = app.getTextOrDefault("initialbrandscreen", "").equals("eventdetail");

        boolean bypassEventList = false;
        if (getIntent() != null) {
            bypassEventList = getIntent().getBooleanExtra(EventOpener.SKIP_EVENT_LIST_EXTRA, false);
        }

        // Any one of the three flags means the event must be fetched; otherwise the timeline opens
        // straight away.
        if (initialEventScreen || bypassEventList || fromEventList) {
            EventFetcher req = new EventFetcher(this, eventId);
            final boolean launchEventDetail = initialEventScreen || bypassEventList;
            req.setListener(new EventFetcher.FetchListener() {
                @Override
                public void onContinue() {
                    // The app row is read again here, so the setting checked is the one in the
                    // database when the fetch finishes.
                    DataRecord row = DatabaseHelper.getFirstRow("app", "id", AppConfig.appId);
                    boolean initialEventScreen = row.getTextOrDefault("initialbrandscreen", "").equals("eventdetail");
                    // The timeline opens only when no list or navbar extra was passed and neither
                    // event-detail flag holds; all other cases go to the event's default screen.
                    if (!hasEventListExtra && !hasNavbarExtra && !launchEventDetail
                            && !initialEventScreen) {
                        Intent intent = new Intent(LoopdSplashActivity.this, LoopdEventTimelineActivity.class);
                        intent.putExtra(LoopdLoginActivity.EXTRA_FROM_SPLASH, true);
                        startActivity(intent);
                        finish();
                    } else {
                        EventLaunchRouter.openEventWithDefaults(LoopdSplashActivity.this, getIntent(), EventManager.getInstance().getEventId());
                    }
                }

                @Override
                public void onActivated(boolean webActivationEnabled) {
                    Intent intent = ActivateAccountActivity.createIntent(LoopdSplashActivity.this, eventId, false, webActivationEnabled, true);
                    intent.putExtra(LoopdLoginActivity.EXTRA_FROM_SPLASH, true);
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onResult(boolean recoverPassword) {
                    Intent intent = new Intent(LoopdSplashActivity.this, LoopdLoginActivity.class);
                    intent.putExtra("eventid", eventId);
                    intent.putExtra(LoopdLoginActivity.EXTRA_FROM_SPLASH, true);
                    if (!StringUtil.isNullOrBlank(login) && !StringUtil.isNullOrBlank(passhash)) {
                        intent.putExtra("error", LocalizationUtil.getStringFromDb("login_alert_message_incorrect_credentials"));
                    }
                    intent.putExtra(LoopdLoginActivity.EXTRA_FROM_EVENT_LIST, hasEventListExtra);
                    intent.putExtra("passwordRecovery", recoverPassword);
                    startActivityForResult(intent, LoopdLoginActivity.REQUEST_LOGIN);
                }
            });

            if (login != null && passhash != null) {
                req.disableEncoding();
                req.addParams(SessionStore.buildLoginParams(this, login, passhash));
            }

            req.execute();
        } else {
            Intent intent = new Intent(LoopdSplashActivity.this, LoopdEventTimelineActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK and RESULT_CANCELED are handled; any other result code leaves the splash
        // as it is.
        if (requestCode == LoopdLoginActivity.REQUEST_LOGIN) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // Each credential is replaced only when the result carries it, so a value from
                    // an earlier login stays otherwise.
                    if (data.hasExtra("login")) {
                        login = data.getStringExtra("login");
                    }
                    if (data.hasExtra("passhash")) {
                        passhash = data.getStringExtra("passhash");
                    }
                }
                // After a login the whole app list pass runs again with the new credentials.
                new LoadAppListTask().execute();
            } else if (resultCode == RESULT_CANCELED) {
                finish();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // No event id is passed, so the image is looked up from the current control strings for
        // the new orientation.
        updateSplashImage(null);

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        String eventId = null;
        Intent intent = getIntent();
        if (intent != null) {
            // If both extras are present, the navbar value is read last and decides fromEventList.
            if (intent.hasExtra(fromEventListExtra)) {
                hasEventListExtra = true;
                fromEventList = intent.getBooleanExtra(fromEventListExtra, false);
            }
            if (intent.hasExtra(fromNavbarExtra)) {
                hasNavbarExtra = true;
                fromEventList = intent.getBooleanExtra(fromNavbarExtra, false);
            }

            if (intent.hasExtra("eventid")) {
                eventId = intent.getStringExtra("eventid");
                if (eventId != null) {
                    EventManager.getInstance().setEventId(this, eventId);
                }
            }
        }

        // The layout is set before updateSplashImage, which needs the R.id.splash view.
        setContentView(R.layout.splash);

        updateSplashImage(eventId);

        super.onCreate(savedInstanceState);

        ViewUtils.resetTitle(this);

        ViewUtils3.setLocalizedText(findViewById(R.id.loading_bar), R.id.splashloading, "general_alert_message_loading");

        // Coming from the event list, the app list refresh is skipped; app strings, or event
        // strings when an event id was given, are loaded before routing.
        if (fromEventList) {
            if (StringUtil.isNullOrBlank(eventId)) {
                LocalizationUtil.loadAppStrings(AppConfig.appId);
            } else {
                LocalizationUtil.storeEventString(AppConfig.appId, eventId);
            }
            this.routeToNextScreen();
        } else {
            new LoadAppListTask().execute();
        }
    }

    /**
     * Returns true when the event may open; otherwise it starts the login screen with an error and
     * returns false.
     */
    private boolean checkEventAccess(String eventId) {
        // Detect demo mode:
        boolean demoMode = false;
        // A package name containing ".demoapp" marks demo mode.
        if (getPackageName() != null && getPackageName().contains(".demoapp"))
            demoMode = true;

        // Evaluate user_permission or pre-event error:
        DataRecord restrictedEvent = DatabaseHelper.getFirstRow("notaccessibleevents", "id", eventId);
        boolean eventIsRestricted = false;
        boolean restrictionIsPre = false;
        // A row counts as restricted only if it has both an id and a status value.
        if (restrictedEvent != null && restrictedEvent.hasValue("id") && restrictedEvent.hasValue("status")) {
            eventIsRestricted = true;
            restrictionIsPre = restrictedEvent.getText("status").equals("pre-event");
        }

        if (eventIsRestricted) {
            String errorMessage;
            // A pre-event status outside demo mode gives the unable-to-launch message; every other
            // restriction, including pre-event in demo mode, gives the permissions message.
            if (restrictionIsPre && !demoMode) {
                errorMessage = LocalizationUtil.getStringFromDb("splashscreen_error_unable_to_launch_event");
            } else {
                errorMessage = LocalizationUtil.getStringFromDb("splashscreen_error_user_permissions");
            }

            Intent intent = new Intent(LoopdSplashActivity.this, LoopdLoginActivity.class);
            Intent launchIntent = getIntent();
            intent.putExtra("eventid", launchIntent != null ? launchIntent.getStringExtra("eventid") : null);
            intent.putExtra("error", errorMessage);
            startActivityForResult(intent, LoopdLoginActivity.REQUEST_LOGIN);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Picks a control key by device type and orientation and falls back to a bundled drawable when
     * that key has no value.
     */
    public void updateSplashImage(String eventId) {
        DebugLog.d("FRD_SPLASH", "setCorrectSplash");

        String splashImage = "";
        ImageView splashImageView = (ImageView) findViewById(R.id.splash);

        if (DeviceUtils.isTablet(getApplicationContext())) {
            int orientation = getResources().getConfiguration().orientation;

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Without an event id the current control string is used; with one, the value is
                // looked up for this app and event.
                if (StringUtil.isNullOrBlank(eventId)) {
                    splashImage = ControlText.getCurrentControlString("splashscreenipadlandscape");
                } else {
                    splashImage = ControlText.getControlString("splashscreenipadlandscape", AppConfig.appId, eventId);
                }
            } else {
                if (StringUtil.isNullOrBlank(eventId)) {
                    splashImage = ControlText.getCurrentControlString("splashscreenipadportrait");
                } else {
                    splashImage = ControlText.getControlString("splashscreenipadportrait", AppConfig.appId, eventId);
                }
            }
        } else {
            if (StringUtil.isNullOrBlank(eventId)) {
                splashImage = ControlText.getCurrentControlString("splashscreeniPhone5");
            } else {
                splashImage = ControlText.getControlString("splashscreeniPhone5", AppConfig.appId, eventId);
            }
        }

        // A blank value means no image is configured for that key, so the matching bundled
        // drawable is shown instead.
        if (StringUtil.isNullOrBlank(splashImage)) {
            if (DeviceUtils.isTablet(getApplicationContext())) {
                int orientation = getResources().getConfiguration().orientation;

                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    splashImageView.setImageResource(R.drawable.splash_tablet_landscape);
                } else {
                    splashImageView.setImageResource(R.drawable.splash_tablet_portrait);
                }
            } else {
                splashImageView.setImageResource(R.drawable.splash);
            }
        } else {
            ImageUtil.showImage(splashImageView, splashImage);
        }
    }
}
