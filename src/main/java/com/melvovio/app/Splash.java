/*
 * Runs the launch screen: after a two-second delay it reads the launch intent and sends the user
 * to a deep-link target, the access-code screen, a notification's event, or the update flow. The
 * update flow registers updateReceiver and starts UpdateService when online. The receiver answers
 * the update broadcasts by showing an event splash image, opening account activation or login, or
 * starting OIDC sign-in. OIDC sign-in runs through oidcAuthHelper and onActivityResult, and a
 * successful result or onFinished hands off to SplashPicker. messageHandler runs the delayed steps
 * on the thread that created the activity, and updatingEvent stops repeat loads of the event
 * splash image while it is set.
 */
package com.melvovio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.oidc.AuthSessionRepository;
import com.melvovio.app.oidc.OidcAuthHandler;
import com.melvovio.app.oidc.OidcAuthHelper;
import com.melvovio.app.loopdcontainer.LoopdAccessCodeActivity;
import com.melvovio.app.data.model.OidcSettings;
import com.melvovio.app.modules.launcher.ActivateAccountActivity;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.login.LoginRouter;
import com.melvovio.app.service.UpdateService;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.BroadcastHelper;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.DeepLinkRouter;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventLaunchRouter;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.localization.ControlText;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.mkusapp300000470.R;

/**
 * Launch screen: shows the splash image, then routes to login, OIDC authentication or the
 * event depending on the locally stored data.
 */
public class Splash extends TCActivity implements OidcAuthHelper.OidcAuthListener, OidcAuthHandler.AuthCallback {


    /**
     * Oidc related fields
     */
    private OidcSettings authSession;
    /**
     * Created only by initAuthSession, and only when the stored settings enable OIDC; otherwise it
     * stays null.
     */
    private OidcAuthHelper oidcAuthHelper = null;
    /**
     * Built in onActivityResult from a successful sign-in result; onAuthorized relies on it to
     * save the auth state.
     */
    private OidcAuthHandler sessionResultHandler = null;
    /**
     * Number of silent retries in onError: at 0 the next failure retries without a dialog, at 1 it
     * shows the dialog.
     */
    private int cancelCount = 0;

    /**
     * While true, showSplashThenContinue returns at once; the update broadcast can set it, and
     * starting the event image load sets it too.
     */
    private boolean updatingEvent = false;
    /**
     * Event whose splash image showSplashThenContinue loads, taken from the update broadcast; when
     * null or blank, the current control string is used.
     */
    private String eventId = null;

    @Override
    public void onError(String exception) {
        // Alternates between a silent retry and a dialog. For example, the first failure retries
        // and sets the count to 1, and the second failure shows the dialog and resets it to 0. If
        // the retry from the dialog then fails, that is a silent retry again.
        if (cancelCount == 0) {
            startAuthentication();
            cancelCount++;
        } else {
            cancelCount = 0;
            DialogHelper.showDialog(this, false, "", exception, LocalizationUtil.getStringFromDb("splashscreen_error_try_again"),
                (view, dialog) -> {
                    dialog.dismiss();
                    startAuthentication();
                });
        }
    }

    @Override
    public void onAuthorized() {
        // Saves the auth state held by the handler from onActivityResult before routing on.
        sessionResultHandler.saveAuthState();
        LoginRouter.routeAfterLogin(this);

        final Intent intent = new Intent(this, SplashPicker.class);
        // With CLEAR_TOP, if SplashPicker is already in the task, the activities above it are
        // closed rather than a new copy being stacked on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void startAuthentication() {
        // Requires oidcAuthHelper, which exists only after initAuthSession found OIDC enabled.
        oidcAuthHelper.begin(this);
    }

    private void initAuthSession() {
        // Reloaded on every call, including on each update broadcast, so the latest stored
        // settings decide whether OIDC is used.
        authSession = AuthSessionRepository.loadSettings(AppConfig.appId);
        if (authSession != null && authSession.isOidcEnabled()) {
            oidcAuthHelper = new OidcAuthHelper(this, authSession, this);
        }
    }

    @Override
    public void showOidcCancelledError() {
        // Shown when the sign-in activity comes back cancelled; the dialog button starts sign-in
        // again.
        DialogHelper.showDialog(this, false, "", "splashscreen_error_oidc_cancelled", LocalizationUtil.getStringFromDb("splashscreen_error_try_again"),
            (view, dialog) -> {
                dialog.dismiss();
                startAuthentication();
            });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 is handled as the OIDC sign-in result; any other code is ignored here.
        if (requestCode == 100) {
            if (resultCode == RESULT_CANCELED) {
                showOidcCancelledError();
            } else if (resultCode == RESULT_OK) {
                // This activity is passed as both the context and the callback, so the outcome
                // comes back through this class's callback methods.
                sessionResultHandler = new OidcAuthHandler(data, Splash.this, Splash.this);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Swaps the bundled splash drawable to match the new orientation before passing the change
        // on.
        updateSplashImage();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Shows the bundled splash image and starts the launch flow after a short delay.
     */
    @Override
    public void onCreate(Bundle aSavedInstanceState) {
        AppConfig.DebugLog.log("FRD_FROMURL", "Splash ON Create");
        setContentView(R.layout.splash);
        // Shows the bundled image first; showSplashThenContinue may later load the event image
        // into the same view.
        updateSplashImage();
        super.onCreate(aSavedInstanceState);
        //start splash
        messageHandler.postDelayed(this::handleLaunch, 2000);

    }

    private void handleLaunch() {
        findViewById(R.id.loading_bar).setVisibility(View.VISIBLE);
        ViewUtils.resetTitle(this);
        final String loadingText = ControlText.getStringFromDb("general_alert_message_loading");
        // When the lookup returns the key itself, no translation exists, so the label is left
        // empty instead of showing the raw key.
        final String textToSet = ("general_alert_message_loading".equals(loadingText)) ? "" : loadingText;
        ((TextView) findViewById(R.id.loading_bar).findViewById(R.id.splashloading)).setText(textToSet);
        Navigator.NavigationTarget deepLinkDestination = null;

        Intent intent = getIntent();
        if (intent != null) {
            final Uri data = intent.getData();
            if (data != null) {
                final String dataString = data.toString();
                // Only the loopdevents scheme counts as a deep link; any other data URI falls
                // through to normal routing.
                if (dataString.startsWith("loopdevents://")) {
                    deepLinkDestination = DeepLinkRouter.resolveDeepLink(this, dataString);
                }
            }

            // This is an exact match, so it holds only when the flags are precisely NEW_TASK plus
            // LAUNCHED_FROM_HISTORY, as on a relaunch from recent apps. The stored notification
            // flag is then cleared, so processNotificationExtras does not reopen the notification
            // target.
            if (intent.getFlags() == (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)) {
                if (intent.hasExtra("notificationClicked")) {
                    Bundle extras = getIntent().getExtras();
                    extras.putBoolean("notificationClicked", false);
                    // getExtras returns a copy, so the changed bundle has to be written back into
                    // the intent.
                    intent.putExtras(extras);
                }
            }
        }

        if (deepLinkDestination == null) {
            routeLaunchIntent(intent);
        } else {
            // An access code names its activity; the other targets are screens of the module host.
            if (deepLinkDestination.intent.getComponent() != null) {
                startActivity(deepLinkDestination.intent);
            } else {
                Navigator.openActivity(this, deepLinkDestination.intent, deepLinkDestination.clazz, deepLinkDestination.title);
            }
            // The splash closes in both cases, and the update flow is not run for deep links.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (updateReceiver != null) {
            // The receiver is registered only on the processNotificationExtras path; unregistering
            // one that was never registered throws, and the catch absorbs that.
            try {
                unregisterReceiver(updateReceiver);
            } catch (Exception aException) {
                AppConfig.DebugLog.log("Splash", "Error while unregister");
            }
        }

        // Drops the pending handleLaunch post and any delayed messages, so no routing runs after
        // the activity is gone.
        messageHandler.removeCallbacksAndMessages(null);

        super.onDestroy();

        if (authSession != null && authSession.isOidcEnabled() && oidcAuthHelper != null) {
            oidcAuthHelper.dispose();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppConfig.DebugLog.log("FRD_FROMURL", "Splash ON NEW INtent");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The helper is restarted on each start, shut down in onStop and disposed of in onDestroy.
        if (authSession != null && authSession.isOidcEnabled() && oidcAuthHelper != null) {
            oidcAuthHelper.restart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (authSession != null && authSession.isOidcEnabled() && oidcAuthHelper != null) {
            oidcAuthHelper.shutdown();
        }
    }

    /**
     * Handles the package's .update broadcasts once processNotificationExtras has registered it.
     * The extras are checked in order and select one outcome: updatingEvent only sets the flag,
     * then startnext, then activate, then passwordRecovery, and otherwise OIDC or plain login.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context aContext, Intent intent) {
            Splash.this.initAuthSession();
            if (intent.hasExtra("eventid"))
                eventId = intent.getStringExtra("eventid");

            boolean startNext = intent.getBooleanExtra("startnext", false);
            boolean _updatingEvent = intent.getBooleanExtra("updatingEvent", false);

            // The presence of the extra decides, not its value, so a broadcast carrying
            // updatingEvent=false clears the flag and still returns without routing.
            if (intent.hasExtra("updatingEvent")) {
                updatingEvent = _updatingEvent;
                return;
            }

            if (startNext) {
                Splash.this.showSplashThenContinue();
            } else if (intent.getBooleanExtra("activate", false)) {
                final boolean isPwdRecovery = intent.getBooleanExtra("passwordRecovery", false);
                final String idForEvent = intent.getStringExtra("eventId");

                final Intent activateIntent = ActivateAccountActivity.createIntent(Splash.this, idForEvent, false, isPwdRecovery, false);
                startActivity(activateIntent);
                finish();

            } else if (intent.getBooleanExtra("passwordRecovery", false)) {
                final Intent loginIntent = Login.createIntent(Splash.this);
                loginIntent.putExtra("homebutton", intent.getBooleanExtra("homebutton", false));
                loginIntent.putExtra("isPincode", intent.getBooleanExtra("isPincode", false));
                // eventid is forwarded only when it is non-blank, so Login does not receive an
                // empty event id from this branch.
                if (intent.hasExtra("eventid") && !StringUtil.isNullOrBlank(intent.getStringExtra("eventid"))) {
                    loginIntent.putExtra("eventid", intent.getStringExtra("eventid"));
                }

                loginIntent.putExtra("passwordRecovery", true);

                startActivity(loginIntent);
                finish();
            } else {
                // authSession was just refreshed at the top of onReceive, so this follows the
                // latest stored OIDC setting.
                if (authSession != null && authSession.isOidcEnabled()) {
                    Splash.this.startAuthentication();
                } else {
                    final Intent loginIntent = Login.createIntent(Splash.this);
                    loginIntent.putExtra("homebutton", intent.getBooleanExtra("homebutton", false));
                    loginIntent.putExtra("isPincode", intent.getBooleanExtra("isPincode", false));
                    if (intent.hasExtra("eventid") && !StringUtil.isNullOrBlank(intent.getStringExtra("eventid"))) {
                        loginIntent.putExtra("eventid", intent.getStringExtra("eventid"));
                    }

                    startActivity(loginIntent);
                    finish();
                }
            }
        }
    };


    //loading screen
    private final Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                if (msg.what == 111) {
                    Splash.this.showSplashThenContinue();
                    return;
                }

                if (DatabaseHelper.getFirstRow("app", "id", AppConfig.appId).hasValue("apptypeid")) {
                    Intent intent = getIntent();
                    EventLaunchRouter.openEventEntry(Splash.this, intent);
                } else {
                    findViewById(R.id.unable).setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                // Failures here are only printed, and the screen stays as it is.
                ex.printStackTrace();
            }
        }
    };

    /**
     * Chooses the event splash key by device and orientation: for example, a tablet in landscape
     * uses splashscreenipadlandscape, while any phone uses splashscreeniPhone5.
     */
    public void showSplashThenContinue() {
        String fileName;
        // Also returns when an earlier call already started loading an image, since that call set
        // the flag.
        if (updatingEvent)
            return;

        boolean isTablet = DeviceUtils.isTablet(getApplicationContext());
        if (isTablet)
            fileName = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? "splashscreenipadlandscape" : "splashscreenipadportrait";
        else
            fileName = "splashscreeniPhone5";

        String imageUrl = (StringUtil.isNullOrBlank(eventId)) ? ControlText.getCurrentControlString(fileName) : ControlText.getControlString(fileName, AppConfig.appId, eventId);
        if (StringUtil.isNullOrBlank(imageUrl)) {
            // With no image, message 0 is sent at once from a worker thread; the handler still
            // processes it on its own thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    messageHandler.sendEmptyMessage(0);
                }
            }).start();
        } else {
            updatingEvent = true;
            // Both outcomes send message 0 after 3000 ms, so the image stays up for three seconds
            // and a failed load still continues to the event entry.
            ImageUtil.showWithListener((ImageView) findViewById(R.id.splash), imageUrl, new ImageUtil.ImageLoadCallback() {
                @Override
                public void onSuccess() {
                    messageHandler.sendEmptyMessageDelayed(0, 3000);
                }

                @Override
                public void onError() {
                    messageHandler.sendEmptyMessageDelayed(0, 3000);
                }
            });
        }
    }

    @Override
    public void onFinished() {
        // Starts app sync, then hands off to SplashPicker, which starts this screen again.
        TCApplication.getInstance().startSync();
        startActivity(new Intent(this, SplashPicker.class));
        finish();
    }

    /**
     * Picks the bundled drawable by device class and orientation; phones use one image for both
     * orientations.
     */
    public void updateSplashImage() {
        ImageView splash = (ImageView) findViewById(R.id.splash);
        if (DeviceUtils.isTablet(getApplicationContext())) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                splash.setImageResource(R.drawable.splash_tablet_landscape);
            } else {
                splash.setImageResource(R.drawable.splash_tablet_portrait);
            }
        } else {
            splash.setImageResource(R.drawable.splash);
        }
    }

    private void routeLaunchIntent(Intent intent) {
        // Loopd builds skip all other routing: the launch extras go unchanged to the access-code
        // screen and the splash closes.
        if (BroadcastHelper.isLoopdApp()) {
            Intent codeIntent = new Intent(this, LoopdAccessCodeActivity.class);
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    codeIntent.putExtras(extras);
                }
            }
            startActivity(codeIntent);
            finish();
            return;
        }

        // A null intent gives null extras, which processNotificationExtras treats as a normal
        // launch.
        Bundle extras = (intent != null) ? intent.getExtras() : null;
        processNotificationExtras(extras);
    }

    private void processNotificationExtras(Bundle extras) {
        if (extras != null) {
            if (extras.getBoolean("notificationClicked", false)) {
                String eventId = extras.getString("eventid");
                // A notification with a message id but a blank event id returns without routing or
                // registering the receiver, so the splash stays as it is.
                if (!StringUtil.isNullOrBlank(extras.getString("messageid")) && StringUtil.isNullOrBlank(eventId)) {
                    return;
                } else {
                    String conversationId = getIntent().getStringExtra("conversationId");

                    // Stores the notification's event as the current event, then opens the target
                    // with the conversation id read from the launch intent.
                    EventManager.getInstance().setEventId(this, eventId);

                    EventLaunchRouter.openEventFromNotification(this, getIntent(), eventId, conversationId);
                    return;
                }
            }
        }

        TextView unableToConnect = (TextView) findViewById(R.id.unable_to_connect_label);
        unableToConnect.setText(ControlText.getStringFromDb("splash_label_unable_to_connect"));
        // Listens for the package-scoped update action; from API 33 the export state must be
        // declared, and RECEIVER_NOT_EXPORTED accepts broadcasts only from this app.
        IntentFilter updateFilter = new IntentFilter(getPackageName() + ".update");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(updateReceiver, updateFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(updateReceiver, updateFilter);
        }
        // The receiver is registered before the update service is started, so its broadcasts have
        // a listener.
        startUpdateOrContinue();
    }

    private void startUpdateOrContinue() {
        DataRecord app = DatabaseHelper.getFirstRow("app", "id", AppConfig.appId);
        // Stored data can be shown only when at least one event row exists and the app row has an
        // app type id.
        boolean showEventsScreen = DatabaseHelper.countRows("events") != 0 && app.hasValue("apptypeid");

        // With nothing stored, an online device starts the update service and leaves the next step
        // to the registered receiver; offline, only the unable view appears.
        if (!showEventsScreen) {
            if (DeviceUtils.isNetworkConnected()) {
                startService(new Intent(this, UpdateService.class));
            } else {
                findViewById(R.id.unable).setVisibility(View.VISIBLE);
            }
        } else {
            // When online, the update service runs even if events are stored; the stored data is
            // used directly only when offline.
            if (DeviceUtils.isNetworkConnected()) {
                startService(new Intent(this, UpdateService.class));
                return;
            }

            initAuthSession();
            if (authSession != null && authSession.isOidcEnabled()) {
                startAuthentication();
            } else {
                // Offline without OIDC, message 111 is sent after 3000 ms and leads to
                // showSplashThenContinue.
                Message msg = new Message();
                msg.what = 111;
                messageHandler.sendMessageDelayed(msg, 3000);
            }
        }
    }
}
